package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * minExclusive: a value passes only when it is strictly greater than the facet value.
 */
public class MinExclusiveFacet extends ValueRangeFacet {

    /**
     * Get the name of the facet, for example "pattern"
     *
     * @return the name of the facet
     */

    public String getName() {
        return "minExclusive";
    }


    /**
     * Test whether the result of a value comparison is acceptable.
     *
     * @param comparisonResult the result of the comparison, negative means actualValue < requiredValue, positive means actualValue > requiredValue
     * @return true if the comparison is considered OK
     */
    protected boolean testComparisonOK(int comparisonResult) {
        return comparisonResult > 0;
    }

    /*
     * Check that this facet is a valid restriction of its base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        // As with maxExclusive, only facets new on this type can clash; an inherited minInclusive
        // does not.
        if (isNewlyIntroduced(base)) {
            Facet other = type.getFacet(MinInclusiveFacet.class);
            if (other != null && other.isNewlyIntroduced(base)) {
                throw new SchemaException("Cannot specify both minExclusive and minInclusive facets on the same type");
            }
        }
    }

}
