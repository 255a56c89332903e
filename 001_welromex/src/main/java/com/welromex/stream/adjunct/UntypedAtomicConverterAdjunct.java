/*
 * Builds a streaming item feed that converts each incoming item with the mapping function of an
 * UntypedAtomicConverter, then passes the results to the output feed. The mapping function is
 * fetched again each time a feed is made.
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
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.UntypedAtomicConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct supplying a streaming feed that applies the mapping function of an
 * UntypedAtomicConverter to each item.
 */

public class UntypedAtomicConverterAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final Expression expr, int offeredPathOption) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack)
                    throws XPathException {
                // The mapping function is taken from whichever context is on top of the stack when
                // the feed is made, not from the context that was current when the feed maker was
                // built.
                ItemMappingFunction mapping = ((UntypedAtomicConverter) expr).getMappingFunction(contextStack.peek());
                // The feed has no mapping function until setItemMappingFunction is called, so the
                // feed must not receive items before the next line has run.
                ItemMappingFeed feed = new ItemMappingFeed(expr, out, contextStack);
                feed.setItemMappingFunction(mapping);
                return feed;
            }
        };
    }
}
