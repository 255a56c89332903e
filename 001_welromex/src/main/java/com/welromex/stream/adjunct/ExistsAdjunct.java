package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.ExistsWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.pattern.Pattern;

/**
 * Streaming adjunct for the exists() function
 */
public class ExistsAdjunct extends StreamingAdjunct {

    /**
     * Get a watch maker defining how to process a particular expression using streamed evaluation
     *
     * @param expression      the expression to be processed
     * @param reasonsForFailure if no watch maker can be found, the reason why
     * @return if the expression is streamable, a watch maker for evaluating the expression in streaming
     * mode; otherwise null.
     */
    @Override
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) {

        // Only the first argument is used. The watch receives the expression itself, which it
        // needs beyond what the pattern gives.
        Expression select = ((Aggregate)expression).getArguments()[0];

        final Pattern selection = ((OptimizerEE)getConfiguration().getOptimizer()).makeStreamingPattern(select, reasonsForFailure);

        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    // A new watch is created for each call, so no state is shared between
                    // evaluations.
                    ExistsWatch watch = new ExistsWatch(expression, out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }
}
