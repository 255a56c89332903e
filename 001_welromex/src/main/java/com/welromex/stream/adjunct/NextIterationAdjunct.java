/*
 * Supplies the feed maker for xsl:next-iteration. Each feed made gets the expression, output feed,
 * context stack and the arg index.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.NextIterationFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * NextIterationAdjunct extends StreamingAdjunct to provide streaming execution of xsl:next-iteration
 */
public class NextIterationAdjunct extends StreamingAdjunct {
    public FeedMaker getFeedMaker(final Expression expr, final int arg) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // Unlike most adjuncts here, arg is passed as the last constructor argument.
                return new NextIterationFeed(expr, out, contextStack, arg);
            }
        };
    }

}
