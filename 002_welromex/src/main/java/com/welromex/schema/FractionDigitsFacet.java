package com.welromex.schema;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* The fractionDigits facet
*/

public class FractionDigitsFacet extends DigitsFacet {

	@Override
	public String getName() {
		return "fractionDigits";
	}

	@Override
	public void setValue(String value) throws SchemaException {
		int val;
		try {
			// Integer.parseInt accepts an optional leading sign, so "+2" parses as 2; "-1" parses
			// and is then rejected by the negativity check below.
			val = Integer.parseInt(value);
		} catch (NumberFormatException err) {
			throw new SchemaException("Value of fractionDigits must be an integer");
		}
		if (val < 0) { throw new SchemaException("Value of fractionDigits must not be negative"); }
		// Only non-negative integers reach here, so later checks can compare getNumericValue()
		// directly against totalDigits and base-type values.
		setNumericValue(val);
	}

    /**
     * Check that this facet is consistent with the other facets of the type and is a valid
     * restriction of the facets of the base type.
     * @param userType the type on which this facet is defined
     * @param baseType the simple type being restricted.
     * @throws SchemaException if the facet is not valid
     */

       @Override
       public void checkFacetRestriction(UserSimpleType userType, SimpleType baseType) throws SchemaException, ValidationException {
        super.checkFacetRestriction(userType, baseType);
        // The cast assumes fractionDigits is only placed on atomic base types; a list or union
        // base type would throw ClassCastException here.
        int primitive = ((AtomicType)baseType).getPrimitiveType();
        // 532: primitive type code treated as the integer type
        if (primitive == 532 &&
                getNumericValue() != 0) {
            throw new SchemaException("The fractionDigits facet on an integer type must be zero");
        }

        // Compared against totalDigits on the same type: fractionDigits 3 with totalDigits 2
        // fails, while equal values are allowed.
        TotalDigitsFacet td = ((TotalDigitsFacet)userType.getFacet(TotalDigitsFacet.class));
        if (td != null && td.getNumericValue() < getNumericValue()) {
			throw new SchemaException("The fractionDigits facet exceeds the totalDigits");
		}

		if (baseType instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType) baseType;
            // Only the immediate base type's fractionDigits is consulted; narrowing from 4 to 2
            // passes, widening from 2 to 4 fails.
            DigitsFacet f = (DigitsFacet)ubase.getFacet(FractionDigitsFacet.class);
			if (f != null) {
				if (getNumericValue() > f.getNumericValue()) {
					throw new SchemaException("The fractionDigits facet must not exceed the value on the base type");
				}
				// A fixed base facet allows no change at all, even one that would otherwise be a
				// legal narrowing.
				if (f.isFixed() && (getNumericValue() != f.getNumericValue())) {
					throw new SchemaException("The fractionDigits facet is fixed in the base type and cannot be varied");
				}
			}

		}
    }


}
