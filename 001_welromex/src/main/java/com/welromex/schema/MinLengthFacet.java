package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The minLength facet in a schema definition
 */

public class MinLengthFacet extends LengthRangeFacet {

    /**
     * Get the name of the facet, for example "pattern"
     *
     * @return the name of the facet
     */

    public String getName() {
        return "minLength";
    }

    /*
    * Check that this facet is a valid restriction of its base type
    */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        //definition duplicates itself with other
        Facet max = type.getFacet(MaxLengthFacet.class);
        // Example: minLength 6 with maxLength 4 on the same type is rejected.
        if (max != null) {
            if (max.toLong() < requiredLength) {
                throw new SchemaException("The minLength facet exceeds the maxLength");
            }
        }
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            Facet baseFacet;

            baseFacet = ubase.getFacet(LengthFacet.class);
            if (baseFacet != null) {
                // When the base type has a length, minLength must equal it exactly.
                if (requiredLength != baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet conflicts with the length of the base type");
                }
                // special-case this: a type can have both length and minLength facets provided it is derived from
                // a type having the same minLength and no length facet
                boolean ok = false;
                SchemaType parent = base;
                // Walks up the user-defined ancestors for a matching minLength with no length
                // facet. Unlike LengthFacet, this walk has no built-in list exception.
                while (parent instanceof UserSimpleType) {
                    Facet parentMinLength = ((UserSimpleType)parent).getFacet(MinLengthFacet.class);
                    if (parentMinLength != null && parentMinLength.toLong() == requiredLength && ((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
                        ok = true;
                        break;
                    }
                    parent = parent.getBaseType();
                }
                if (!ok) {
                    throw new SchemaException("A type cannot have both a length and a minLength facet unless it is derived from " +
                    "a type having the same minLength and no length facet");
                }
            }

            baseFacet = ubase.getFacet(MinLengthFacet.class);
            if (baseFacet != null) {
                // A restriction may only raise minLength. For example, base 3 with derived 2 is
                // rejected.
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is shorter than the minLength of the base type");
                }
            }

            baseFacet = ubase.getFacet(MaxLengthFacet.class);
            if (baseFacet != null) {
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is longer than the maxLength of the base type");
                }
            }
        }
    }

    /**
     * Test that the actual length of a value satisfies the facet restrictions (for example maxLength)
     *
     * @param actualLength the value to be checked
     * @return true if the value is OK
     */

    public boolean testLength(int actualLength) {
        // Inclusive limit: with minLength 2, length 2 passes and length 1 fails.
        return actualLength >= requiredLength;
    }
}
