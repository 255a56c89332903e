package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* maxExclusive facet
*/

public class MaxExclusiveFacet extends ValueRangeFacet {

	@Override
	public String getName() {
		return "maxExclusive";
	}

	@Override
	protected boolean testComparisonOK(int comparisonResult) {
		// A negative comparison result means the value is strictly below the bound.
		return comparisonResult < 0;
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
		// Both facets can be present when one of them is inherited; the error is raised only when
		// both are introduced on this same type.
		if (isNewlyIntroduced(baseType)) {
			Facet other = userType.getFacet(MaxInclusiveFacet.class);
			if (other != null && other.isNewlyIntroduced(baseType)) {
				throw new SchemaException("Cannot specify both maxExclusive and maxInclusive facets on the same type");
			}
		}

		ValueRangeFacet min = (ValueRangeFacet)userType.getFacet(MinExclusiveFacet.class);

		if (min != null) {
            // TODO:NAMESPACE - do we need to do something about namespace mapping here?
            min.convertToTargetType(baseType, userType.getConfiguration());
            // Equality is also rejected: with maxExclusive equal to minExclusive, no value can
            // satisfy both.
            if (requiredValue.getSchemaComparable().compareTo(
                    min.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxExclusive facet is less than or equal to minExclusive");
            }
		}

		min = (ValueRangeFacet)userType.getFacet(MinInclusiveFacet.class);
		if (min != null) {
            // TODO:NAMESPACE - do we need to do something about namespace mapping here?
            min.convertToTargetType(baseType, userType.getConfiguration());
            // maxExclusive equal to minInclusive leaves no valid values, so equality fails here
            // too.
            if (requiredValue.getSchemaComparable().compareTo(
                    min.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxExclusive facet is less than or equal to minInclusive");
            }
		}
    }

}
