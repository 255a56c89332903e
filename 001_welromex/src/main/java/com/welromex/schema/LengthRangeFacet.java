package com.welromex.schema;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * This abstract class represents a facet that constrains the length
 *
*/

public abstract class LengthRangeFacet extends Facet {
    /**
     * Never negative once it is set through setValue or setNumericValue. The unit depends on the
     * value type: characters for strings and URIs, octets for binary values.
     */
    int requiredLength;

    public LengthRangeFacet() {
    }

    /**
     * Get the value of the facet, as a string
     */

    public String getValue() {
        return "" + requiredLength;
    }

    /**
     * Get the numeric value of the facet as a long, if it has one
     */

    public long toLong() {
        return requiredLength;
    }

    /**
     * Set the numeric value of the facet
     * (this method is called while loading a compiled schema)
     *
     * @param value the numeric value
     */

    public void setNumericValue(int value) {
        // Loading a compiled schema reports a negative value as an unchecked exception rather than
        // as a SchemaException.
        if (value < 0) {
            throw new IllegalArgumentException("length facet < 0");
        }
        requiredLength = value;
    }

    /**
     * Digest from the lexical representation to the normalized value, setting the
     * normalized value
     *
     * @param value the string representation of the value
     */

    public void setValue(String value) throws SchemaException {
        try {
            // Values outside the int range also fail here and are reported as "not an integer".
            requiredLength = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of " + getName() +
                    " facet " + Err.wrap(value, Err.VALUE) + " is not an integer");
        }
        // Zero is accepted, despite the wording of the message.
        if (requiredLength < 0) {
            throw new SchemaException("Value of " + getName() +
                    " facet " + Err.wrap(value, Err.VALUE) + " must be a positive integer");
        }
    }


    /*
     * Check whether the length facet is satisfied
     */

    public boolean testAtomicValue(AtomicValue value) {
        try {
            if (value instanceof StringValue) {
                return testLength(((StringValue)value).getStringLength());
            } else if (value instanceof AnyURIValue) {
                // The URI is measured as its string form; if conversion fails, the XPathException
                // is caught below and the value counts as failing.
                return testLength(((StringValue)value.convert(BuiltInAtomicType.STRING, true, null).asAtomic()).getStringLength());
            } else if (value instanceof HexBinaryValue) {
                return testLength(((HexBinaryValue)value).getLengthInOctets());
            } else if (value instanceof Base64BinaryValue) {
                return testLength(((Base64BinaryValue)value).getLengthInOctets());
            } else if (value instanceof QualifiedNameValue) {
                // length facet is ignored for QNames and NOTATION
                return true;
            } else {
                // Reaching this branch means the facet was attached to an unsupported type; this
                // is an error rather than a validation failure.
                throw new AssertionError("Length facet found on unexpected type");
            }
        } catch (XPathException e) {
            // A conversion failure is treated as a facet violation.
            return false;
        }
    }

    /**
     * Test the length facet. This is an abstract method, overridden for length, minLength, and maxLength
     * @param actualLength the length to be tested
     * @return true if the actual length is satisfactory, false otherwise
     */

    public abstract boolean testLength(int actualLength);



}
