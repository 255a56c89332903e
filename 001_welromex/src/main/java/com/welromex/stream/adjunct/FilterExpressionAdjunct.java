/*
 * Checks that a filter applied to streamed input can be evaluated in one forward pass, then
 * supplies a feed maker that wraps the output in a new FilterExpressionFeed for each evaluation.
 * Both checks run when the feed maker is requested, before any feed exists. Each raises SXST0067
 * located at the filter.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.FilterExpressionFeed;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class FilterExpressionAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final Expression expr, int pathNr) throws XPathException {

        FilterExpression f = (FilterExpression)expr;
        // The dependency flags form a bitmask. A predicate such as [position() = last()] sets
        // DEPENDS_ON_LAST, so the AND is non-zero and the filter is refused: the size of the
        // streamed sequence is not known until it ends.
        if ((f.getControlledExpression().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            XPathException err = new XPathException("Cannot use last() in a predicate applied to the streamed input");
            err.setErrorCode("SXST0067");
            err.setLocator(f);
            throw err;
        }

        // Predicates that read preceding or following axes would need nodes away from the current
        // streaming position, so they are refused as well.
        if (ExpressionTool.selectsSideways(f.getControlledExpression())) {
            XPathException err = new XPathException("Cannot use preceding/following axes in a predicate applied to the streamed input");
            err.setErrorCode("SXST0067");
            err.setLocator(f);
            throw err;
        }

        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new FilterExpressionFeed(expr, out, contextStack);
            }
        };
    }
}
