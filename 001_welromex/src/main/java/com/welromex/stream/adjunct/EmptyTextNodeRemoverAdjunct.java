/*
 * Gives the streaming plans for Saxon's EmptyTextNodeRemover expression. The watch plan applies
 * only when the expression itself reads the streamed input; it then compiles the base expression
 * into a pattern and makes a new SimpleContentWatch for each evaluation. The feed plan serves only
 * path 0 and wraps the output in an EmptyTextNodeRemoverFeed.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.feed.EmptyTextNodeRemoverFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.SimpleContentWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.EmptyTextNodeRemover;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class EmptyTextNodeRemoverAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) {

        EmptyTextNodeRemover scc = (EmptyTextNodeRemover)expression;

        // If the expression does not read the streamed input there is nothing to watch, so this
        // check comes before any pattern is built and no watch maker is returned.
        if (!ExpressionInverter.consumesStream(scc)) {
            return null;
        }

        Expression select = scc.getBaseExpression();

        final Pattern selection = ((OptimizerEE)getConfiguration().getOptimizer()).makeStreamingPattern(select, reasonsForFailure);

        // A null pattern means the base expression cannot be matched in streaming, so no watch
        // plan is offered.
        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    SimpleContentWatch watch = new SimpleContentWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public FeedMaker getFeedMaker(final Expression expression, final int pathNr) {
		// Only path number 0 gets a feed maker; a call with pathNr 1, for example, returns null
		// and offers no feed plan.
		if (pathNr != 0) {
			return null;
		}
		return new ItemFeedMaker() {
			public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new EmptyTextNodeRemoverFeed(expression, out, contextStack);
			}
		};
	}

}
