/*
 * Decides whether an if or choose expression can be streamed, and how. getWatchMaker first rejects
 * any condition after the first that reads the streamed input. If the first condition does read
 * it, it then rejects any action that also does; both checks raise SXST0066 located at the
 * offending operand. When the first condition does not read the stream, each action is inverted
 * once at compile time. The returned watch maker then picks among them at run time, testing the
 * conditions in order against the context on top of the stack.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.InvertedExpression;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.VoidWatchMaker;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for conditional (if and choose) expressions.
 *
 * <p>Only the first condition may consume the streamed input, and if it does, none of the
 * actions may do so. When no condition consumes the streamed input, the conditions are
 * evaluated when the watch is created, and the watch of the first action whose condition
 * is true is used; if no condition is true, a void watch is used.</p>
 */
public class ChooseAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(
            Expression expression, List<String> reasonsForFailure) throws XPathException {
        Choose exp = (Choose) expression;
        Expression[] conditions = exp.getConditions();
        Expression[] actions = exp.getActions();
        Configuration config = getConfiguration();

        // Only the first condition may read the stream, so it is tested on its own here; the loop
        // below starts at index 1.
        boolean firstConditionConsumes = ExpressionInverter.consumesStream(conditions[0]);

        for (int i = 1; i < conditions.length; i++) {
            if (ExpressionInverter.consumesStream(conditions[i])) {
                XPathException err = new XPathException(
                        "In a streamed conditional expression, no condition after the first may " +
                                "consume the streamed input");
                err.setErrorCode("SXST0066");
                err.setLocator(conditions[i]);
                throw err;
            }
        }

        if (firstConditionConsumes) {
            for (int i = 0; i < actions.length; i++) {
                if (ExpressionInverter.consumesStream(actions[i])) {
                    XPathException err = new XPathException(
                            "In a streamed conditional expression, if the initial condition consumes the " +
                                    "streamed input then the conditional branches must not do so");
                    err.setErrorCode("SXST0066");
                    err.setLocator(actions[i]);
                    throw err;
                }
            }
        }
        if (!firstConditionConsumes) {
            ExpressionInverter inverter = new ExpressionInverter(config);
            // Inversion happens here rather than inside makeWatch, so the work is done once per
            // compiled expression instead of once per watch created.
            final InvertedExpression[] invertedActions = new InvertedExpression[conditions.length];
            for (int i = 0; i < conditions.length; i++) {
                invertedActions[i] = inverter.invertExpression(actions[i]);
            }

            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                    // Conditions are tested first to last and the first true one wins. For
                    // example, with conditions false, true, true, the second action's watch is
                    // returned and the third condition is never evaluated.
                    for (int i = 0; i < conditions.length; i++) {
                        boolean b;
                        try {
                            b = conditions[i].effectiveBooleanValue(contextStack.peek());
                        } catch (XPathException e) {
                            e.maybeSetLocation(conditions[i]);
                            throw e;
                        }
                        if (b) {
                            return invertedActions[i].getStreamingRoute().getWatch(watchManager, out, contextStack);
                        }
                    }
                    // Reached only when every condition is false; a void watch stands in for the
                    // branch that was not chosen.
                    return VoidWatchMaker.getInstance().makeWatch(watchManager, out, contextStack);
                }
            };
        }

        return null;

    }

}
