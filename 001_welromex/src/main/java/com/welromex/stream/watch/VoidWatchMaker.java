package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;

/**
 * Makes void watches, which select nothing; used where a route ends without a watch of its own.
 */

public class VoidWatchMaker implements WatchMaker {

    /**
     * The maker holds no state, so one shared instance serves every route.
     */
    private static final VoidWatchMaker THE_INSTANCE = new VoidWatchMaker();

    public static VoidWatchMaker getInstance() {
        return THE_INSTANCE;
    }

    private VoidWatchMaker() {
    }

    public VoidWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
        // The watch manager is not needed here; each call makes a new watch, as each has its own
        // result feed and context stack.
        return new VoidWatch(out, contextStack);
    }
}
