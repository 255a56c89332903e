/*
 * Streams simple node constructors. When the streamed input arrives at subexpression 0, a
 * SimpleNodeConstructorFeed is used; any other position falls back to the buffering feed maker
 * inherited from StreamingAdjunct.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.SimpleNodeConstructorFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * SimpleNodeConstructorAdjunct extends StreamingAdjunct to provide streaming execution of simple node constructors
 */
public class SimpleNodeConstructorAdjunct extends StreamingAdjunct {

    public FeedMaker getFeedMaker(Expression exp, int arg) throws XPathException {
        // Only index 0 has a dedicated feed. For example, arg 1 goes to super, which copies the
        // expression and buffers the streamed operand.
        if (arg == 0) {
            return getSimpleNodeConstructorFeedMaker(exp);
        } else {
            return super.getFeedMaker(exp, arg);
        }
    }

    /**
     * Get a FeedMaker that creates a SimpleNodeConstructorFeed for the supplied node constructor expression
     */
    public static FeedMaker getSimpleNodeConstructorFeedMaker(final Expression expr) {
        // Static and without adjunct state, so it can build the feed maker for any expression
        // without an adjunct instance.
        return new ItemFeedMaker() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new SimpleNodeConstructorFeed(expr, out, contextStack);
            }
        };
    }

}
