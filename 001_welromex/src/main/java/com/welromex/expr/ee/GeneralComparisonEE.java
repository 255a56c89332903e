package com.welromex.expr.ee;

import com.welromex.expr.IndexedLookupExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * A general comparison that evaluates many-to-many equality comparisons using a hash join,
 * and rewrites comparisons against indexed variables as indexed lookups.
 */

public class GeneralComparisonEE extends GeneralComparison {

    public GeneralComparisonEE(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    /**
     * Perform optimisation of an expression and its subexpressions.
     * <p/>
     * <p>An equality comparison against an indexed variable is rewritten as an indexed lookup.</p>
     *
     * @param visitor         an expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     * @return the original expression, rewritten if appropriate
     * @throws net.sf.saxon.trans.XPathException
     *          if an error is discovered during expression
     *          rewriting
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Only the "=" form (singleton operator FEQ) is rewritten as an indexed lookup. If both
        // operands are indexed variables, operand0 is the one used as the index. Every other case
        // goes through the superclass optimiser.
        if (singletonOperator == Token.FEQ) {
            if (isIndexedVariable(operand0)) {
                return makeIndexTest((VariableReference)operand0, operand1, visitor, contextItemType);
            } else if (isIndexedVariable(operand1)) {
                return makeIndexTest((VariableReference)operand1, operand0, visitor, contextItemType);
            }
        }
        return super.optimize(visitor, contextItemType);
    }

    /**
     * True only for a reference whose binding is a let expression marked as indexed, and whose
     * static cardinality allows more than one item. A reference known to be a single item is never
     * turned into an index lookup.
     */
    private boolean isIndexedVariable(Expression exp) {
        Binding binding;
        return exp instanceof VariableReference &&
                (binding = ((VariableReference)exp).getBinding()) instanceof LetExpression &&
                ((LetExpression)binding).isIndexedVariable() &&
                Cardinality.allowsMany(exp.getCardinality());
    }

    private Expression makeIndexTest(VariableReference indexedVar, Expression other, ExpressionVisitor visitor, ItemType contextItemType)
            throws XPathException {
        // The lookup uses this comparison's atomic comparer, so it keeps the same equality rules.
        // The new expression is then simplified and type-checked before it replaces this one.
        IndexedLookupExpression ife = new IndexedLookupExpression(indexedVar, other, getAtomicComparer());
        Expression exp = visitor.simplify(ife);
        return exp.typeCheck(visitor, contextItemType);
    }

    /**
     * Create a copy of this expression
     *
     * @return a copy of this expression
     */

    public Expression copy() {
        // The comparer, singleton operator and runtime-check flag are copied explicitly, because
        // the constructor receives only the operands and the operator.
        GeneralComparisonEE gc = new GeneralComparisonEE(operand0.copy(), operator, operand1.copy());
        gc.comparer = comparer;
        gc.singletonOperator = singletonOperator;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        return gc;
    }

    /**
     * For "=", this first tries the cheap paths where one side's length is known up front, and
     * only then falls back to the hash join. Other operators are handled by the superclass.
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        if (singletonOperator == Token.FEQ) {
            SequenceIterator iter0 = operand0.iterate(context);
            SequenceIterator iter1 = operand1.iterate(context);
            // This applies only when the right-hand iterator can report its length. A length of 0
            // means nothing can match, so the result is false. A length of 1 means the left side
            // is scanned against that one value and stops at the first match.
            if ((iter1.getProperties() & SequenceIterator.LAST_POSITION_FINDER) != 0) {
                int count = ((LastPositionFinder)iter1).getLastPosition();
                if (count == 0) {
                    return false;
                }
                if (count == 1) {
                    // if the RHS is a singleton, optimize as a linear scan
                    AtomicValue v1 = (AtomicValue)iter1.next();
                    BuiltInAtomicType t1 = v1.getPrimitiveType();
                    AtomicValue v0;
                    do {
                        v0 = (AtomicValue) iter0.next();
                        if (v0 == null) {
                            return false;
                        }
                        // When static typing could not prove the operands comparable, each pair is
                        // checked here. An incomparable pair raises XPTY0004 as a type error
                        // instead of yielding false.
                        if (needsRuntimeCheck && !Type.isGenerallyComparable(v0.getPrimitiveType(), t1, false)) {
                            XPathException err = new XPathException("Cannot compare " +
                                    Type.displayTypeName(v0) +
                                    " to " +
                                    Type.displayTypeName(v1));
                            err.setErrorCode("XPTY0004");
                            err.setLocator(this);
                            err.setIsTypeError(true);
                            throw err;
                        }
                    } while (!compare(v0, singletonOperator, v1, comparer, false, context));
                    return true;
                }
            }
            // This is reached when the right side's length is unknown or greater than 1. The same
            // singleton and empty tests are then applied to the left side.
            if ((iter0.getProperties() & SequenceIterator.LAST_POSITION_FINDER) != 0) {
                // if the LHS is a singleton, optimize as a linear scan
                int count = ((LastPositionFinder)iter0).getLastPosition();
                if (count == 0) {
                    return false;
                }
                if (count == 1) {
                    AtomicValue v0 = (AtomicValue)iter0.next();
                    BuiltInAtomicType t0 = v0.getPrimitiveType();
                    AtomicValue v1;
                    do {
                        v1 = (AtomicValue) iter1.next();
                        if (v1 == null) {
                            return false;
                        }
                        if (needsRuntimeCheck && !Type.isGenerallyComparable(t0, v1.getPrimitiveType(), false)) {
                            XPathException err = new XPathException("Cannot compare " +
                                    Type.displayTypeName(v0) +
                                    " to " +
                                    Type.displayTypeName(v1));
                            err.setErrorCode("XPTY0004");
                            err.setLocator(this);
                            err.setIsTypeError(true);
                            throw err;
                        }
                    } while (!compare(v0, singletonOperator, v1, comparer, false, context));
                    return true;
                }
            }
            // Neither side is known to be empty or a single item.
            return hashJoin(iter0, iter1, context, comparer);
        }

        return super.effectiveBooleanValue(context);
    }

    /**
     * Algorithm to evaluate general comparisons by comparing hash-keys. The two
     * input sequences are read in parallel, so the function returns as soon as a match is found.
     * In the worst case, this still needs to read each sequence in full.
     * <p>
     * <p>Note: for safety this code doesn't rely on the claimed cardinalities of the operands.</p>
     */

    private boolean hashJoin(SequenceIterator iter1, SequenceIterator iter2, XPathContext context, AtomicComparer comparer)
            throws XPathException {
        // An empty input on either side gives false, and the other iterator is closed without
        // being read.
        AtomicValue first1 = (AtomicValue)iter1.next();
        if (first1 == null) {
            iter2.close();
            return false;
        }
        AtomicValue first2 = (AtomicValue)iter2.next();
        if (first2 == null) {
            iter1.close();
            return false;
        }
        ConversionRules rules = context.getConfiguration().getConversionRules();

        // Get the type of hash key that we will use. This is taken from the first item of each input;
        // all numeric types share one key type. An untypedAtomic first item defers to the other input.

        BuiltInAtomicType ft1 = first1.getPrimitiveType();
        // All numeric primitive types are mapped to NUMERIC. This lets integer, decimal, float and
        // double items share one hash table type.
        if (ft1.isPrimitiveNumeric()) {
            ft1 = BuiltInAtomicType.NUMERIC;
        }
        BuiltInAtomicType ft2 = first2.getPrimitiveType();
        if (ft2.isPrimitiveNumeric()) {
            ft2 = BuiltInAtomicType.NUMERIC;
        }
        BuiltInAtomicType hashTableType;
        // The hash table type comes from the first item of each input. For example, untypedAtomic
        // on the left and string on the right gives string; string on the left and NUMERIC on the
        // right gives string, so later numeric items on the right become strays.
        if (ft1 == ft2) {
            hashTableType = ft1;
        } else if (ft1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
            hashTableType = ft2;
        } else {
            hashTableType = ft1;
        }

        // Each input has a set of comparison keys for its items whose type matches the hash table type.

        HashSet set1 = new HashSet(20);
        // set1 is always created because every keyed input2 item probes it. set2 is probed only
        // when it is non-null.
        HashSet set2 = null; // the second hash table is created only if needed
        List strays1 = null; // we keep a list only if needed
        List strays2 = null;
        boolean exhausted1 = false;
        boolean exhausted2 = false;

        // The aim is that as soon as an item is found that matches within input1, or within input2,
        // we can return TRUE. So we need alternate calls on next() on the two iterators.

        do {

            // Each pass takes at most one item from each input. A match early in either input
            // therefore returns without reading the rest of either sequence.
            if (!exhausted1) {

                // An untypedAtomic value is converted to the hash table type (unless that is itself
                // untypedAtomic), so that its key can be compared with the keys from the other input.

                BuiltInAtomicType t1 = ft1;
                AtomicValue v1 = first1;
                if (t1.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    t1 = hashTableType;
                    // If the conversion fails, FORG0001 is raised rather than treating the pair as
                    // unequal.
                    ConversionResult result = v1.convert(hashTableType, true, rules);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + hashTableType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure)result).getMessage();
                        XPathException err = new XPathException(msg, "FORG0001", context);
                        err.setLocator(this);
                        throw err;
                    }
                    v1 = (AtomicValue)result;
                }

                // get the key value of this item

                if (t1 == hashTableType) {
                    Object k1 = comparer.getComparisonKey(v1);

                    // check if the key is in the hash table built from the other operand

                    if (set2 != null && (set2.contains(k1))) {
                        iter1.close();
                        iter2.close();
                        return true;
                    }

                    // add it to the hash table if input2 is not exhausted

                    if (!exhausted2) {
                        set1.add(k1);
                    }
                } else if (!hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    // check that the value is comparable to the hash table type, so that an error is reported if not
                    if (!Type.isComparable(t1, hashTableType, false)) {
                        String msg = "Cannot compare " + t1 + " to " + hashTableType;
                        XPathException err = new XPathException(msg, "XPTY0004", context);
                        err.setLocator(this);
                        throw err;
                    }
                }

                // If the type of this item differs from the hash table type, compare it directly
                // with the stray items kept from the other input.

                if (ft1 != hashTableType && strays2 != null) {
                    for (int i=0; i<strays2.size(); i++) {
                        try {
                            if (compare(first1, Token.FEQ, (AtomicValue)strays2.get(i), comparer, false, context)) {
                                return true;
                            }
                        } catch (XPathException e) {
                            BuiltInAtomicType it1 = first1.getPrimitiveType();
                            BuiltInAtomicType it2 = ((AtomicValue)strays2.get(i)).getPrimitiveType();
                            XPathException err;
                            if (it1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of second operand (" + it2 + ")");
                                err.setErrorCode("FORG0001");
                            } else if (it2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of first operand (" + it1 + ")");
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + it1 + " to " + it2);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(context);
                            err.setLocator(this);
                            throw err;
                        }
                    }
                }

                // if this is untyped atomic we will need to test one-to-one later

                if ((ft1 != hashTableType || ft1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) && !exhausted2) {
                    if (strays1 == null) {
                        strays1 = new ArrayList(10);
                    }
                    strays1.add(first1);
                }

                // The next type is normalised in the same way as the first, so its identity test
                // against the hash table type stays valid.
                first1 = (AtomicValue)iter1.next();
                if (first1 == null) {
                    exhausted1 = true;
                } else {
                    ft1 = first1.getPrimitiveType();
                    if (ft1.isPrimitiveNumeric()) {
                        ft1 = BuiltInAtomicType.NUMERIC;
                    }
                }
            }

            // This mirrors the input1 step above, but input2 keys probe set1.
            if (!exhausted2) {

                // As above, an untypedAtomic value is converted to the hash table type before taking its key.

                BuiltInAtomicType t2 = ft2;
                AtomicValue v2 = first2;
                if (t2.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    t2 = hashTableType;
                    ConversionResult result = v2.convert(hashTableType, true, rules);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + hashTableType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure)result).getMessage();
                        XPathException de = new XPathException(msg, "FORG0001", context);
                        de.setLocator(this);
                        throw de;
                    }
                    v2 = (AtomicValue)result;
                }

                // get the key value of this item

                if (t2 == hashTableType) {
                    Object k2 = comparer.getComparisonKey(v2);

                    // check if this key is found in set1

                    if (set1.contains(k2)) {
                        iter1.close();
                        iter2.close();
                        return true;
                    }

                    // set2 is created the first time an input2 key has to be stored, and only
                    // while input1 still has items.
                    if (!exhausted1) {
                        if (set2 == null) {
                            set2 = new HashSet(20);
                        }
                        set2.add(k2);
                    }
                }

                // If the type of this item differs from the hash table type, compare it directly
                // with the stray items kept from the other input.

                if (ft2 != hashTableType && strays1 != null) {
                    for (int i=0; i<strays1.size(); i++) {
                        try {
                            if (compare(first2, Token.FEQ, (AtomicValue)strays1.get(i), comparer, false, context)) {
                                return true;
                            }
                        } catch (XPathException e) {
                            BuiltInAtomicType it2 = first2.getPrimitiveType();
                            BuiltInAtomicType it1 = ((AtomicValue)strays1.get(i)).getPrimitiveType();
                            XPathException err;
                            if (it1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of second operand (" + it2 + ")");
                                err.setErrorCode("FORG0001");
                            } else if (it2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of first operand (" + it1 + ")");
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + it1 + " to " + it2);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(context);
                            err.setLocator(this);
                            throw err;
                        }
                    }
                }

                // if this is untyped we will need to test one-to-one later

                if ((ft2 != hashTableType || ft2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) && !exhausted1) {
                    if (strays2 == null) {
                        strays2 = new ArrayList(10);
                    }
                    strays2.add(first2);
                }

                first2 = (AtomicValue)iter2.next();
                if (first2 == null) {
                    exhausted2 = true;
                } else {
                    ft2 = first2.getPrimitiveType();
                    if (ft2.isPrimitiveNumeric()) {
                        ft2 = BuiltInAtomicType.NUMERIC;
                    }
                }
            }

        } while (!exhausted1 || !exhausted2);

        return false;
    }

    /**
     * Get the effective operator if the two operands are exchanged
     *
     * @return the operator with the operands exchanged
     */

    protected GeneralComparison getInverseComparison() {
        // The result keeps this class, so the swapped comparison is still evaluated with the hash
        // join and the singleton scans.
        return new GeneralComparisonEE(operand1, Token.inverse(operator), operand0);
    }

    /**
     * Add representation of this expression to an ExpressionPresenter
     */

    protected void explainExtraAttributes(ExpressionPresenter out) {
        out.emitAttribute("cardinality", "many-to-many (SA)");
    }
}
