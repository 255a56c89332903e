package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.DurationValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Feed to support sum() when the input is streamed: a running total is kept, so the items need
 * not be held.
 */

public class SumFeed extends ItemFeed {

    /**
     * The total so far, null until the first value is added; close() relies on null to tell empty
     * input from a sum of zero.
     */
    private AtomicValue total;

    /**
     * Create a SumFeed
     *
     * @param expr         the Sum expression that this feed supports
     * @param result       the result feed
     * @param contextStack the stack of XPathContext objects used in expression evaluation
     */

    public SumFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void open() throws XPathException {
        // The total restarts on each open.
        total = null;
        super.open();
    }

    public void append(Item item) throws XPathException {
        // Items must already be atomic; anything else fails the cast with a ClassCastException
        // rather than an XPathException.
        total = add(total, (AtomicValue) item, getContext());
    }

    /**
     * Add a value to a running total, as sum() and avg() do: untyped values are taken as doubles,
     * and only numbers or durations can be added.
     * @param total the total so far, null if there is none
     * @param item the value to add
     * @param context the dynamic context
     * @return the new total
     * @throws XPathException (FORG0001, FORG0006) if the value cannot be added
     */
    static AtomicValue add(AtomicValue total, AtomicValue item, XPathContext context) throws XPathException {
        AtomicValue value = item;
        // An untyped value is always taken as xs:double, so summing untyped "1" and "2" gives the
        // double 3, not an integer.
        if (value instanceof UntypedAtomicValue) {
            try {
                StringToDouble converter = context.getConfiguration().getConversionRules().getStringToDoubleConverter();
                value = new DoubleValue(converter.stringToNumber(value.getStringValueCS()));
            } catch (NumberFormatException err) {
                XPathException de = new XPathException("Failure converting " + Err.wrap(value.getStringValueCS()) + " to a number");
                de.setErrorCode("FORG0001");
                de.setXPathContext(context);
                throw de;
            }
        }
        if (!(value instanceof NumericValue || value instanceof DurationValue)) {
            XPathException de = new XPathException("Input to sum() or avg() contains a value of type " +
                    value.getPrimitiveType().getDisplayName() + " that is neither numeric nor a duration");
            de.setErrorCode("FORG0006");
            de.setIsTypeError(true);
            de.setXPathContext(context);
            throw de;
        }
        if (total == null) {
            // The first value is returned unchanged, so a single xs:integer input gives an
            // xs:integer total.
            return value;
        }
        // The first value only passed the single-value check, so a number followed by a duration
        // is caught here rather than reaching compute().
        if ((total instanceof NumericValue) != (value instanceof NumericValue)) {
            XPathException de = new XPathException("Input to sum() or avg() contains a mix of numbers and durations");
            de.setErrorCode("FORG0006");
            de.setIsTypeError(true);
            de.setXPathContext(context);
            throw de;
        }
        try {
            return ArithmeticExpression.compute(total, Calculator.PLUS, value, context);
        } catch (XPathException err) {
            // for example a yearMonthDuration added to a dayTimeDuration
            err.setErrorCode("FORG0006");
            throw err;
        }
    }

    /**
     * The total is appended at the close; for empty input, the second argument of sum() is
     * appended if given, otherwise the integer 0.
     */
    public void close() throws XPathException {
        if (total != null) {
            getResult().append(total);
        } else {
            // The cast holds only for an Aggregate expression. The second argument is evaluated
            // only when nothing was added, and every item it yields is appended, so an empty
            // second argument gives an empty result.
            Expression[] args = ((Aggregate) getExpression()).getArguments();
            if (args.length > 1) {
                SequenceIterator zero = args[1].iterate(getContext());
                Item item;
                while ((item = zero.next()) != null) {
                    getResult().append(item);
                }
            } else {
                // sum(()) with no second argument is the xs:integer 0, not a double.
                getResult().append(Int64Value.ZERO);
            }
        }
        super.close();
    }
}
