/*
 * Provides the feed-based streaming plan for document construction. The maker creates a new
 * ComplexNodeEventFeed over the instruction for each evaluation, so streamed content is turned
 * into the new node's events as it arrives. The path number is not consulted.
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

public class DocumentInstrAdjunct extends StreamingAdjunct {
    @Override
    public FeedMaker getFeedMaker(final Expression expression, int pathNr) {
        return new EventFeedMaker() {
            public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new ComplexNodeEventFeed(expression, out, contextStack);
            }
        };
    }
}
