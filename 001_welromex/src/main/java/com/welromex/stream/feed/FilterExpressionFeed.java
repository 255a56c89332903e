package com.welromex.stream.feed;

import com.welromex.stream.ManualIterator;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A feed for use with FilterExpressions
 */

public class FilterExpressionFeed extends ItemFeed {

    Expression filter;
    XPathContext localContext;
    ManualIterator manual;
    boolean isPositional;

    public FilterExpressionFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        filter = ((FilterExpression)expr).getControlledExpression();
        // A minor context over a ManualIterator lets the predicate see each appended item as the
        // context item, with no underlying sequence.
        localContext = contextStack.peek().newMinorContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
        isPositional = ((FilterExpression)expr).isPositional(localContext.getConfiguration().getTypeHierarchy());
    }

    public void append(Item item) throws XPathException {
        boolean matches;
        manual.setContextItem(item);
        if (isPositional) {
            // The position is advanced only for positional filters, and it counts appended items,
            // not matches.
            manual.incrementPosition();
            SequenceIterator pred = filter.iterate(localContext);
            matches = ExpressionTool.effectiveBooleanValue(pred);
        } else {
            // A non-positional filter is tested by its effective boolean value alone.
            matches = filter.effectiveBooleanValue(localContext);
        }
        if (matches) {
            getResult().append(item);
        }
    }
}
