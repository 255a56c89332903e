package com.welromex.schema;

/**
 * minInclusive: a value passes when it is greater than or equal to the facet value.
 */
public class MinInclusiveFacet extends ValueRangeFacet {

    /**
     * Get the name of the facet, for example "pattern"
     *
     * @return the name of the facet
     */

    public String getName() {
        return "minInclusive";
    }

    /**
     * Test whether the result of a value comparison is acceptable.
     *
     * @param comparisonResult the result of the comparison, negative means actualValue < requiredValue, positive means actualValue > requiredValue
     * @return true if the comparison is considered OK
     */
    protected boolean testComparisonOK(int comparisonResult) {
        // Zero counts as a pass, so a value equal to the bound is allowed.
        return comparisonResult >= 0;
    }

}
