/*
 * Streams a result-document instruction through the generic ComplexNodeEventFeed, as an event feed
 * rather than an item feed.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.ComplexNodeEventFeed;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * ResultDocumentAdjunct extends StreamingAdjunct to provide streaming execution of the Saxon optimized ResultDocument instruction
 */
public class ResultDocumentAdjunct extends StreamingAdjunct {

    public FeedMaker getFeedMaker(final Expression expr, int arg) {
        return new EventFeedMaker() {
            public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // A fresh feed is built per request; nothing is shared between feeds made by this
                // maker.
                return new ComplexNodeEventFeed(expr, out, contextStack);
            }
        };
    }
}
