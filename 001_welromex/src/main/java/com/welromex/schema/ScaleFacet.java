package com.welromex.schema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * An abstract superclass for facets whose value is an integer scale factor
 */

public abstract class ScaleFacet extends Facet {


    private int requiredValue;

    /**
     * Set the value of the facet as a string
     *
     * @param val A string representation of the scale factor
     */

    public void setValue(String val) throws SchemaException {
        // A non-integer string raises NumberFormatException rather than a SchemaException.
        requiredValue = Integer.parseInt(val);
    }

    /**
     * Get the value of the facet as a string
     */

    public String getValue() {
        // Concatenation with the empty string gives the decimal form, e.g. 2 becomes "2".
        return "" + requiredValue;
    }

    /**
     * Get the numeric value of the facet
     *
     * @return the scale factor as a numeric value
     */

    public int getNumericValue() {
        return requiredValue;
    }

    public void setNumericValue(int value) {
        this.requiredValue = value;
    }

    /**
     * Check legality of this facet when restricting a particular type
     *
     * @param type the type being defined
     * @param base the base type on which the facet is being defined
     * @param schemaCompiler the schema-compiler in use
     * @throws SchemaException
     *          if the base type is not atomic or has a primitive type that does not allow this facet
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler schemaCompiler)
            throws SchemaException, ValidationException {
        // The cast below needs an atomic base, so list and union bases are rejected first.
        if (!base.isAtomicType()) {
            throw new SchemaException(
                    "The " + getName() + " facet is not available on the non-atomic type " +
                    type.getDescription());
        }
        int primitiveFactor = ((AtomicType) base).getPrimitiveType();

        // Only types whose primitive type has this fingerprint accept a scale facet; anything
        // else, including atomic types of other primitives, is rejected.
        if (primitiveFactor != StandardNames.XS_PRECISION_DECIMAL) {
            throw new SchemaException(
                    "The " + getName() + " facet is not allowed on a type derived from the type " +
                    base.getDescription());
        }
    }


}
