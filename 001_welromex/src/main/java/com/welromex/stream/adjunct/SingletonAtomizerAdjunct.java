/*
 * Streams a singleton atomizer by turning its base expression into a streaming pattern. When that
 * succeeds, each watch made is a TypedValueWatch bound to that pattern; when it fails, no watch
 * maker is produced.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.TypedValueWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;

/**
 * SingletonAtomizerAdjunct extends StreamingAdjunct to provide streaming execution of the Saxon singleton atomizer expression
 */
public class SingletonAtomizerAdjunct extends StreamingAdjunct {
    public WatchMaker getWatchMaker(Expression expr, List<String> reasonsForFailure) {
        final Expression select = ((SingletonAtomizer)expr).getBaseExpression();
        // The pattern is built once at compile time and shared by every watch made from the
        // returned maker.
        final Pattern selection = ((OptimizerEE)getConfiguration().getOptimizer()).makeStreamingPattern(select, reasonsForFailure);
        if (selection!=null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    // The expression itself is not passed to the watch, only the output feed and
                    // context stack; the selection is attached afterwards.
                    Watch watch = new TypedValueWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        }
        // The caller receives null when the base expression cannot become a streaming pattern; the
        // reasons are whatever makeStreamingPattern added to the list.
        return null;
    }

}
