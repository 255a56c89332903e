package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.feed.CardinalityCheckingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.StringValueWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct method to identify and make streamable the procedures for the string function.
 */

public class StringFnAdjunct extends StreamingAdjunct {

    /**
     * The argument must convert to a streaming pattern. reasonsForFailure is handed to the
     * optimizer, and a null pattern means the call cannot be streamed this way.
     */
    @Override
    public WatchMaker getWatchMaker(Expression expression, final List<String> reasonsForFailure)
            throws XPathException {
        // Try to turn the argument of the function call into a streaming pattern.
        Expression select = ((StringFn) expression).getArguments()[0];
        // A cardinality check on the argument is made on the string values, which then pass
        // through the function, so that an empty argument gives the zero-length string.
        final Expression checker = select instanceof CardinalityChecker ? select : null;
        if (checker != null) {
            select = ((CardinalityChecker) checker).getBaseExpression();
        }
        final Pattern selection = ((OptimizerEE)getConfiguration().getOptimizer())
                .makeStreamingPattern(select, reasonsForFailure);
        if (selection != null) {
            final ItemFeedMaker function = checker == null ? null : (ItemFeedMaker) getFeedMaker(expression, 0);
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack)
                        throws XPathException {
                    StringValueWatch watch = new StringValueWatch(checker == null ? out : new CardinalityCheckingFeed(
                            checker, function.makeItemFeed(watchManager, out, contextStack), contextStack), contextStack);
                    // Each watch is new, but every watch made here shares the one pattern built
                    // when the watch maker was created.
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            // Null tells the caller that no streaming watch is available for this call.
            return null;
        }
    }

}
