package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* maxInclusive facet
*/

public class MaxInclusiveFacet extends ValueRangeFacet {

	@Override
	public String getName() {
		return "maxInclusive";
	}

	@Override
	protected boolean testComparisonOK(int comparisonResult) {
		// A result of zero (equal to the bound) is accepted, which is the difference from
		// maxExclusive.
		return comparisonResult <= 0;
	}

    /**
     * Check that this facet is consistent with the other facets of the type and is a valid
     * restriction of the facets of the base type.
     * @param userType the type on which this facet is defined
     * @param baseType the simple type being restricted.
     * @param compiler the schema compiler
     * @throws SchemaException if the facet is not valid
     */

    @Override
    public void checkFacetRestriction(UserSimpleType userType, SimpleType baseType, SchemaCompiler compiler) throws SchemaException, ValidationException {
		super.checkFacetRestriction(userType, baseType, compiler);

		ValueRangeFacet min = (ValueRangeFacet)userType.getFacet(MinExclusiveFacet.class);

		if (min != null) {
            // TODO:NAMESPACE - do we need to do something about namespace mapping here?
            min.convertToTargetType(baseType, userType.getConfiguration());
            // With an exclusive lower bound, equality leaves no valid values, so <= is rejected.
            if (requiredValue.getSchemaComparable().compareTo(
                    min.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxInclusive facet is less than or equal to minExclusive");
            }
		}

		min = (ValueRangeFacet)userType.getFacet(MinInclusiveFacet.class);
		if (min != null) {
            // TODO:NAMESPACE - do we need to do something about namespace mapping here?
            min.convertToTargetType(baseType, userType.getConfiguration());
			// Only a strict less-than fails here, so maxInclusive equal to minInclusive is
			// accepted as a single-value range.
			if (requiredValue.getSchemaComparable().compareTo(
                    min.requiredValue.getSchemaComparable()) < 0) {
				throw new SchemaException("maxInclusive facet is less than minInclusive");
			}
		}
    }

}
