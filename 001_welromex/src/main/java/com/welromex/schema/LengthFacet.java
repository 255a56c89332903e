package com.welromex.schema;

import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * This class represents a length constraining facet
 */

public class LengthFacet extends LengthRangeFacet {

    /**
     * Get the name of the facet, for example "pattern"
     *
     * @return the name of the facet
     */

    public String getName() {
        return "length";
    }

    /*
    * Check that this facet is a valid restriction of its base type
    */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        // The checks against the base type come first; after that, the length facet is checked
        // against min and max lengths on the same type.
        Facet other;
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            Facet baseFacet;

            baseFacet = ubase.getFacet(LengthFacet.class);
            if (baseFacet != null) {
                // A derived type may repeat the base length but must not change it.
                if (requiredLength != ((LengthFacet)baseFacet).requiredLength) {
                    throw new SchemaException("In a type derived by restriction, the length facet must not be changed");
                }
            }
            baseFacet = ubase.getFacet(MinLengthFacet.class);
            if (baseFacet != null) {
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is shorter than the minLength of the base type");
                }
                // A fixed base minLength forces length to equal it. For example, a fixed minLength
                // of 3 permits only length 3.
                if (baseFacet.isFixed() && requiredLength != baseFacet.toLong()) {
                    throw new SchemaException("The minLength facet is fixed in the base type and cannot be varied");
                }
            }
            baseFacet = ubase.getFacet(MaxLengthFacet.class);
            if (baseFacet != null) {
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is longer than the maxLength of the base type");
                }
                if (baseFacet.isFixed() && requiredLength != baseFacet.toLong()) {
                    throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
                }
            }
        }

        //definition duplicates itself with other
        other = type.getFacet(MinLengthFacet.class);
        if (other != null) {
            // Example: minLength 5 with length 3 is rejected here.
            if (other.toLong() > requiredLength) {
                throw new SchemaException("The minLength facet is longer than the length facet");
            }
            // special-case this: a type can have both length and minLength facets provided it is derived from
            // a type having the same minLength and no length facet, or the minLength is 1 and the chain
            // of user-defined types ends at a built-in list type
            long thisMin = other.toLong();
            boolean ok = false;
            SchemaType parent = base;
            while (parent instanceof UserSimpleType) {
                Facet parentMinLength = ((UserSimpleType)parent).getFacet(MinLengthFacet.class);
                if (parentMinLength != null && parentMinLength.toLong() == thisMin && ((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
                    ok = true;
                    break;
                }
                parent = parent.getBaseType();
            }
            // After the loop, parent is the first ancestor that is not user-defined; a minLength
            // of 1 is accepted when that ancestor is a built-in list type.
            if (thisMin == 1 && parent instanceof BuiltInListType) {
                ok = true;
            }
            if (!ok) {
                throw new SchemaException("A type cannot have both a length and a minLength facet unless it is derived from " +
                "a type having the same minLength and no length facet");
            }
        }

        other = type.getFacet(MaxLengthFacet.class);
        if (other != null) {
            // Example: maxLength 2 with length 4 is rejected here.
            if (other.toLong() < requiredLength) {
                throw new SchemaException("The maxLength facet is shorter than the length facet");
            }
            // special-case this: a type can have both length and maxLength facets provided it is derived from
            // a type having the same maxLength and no length facet
            long thisMax = other.toLong();
            boolean ok = false;
            SchemaType parent = base;
            // Same ancestor walk as for minLength, but there is no built-in list exception for
            // maxLength.
            while (parent instanceof UserSimpleType) {
                Facet parentMaxLength = ((UserSimpleType)parent).getFacet(MaxLengthFacet.class);
                if (parentMaxLength != null && parentMaxLength.toLong() == thisMax && ((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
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
    }

    /**
     * Test that the actual length of a value satisfies the facet restrictions (for example maxLength)
     * @param actualLength the value to be checked
     * @return true if the value is OK
     */

    public boolean testLength(int actualLength) {
        // Length means an exact match: with length 4, only a value of length 4 passes.
        return actualLength == requiredLength;
    }

}
