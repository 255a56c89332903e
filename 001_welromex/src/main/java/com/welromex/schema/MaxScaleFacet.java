package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.PrecisionDecimalValue;

/**
 * The facet constraining the number of digits after the decimal point
 * in a precision decimal value
 */

public class MaxScaleFacet extends ScaleFacet {
    /**
     * Get the name of the facet, for example "pattern"
     *
     * @return the name of the facet
     */

    public String getName() {
        return "maxScale";
    }

    /*
     * Check that this facet is a valid restriction of its base type,
     * taking account of any other facets that have already been checked
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        // This check against minScale on the same type runs before the checks against the base
        // type.
        Facet min = type.getFacet(MinScaleFacet.class);
        if (min != null) {
            if (min.toLong() > getNumericValue()) {
                throw new SchemaException("The maxScale facet is less than the minScale");
            }
        }
        // check restriction wrt base
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            Facet baseFacet;

            baseFacet = ubase.getFacet(MaxScaleFacet.class);
            if (baseFacet != null) {
                // A restriction must not raise maxScale above the base type's maxScale.
                if (getNumericValue() > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxScale facet is less than the maxScale of the base type");
                }
            }
            baseFacet = ubase.getFacet(MinScaleFacet.class);
            if (baseFacet != null) {
                if (getNumericValue() < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is less than the minScale of the base type");
                }
            }

        }
    }

    /**
     * Check whether the actual value satisfies the constraint
     * @param value the actual value
     * @return true if it does, otherwise false
     */

    public boolean testAtomicValue(AtomicValue value) {
        // The cast assumes this facet is only attached to precision decimal types; any other value
        // would throw a ClassCastException.
        return ((PrecisionDecimalValue)value).checkMaxScale(getNumericValue());
    }
}
