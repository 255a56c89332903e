package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.io.Serializable;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * A class to represent one of the facets of a simple type definition
 */

public abstract class Facet implements Serializable {

    /**
     * A facet is not fixed by default; derived types may override it unless setFixed(true) is
     * called.
     */
    private boolean fixed = false;
    private String message = null;


    public Facet() {
    }


    /**
     * Set fixed
     */

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Ask whether the facet is marked "fixed" (which means it cannot be overridden in a
     * derived type)
     */

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Ask whether this facet is a constraining facet. This will always be true except in
     * the case of the pattern facets introduced in XSD 1.1, which only affect reverse mappings.
     * @return true if the facet is a constraining facet, false if not.
     */

    public boolean isConstraining() {
        return true;
    }

    /**
     * Set the user-specified error message for use when this facet fails
     * @param message a message to be output when this facet fails a check
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the user-specified error message for use when this facet fails
     * @return  a message to be output when this facet fails a check, or null
     * if none has been supplied.
     */

    public String getMessage() {
        return message;
    }

    /**
     * get the local name of this facet, as it appears in a schema document
     */

    public abstract String getName();

    /**
     * get the string representation of the value of this facet, if there
     * is one
     */

    public abstract String getValue();

    /**
     * Get the value of the facet, as a long. Only significant on integer-valued facets
     */

    public long toLong() throws NumberFormatException {
        // Throws NumberFormatException for a facet whose value is not a plain long, such as a
        // pattern or enumeration.
        return Long.parseLong(getValue());
    }

    /**
     * Check the validity of the facet
     * @param type the type to which this facet belongs
     * @param base the base type that this facet refines
     * @param compiler the schema compiler
     * @throws SchemaException if the facet is definitely invalid against its base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {}



    /**
     * Test whether this facet is newly introduced in its type, or inherited from the base type
     * @param base the base type from which this type is derived
     * @return true if the base type has no facet of this kind, or has one with a different value;
     * false if the base type has a facet of this kind with the same value
     */

    public boolean isNewlyIntroduced(SimpleType base) {
        Class thisClass = this.getClass();
        if (base instanceof UserSimpleType) {
            Facet f = ((UserSimpleType)base).getFacet(thisClass);
            // A facet with the same string value as the base type's facet of the same class counts
            // as inherited; values are compared as strings, so "05" and "5" would count as
            // different.
            return f==null || !this.getValue().equals(f.getValue());
        }
        return true;
    }

    /**
     * Test whether an atomic value satisfies the constraint defined by this facet
     * @param value the value to be tested
     * @return true if the value passes the constraint, false if it is rejected
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test whether an list value satisfies the constraint defined by this facet
     * @param value the value to be tested
     * @return true if the value passes the constraint, false if it is rejected
     */

    public boolean testListValue(Value value) {
        // Facets that apply to lists must override this; any other facet reaches it only by being
        // applied to a list type.
        throw new UnsupportedOperationException(
                "The " + getName() + " facet is not applicable to list values");
    }

    /**
     * Test the length of a string or list value that satisfies the constraint defined by this facet
     * @param length the length of the value, as a number of unicode characters or list items
     * @return true if the value passes the constraint, false if it is rejected
     */

    public boolean testLength(int length) {
        return true;
    }

    /**
     * Test whether the facet specifies how whitespace should be handled
     * @return the instruction for how to handle whitespace; 0 (preserve) by default
     */

    public int getWhitespaceAction() {
        return 0;
    }

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        if (getValue() == null) {
            // Each facet must have a value to serialize, so a facet without one stops
            // serialization instead of writing an empty attribute.
            throw new NullPointerException("*** Facet " + getName() + " has no value");
        }
        serializer.emitAttribute("value", getValue());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        if (message != null) {
            serializer.emitAttribute("message", message);
        }
        serializer.endElement();
    }

    /**
     * Factory method to construct a facet, given the name of the facet
     * @param local the local part of the facet name, e.g. "pattern", "maxExclusive"
     * @param value The string value of the facet
     * @param config the configuration
     * @param resolver a NamespaceResolver that defines the namespace context for the "enumeration" facet
     * @return the constructed facet object
     * @throws net.sf.saxon.type.SchemaException if there are errors in the facet
     */

    public static Facet makeFacet(String local, String value, EnterpriseConfiguration config, NamespaceResolver resolver)
            throws SchemaException {
        if (local.equals("pattern")) {

            PatternFacet lf = new PatternFacet(config);
            lf.setValue(value);
            return lf;

        } else if (local.equals("enumeration")) {

            EnumerationFacet ef = new EnumerationFacet();
            ef.setValue(value);
            // Only the enumeration facet keeps the resolver, because it alone may need prefix
            // bindings to read QName or NOTATION values later.
            ef.setNamespaceContext(resolver);
            return ef;

        } else if (local.equals("length")) {

            LengthFacet lf = new LengthFacet();
            lf.setValue(value);
            return lf;

        } else if (local.equals("minLength")) {

            MinLengthFacet lf = new MinLengthFacet();
            lf.setValue(value);
            return lf;

        } else if (local.equals("maxLength")) {

            MaxLengthFacet lf = new MaxLengthFacet();
            lf.setValue(value);
            return lf;

        } else if (local.equals("minInclusive")) {

            ValueRangeFacet vrf = new MinInclusiveFacet();
            vrf.setValue(value);
            return vrf;

        } else if (local.equals("maxInclusive")) {

            ValueRangeFacet vrf = new MaxInclusiveFacet();
            vrf.setValue(value);
            return vrf;

        } else if (local.equals("minExclusive")) {

            ValueRangeFacet vrf = new MinExclusiveFacet();
            vrf.setValue(value);
            return vrf;

        } else if (local.equals("maxExclusive")) {

            ValueRangeFacet vrf = new MaxExclusiveFacet();
            vrf.setValue(value);
            return vrf;

        } else if (local.equals("totalDigits")) {

            DigitsFacet df = new TotalDigitsFacet();
            df.setValue(value);
            return df;

        } else if (local.equals("fractionDigits")) {

            DigitsFacet df = new FractionDigitsFacet();
            df.setValue(value);
            return df;

        } else if (local.equals("explicitTimezone")) {

            ExplicitTimezoneFacet tf = new ExplicitTimezoneFacet();
            tf.setValue(value);
            return tf;

        } else if (local.equals("minScale")) {

            MinScaleFacet lf = new MinScaleFacet();
            lf.setValue(value);
            return lf;

        } else if (local.equals("maxScale")) {

            MaxScaleFacet lf = new MaxScaleFacet();
            lf.setValue(value);
            return lf;

        } else if (local.equals("whiteSpace")) {

            WhitespaceFacet wf = new WhitespaceFacet();
            wf.setValue(value);
            return wf;

        } else {
            throw new SchemaException("Unknown facet: " + local);
        }
    }

    /**
     * Test whether a local name is the name of a facet
     * @param localName the name of a facet as written in XML (applies to the null namespace)
     * @param xsdVersion 11 for XSD 1.1 processing. The value affects the xs:assertion and
     *                   xs:explicitTimezone facets, which are recognized only in XSD 1.1
     * @return true if it is the name of a facet element
     */

    public static boolean isFacetName(String localName, int xsdVersion) {
        // "assertion" and "explicitTimezone" are accepted only when xsdVersion is 11; all other
        // facet names are accepted for any version.
        return ("assertion".equals(localName) && xsdVersion == Configuration.XSD11) ||
                "enumeration".equals(localName) ||
                "length".equals(localName) ||
                "pattern".equals(localName) ||
                "maxExclusive".equals(localName) ||
                "minExclusive".equals(localName) ||
                "maxInclusive".equals(localName) ||
                "minInclusive".equals(localName) ||
                "maxLength".equals(localName) ||
                "minLength".equals(localName) ||
                "maxScale".equals(localName) ||
                "minScale".equals(localName) ||
                "whiteSpace".equals(localName) ||
                "totalDigits".equals(localName) ||
                "fractionDigits".equals(localName) ||
                "explicitTimezone".equals(localName) && xsdVersion == Configuration.XSD11;
    }

}
