package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.StringJoinFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct method to output values for expressions whose only demands on the input
 * are that they should be strings
 */

public class StringJoinAdjunct extends StreamingAdjunct {

    /**
     * offeredPathOption is ignored, so a StringJoinFeed is supplied whatever path option is
     * offered.
     */
    @Override
    public FeedMaker getFeedMaker(final Expression expression, int offeredPathOption) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack)
                    throws XPathException {
                // A new feed is built on every call, bound to the caller's output and context
                // stack.
                return new StringJoinFeed(expression, out, contextStack);
            }
        };
    }

}
