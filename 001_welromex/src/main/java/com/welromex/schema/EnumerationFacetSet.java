package com.welromex.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.Value;

/**
 * The xsd:enumeration facet. This version of the facet is representing a list of enumered values in which
 * the data type of the values is known.
 */

public class EnumerationFacetSet extends Facet {

    /**
     * The xsd:enumeration facet, when applied to the values of a type, constrains the value space to
     * a set of allowed values.
     * The values, considered as atomic values in the base type, are held in a HashSet.
     * As a string, the set of values is shown as a comma-separated list.
     */

    HashSet<Comparable> allowedValues = new HashSet<Comparable>(20);
    /**
     * The three collections are filled together in addEnumerationValue, so the two lists stay
     * parallel and in schema order, while the set may be smaller when values compare equal.
     */
    List<Value> allowedTypedValues = new ArrayList<Value>(20);
    List<String> stringValues = new ArrayList<String>(20);

    /**
     * get the local name of this facet, as it appears in a schema document
     */

    @Override
    public String getName() {
        return "enumeration";
    }

    /**
     * Add a value to the list
     * @param val the typed value of the enumeration facet
     * @param stringValue the string representation of the value, as written in the schema document
     */

    public void addEnumerationValue(Value val, String stringValue) {
        allowedTypedValues.add(val);
        // Membership tests use schema-comparable keys, so values that are equal in the value space
        // count as one; for example decimal 1.0 and 1 would match each other.
        allowedValues.add(val.getSchemaComparable());
        stringValues.add(stringValue);
    }

    /**
     * Get the string representation of the facet: a list of values separated by commas
     */

    @Override
    public String getValue() {
        FastStringBuffer sb = new FastStringBuffer(64);
        Iterator<Value> iter = allowedTypedValues.iterator();
        while (iter.hasNext()) {
            Value v = (Value)iter.next();
            try {
                sb.append(v.getStringValue());
            } catch (XPathException e) {
                // One value that cannot be turned into a string does not stop the rest of the list
                // being shown.
                sb.append("**ERROR-VALUE**");
            }
            sb.append(", ");
        }
        // Drops the final ", " separator. With no values the buffer is empty, so the new length
        // would be -2 and this relies on at least one value being present.
        sb.setLength(sb.length()-2);
        return sb.toString();
    }

    /**
     * Check the validity of the facet
     * @param type the type to which this facet belongs
     * @param base the base type that this facet refines
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if the facet is definitely invalid
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException {
        // no action: the values are already typed values
    }

    /**
     * Test whether an atomic value satisfies the constraint defined by this facet
     * @return true if the value passes the constraint, false if it is rejected
     * @param value the value to be tested
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        return allowedValues.contains(value.getSchemaComparable());
    }

    /**
     * Test whether an list value satisfies the constraint defined by this facet
     * @return true if the value passes the constraint, false if it is rejected
     * @param value the value to be tested
     */

    @Override
    public boolean testListValue(Value value) {
        // A list value is compared as a whole, so the list must match one complete enumerated
        // list, not just contain allowed items.
        return allowedValues.contains(value.getSchemaComparable());
    }

    /**
     * Share instances of the string value where possible, to avoid storing duplicates of the
     * string. If the supplied string is equal to one of the enumerated values as written in the
     * schema, that instance is returned, so that it can be shared.
     * @param s the string to be checked
     * @return a string having the same value as s, possibly the same object
     */

    public String getSharedInstance(String s) {
        Iterator<String> iter = stringValues.iterator();
        while (iter.hasNext()) {
            // Returns the stored instance instead of the argument so that equal strings can share
            // one object.
            String e = (String)iter.next();
            if (e.equals(s)) {
                return e;
            }
        }
        return s; // no match
    }

    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {

        Iterator<Value> values = allowedTypedValues.iterator();
        while (values.hasNext()) {

            Value v = (Value)values.next();

            serializer.startElement("enumeration");

            // Emit and retain the namespace context for namespace-sensitive enumeration values.

            boolean namespaceSensitive = false;

            // Every item of the value is scanned so that each QName prefix used gets a namespace
            // declaration before the value attribute is written.
            SequenceIterator iter = v.iterate();
            while (true) {
                AtomicValue av = (AtomicValue)iter.next();
                if (av == null) {
                    break;
                }
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue)av).getPrefix();
                    String uri = ((QualifiedNameValue)av).getNamespaceURI();
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }
            }

            // The value is written in its prefixed lexical form, which can be read back only with
            // the namespace declarations emitted above.
            serializer.emitAttribute("value", v.getStringValue());

            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }
    }

}
