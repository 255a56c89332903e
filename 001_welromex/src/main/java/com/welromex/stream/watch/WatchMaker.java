package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A WatchMaker makes, at run-time, the watch that ends a streaming route.
 */

public interface WatchMaker {

    /**
     * Make a watch
     * @param watchManager the WatchManager to which the watch (and any watches it creates) will be added
     * @param out the feed to which the watch delivers its results
     * @param contextStack the stack of XPathContext objects used in expression evaluation
     * @return the new watch
     * @throws XPathException if the watch cannot be made
     */

    Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException;
}
