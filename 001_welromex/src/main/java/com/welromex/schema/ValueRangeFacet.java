package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.math.BigInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Handles the range facets minInclusive, maxInclusive, maxExclusive, minExclusive.
 */

public abstract class ValueRangeFacet extends Facet {

    /**
     * Set once requiredValue has been converted from its schema string to the base type's
     * primitive type. Comparisons are only valid after that.
     */
    boolean isConverted = false;
    AtomicValue requiredValue;

    /**
     * Get the facet value in string form.
     *
     * @return a string representation of the required facet value
     */
    public String getValue() {
        return requiredValue.getStringValue();
    }

    /**
     * Register the value of the facet. This must be supplied in string form as written in the
     * schema source. The value is converted to the primitive type of the base type later,
     * when the facet restriction is checked.
     *
     * @param value the required value of the facet, as written in the schema
     * @throws SchemaException if the facet value is invalid
     */
    public void setValue(String value) throws SchemaException {
        // The value is held as a string until convertToTargetType runs, because the primitive type
        // is not known until the base type is.
        requiredValue = StringValue.makeStringValue(value);
    }

    /**
     * Validate that this (restricting) facet is consistent with the facets of the base type.
     *
     * @param compiler the schema compiler in use
     * @param type     the simple type to which the facet belongs
     * @param base     the base type of the type to which the facet belongs
     * @throws SchemaException if the facet restriction is invalid. This may be because the facet
     *                         itself is invalid, because it is disallowed on the base type, or because
     *                         it is inconsistent with a corresponding facet on the base type.
     */
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Range facets apply only to atomic bases. Lists and unions are rejected before the
        // primitive code is read.
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " + base.getDescription());
        }
        int primitive;
        if (base instanceof UserAtomicType) {
            primitive = ((UserAtomicType)base).getPrimitiveType();
        } else if (base instanceof BuiltInAtomicType) {
            primitive = ((BuiltInAtomicType)base).getPrimitiveType();
        } else {
            throw new IllegalStateException("Unknown atomic type representation: " + base.getClass());
        }
        // the primitive types that have an ordering
        boolean OK =
                primitive==StandardNames.XS_INTEGER||
                primitive==StandardNames.XS_DOUBLE||
                primitive==StandardNames.XS_FLOAT||
                primitive==StandardNames.XS_DECIMAL||
                primitive==StandardNames.XS_PRECISION_DECIMAL||
                primitive==StandardNames.XS_DURATION||
                primitive==StandardNames.XS_DATE||
                primitive==StandardNames.XS_DATE_TIME||
                primitive==StandardNames.XS_TIME||
                primitive==StandardNames.XS_G_YEAR||
                primitive==StandardNames.XS_G_YEAR_MONTH||
                primitive==StandardNames.XS_G_MONTH||
                primitive==StandardNames.XS_G_MONTH_DAY||
                primitive==StandardNames.XS_G_DAY||
                primitive==StandardNames.XS_DAY_TIME_DURATION||
                primitive==StandardNames.XS_YEAR_MONTH_DURATION;

        // Only the primitive codes listed above are accepted. Any other primitive type is rejected
        // as unordered.
        if (!OK) {
            throw new SchemaException("The " + getName() + " facet is not allowed on the unordered type " + base.getDescription());
        }
        EnterpriseConfiguration config = type.getConfiguration();

        // if possible, check the value against the value specified on the base

        convertToTargetType(base, config);

        // When the base is user-defined, the new value is checked against the base's own facets.
        // When the base is built-in, only an integer range check is done.
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            // The facet of the same subclass on the base is looked up, so for example a
            // maxInclusive is only compared with a maxInclusive.
            Facet baseFacet = ubase.getFacet(getClass());
            if (baseFacet != null && baseFacet.isFixed()) {
                // A fixed base facet allows only a value comparing equal to it, even one that
                // would otherwise be a valid narrowing.
                int relation = requiredValue.getSchemaComparable().compareTo(
                        ((ValueRangeFacet)baseFacet).requiredValue.getSchemaComparable());
                if (relation != 0) {
                    throw new SchemaException("The " + getName() + " facet is fixed in the base type and cannot be varied");
                }
            }
            // The facet value must itself be a valid instance of the base type, for example within
            // the base's own range facets.
            ValidationFailure err = ubase.checkAgainstFacets(requiredValue, null, ubase.getFacets());
            if (err != null) {
                // an exclusive facet may equal the same facet of the base type
                if (getName().endsWith("Exclusive") && baseFacet != null) {
                    ((ValueRangeFacet)baseFacet).convertToTargetType(base, config);
                    // An exclusive facet equal to the base's exclusive facet is allowed. For
                    // example, a base maxExclusive of 10 rejects the value 10, yet a derived
                    // maxExclusive of 10 is a legal restriction.
                    int relation = requiredValue.getSchemaComparable().compareTo(
                            ((ValueRangeFacet)baseFacet).requiredValue.getSchemaComparable());
                    if (relation == 0) {
                        err = null;
                    }
                }
                if (err != null) {
                    throw new SchemaException("In a type derived by restriction, the " + getName() +
                                        " facet is not a valid value of the base type");
                }
            }
        } else {
            BuiltInAtomicType bbase = (BuiltInAtomicType)base;
            boolean ok = true;
            // Only integer values get a range check against a built-in base. For example, a
            // maxInclusive of 300 on xs:byte is rejected. Values of other kinds pass unchecked.
            if (requiredValue instanceof Int64Value) {
                long v = ((Int64Value)requiredValue).longValue();
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                BigInteger v = ((BigIntegerValue)requiredValue).asBigInteger();
                ok = IntegerValue.checkBigRange(v, bbase);
            }
            if (!ok) {
                throw new SchemaException("The value of the " + getName() + " facet is out of range for the base type");
            }
        }
    }

    protected void convertToTargetType(SimpleType base, Configuration config) throws SchemaException {
        // Conversion happens once, so a later call with a different base type keeps the first
        // result.
        if (!isConverted) {
            ItemType prim = ((AtomicType)base).getPrimitiveItemType();
            ConversionResult v = requiredValue.convert(
                                            (AtomicType)prim, true, config.getConversionRules());
            if (v instanceof ValidationFailure) {
                String s = Err.wrap(requiredValue.getStringValue(), 4);
                throw new SchemaException("The value " + s + " of the " + getName() +
                        " facet is not valid for the type " + base.getDescription() + ". " + ((ValidationFailure)v).getMessage());
            }
            // From here on requiredValue is an instance of the primitive type, and getValue
            // returns its canonical string form rather than the text as written.
            requiredValue = (AtomicValue)v;
            isConverted = true;
        }
    }

    /**
     * Test if a given value is acceptable to this facet
     */

    public boolean testAtomicValue(AtomicValue value) {
        // This is a precondition: checkFacetRestriction, or convertToTargetType directly, must
        // have run first.
        if (!isConverted) {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }
        Comparable supplied = value.getSchemaComparable();
        Comparable req = requiredValue.getSchemaComparable();
            // A value with no schema-comparable form fails the facet rather than raising an error.
            if (supplied == null || req == null) {
                return false;
            }
            int c = supplied.compareTo(req);
            // Integer.MIN_VALUE signals that the values are not comparable
            return (c != Integer.MIN_VALUE && testComparisonOK(c));
    }

    /**
     * Test whether the result of a comparison is acceptable
     * @param comparison the result of the comparison, -1 (supplied less than required),
     * 0 (supplied equals required), or +1 (supplied is greater than required)
     * @return true if the comparison is acceptable, false if not.
     */

    protected abstract boolean testComparisonOK(int comparison);

}
