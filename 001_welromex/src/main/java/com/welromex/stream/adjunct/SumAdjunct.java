/*
 * Supplies a streaming feed for the sum function. Each call to makeItemFeed builds a new SumFeed
 * that wraps the given output feed and uses the expression and context stack passed in.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.SumFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct method to supply a streaming feed for the sum function
 */

public class SumAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final Expression expression, int offeredPathOption) {
        // The offered path option is ignored, so every path gets the same kind of item feed.
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack)
                    throws XPathException {
                return new SumFeed(expression, out, contextStack);
            }
        };
    }

}
