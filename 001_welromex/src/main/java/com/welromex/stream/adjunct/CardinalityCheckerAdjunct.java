/*
 * Provides the feed-based streaming plan for a cardinality check. For each evaluation, the
 * returned maker wraps the output feed in a new CardinalityCheckingFeed, so items from the
 * streamed operand pass through that feed on their way to the output. No watch maker is defined
 * for this expression.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.CardinalityCheckingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for the CardinalityChecker class
 */
public class CardinalityCheckerAdjunct extends StreamingAdjunct {


    @Override
    public FeedMaker getFeedMaker(final Expression expr, int pathNr) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new CardinalityCheckingFeed(expr, out, contextStack);
            }
        };
    }
}
