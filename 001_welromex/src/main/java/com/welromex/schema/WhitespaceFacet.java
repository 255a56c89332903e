package com.welromex.schema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Class to represent a whitespace facet
 */

public class WhitespaceFacet extends Facet {

    // 0 = preserve, 1 = replace, 2 = collapse
    int action;

    /**
     * Determine whether a facet is constraining, which essentially means that it imposes
     * a restriction relative to the base type. A non-constraining facet is one that doesn't
     * actually constrain the set of valid values (for example, whitespace or assertions).
     *
     * @return true unless the facet doesn't constrain the set of valid values
     */

    public boolean isConstraining() {
        // Whitespace affects the lexical form only, so it never narrows the value space.
        return false;
    }

    /**
     * Return the name of the facet
     *
     * @return the name of the facet
     */

    public String getName() {
        return "whiteSpace";
    }

    /**
     * Register the value of the facet. This must be supplied in string form as written in the
     * schema source: one of "preserve", "replace", or "collapse"
     *
     * @param value the required value of the facet, as written in the schema
     * @exception net.sf.saxon.type.SchemaException
     *          if the facet value is invalid
     */

    public void setValue(String value) throws SchemaException {
        // The values are case-sensitive and must match exactly; anything else, such as "Collapse",
        // is rejected.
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

    /**
     * Get the facet value in string form: a string representation of the whitespace
     * action: "preserve", "replace", or "collapse"
     *
     * @return a string representation of the required facet value
     */

    public String getValue() {
        // The codes are ordered by strength, 0 < 1 < 2, and checkFacetRestriction relies on that
        // ordering.
        switch (action) {
            case Whitespace.PRESERVE: return "preserve";
            case Whitespace.REPLACE: return "replace";
            case Whitespace.COLLAPSE: return "collapse";
        }
        // This is reached only if action holds a code outside 0 to 2. Before setValue is called,
        // action is 0 and "preserve" is returned.
        return null;
    }

    /**
     * Determine whether whitespace is to be collapsed, preserved, or replaced
     *
     * @return the whitespace action after applying this type.
     */

    public int getWhitespaceAction() {
        return action;
    }

    /**
     * Validate that this (restricting) facet is consistent with the facets of the base type.
     *
     * @param compiler the schema compiler in use
     * @param type     the simple type to which the facet belongs
     * @param base     the base type of the type to which the facet belongs
     * @exception net.sf.saxon.type.SchemaException
     *          if the facet restriction is invalid. This may be because the facet
     *          itself is invalid, because it is disallowed on the base type, or because
     *          it is inconsistent with a corresponding facet on the base type.
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // A list type accepts only collapse, whatever its base allows.
        if (base.isListType()) {
            if (action != Whitespace.COLLAPSE) {
                throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
            }
        } else if (base.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        } else {
            if (base instanceof AnySimpleType) {
                // no check
            } else {
                // The base must be atomic here, since list and union bases have already been
                // handled.
                int primitive = ((AtomicType)base).getPrimitiveType();
                // When the type being restricted is xs:string itself, no check is made.
                if (type.getFingerprint() == StandardNames.XS_STRING) {
                    // no check
                } else if (primitive == StandardNames.XS_STRING) {
                    // Derivation from string: the normalization may be equal or stronger
                    if (action < base.getWhitespaceAction()) {
                        // Weakening is rejected. For example, a base using replace (1) cannot be
                        // restricted to preserve (0), but it can be restricted to collapse (2).
                        throw new SchemaException("The whiteSpace normalization must not be weaker than that of the base type");
                    }
                } else if (action != Whitespace.COLLAPSE) {
                    // For any other primitive code, only collapse is permitted.
                    throw new SchemaException("The whiteSpace facet must be {collapse} unless the type is derived from string");
                }
            }
        }
    }

    /**
     * Test if a given value is acceptable to this facet. This method is called at run time,
     * to check the permitted values of a union type.
     *
     * @param value the value being validated against this facet
     * @return true if the value satisfies the requirements of this facet, false if it does
     *         not
     */

    public boolean testAtomicValue(AtomicValue value) {
        // whitespace is handled during lexical validation
        return true;
    }


}
