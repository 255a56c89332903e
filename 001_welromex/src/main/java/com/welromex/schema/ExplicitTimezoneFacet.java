package com.welromex.schema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.CalendarValue;

public class ExplicitTimezoneFacet extends Facet {
    public static final int OPTIONAL = 0;
    public static final int REQUIRED = 1;
    public static final int PROHIBITED = 2;
    /**
     * Holds one of OPTIONAL, REQUIRED or PROHIBITED; the default of 0 means optional until
     * setValue is called.
     */
    int facetValue;


    public ExplicitTimezoneFacet() {

    }


    /**
     * get the local name of this facet, as it appears in a schema document
     */

    @Override
    public String getName() {
        return "explicitTimezone";
    }

    /**
     * Get the string value of the facet, as originally written
     */

    @Override
    public String getValue() {
        switch (facetValue) {
            case OPTIONAL:
                return "optional";
            case REQUIRED:
                return "required";
            default:
                // Every value other than OPTIONAL and REQUIRED is reported as "prohibited".
                return "prohibited";
        }
    }

    public void setValue(String value) throws SchemaException {
        if (value.equals("required")) {
            facetValue = REQUIRED;
        } else if (value.equals("optional")) {
            facetValue = OPTIONAL;
        } else if (value.equals("prohibited")) {
            facetValue = PROHIBITED;
        } else {
            throw new SchemaException("Value of explicitTimezone facet must be required, optional, or prohibited");
        }
    }

    /**
     * Check the validity of the facet
     * @param type the type to which this facet belongs
     * @param base the base type that this facet refines
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if the facet is definitely invalid
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException {

        if (base instanceof UserAtomicType) {
            UserAtomicType ubase = (UserAtomicType)base;
            ExplicitTimezoneFacet baseFacet =
                    (ExplicitTimezoneFacet)ubase.getFacet(ExplicitTimezoneFacet.class);
            if (baseFacet != null) {
                // A fixed base facet allows no change at all, even between values that would
                // otherwise be a valid restriction.
                if (baseFacet.isFixed() && facetValue != baseFacet.facetValue) {
                    throw new SchemaException(
                            "The explicitTimezone facet is fixed in the base type and cannot be varied");
                }
                // Required and prohibited can only be kept, not relaxed; only an optional base
                // leaves the derived type free to choose any value.
                if (baseFacet.facetValue == PROHIBITED && facetValue != PROHIBITED) {
                    throw new SchemaException(
                            "The explicitTimezone is prohibited in the base type so it must be prohibited in the derived type");
                }
                if (baseFacet.facetValue == REQUIRED && facetValue != REQUIRED) {
                    throw new SchemaException(
                            "The explicitTimezone is required in the base type so it must be required in the derived type");
                }
            }
        } else {
            // a built-in base type that requires a timezone
            if (base.getFingerprint() == StandardNames.XS_DATE_TIME_STAMP) {
                if (facetValue != REQUIRED) {
                    throw new SchemaException(
                            "The explicitTimezone is required in the base type so it must be required in the derived type");
                }
            }
        }

    }

    /**
     * Test whether an atomic value satisfies the constraint defined by this facet
     * @param value the value to be tested
     * @return true if the value passes the constraint, false if it is rejected
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        if (facetValue == OPTIONAL) {
            return true;
        } else {
            if (value instanceof CalendarValue) {
                boolean hasTimezone = ((CalendarValue)value).hasTimezone();
                return facetValue == REQUIRED ? hasTimezone : !hasTimezone;
            } else {
                // A required or prohibited constraint can only be met by date and time values; any
                // other value fails.
                return false;
            }
        }
    }


}
