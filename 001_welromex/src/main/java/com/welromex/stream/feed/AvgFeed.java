package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;

/**
 * Feed to support avg() when the input is streamed: a running total and count are kept, and the
 * average is computed at the close.
 */

public class AvgFeed extends ItemFeed {

    private AtomicValue total;
    private long count;

    /**
     * Create an AvgFeed
     *
     * @param expr         the Average expression that this feed supports
     * @param result       the result feed
     * @param contextStack the stack of XPathContext objects used in expression evaluation
     */

    public AvgFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void open() throws XPathException {
        // The total and count restart on each open.
        total = null;
        count = 0;
        super.open();
    }

    public void append(Item item) throws XPathException {
        // The items must already be atomic values. The first call passes a null total.
        total = SumFeed.add(total, (AtomicValue) item, getContext());
        // The count is a long, so it does not overflow within int-sized inputs.
        count++;
    }

    /**
     * Nothing is appended for empty input, as avg(()) is the empty sequence.
     */
    public void close() throws XPathException {
        // For example, 2, 4 and 9 give 15 div 3 = 5. With 1 and 2, div on integers gives the
        // decimal 1.5.
        if (count > 0) {
            getResult().append(
                    ArithmeticExpression.compute(total, Calculator.DIV, Int64Value.makeIntegerValue(count), getContext()));
        }
        // The average is appended before the result feed is closed.
        super.close();
    }
}
