/*
 * Provides the watch-based streaming plan for copy-of. The select expression is turned into a
 * streaming pattern once, and each watch made afterwards is a new CopyOfWatch that shares that
 * pattern and writes to the given output feed.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.CopyOfWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.pattern.Pattern;

public class CopyOfAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) {

        Expression select = ((CopyOf) expression).getSelectExpression();

        final Pattern selection = ((OptimizerEE)getConfiguration().getOptimizer()).makeStreamingPattern(select, reasonsForFailure);

        // A null pattern means the select expression cannot be matched as a streaming pattern.
        // Null is then returned, so no watch plan is offered.
        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    CopyOfWatch watch = new CopyOfWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }

}
