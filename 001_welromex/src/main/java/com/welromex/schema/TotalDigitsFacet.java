package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Represents a totalDigits facet
 */

public class TotalDigitsFacet extends DigitsFacet {

    public String getName() {
        return "totalDigits";
    }

    public void setValue(String stringValue) throws SchemaException {
        int val;
        try {
            // Non-integer text, including values beyond int range, is reported as a schema error.
            val = Integer.parseInt(stringValue);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet must be an integer");
        }
        // Zero and negative values are rejected; 1 is the smallest allowed.
        if (val <= 0) {
            throw new SchemaException("Value of totalDigits must be greater than zero");
        }
        setNumericValue(val);
    }

    /**
     * Check that the facet value is valid against the base type. Checks that in a totalDigits facet, the new facet
     * value does not exceed the value in the base type, and does not vary a fixed value in the base type.
     */

    public void checkFacetRestriction(UserSimpleType thisType, SimpleType baseType, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // Shared digits-facet checks run before the totalDigits-specific ones.
        super.checkFacetRestriction(thisType, baseType, compiler);
        if (baseType instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)baseType;
            // Only user-defined base types are inspected; a built-in base type skips these checks.
            DigitsFacet f = (DigitsFacet) ubase.getFacet(TotalDigitsFacet.class);
            if (f != null) {
                // A restriction may narrow but not widen, e.g. base 5 allows 3 but not 7.
                if (getNumericValue() > f.getNumericValue()) {
                    throw new SchemaException("The totalDigits facet must not exceed the value on the base type");
                }
                if (f.isFixed() && getNumericValue() != f.getNumericValue()) {
                    throw new SchemaException("The totalDigits facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }
}
