package com.welromex.schema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * A class to represent the fractionDigits facet of a simple type definition
 */

public class FractionDigitsFacet extends DigitsFacet {

    /**
     * get the local name of this facet, as it appears in a schema document
     */

    @Override
    public String getName() {
        return "fractionDigits";
    }

    /**
     * Set the numeric value of the facet
     */

    @Override
    public void setValue(String value) throws SchemaException {
        int val;
        try {
            val = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of fractionDigits must be an integer");
        }
        if (val < 0) {
            throw new SchemaException("Value of fractionDigits must not be negative");
        }
        setNumericValue(val);
    }

    /**
     * Check the validity of the facet
     * @param type the type to which this facet belongs
     * @param base the base type that this facet refines
     * @param compiler the schema compiler
     * @throws SchemaException if the facet is definitely invalid against its base type
     */
    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        // The base type is cast to an atomic type here, so this check assumes fractionDigits is
        // applied only to atomic base types.
        int primitive = ((AtomicType)base).getPrimitiveType();
        if (primitive == StandardNames.XS_INTEGER && getNumericValue() != 0) {
            throw new SchemaException("The fractionDigits facet on an integer type must be zero");
        }
        TotalDigitsFacet total = (TotalDigitsFacet)type.getFacet(TotalDigitsFacet.class);
        // Compared with totalDigits on the same type; for example fractionDigits=3 with
        // totalDigits=2 is rejected.
        if (total != null && total.getNumericValue() < getNumericValue()) {
            throw new SchemaException("The fractionDigits facet exceeds the totalDigits");
        }
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            DigitsFacet f = (DigitsFacet)ubase.getFacet(FractionDigitsFacet.class);
            if (f != null) {
                // A derived type may only narrow the base value; for example with a base of 4, 2
                // is allowed but 5 is not.
                if (getNumericValue() > f.getNumericValue()) {
                    throw new SchemaException("The fractionDigits facet must not exceed the value on the base type");
                }
                if (f.isFixed() && getNumericValue() != f.getNumericValue()) {
                    throw new SchemaException("The fractionDigits facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }
}
