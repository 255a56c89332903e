/*
 * Supplies the feed maker for a Minimax expression, creating a new MinimaxFeed over the expression
 * for each use.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.MinimaxFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * MinimaxAdjunct extends StreamingAdjunct to provide streaming execution of the Saxon Minimax expression
 */
public class MinimaxAdjunct extends StreamingAdjunct {
    public FeedMaker getFeedMaker(final Expression expr, int arg) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // arg is not passed on; the feed receives only the expression, the output feed and
                // the context stack.
                return new MinimaxFeed(expr, out, contextStack);
            }
        };
    }
}
