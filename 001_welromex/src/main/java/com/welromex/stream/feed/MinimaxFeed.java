/*
 * Computes a streamed min() or max() over atomic values while holding only the current best value.
 * open picks the comparer, reversed for max, and reads the NaN policy. append converts untyped
 * values to double, records whether doubles, floats or NaN were seen, and rejects unordered types.
 * It then keeps the smaller value under the comparer and widens the common supertype of all type
 * labels. close applies numeric promotion and that supertype to the kept value, then emits one
 * result.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Feed to support minimum() and maximum() when the input is streamed
 */

public class MinimaxFeed extends ItemFeed {

    /**
     * Best value so far; under the reversed comparer this is the maximum. A null value means no
     * item has been kept yet.
     */
    private AtomicValue min;
    /**
     * Set by any double or untyped input, so at close the result is promoted to double.
     */
    private boolean foundDouble = false;
    private boolean foundFloat = false;
    /**
     * Records a NaN that was not ignored; at close it forces a NaN result.
     */
    private boolean foundNaN = false;
    private AtomicComparer atomicComparer;
    /**
     * Common supertype of the type labels of all kept values. It is widened on each append and
     * applied to the result at close.
     */
    private AtomicType lowestCommonSuperType;
    private boolean ignoreNaN;

    /**
     * Create a MinimaxFeed
     *
     * @param expr         the Minimax expression that this feed supports
     * @param result       the result feed
     * @param contextStack the stack of XPathContext objects used in expression evaluation
     */

    public MinimaxFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        min = null;
    }

    /**
     * Notify the start of the stream
     *
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void open() throws XPathException {
        // The expression must be a Minimax call; any other expression type fails this cast.
        Minimax function = (Minimax)getExpression();
        atomicComparer = function.getAtomicComparer(getContext());
        // opcode 3 is max(): reverse the ordering so the same logic finds the maximum
        if (function.getDetails().opcode == 3) {
            atomicComparer = new DescendingComparer(atomicComparer);
        }
        ignoreNaN = function.isIgnoreNaN();
        getResult().open();
    }

    /**
     * Append an item to the sequence
     *
     * @param item     the item to be appended
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void append(Item item) throws XPathException {
        AtomicValue value = (AtomicValue)item;
        TypeHierarchy th = getContext().getConfiguration().getTypeHierarchy();

        // An untyped value such as "3" becomes double 3.0. It also sets foundDouble, so the result
        // is double even if every other input was an integer.
        if (value instanceof UntypedAtomicValue) {
            // Untyped values are converted to double
            try {
                StringToDouble converter = getContext().getConfiguration().getConversionRules().getStringToDoubleConverter();
                value = new DoubleValue(converter.stringToNumber(value.getStringValueCS()));
                foundDouble = true;
            } catch (NumberFormatException err) {
                XPathException de = new XPathException("Failure converting " + Err.wrap(value.getStringValueCS()) + " to a number");
                de.setErrorCode("FORG0001");
                de.setXPathContext(getContext());
                throw de;
            }
        } else if (value instanceof DoubleValue) {
            foundDouble = true;
        } else if (value instanceof FloatValue) {
            foundFloat = true;
        }

        // If ignoreNaN is set, a NaN is dropped entirely and never becomes min. Otherwise it is
        // recorded and still passes into the comparison below.
        if (value.isNaN()) {
            if (ignoreNaN) {
                return;
            }
            foundNaN = true;
        } else if (!value.getPrimitiveType().isOrdered()) {
            XPathException de = new XPathException("Type " + value.getPrimitiveType() + " is not an ordered type");
            de.setErrorCode("FORG0006");
            de.setIsTypeError(true);
            de.setXPathContext(getContext());
            throw de;
        }

        // The first kept value seeds both the current best value and the supertype.
        if (min == null) {
            min = value;
            lowestCommonSuperType = value.getTypeLabel();
        } else {
            lowestCommonSuperType = (AtomicType)Type.getCommonSuperType(lowestCommonSuperType, value.getTypeLabel(), th);
            try {
                // Only a strictly smaller value replaces min, so among equal values the earliest
                // one is kept.
                if (atomicComparer.compareAtomicValues(value, min) < 0) {
                    min = value;
                }
            } catch (ClassCastException err) {
                XPathException de = new XPathException("Cannot compare " + min.getItemType(th) +
                        " with " + value.getItemType(th));
                de.setErrorCode("FORG0006");
                de.setIsTypeError(true);
                de.setXPathContext(getContext());
                throw de;
            }

        }
    }

    /**
     * Close the stream.
     *
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void close() throws XPathException {
        // Empty input, or input where every value was an ignored NaN, produces double NaN.
        if (min == null) {
            min = DoubleValue.NaN;
        } else {
            if (foundNaN) {
                // Float NaN is used here; if a double was also seen, the step below promotes it to
                // double NaN.
                min = FloatValue.NaN;
            }

            ConversionRules rules = getContext().getConfiguration().getConversionRules();

            // Numeric promotion: double wins over float. For example, inputs integer 2 and double
            // 5.0 keep integer 2, which becomes double 2.0.
            if (foundDouble) {
                if (!(min instanceof DoubleValue)) {
                    min = min.convert(BuiltInAtomicType.DOUBLE, true, rules).asAtomic();
                }
            } else if (foundFloat && !(min instanceof FloatValue)) {
                min = min.convert(BuiltInAtomicType.FLOAT, true, rules).asAtomic();
            }

            // The promoted value is finally converted to the common supertype gathered during
            // append.
            min = min.convert(lowestCommonSuperType, false, rules).asAtomic();
        }
        // The single result is sent, then the downstream feed is closed.
        getResult().append(min);
        getResult().close();
    }

}
