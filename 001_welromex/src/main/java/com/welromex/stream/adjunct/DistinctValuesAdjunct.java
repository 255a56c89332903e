/*
 * Provides the feed-based streaming plan for distinct-values(). Each evaluation gets its own new
 * DistinctValuesFeed writing to the supplied output, so no feed object is shared between
 * evaluations. The path number is not consulted.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.DistinctValuesFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class DistinctValuesAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final Expression expression, int pathNr) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new DistinctValuesFeed(expression, out, contextStack);
            }
        };
    }
}
