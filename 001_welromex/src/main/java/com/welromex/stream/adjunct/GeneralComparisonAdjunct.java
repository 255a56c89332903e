/*
 * Supplies the feed maker for a general comparison that receives streamed input. The expression
 * and arg are captured and passed to a new GeneralComparisonFeed each time a feed is made.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.GeneralComparisonFeed;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * GeneralComparisonAdjunct extends StreamingAdjunct to provide streaming execution of the Saxon generalComparison expression
 */
public class GeneralComparisonAdjunct extends StreamingAdjunct {
    public FeedMaker getFeedMaker(final Expression expr, final int arg) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // arg is forwarded unchanged; under the StreamingAdjunct contract it is the index
                // of the operand that receives the streamed input.
                return new GeneralComparisonFeed(expr, arg, out, contextStack);
            }
        };
    }

}
