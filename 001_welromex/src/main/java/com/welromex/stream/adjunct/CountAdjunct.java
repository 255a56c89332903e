/*
 * Offers two streaming plans for count(). The watch plan compiles the argument into a pattern once
 * and makes a new CountWatch per evaluation that matches streamed nodes against it. The feed plan
 * instead wraps the output in a new CountFeed that receives items from an upstream feed.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.feed.CountFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.CountWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for the count() function
 */
public class CountAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) {

        // Only the first argument is used; it is the sequence whose items are counted.
        Expression select = ((Aggregate)expression).getArguments()[0];

        final Pattern selection = ((OptimizerEE)getConfiguration().getOptimizer()).makeStreamingPattern(select, reasonsForFailure);

        // When no pattern can be built, null signals that the watch plan is unavailable for this
        // argument.
        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    CountWatch watch = new CountWatch(out, contextStack);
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
                return new CountFeed(expr, out, contextStack);
            }
        };
    }

}
