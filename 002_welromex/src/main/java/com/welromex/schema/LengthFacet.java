/*
 * Enforces the length facet: a value passes only if its length equals requiredLength exactly.
 * checkFacetRestriction first compares it with the base type's length, minLength and maxLength. It
 * then checks any minLength or maxLength on the same type, and accepts each only if some ancestor
 * in the user-defined chain declares that same bound without a length facet.
 */
package com.welromex.schema;

import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* Length Facet
*/

public class LengthFacet extends LengthRangeFacet {


	@Override
	public String getName() {
		return "length";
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
		// Base-type checks only apply when the base is user-defined, because only UserSimpleType
		// exposes getFacet here.
		if (baseType instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)(baseType);
            Facet baseFacet = ubase.getFacet(LengthFacet.class);
			if (baseFacet != null) {
				// A restriction may not change an inherited length: base length 4 with this length
				// 5 fails.
				if (requiredLength != ((LengthFacet)baseFacet).requiredLength) {
					throw new SchemaException("In a type derived by restriction, the length facet must not be changed");
				}
			}
			baseFacet = ubase.getFacet(MinLengthFacet.class);
			if (baseFacet != null) {
				if (requiredLength < baseFacet.toLong()) {
					throw new SchemaException("In a type derived by restriction, the length facet is shorter than the minLength of the base type");
				}
				// A fixed base minLength allows only that exact value: fixed minLength 2 permits
				// length 2 but rejects 3.
				if (baseFacet.isFixed() && (requiredLength != baseFacet.toLong())) {
					throw new SchemaException("The minLength facet is fixed in the base type and cannot be varied");
				}
			}
			baseFacet = ubase.getFacet(MaxLengthFacet.class);
			if (baseFacet != null) {
				if (requiredLength > baseFacet.toLong()) {
					throw new SchemaException("In a type derived by restriction, the length facet is longer than the maxLength of the base type");
				}
				if (baseFacet.isFixed() && (requiredLength != baseFacet.toLong())) {
					throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
				}
			}
		}

		Facet minLength = userType.getFacet(MinLengthFacet.class);
		if (minLength != null) {
			if (minLength.toLong() > requiredLength) {
				throw new SchemaException("The minLength facet is longer than the length facet");
			}
			long thisMin = minLength.toLong();
			SchemaType parent = baseType;
			boolean ok = false;
			// Walks up the user-defined ancestors, stopping at the first one with the same
			// minLength and no length facet. If none is found, the loop ends with parent on the
			// first ancestor that is not a UserSimpleType. Example: length 3 plus minLength 3,
			// with a parent having minLength 3 and no length, is accepted.
			while (parent instanceof UserSimpleType) {
				Facet parentMinLength = ((UserSimpleType)parent).getFacet(MinLengthFacet.class);
				if (parentMinLength != null) {
					if (parentMinLength.toLong() == thisMin) {
						if (((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
							ok = true;
							break;
						}
					}
				}
				parent = parent.getBaseType();
			}
			// Here parent is the first ancestor that is not user-defined, unless the loop broke
			// early, in which case ok is already true.
			if (thisMin == 1 && parent instanceof BuiltInListType) {
				// a minLength of 1 is accepted when derived from a built-in list type
				ok = true;
			}
			if (!ok) {
				throw new SchemaException("A type cannot have both a length and a minLength facet"+
				" unless it is derived from a type having the same minLength and no length facet");
			}
		}

		Facet maxLength = userType.getFacet(MaxLengthFacet.class);
		if (maxLength != null) {
			if (maxLength.toLong() < requiredLength) {
				throw new SchemaException("The maxLength facet is shorter than the length facet");
			}
			long thisMax = maxLength.toLong();
			boolean ok = false;
			SchemaType parent = baseType;
			// Mirrors the minLength search, with no built-in list exception, so any maxLength
			// beside length needs a matching ancestor.
			while (parent instanceof UserSimpleType) {
				Facet parentMaxLength = ((UserSimpleType)parent).getFacet(MaxLengthFacet.class);
				if (parentMaxLength != null) {
					if (parentMaxLength.toLong() == thisMax) {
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
    }

	@Override
	public boolean testLength(int actualLength) {
		// Used at validation time; for a length facet of 3, a length of 2 or 4 fails.
		return (actualLength == requiredLength);
	}
}
