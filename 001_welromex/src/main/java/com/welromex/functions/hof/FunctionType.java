package com.welromex.functions.hof;

import net.sf.saxon.Configuration;
import net.sf.saxon.TypeCheckerEnvironment;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * The type of a function item with a known signature, written function(A, B) as C: the
 * argument types and the result type.
 */

public class FunctionType extends AnyFunctionType {

    /**
     * The array is stored as supplied, without a copy. getArgumentTypes returns this same array,
     * so changes made through it alter this type.
     */
    private SequenceType[] argTypes;
    private SequenceType resultType;

    /**
     * Create the type of a function with a given signature
     *
     * @param argTypes   the types of the arguments, in order
     * @param resultType the type of the result
     */

    public FunctionType(SequenceType[] argTypes, SequenceType resultType) {
        this.argTypes = argTypes;
        this.resultType = resultType;
    }

    /**
     * Get the types of the arguments
     *
     * @return the argument types, in order
     */

    public SequenceType[] getArgumentTypes() {
        return argTypes;
    }

    /**
     * Get the result type
     *
     * @return the declared type of the function's result
     */

    public SequenceType getResultType() {
        return resultType;
    }

    /**
     * The supertype of every function type is function(*)
     */

    public ItemType getSuperType(TypeHierarchy th) {
        return AnyFunctionType.getInstance();
    }

    /**
     * Test whether an item is a function whose arity matches and whose signature is within this type.
     * A function item of unknown signature matches on arity alone.
     */

    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
        if (!(item instanceof FunctionItem)) {
            return false;
        }
        FunctionItem f = (FunctionItem)item;
        // Arity is checked first. For example, a two-argument function never matches function(A)
        // as B.
        if (f.getArity() != argTypes.length) {
            return false;
        }
        FunctionItemType type = f.getFunctionItemType();
        if (!(type instanceof FunctionType)) {
            return true;
        }
        // A match needs this type to be the same as or wider than the item's type. For example,
        // function(xs:integer) as xs:anyAtomicType accepts a function(xs:decimal) as xs:integer.
        int rel = relationship(type, config.getTypeHierarchy());
        return rel == TypeHierarchy.SAME_TYPE || rel == TypeHierarchy.SUBSUMES;
    }

    /**
     * Determine the relationship of this function type to another. Argument types vary
     * contravariantly and the result type covariantly.
     */

    public int relationship(FunctionItemType other, TypeHierarchy th) {
        if (!(other instanceof FunctionType)) {
            // Any other function type, such as function(*), is treated as wider than this one.
            return TypeHierarchy.SUBSUMED_BY;
        }
        FunctionType f = (FunctionType)other;
        if (f.argTypes.length != argTypes.length) {
            // Types with different arities have no function items in common.
            return TypeHierarchy.DISJOINT;
        }
        // "subsumes" means every function of the other type is also of this type; "subsumedBy"
        // means the reverse. Both start from the result types and are narrowed by each argument in
        // turn.
        boolean subsumes = covers(resultType, f.resultType, th);
        boolean subsumedBy = covers(f.resultType, resultType, th);
        for (int i = 0; i < argTypes.length; i++) {
            subsumes &= covers(f.argTypes[i], argTypes[i], th);
            subsumedBy &= covers(argTypes[i], f.argTypes[i], th);
        }
        if (subsumes && subsumedBy) {
            return TypeHierarchy.SAME_TYPE;
        } else if (subsumes) {
            return TypeHierarchy.SUBSUMES;
        } else if (subsumedBy) {
            return TypeHierarchy.SUBSUMED_BY;
        } else {
            // Neither direction holds, as with mixed variance across the arguments. This is
            // reported as OVERLAPS, never as DISJOINT.
            return TypeHierarchy.OVERLAPS;
        }
    }

    /**
     * True when every value of b is a value of a: a's cardinality and primary type must both be at
     * least as wide. For example, xs:decimal* covers xs:integer?, but xs:integer+ does not cover
     * xs:decimal.
     */
    private static boolean covers(SequenceType a, SequenceType b, TypeHierarchy th) {
        if (!Cardinality.subsumes(a.getCardinality(), b.getCardinality())) {
            return false;
        }
        int rel = th.relationship(a.getPrimaryType(), b.getPrimaryType());
        return rel == TypeHierarchy.SAME_TYPE || rel == TypeHierarchy.SUBSUMES;
    }

    /**
     * Check at run time that each supplied item is a function of this type
     */

    public Expression makeFunctionSequenceCoercer(Expression exp, RoleLocator role, TypeCheckerEnvironment visitor)
            throws XPathException {
        // Items are checked at run time without being converted. Anything that fails matchesItem
        // raises a type error.
        return new ItemChecker(exp, this, role);
    }

    public String toString(NamePool pool) {
        return toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("function(");
        for (int i = 0; i < argTypes.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(argTypes[i].toString());
        }
        sb.append(") as ").append(resultType.toString());
        return sb.toString();
    }
}
