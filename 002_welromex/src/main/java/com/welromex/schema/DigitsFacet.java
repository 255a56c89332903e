package com.welromex.schema;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;

/**
 * Holds the integer limit shared by the totalDigits and fractionDigits facets. testAtomicValue
 * picks which digit count to compare by checking whether this is a TotalDigitsFacet.
 */
public abstract class DigitsFacet extends Facet {

    private int requiredValue;


    /**
     * Set the value of the facet.
     */

    public abstract void setValue(String value) throws SchemaException;

    /**
    * Get the value of the facet
    */

    public String getValue() {
        return requiredValue + "";
    }

    /**
    * Get the value of the facet as a number
    */

    public int getNumericValue() {
        return requiredValue;
    }

    /**
     * Set the value of the facet as a numeric value
     * @param value the value, which must be a value of type xs:nonNegativeInteger
     */

    public void setNumericValue(int value) {
        requiredValue = value;
    }

    /**
     * Check the internal consistency of the facet value (where this depends on the
     * base type)
     * @param type is the SimpleType being checked
     * @param base the base type
     * @throws net.sf.saxon.type.SchemaException if the value of the facet is invalid or inconsistent for
     * the base type provided
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
    throws SchemaException, ValidationException {
        // Digit facets apply only to atomic bases; list and union bases are rejected before the
        // cast below.
        if (!base.isAtomicType()) {
            throw new SchemaException(
                "The " + getName() + " facet is not available on the non-atomic type " + type.getDescription());
        }
        int primitive = ((AtomicType)base).getPrimitiveType();
        // only the two numeric primitive types with these fingerprints accept digit facets
        if (primitive==532 || primitive==515) {
            // all is well
        } else {
            throw new SchemaException(
                        "The " + getName() + " facet is not allowed on a type derived from the type " +
                        base.getDescription());
        }
    }

    /**
     * Test whether a given atomic value is accepted by this Facet
     * @param value an atomic value to be tested
     * @return true if the item is accepted, false if it is rejected
     */

    public boolean testAtomicValue(AtomicValue value) {
        // A non-numeric value cannot satisfy a digits facet, so it is rejected rather than
        // counted.
        if (!(value instanceof DecimalValue || value instanceof IntegerValue)) {
            return false;
        }
        // charAt(0) below assumes the string form is never empty, which holds for decimal and
        // integer values.
        String s = value.getStringValue();
        // The sign is not a digit, so it is stripped before counting; "-12.5" is counted as
        // "12.5".
        if (s.charAt(0)=='-') {
            s = s.substring(1);
        }
        int dotPos = s.indexOf('.');
        int integerDigits;
        int fractionDigits;
        if (dotPos < 0) {
            integerDigits = s.length();
            fractionDigits = 0;
            // A leading zero is not significant, so it is not counted. "0" gives 0 integer digits,
            // and "0.25" gives 0 integer digits and 2 fraction digits. Only one leading zero is
            // dropped, which assumes the canonical string form.
            if (s.charAt(0)=='0') {
                integerDigits--;
            }
        } else {
            integerDigits = dotPos;
            fractionDigits = s.length()-dotPos-1;
            if (s.charAt(0)=='0') {
                integerDigits--;
            }
        }
        if (this instanceof TotalDigitsFacet){
            // Example: "123.45" has 3 integer digits and 2 fraction digits, so it passes
            // totalDigits 5 but fails totalDigits 4.
            return integerDigits + fractionDigits <= requiredValue;
        } else {
            return fractionDigits <= requiredValue;
        }
    }
}
