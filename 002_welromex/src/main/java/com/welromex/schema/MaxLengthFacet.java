package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* MaxLength Facet
*/

public class MaxLengthFacet extends LengthRangeFacet {


	@Override
	public String getName() {
		return "maxLength";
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
		if (baseType instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)(baseType);
            Facet baseFacet = ubase.getFacet(LengthFacet.class);
			if (baseFacet != null) {
				// When the base type has a length, maxLength must equal it exactly.
				if (requiredLength != baseFacet.toLong()) {
					throw new SchemaException("In a type derived by restriction, the maxLength facet conflicts with the length of the base type");
				}
				// check that this condition won't lead to two (different) length facets in scope
				boolean ok = false;
				SchemaType parent = baseType;
				// Walks up the user-defined ancestors looking for a matching maxLength on a type
				// that has no length facet; the first match stops the walk.
				while (parent instanceof UserSimpleType) {
					Facet parentMaxLength = ((UserSimpleType)parent).getFacet(MaxLengthFacet.class);
					if (parentMaxLength != null) {
						if (parentMaxLength.toLong() == requiredLength) {
							if (((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
								ok = true;
								break;
							}
						}
					}
					parent = parent.getBaseType();
				}
				if (!ok) {
					throw new SchemaException("A type cannot have both a length and a maxLength facet"+
					" unless it is derived from a type having the same maxLength and no length facet");
				}
			}
			baseFacet = ubase.getFacet(MinLengthFacet.class);
			if (baseFacet != null) {
				// These checks only compare against the immediate base type's facets, not any
				// further ancestors.
				if (requiredLength < baseFacet.toLong()) {
					throw new SchemaException("In a type derived by restriction, the maxLength facet is shorter than the minLength of the base type");
				}
			}
			baseFacet = ubase.getFacet(MaxLengthFacet.class);
			if (baseFacet != null) {
				if (requiredLength > baseFacet.toLong()) {
					throw new SchemaException("In a type derived by restriction, the maxLength facet is longer than the maxLength of the base type");
				}
			}
		}

    }

	@Override
	public boolean testLength(int actualLength) {
		// The bound is inclusive: with maxLength 4, a length of 4 passes and 5 fails.
		return (actualLength <= requiredLength);
	}


}
