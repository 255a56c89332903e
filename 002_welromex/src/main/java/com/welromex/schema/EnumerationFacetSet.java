/*
 * Gathers every enumeration value of a type into three collections filled together by
 * addEnumerationValue. A hash set of schema-comparable keys serves membership tests of atomic and
 * list values. A list of typed values drives getValue and serialization, and a list of original
 * strings serves getSharedInstance.
 */
package com.welromex.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.Value;

/**
* An EnumerationFacetSet is a facet that holds a complete set of
* enumeration values
*/

public class EnumerationFacetSet extends Facet {

    /**
     * Because this is a set, a repeated value is stored once here but still appears twice in the
     * two lists.
     */
    HashSet<Comparable> allowedValues = new HashSet<Comparable>(20);   // the schema-comparable forms of the permitted values
    /**
     * Typed values in the order they were added, used for display and serialization.
     */
    List<Value> allowedTypedValues = new ArrayList<Value>(20);
    List<String> stringValues = new ArrayList<String>(20);

    public String getName() {
        return "enumeration";
    }

    /**
     * All three collections must be updated in this one place so that the lookup set and the two
     * lists describe the same values.
     */
    public void addEnumerationValue(Value val, String stringValue) {
        allowedTypedValues.add(val);
        allowedValues.add(val.getSchemaComparable());
        stringValues.add(stringValue);
    }

    public String getValue() {
        FastStringBuffer sb = new FastStringBuffer(64);
        for (Iterator<Value> iter = allowedTypedValues.iterator(); iter.hasNext();) {
            Value v = iter.next();
            try {
                sb.append(v.getStringValue());
            } catch (XPathException e) {
                // A value that cannot be turned into a string gets a marker, so the rest of the
                // list is still shown.
                sb.append("**ERROR-VALUE**");
            }
            sb.append(", ");
        }
        // Removes the separator after the last value, so the values 1 and 2 give "1, 2".
        sb.setLength(sb.length()-2);
        return sb.toString();
    }


    /**
     * No consistency checks against the base type are made for the combined set.
     */
    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
    }

    public boolean testAtomicValue(AtomicValue value) {
        // A value is accepted when its comparable key matches the key of a permitted value, so the
        // test compares keys rather than the literal strings.
        return allowedValues.contains(value.getSchemaComparable());
    }

    /**
     * A list value is tested as a whole, through a single comparable key for the entire sequence.
     */
    public boolean testListValue(Value value) {
        return allowedValues.contains(value.getSchemaComparable());
    }

    /**
     * Get a "shared instance" of a string value.
     * @param value the string value
     * @return if the string value appears in the enumeration, the string representation
     * from the enumeration table; otherwise the string supplied
     */

    public String getSharedInstance(String value) {
        // A linear scan that returns the stored String object equal to the argument, so equal
        // strings can share one instance.
        for (Iterator<String> iter = stringValues.iterator(); iter.hasNext();) {
            String s = iter.next();
            if (s.equals(value)) {
                return s;
            }
        }
        return value;
    }

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        for (Iterator<Value> values = allowedTypedValues.iterator(); values.hasNext();) {
            Value v = values.next();
            serializer.startElement("enumeration");
            // The flag records whether any item in this value is a QName.
            boolean namespaceSensitive = false;
            SequenceIterator iter = v.iterate();
            while (true) {
                AtomicValue av = (AtomicValue) iter.next();
                if (av==null) {
                    break;
                }
                // Each QName item has its prefix and URI declared on the serializer, so the
                // prefixes in the value attribute can be resolved when the model is read back.
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue)av).getPrefix();
                    String uri = ((QualifiedNameValue)av).getNamespaceURI();
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }
            }
            serializer.emitAttribute("value", v.getStringValue());
            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }
    }

}
