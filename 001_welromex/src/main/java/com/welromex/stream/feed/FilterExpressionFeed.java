/*
 * Streams a filter expression by testing each incoming item against the predicate. A private minor
 * context, made once from the top of the context stack, uses a manually driven iterator whose
 * context item, and position for a positional predicate, are set for each item before the
 * predicate is evaluated. Items that pass are forwarded in order.
 */
package com.welromex.stream.feed;

import com.welromex.stream.ManualIterator;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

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
        // The controlled expression is the predicate tested against each item.
        filter = ((FilterExpression)expr).getControlledExpression();
        // The minor context is derived from the context on top of the stack when the feed is built
        // and is reused for every item.
        localContext = contextStack.peek().newMinorContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
        // Decided once, at construction; only positional predicates advance the position counter.
        isPositional = ((FilterExpression)expr).isPositional(localContext.getConfiguration().getTypeHierarchy());
    }

    public void append(Item item) throws XPathException {
        boolean matches;
        manual.setContextItem(item);
        if (isPositional) {
            // Positions start at 1 and advance once per incoming item, whether or not it matches.
            manual.incrementPosition();
            SequenceIterator pred = filter.iterate(localContext);
            Item first = pred.next();
            // An empty result fails and a result starting with a node passes, whatever follows it.
            if (first == null || first instanceof NodeInfo) {
                matches = first != null;
            } else {
                // A result that starts with an atomic value must be a single item; two or more
                // raise the effective-boolean-value error.
                if (pred.next() != null) {
                    ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value");
                }
                // A number means a position test; for example, the predicate 2 matches only the
                // second item, where position 2 equals 2.0. Any other atomic value uses its
                // effective boolean value.
                matches = first instanceof NumericValue
                        ? ((NumericValue)first).getDoubleValue() == manual.position()
                        : ExpressionTool.effectiveBooleanValue(first);
            }
        } else {
            // Non-positional predicates are evaluated by their effective boolean value, and the
            // position is not tracked.
            matches = filter.effectiveBooleanValue(localContext);
        }
        if (matches) {
            getResult().append(item);
        }
    }
}
