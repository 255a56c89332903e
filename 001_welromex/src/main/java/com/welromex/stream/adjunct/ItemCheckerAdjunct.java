/*
 * Streams an ItemChecker by wrapping it in an ItemMappingFeed. Each feed applies the checker's
 * mapping function to the items it receives.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.ItemMappingFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * StreamingAdjunct supporting ItemChecker expressions
 */
public class ItemCheckerAdjunct extends StreamingAdjunct {
     public FeedMaker getFeedMaker(final Expression expr, int arg) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // The mapping function comes from the context on top of the stack when the feed is
                // made, not when the maker is built. Each feed is therefore bound to the dynamic
                // context in force at its own creation.
                ItemMappingFunction mapping = ((ItemChecker) expr).getMappingFunction(contextStack.peek());
                ItemMappingFeed feed = new ItemMappingFeed(expr, out, contextStack);
                feed.setItemMappingFunction(mapping);
                return feed;
            }
        };
    }
}
