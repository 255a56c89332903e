/*
 * Adapts event-feed makers to the FeedMaker interface by making makeItemFeed return the same feed
 * as makeEventFeed, so subclasses only implement the event form.
 */
package com.welromex.stream.feed;

import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public abstract class EventFeedMaker implements FeedMaker {

    public Feed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack)
    throws XPathException {
        return makeEventFeed(watchManager, out, contextStack);

    }
}
