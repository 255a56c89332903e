package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * maxExclusive: a value passes only when it is strictly less than the facet value.
 */
public class MaxExclusiveFacet extends ValueRangeFacet {

    /**
     * Get the name of the facet, for example "pattern"
     *
     * @return the name of the facet
     */

    public String getName() {
        return "maxExclusive";
    }


    /**
     * Test whether the result of a value comparison is acceptable.
     *
     * @param comparisonResult the result of the comparison, negative means actualValue < requiredValue, positive means actualValue > requiredValue
     * @return true if the comparison is considered OK
     */
    protected boolean testComparisonOK(int comparisonResult) {
        return comparisonResult < 0;
    }

    /**
     * Check that this facet is a valid restriction of its base type
     *
     * @param type the type on which this facet is defined
     * @param base the base type
     * @param compiler the schema compiler
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        // The clash with maxInclusive is reported only when both facets are new on this type, not
        // inherited from the base.
        if (isNewlyIntroduced(base)) {
            Facet other = type.getFacet(MaxInclusiveFacet.class);
            if (other != null && other.isNewlyIntroduced(base)) {
                throw new SchemaException("Cannot specify both maxExclusive and maxInclusive facets on the same type");
            }
        }

        //definition duplicates itself with other
        ValueRangeFacet min;
        min = (ValueRangeFacet)type.getFacet(MinExclusiveFacet.class);
        if (min != null) {
            // The min facet is converted to the target type before comparing, so that the two
            // values are comparable.
            min.convertToTargetType(base, type.getConfiguration());
            // Equal bounds are rejected, because an exclusive maximum equal to the minimum leaves
            // no valid value.
            if (requiredValue.getSchemaComparable().compareTo(min.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxExclusive facet is less than or equal to minExclusive");
            }
        }
        min = (ValueRangeFacet)type.getFacet(MinInclusiveFacet.class);
        if (min != null) {
            min.convertToTargetType(base, type.getConfiguration());
            if (requiredValue.getSchemaComparable().compareTo(min.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxExclusive facet is less than or equal to minInclusive");
            }
        }
    }
}
