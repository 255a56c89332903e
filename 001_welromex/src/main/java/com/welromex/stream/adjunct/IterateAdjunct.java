/*
 * Decides at compile time whether an iterate instruction can stream, and returns a maker for
 * IterateWatch objects if it can. The select expression must become a streaming pattern and the
 * action must invert. Otherwise null is returned, and an inversion error is added to
 * reasonsForFailure.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.IterateInstr;
import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.InvertedExpression;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.EventPushingWatch;
import com.welromex.stream.watch.IterateWatch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * IterateAdjunct extends StreamingAdjunct to provide streaming execution of the Saxon iterate instruction
 */
public class IterateAdjunct extends StreamingAdjunct {
    public WatchMaker getWatchMaker(Expression expr, List<String> reasonsForFailure) {
        final Expression select = ((IterateInstr)expr).getSelectExpression();
        final Expression action = ((IterateInstr)expr).getActionExpression();
        final Configuration config = getConfiguration();
        // A null pattern is not rejected here; the check comes only after the body has been
        // inverted below.
        Pattern selection = ((OptimizerEE)config.getOptimizer()).makeStreamingPattern(select, reasonsForFailure);
        try {
            final ExpressionInverter inverter = new ExpressionInverter(config);
            // The body is inverted before the selection is checked. An inversion error is
            // therefore recorded in reasonsForFailure even when the select expression could not
            // stream.
            final InvertedExpression body = inverter.invertExpression(action);
            if (selection == null) {
                return null;
            }
            return new WatchMaker() {
                public EventPushingWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                    // Output goes to the receiver on top of the context stack when the watch is
                    // created. Unlike the for-each case, there is no redirection when out is an
                    // item feed.
                    SequenceReceiver result = contextStack.peek().getReceiver();
                    IterateWatch watch = new IterateWatch(expr, result, contextStack);
                    watch.setSelection(selection);
                    watch.setParentExpressionFeed(out);
                    watch.setPipelineConfiguration(result.getPipelineConfiguration());
                    watch.setWatchManager(watchManager);
                    watch.setBody(body);
                    return watch;
                }
            };
        } catch (XPathException err) {
            reasonsForFailure.add(err.getMessage());
        }

        // Reached only when inversion threw, after its message has been recorded.
        return null;
    }

}
