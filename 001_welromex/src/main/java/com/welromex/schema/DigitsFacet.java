package com.welromex.schema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.PrecisionDecimalValue;

/**
 * A totalDigits or fractionDigits facet in a schema.
 */


public abstract class DigitsFacet extends Facet {

    private int requiredValue;

    /**
     * Set the facet value
     *
     * @param value the value of the attribute in string form
     * @throws net.sf.saxon.type.SchemaException if the facet value is invalid.
     */

    public abstract void setValue(String value) throws SchemaException;

    /**
     * Get the string value of the facet
     *
     * @return the value of the argument, as a string
     */

    public String getValue() {
        // The string form is derived from the stored integer.
        return requiredValue + "";
    }

    /**
     * Get the numeric value of the facet
     *
     * @return the value of the argument, as an integer
     */

    public int getNumericValue() {
        return requiredValue;
    }

    /**
     * Set the numeric value of the facet
     *
     * @param value the value of the facet to be used in subsequent validation
     */

    public void setNumericValue(int value) {
        requiredValue = value;
    }

    /**
     * Check that this facet is allowed on a restriction of a given type. For digits facets the test
     * is that the base type must be atomic and derived from a permitted primitive type.
     *
     * @param type  the type being defined by restriction
     * @param base The base type of the SimpleType being validated
     * @throws net.sf.saxon.type.SchemaException if the facet is not allowed on this base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
    throws SchemaException, ValidationException {
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " + type.getDescription());
        }
        int primitive = ((AtomicType)base).getPrimitiveType();
        // Only these three primitive type codes are accepted, and the last one only for
        // totalDigits.
        if (primitive == StandardNames.XS_INTEGER ||
                primitive == StandardNames.XS_DECIMAL ||
                (primitive == StandardNames.XS_PRECISION_DECIMAL && this instanceof TotalDigitsFacet)) {
            // these are all OK
        } else {
            throw new SchemaException("The " + getName() + " facet is not allowed on a type derived from the type " +
                    base.getDescription());
        }
    }

    /**
     * Test whether this facet is satisfied by a given value
     *
     * @param value the value to be tested
     * @return true if the value conforms to the facet.
     */

    public boolean testAtomicValue(AtomicValue value) {
        // Precision decimals use their own digit check.
        if (value instanceof PrecisionDecimalValue) {
            return ((PrecisionDecimalValue)value).checkTotalDigits(requiredValue);
        } else if (value instanceof DecimalValue || value instanceof IntegerValue) {
            // these are both the same for this facet
        } else {
            // Values of any other type never satisfy the facet.
            return false;
        }
        String s = value.getStringValue();

        // The sign does not count as a digit.
        if (s.charAt(0) == '-') {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        int leadingDigits;
        int trailingDigits;
        if (dot < 0) {
            leadingDigits = s.length();
            // A single leading zero is not counted. For example, "0" gives 0 leading digits and
            // "120" gives 3.
            if (s.charAt(0) == '0') {
                leadingDigits--;
            }
            trailingDigits = 0;
        } else {
            leadingDigits = dot;
            // For example, "12.345" has dot=2 and length 6, giving 2 leading and 3 trailing
            // digits. "0.25" gives 0 leading and 2 trailing digits, so it passes totalDigits=2.
            trailingDigits = s.length() - dot - 1;      // allow for decimal point itself
            if (s.charAt(0) == '0') {
                leadingDigits--;
            }
        }
        if (this instanceof TotalDigitsFacet) {
            return leadingDigits + trailingDigits <= requiredValue;
        } else {
            return trailingDigits <= requiredValue;
        }
    }

}
