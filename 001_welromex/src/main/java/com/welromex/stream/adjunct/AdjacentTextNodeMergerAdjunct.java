/*
 * Supplies the streaming pieces for an adjacent-text-node merger. A watch maker is returned only
 * when the expression consumes the stream and its base expression yields a streaming pattern. The
 * item feed maker wraps the parent feed in a merging feed.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.feed.AdjacentTextNodeMergerFeed;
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

import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class AdjacentTextNodeMergerAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure)
    {
    	// The cast throws ClassCastException for any expression that is not an
    	// AdjacentTextNodeMerger.
    	final AdjacentTextNodeMerger expr = (AdjacentTextNodeMerger)expression;
    	
    	// Get the consuming flag
    	if (!ExpressionInverter.consumesStream(expr)) 
    		return null;
    	
    	// Try to make a selection for the expr
    	final Expression select = expr.getBaseExpression();
    	// The optimizer must be an OptimizerEE. A null pattern means the base expression cannot be
    	// matched while streaming, and the method returns null.
    	OptimizerEE optimizer = (OptimizerEE)getConfiguration().getOptimizer();
    	final Pattern selection = optimizer.makeStreamingPattern(select, reasonsForFailure);
    	if (selection != null) {
	    	// Create a watcher
	    	return new WatchMaker() {
	    		// Each call builds a new SimpleContentWatch on the given parent feed, sharing the
	    		// pattern computed once above.
	    		public Watch makeWatch(WatchManager watchManager, Feed parentFeed, Stack<XPathContext> contextStack) {
	    			SimpleContentWatch watch = new SimpleContentWatch(parentFeed, contextStack);
	    			watch.setSelection(selection);
	    			return watch;
	    		}
	    	};
    	}
    	return null;
    }
    
	@Override
	public FeedMaker getFeedMaker(final Expression expression, int arg) {
		// Only child push method 0 is handled; any other value yields no feed maker.
		if (arg != 0) return null;
		return new ItemFeedMaker() {

			@Override
			public ItemFeed makeItemFeed(WatchManager watchManager, Feed parentFeed,
					Stack<XPathContext> contextStack) throws XPathException {
		    	// Create a feed for the merger
				return new AdjacentTextNodeMergerFeed(expression, parentFeed, contextStack);
			}
		};

	}
    
}
