package com.welromex.schema;

import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
* A facet constraining the white space of values.
*/

public class WhitespaceFacet extends Facet {

	/**
	 * Holds one of the Whitespace action constants once setValue has succeeded.
	 */
	int action;

	/**
	 * The facet changes normalization only, never acceptance; testAtomicValue likewise always
	 * returns true.
	 */
	public boolean isConstraining() {
		return false;
	}

	public String getName() {
		return "whiteSpace";
	}

	public void setValue(String value) throws SchemaException {
		if (value.equals("preserve")) {
			action = Whitespace.PRESERVE;
		} else if (value.equals("replace")) {
			action = Whitespace.REPLACE;
		} else if (value.equals("collapse")) {
			action = Whitespace.COLLAPSE;
		} else {
			throw new SchemaException("Invalid whiteSpace facet value: " + value);
		}
	}

	public String getValue() {
		switch(action) {
			case Whitespace.PRESERVE: return "preserve";
			case Whitespace.REPLACE: return "replace";
			case Whitespace.COLLAPSE: return "collapse";
			default: return null;
		}
	}

	public int getWhitespaceAction() {
		return action;
	}

	/**
	* Check facets when deriving one type from another by restriction. This method is
	* invoked when validating the type.
	*/

	public void checkFacetRestriction(UserSimpleType type, SimpleType base)
			throws SchemaException, ValidationException {
		// A list base allows only collapse.
		if (base.isListType()) {
			if (action!=Whitespace.COLLAPSE) {
				throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
			}
		} else if (base.isUnionType()) {
			throw new SchemaException("The whiteSpace facet is not applicable to a union type");
		} else if (base instanceof AnySimpleType) {
			// no check
		} else {
			// derive from an atomic type
			int p = ((AtomicType)base).getPrimitiveType();
			if (type.getFingerprint()==513) {
				// xs:string itself: no check
			} else if (p==513) { // derived from xs:string
				// must not be weaker than base type
                TypeHierarchy th = type.getConfiguration().getTypeHierarchy();
				// This comparison relies on the action constants increasing in strength from
				// preserve to replace to collapse. For example, replace on a base that collapses
				// is rejected.
				if (action < base.getWhitespaceAction(th)) {
					throw new SchemaException("The whiteSpace normalization must not be weaker than that of the base type");
				}
			} else {
				// Any atomic type not derived from xs:string allows only collapse.
				if (action!=Whitespace.COLLAPSE) {
					throw new SchemaException("The whiteSpace facet must be {collapse} unless the type is derived from string");
				}
			}
		}
	}

  /**
   * Whitespace is applied as normalization, so every value passes this facet.
   */
  public boolean testAtomicValue(AtomicValue value) {
    return true;
  }

}
