/*
 * Supplies a streaming item feed for a with-param expression. Each call to makeItemFeed wraps the
 * given output feed in a new WithParamFeed bound to this expression and context stack.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.WithParamFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct method to supply a streaming feed for a with-param expression
 */

public class WithParamAdjunct extends StreamingAdjunct {

    /**
     * The offered path option is not used; every request gets an item feed, never an event feed.
     */
    @Override
    public FeedMaker getFeedMaker(final Expression expression, int offeredPathOption) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack)
                    throws XPathException {
                return new WithParamFeed(expression, out, contextStack);
            }
        };
    }

}
