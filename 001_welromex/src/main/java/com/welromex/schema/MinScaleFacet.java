package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.PrecisionDecimalValue;

/**
 * Facet restricting the minimum scale of an xs:precisionDecimal value; the limit itself comes from
 * getNumericValue() in the superclass.
 */
public class MinScaleFacet extends ScaleFacet {

    /**
     * Get the name of the facet
     *
     * @return the facet name, for example "minLength"
     */

    public String getName() {
        return "minScale";
    }

    /**
     * Check that this facet is allowed in conjunction with other facets of the same built-in type.
     *
     * @param type   the user-defined subtype in which the facet appears
     * @param base   the base type from which it is derived
     * @param schema the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if the facet is not valid
     * @throws net.sf.saxon.type.ValidationException
     *          if the facet is not valid
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler schema)
            throws SchemaException, ValidationException {
        Facet max = type.getFacet(MaxScaleFacet.class);
        if (max != null) {
            // A minScale greater than the maxScale on the same type would leave no value able to
            // satisfy both, so it is rejected; equal values are allowed.
            if (max.toLong() < getNumericValue()) {
                throw new SchemaException("The minScale facet exceeds the maxScale");
            }
        }
        // check this facet against the scale facets of the base type
        if (base instanceof UserSimpleType) {
            // Only user-defined base types can carry scale facets, so built-in bases skip the
            // restriction checks.
            UserSimpleType ubase = (UserSimpleType) base;
            Facet baseFacet = ubase.getFacet(MinScaleFacet.class);
            if (baseFacet != null) {
                // this one must not be shorter
                if (getNumericValue() < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minScale facet " +
                            "is shorter than the minScale of the base type");
                }
            }
            baseFacet = ubase.getFacet(MaxScaleFacet.class);
            if (baseFacet != null) {
                // this one must not be longer
                if (getNumericValue() > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minScale facet " +
                            "is longer than the maxScale of the base type");
                }
            }
        }
    }

    /**
     * Test whether a given value satisfies this facet
     *
     * @param value the value to be tested
     * @return true if the facet accepts the value
     */

    public boolean testAtomicValue(AtomicValue value) {
        // The cast assumes the facet is attached only to precisionDecimal types; any other atomic
        // value raises ClassCastException.
        return ((PrecisionDecimalValue) value).checkMinScale(getNumericValue());
    }
}
