/*
 * Provides the feed-based streaming plan for avg(). Each call to the returned maker builds a fresh
 * AvgFeed over the same expression, writing to the supplied output feed. The path number is not
 * consulted, so every path gets the same kind of feed.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.AvgFeed;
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
 * Streaming adjunct for the avg() function
 */
public class AverageAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final Expression expression, int pathNr) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new AvgFeed(expression, out, contextStack);
            }
        };
    }
}
