/*
 * Restricts whether date/time values may, must or must not carry a timezone. setValue maps the
 * facet's string to one of three int constants and getValue maps it back. checkFacetRestriction
 * stops a derived type from loosening its base's setting. testAtomicValue checks each value's
 * timezone against that setting.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.CalendarValue;

/**
* The facet may be required (all date/time values must have an explicit timezone value),
* optional (the value may or may not have an explicit timezone), or
* prohibited (the value must not have an explicit timezone)
*/


public class ExplicitTimezoneFacet extends Facet {

    public static final int OPTIONAL = 0;
    public static final int REQUIRED = 1;
    public static final int PROHIBITED = 2;

    /**
     * Holds OPTIONAL, REQUIRED or PROHIBITED, and stays OPTIONAL (0) until setValue assigns
     * another value.
     */
    int facetValue;

    public String getName() {
        return "explicitTimezone";
    }

    public String getValue() {
        switch (facetValue) {
        case OPTIONAL:
            return "optional";
        case REQUIRED:
            return "required";
        // Any value other than 0 or 1 is reported as "prohibited".
        default:
            return "prohibited";
        }
    }

    /**
     * Only these three exact, case-sensitive strings are accepted, and anything else raises a
     * SchemaException.
     */
    public void setValue(String value) throws SchemaException{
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

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        // For a user-defined base, the rule comes from the base's own explicitTimezone facet, if
        // it has one.
        if (base instanceof UserAtomicType) {
            UserAtomicType ubase = (UserAtomicType)base;
            ExplicitTimezoneFacet baseFacet = (ExplicitTimezoneFacet)ubase.getFacet(ExplicitTimezoneFacet.class);
            if (baseFacet != null) {
                // A fixed base facet must be repeated exactly. For example, a fixed OPTIONAL base
                // rejects a derived REQUIRED facet.
                if (baseFacet.isFixed() && facetValue != baseFacet.facetValue) {
                    throw new SchemaException("The explicitTimezone facet is fixed in the base type and cannot be varied");
                }
                // PROHIBITED and REQUIRED cannot be loosened, whereas an OPTIONAL base lets the
                // derived type choose any of the three.
                if (baseFacet.facetValue == PROHIBITED && facetValue != PROHIBITED) {
                    throw new SchemaException("The explicitTimezone is prohibited in the base type so it must be prohibited in the derived type");
                }
                if (baseFacet.facetValue == REQUIRED && facetValue != REQUIRED) {
                    throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
                }
            }
        } else {
            // the built-in base type with this fingerprint requires a timezone, so only REQUIRED is allowed
            if (base.getFingerprint() == 565) {
                if (facetValue != REQUIRED) {
                    throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
                }
            }
        }
    }

    public boolean testAtomicValue(AtomicValue value) {
        // OPTIONAL accepts every value, including non-calendar values.
        if (facetValue == OPTIONAL) return true;
        if (value instanceof CalendarValue) {
            boolean hasTimezone = ((CalendarValue)value).hasTimezone();
            // REQUIRED accepts only values with a timezone, while PROHIBITED accepts only values
            // without one.
            return (facetValue == REQUIRED ? hasTimezone : !hasTimezone);
        } else {
            // Under REQUIRED or PROHIBITED, a value that is not a CalendarValue is rejected.
            return false;
        }
    }

}
