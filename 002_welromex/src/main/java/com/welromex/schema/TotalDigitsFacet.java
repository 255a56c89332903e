/*
 * Parses the value of a totalDigits facet and checks how it narrows a base type. setValue accepts
 * only integer text greater than zero and stores it through setNumericValue. checkFacetRestriction
 * runs the inherited check first, then compares against the base type's own totalDigits facet when
 * the base is a UserSimpleType.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Represents the facet xsd:totalDigits
 */

public class TotalDigitsFacet extends DigitsFacet {

    @Override
    public String getName() {
        return "totalDigits";
    }

    @Override
    public void setValue(String value) throws SchemaException {
        int val;
        try {
            val = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet must be an integer");
        }
        // "abc" fails at parsing, while "0" or "-2" parse but are rejected here.
        if (val<=0) {
            throw new SchemaException("Value of totalDigits must be greater than zero");
        }
        setNumericValue(val);
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
    throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base);
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            DigitsFacet f = (DigitsFacet)ubase.getFacet(TotalDigitsFacet.class);
            if (f != null) {
                // With a base value of 5, a restriction to 7 fails and 3 passes, unless the base
                // facet is fixed, in which case only 5 passes.
                if (getNumericValue() > f.getNumericValue()) {
                    throw new SchemaException("The totalDigits facet must not exceed the value on the base type");
                } else if (f.isFixed() && getNumericValue() != f.getNumericValue()) {
                    throw new SchemaException("The totalDigits facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }

}
