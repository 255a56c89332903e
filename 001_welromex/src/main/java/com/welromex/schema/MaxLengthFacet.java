package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The maxLength facet in a schema definition
 */

public class MaxLengthFacet extends LengthRangeFacet {

    /**
     * Get the name of the facet, for example "pattern"
     *
     * @return the name of the facet
     */

    public String getName() {
        return "maxLength";
    }

    /*
     * Check that this facet is a valid restriction of its base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            Facet baseFacet;

            baseFacet = ubase.getFacet(LengthFacet.class);
            if (baseFacet != null) {
                // When the base type has a length, maxLength must equal that length exactly.
                if (requiredLength != baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet conflicts with the length of the base type");
                }
                // special-case this: a type can have both length and maxLength facets provided it is derived from
                // a type having the same maxLength and no length facet
                boolean ok = false;
                SchemaType parent = base;
                // Walks up the user-defined ancestors looking for one with the same maxLength and
                // no length facet; otherwise the combination is rejected.
                while (parent instanceof UserSimpleType) {
                    Facet parentMaxLength = ((UserSimpleType)parent).getFacet(MaxLengthFacet.class);
                    if (parentMaxLength != null && parentMaxLength.toLong() == requiredLength && ((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
                        ok = true;
                        break;
                    }
                    parent = parent.getBaseType();
                }
                if (!ok) {
                    throw new SchemaException("A type cannot have both a length and a maxLength facet unless it is derived from " +
                    "a type having the same maxLength and no length facet");
                }
            }

            baseFacet = ubase.getFacet(MinLengthFacet.class);
            if (baseFacet != null) {
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is shorter than the minLength of the base type");
                }
            }

            baseFacet = ubase.getFacet(MaxLengthFacet.class);
            if (baseFacet != null) {
                // A restriction may only tighten maxLength. For example, base 10 with derived 12
                // is rejected.
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is longer than the maxLength of the base type");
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
        // Inclusive limit: with maxLength 5, length 5 passes and length 6 fails.
        return actualLength <= requiredLength;
    }
}
