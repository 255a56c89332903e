/*
 * Supplies the two streaming plans for atomizing a node sequence. getWatchMaker turns the
 * atomizer's operand into a streaming pattern once, when the plan is built; each watch it later
 * makes is a new TypedValueWatch that shares that pattern and writes to the given output feed.
 * getFeedMaker instead wraps the output feed in a new AtomizerFeed for each evaluation.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.feed.AtomizerFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.TypedValueWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for the Atomizer class, which is used in streaming when atomizing
 * sequences of nodes
 */
public class AtomizerAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) {

        // The pattern comes from the operand, not from the atomizer, because the watch has to
        // match the nodes whose typed values are wanted.
        Expression select = ((Atomizer) expression).getBaseExpression();

        final Pattern selection = ((OptimizerEE)getConfiguration().getOptimizer()).makeStreamingPattern(select, reasonsForFailure);

        // A null pattern means the operand cannot be expressed as a streaming pattern, so null is
        // returned and no watch plan is offered.
        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    Watch watch = new TypedValueWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public FeedMaker getFeedMaker(final Expression expr, int pathNr) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new AtomizerFeed(expr, out, contextStack);
            }
        };
    }
}
