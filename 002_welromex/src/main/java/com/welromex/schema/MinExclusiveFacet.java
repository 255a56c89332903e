package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* minExclusive facet
*/

public class MinExclusiveFacet extends ValueRangeFacet {

	@Override
	public String getName() {
		return "minExclusive";
	}

	@Override
	protected boolean testComparisonOK(int comparisonResult) {
		// A positive comparison result means the value lies strictly above the bound.
		return comparisonResult > 0;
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
		// An inherited minInclusive alongside a new minExclusive is not reported as an error here.
		if (isNewlyIntroduced(baseType)) {
			Facet other = userType.getFacet(MinInclusiveFacet.class);
			if (other != null && other.isNewlyIntroduced(baseType)) {
				throw new SchemaException("Cannot specify both minExclusive and minInclusive facets on the same type");
			}
		}
    }

}
