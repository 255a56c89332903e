package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.io.Serializable;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * This class represents an XML Schema "facet" (for example, a length facet or a regular expression
 * facet). A Facet is a restriction placed on a derived type.
 */

public abstract class Facet implements Serializable {

    private boolean fixed = false;
    private String message = null;



    /**
    * Set whether this is a fixed facet (i.e. one that cannot be further restricted in a derived type)
    * @param fixed true if this is a fixed facet
    */

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
    * Ask whether this is a fixed facet
    * @return true if this is a fixed facet
    */

    public boolean isFixed() {
        return fixed;
    }

    /**
    * Ask whether this facet imposes any additional constraints.
     * @return true if the facet is significant
    */

    public boolean isConstraining() {
        return true;
    }

    /**
     * Set an error message associated with the facet, for use when validation fails
     * @param message the associated error message
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get any error message associated with this facet
     * @return the associated error message (or null if none has been set)
     */

    public String getMessage() {
        return message;
    }

    /**
     * Get the name of this facet
     * @return the facet name (a local name in XML Schema)
     */

    public abstract String getName();

    /**
     * Get the string representation of the value of the facet
     */

    public abstract String getValue();

    public long toLong() throws NumberFormatException {
        // This is only meaningful for facets whose string value is an integer; any other value
        // throws NumberFormatException.
        return Long.parseLong(getValue());
    }

    /**
     * Check the internal consistency of the facet value (where this depends on the
     * base type)
     * @param type The SimpleType being checked
     * @param base The base type from which this type is derived
     * @throws net.sf.saxon.type.SchemaException if the value of the facet is invalid or inconsistent for
     * the base type provided
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
    throws SchemaException, ValidationException {
    }

    /**
     * Ask whether the value of a facet is newly introduced at this
     * subtype level, or overriding a value defined on an ancestor type
     * @param base the base type
     * @return true if the facet is newly introduced, false if it overrides
     * the value in the base type.
     */

    public boolean isNewlyIntroduced(SimpleType base) {
        Class thisClass = getClass();
        if (base instanceof UserSimpleType) {
            Facet f = ((UserSimpleType)base).getFacet(thisClass);
            // A facet whose value repeats the base facet's value unchanged counts as inherited,
            // not newly introduced.
            return (f == null || !getValue().equals(f.getValue()));
        } else {
            // a facet applied to a built-in base type is always newly introduced
            return true;
        }
    }

    /**
     * Test whether a given atomic value is accepted by this Facet
     * @param value An atomic value to be tested
     * @return true if the item is accepted, false if it is rejected
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test whether a given sequence value is accepted by this Facet. Only
     * relevant in the case of list types, and only then for some facets (e.g.
     * ENUMERATION)
     * @param value A list value to be tested
     * @return true if the value is in the enumeration list
     */

    public boolean testListValue(Value value) {
        // Only facets that support list values override this. Calling it on any other facet is a
        // usage error.
        throw new UnsupportedOperationException("The " + this.getName() + " facet is not applicable to list values");
    }

    /**
    * Test whether a given string is accepted by this Facet. Return false if the facet
    * is not a length facet
    * @param length the length of the string used in the test (measured in Unicode
    * codepoints after expansion of entity references, as defined in the Schema specification)
    * @return true if the string is accepted, false if it is rejected if this facet
    * is a length facet; otherwise return true
    */

    public boolean testLength(int length) {
        return true;
    }


	/**
	 * Get the treatment to be applied to whitespace. This implementation returns 0.
	 */

	public int getWhitespaceAction() {
	    // Subclasses that handle whitespace override this; 0 is the default action.
	    return 0;
	}

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        // A facet with no value cannot be serialized. It fails here with the facet's name instead
        // of writing an empty attribute.
        if (getValue()==null) throw new NullPointerException("*** Facet " + getName() + " has no value");
        serializer.emitAttribute("value", getValue());
        if (isFixed()) serializer.emitAttribute("fixed", "true");
        if (message!=null) {
            serializer.emitAttribute("message", message);
        }
        serializer.endElement();

    }

    /**
     * This list also names "assert", which makeFacet does not build, so makeFacet rejects it as
     * unknown.
     */
    public static boolean isFacetName(String name) {
        return "assert".equals(name) ||
                "enumeration".equals(name) ||
                "length".equals(name) ||
                "pattern".equals(name) ||
                "maxExclusive".equals(name) ||
                "minExclusive".equals(name) ||
                "maxInclusive".equals(name) ||
                "minInclusive".equals(name) ||
                "maxLength".equals(name) ||
                "minLength".equals(name) ||
                "whiteSpace".equals(name) ||
                "totalDigits".equals(name) ||
                "fractionDigits".equals(name) ||
                "explicitTimezone".equals(name);

    }

    /**
     * The value is parsed or checked by each facet's setValue, which may throw SchemaException.
     * Only enumeration facets keep the namespace resolver, for QName-valued enumerations.
     */
    public static Facet makeFacet(String name, String value, EnterpriseConfiguration config, NamespaceResolver resolver) throws SchemaException {

            if (name.equals("pattern")) {
                PatternFacet lf = new PatternFacet(config);
                lf.setValue(value);
                return lf;
            } else if (name.equals("enumeration")) {
                EnumerationFacet ef = new EnumerationFacet();
                ef.setValue(value);
                ef.setNamespaceContext(resolver);
                return ef;
            } else if (name.equals("length")) {
                LengthFacet lf = new LengthFacet();
                lf.setValue(value);
                return lf;
            } else if (name.equals("minLength")) {
                MinLengthFacet lf = new MinLengthFacet();
                lf.setValue(value);
                return lf;
            } else if (name.equals("maxLength")) {
                MaxLengthFacet lf = new MaxLengthFacet();
                lf.setValue(value);
                return lf;
            } else if (name.equals("minInclusive")) {
                ValueRangeFacet vrf = new MinInclusiveFacet();
                vrf.setValue(value);
                return vrf;
            } else if (name.equals("maxInclusive")) {
                ValueRangeFacet vrf = new MaxInclusiveFacet();
                vrf.setValue(value);
                return vrf;
            } else if (name.equals("minExclusive")) {
                ValueRangeFacet vrf = new MinExclusiveFacet();
                vrf.setValue(value);
                return vrf;
            } else if (name.equals("maxExclusive")) {
                ValueRangeFacet vrf = new MaxExclusiveFacet();
                vrf.setValue(value);
                return vrf;
            } else if (name.equals("totalDigits")) {
                DigitsFacet df = new TotalDigitsFacet();
                df.setValue(value);
                return df;
            } else if (name.equals("fractionDigits")) {
                DigitsFacet df = new FractionDigitsFacet();
                df.setValue(value);
                return df;
            } else if (name.equals("explicitTimezone")) {
                ExplicitTimezoneFacet tf = new ExplicitTimezoneFacet();
                tf.setValue(value);
                return tf;
            } else if (name.equals("whiteSpace")) {
                WhitespaceFacet wf = new WhitespaceFacet();
                wf.setValue(value);
                return wf;
            } else {
                // A name outside the known facet list is a schema error, not a silent no-op.
                throw new SchemaException("Unknown facet: " + name);
            }
       }

}
