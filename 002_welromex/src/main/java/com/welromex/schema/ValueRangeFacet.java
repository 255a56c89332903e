package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.math.BigInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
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
  * Parent class and common methods for the minInclusive, maxInclusive, minExclusive, and maxExclusive facets.
  */

public abstract class ValueRangeFacet extends Facet {


	/**
	 * Before conversion this is the text given to setValue. After conversion it is the string
	 * value of the converted value, which may differ from that text.
	 */
	public String getValue() {
		return requiredValue.getStringValue();
	}

	public void setValue(String value) throws SchemaException {
    // Kept untyped until convertToTargetType knows the base type.
    requiredValue = StringValue.makeStringValue(value);
	}

  AtomicValue requiredValue;

  /**
   * Set once the value has been converted. testAtomicValue refuses to run until this is true.
   */
  boolean isConverted = false;

    /**
    * Check simple facets on an atomic type.
    * Invoked on validating the schema
    */

	public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException, ValidationException {
		// check that the base type is ordered

    if (!base.isAtomicType()) {
      // Range facets need an ordered atomic base, so list and union bases are rejected here.
      throw new SchemaException("The " + getName()
                + " facet is not available on the non-atomic type " + base.getDescription());
    }
    int primitive;
    if (base instanceof UserAtomicType) {
      primitive = ((UserAtomicType)base).getPrimitiveType();
    } else if (base instanceof BuiltInAtomicType) {
      primitive = ((BuiltInAtomicType)base).getPrimitiveType();
    } else {
      // Only these two atomic type representations expose a primitive type.
      throw new IllegalStateException("Unknown Atomic Type representation: " + base.getClass());
    }

		// fingerprints of the ordered primitive types
		boolean OK
        = primitive==532 ||
			primitive==517 ||
			primitive==516 ||
         primitive==515 ||
			primitive==518 ||
			primitive==521 ||
			primitive==519 ||
			primitive==520 ||
			primitive==523 ||
			primitive==522 ||
			primitive==526 ||
			primitive==524 ||
         primitive==525 ||
         primitive==634 ||
         primitive==633;

		if (!OK) {
			throw new SchemaException("The " + getName()
                + " facet is not allowed on the unordered type " + base.getDescription());
		}

      EnterpriseConfiguration config = type.getConfiguration();

      // Check the supplied value is in the value space of the type

      convertToTargetType(base, config);

      // The value has already been converted above, so the base type's facets compare typed
      // values.
      if (base instanceof UserSimpleType) {

			// To check the inherited values

			UserSimpleType ubase = (UserSimpleType)base;
		   ValidationFailure err = ubase.checkAgainstFacets(requiredValue, null, ubase.getFacets());
         if (err!=null) {
            // An exclusive bound equal to the base type's own bound of the same facet class fails
            // the base check but is still allowed. Example: base maxExclusive 10 and derived
            // maxExclusive 10.
            if (getName().endsWith("Exclusive")) {
               Facet baseFacet = ubase.getFacet(this.getClass());
               if (baseFacet!=null) {
                  ((ValueRangeFacet)baseFacet).convertToTargetType(base, config);
                  // Both values are compared through their schema-comparable forms after
                  // conversion to the same base.
                  int relation = requiredValue.getSchemaComparable().compareTo(
                          ((ValueRangeFacet)baseFacet).requiredValue.getSchemaComparable());
                  if (relation==0) {
                     err = null;     // an exclusive bound equal to the base type's bound is allowed
                  }
               }
            }
            if (err!=null) {
               throw new SchemaException("In a type derived by restriction, the "
                    + getName() + " facet is not a valid value of the base type");
            }
         }
		} else {

			// For a built-in base only integer values get an explicit range check; any other value
			// has already passed conversion.
			BuiltInAtomicType bbase = (BuiltInAtomicType)base;
			boolean ok = true;
			if (requiredValue instanceof Int64Value) {
				long longValue = ((Int64Value)requiredValue).longValue();
				ok = IntegerValue.checkRange(longValue, bbase);
			} else if (requiredValue instanceof BigIntegerValue) {
				BigInteger bigValue = ((BigIntegerValue)requiredValue).asBigInteger();
				ok = IntegerValue.checkBigRange(bigValue, bbase);
			}
			if (!ok) {
				throw new SchemaException("The value of the " + getName()
                + " facet is out of range for the base type");
			} // else OK
		}
	}

    /**
     * Convert the value used in the facet to the required data type, and report any errors
     * @param base the base type to be used
     * @param config the configuration
     * @throws SchemaException if the value is not valid for the designated type
     */

    protected void convertToTargetType(SimpleType base, Configuration config) throws SchemaException {
        XPathContext context = config.getConversionContext();
        // Conversion targets the primitive type of the base, not the base itself, and happens at
        // most once per facet.
        if (!isConverted) {

            ItemType prim = ((AtomicType)base).getPrimitiveItemType();

            ConversionResult converted = requiredValue.convert((AtomicType)prim, true, context);
            if (converted instanceof ValidationFailure) {
                String s = Err.wrap(requiredValue.getStringValue(), Err.VALUE);
                throw new SchemaException("The value " + s + " of the "
                        + getName() + " facet is not valid for the type " +
                        base.getDescription() + ". "
                      		+ ((ValidationFailure)converted).getMessage());
            } else {
                // From here on the facet holds the typed value, and the original string form is no
                // longer kept.
                requiredValue = (AtomicValue)converted;
                isConverted = true;
            }
        }
    }

 	/**
     * Test a supplied value against the facet
     */

    public boolean testAtomicValue(AtomicValue value) {
        // The caller must already have converted the supplied value to the matching type.
        if (isConverted) {

            //  The caller is responsible for converting the supplied value to the correct data type

            Comparable supplied = value.getSchemaComparable();

            Comparable req = requiredValue.getSchemaComparable();

            if (supplied!=null && req!=null) {    // null means non-comparable types
                int c = supplied.compareTo(req);
                // Integer.MIN_VALUE is treated as a failed comparison rather than passed on, where
                // it would read as "less than".
                if (c == Integer.MIN_VALUE) {
                    return false;
                } else {
                    return testComparisonOK(c);
                }
            } else {
                return false;
            }
        } else {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }
    }

 	/**
	* Test whether the comparison result satisfies the facet
	* @param c the result of the comparison
	* @return true if the comparison result satisfies the facet
	*/

	protected abstract boolean testComparisonOK(int c);


}
