package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* MinLength Facet
*/

public class MinLengthFacet extends LengthRangeFacet {


	@Override
	public String getName() {
		return "minLength";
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
		// This check runs for every base type, built-in or user-defined, before any base-type
		// comparison.
		Facet max = userType.getFacet(MaxLengthFacet.class);
		if (max != null) {
			if (max.toLong() < requiredLength) {
				throw new SchemaException("The minLength facet exceeds the maxLength");
			}
		}

		if (baseType instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)(baseType);
            Facet baseFacet = ubase.getFacet(LengthFacet.class);
			if (baseFacet != null) {
				// When the base type has a length, minLength must equal it exactly.
				if (requiredLength != baseFacet.toLong()) {
					throw new SchemaException("In a type derived by restriction, the minLength facet conflicts with the length of the base type");
				}
				// check that this condition won't lead to two different minLengths in scope
				boolean ok = false;
				SchemaType parent = baseType;
				// Walks up the user-defined ancestors; a matching minLength on a type without a
				// length facet makes the combination legal.
				while (parent instanceof UserSimpleType) {
					Facet parentMinLength = ((UserSimpleType)parent).getFacet(MinLengthFacet.class);
					if (parentMinLength != null) {
						if (parentMinLength.toLong() == requiredLength) {
							if (((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
								ok = true;
								break;
							}
						}
					}
					parent = parent.getBaseType();
				}
				if (!ok) {
					throw new SchemaException("A type cannot have both a length and a minLength facet"+
					" unless it is derived from a type having the same minLength and no length facet");
				}
			}
			baseFacet = ubase.getFacet(MinLengthFacet.class);
			if (baseFacet != null) {
				// Restriction may only raise minLength; for example, base 2 with this facet at 1
				// fails.
				if (requiredLength < baseFacet.toLong()) {
					throw new SchemaException("In a type derived by restriction, the minLength facet is shorter than the minLength of the base type");
				}
			}
			baseFacet = ubase.getFacet(MaxLengthFacet.class);
			if (baseFacet != null) {
				if (requiredLength > baseFacet.toLong()) {
					throw new SchemaException("In a type derived by restriction, the minLength facet is longer than the maxLength of the base type");
				}
			}
		}


	}

	@Override
	public boolean testLength(int actualLength) {
		// The bound is inclusive: with minLength 2, a length of 2 passes.
		return (actualLength >= requiredLength);
	}

}
