package com.welromex.stream.feed;

import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Class FeedMaker makes Feed objects for use at run-time.
 */

public interface FeedMaker {

    /**
    * Make an event feed.
    * @param result the destination for output from this feed
    */
    Feed makeEventFeed(WatchManager watchManager, Feed result, Stack<XPathContext> contextStack) throws XPathException;

    /**
    * Make an item feed.
    * @param result the destination for output from this feed
    */
    Feed makeItemFeed(WatchManager watchManager, Feed result, Stack<XPathContext> contextStack) throws XPathException;
}
