/*
 * Fans one streamed input out to several actions: when opened, the feed asks each action's
 * streaming route for a watch that writes to this feed's result under the shared context stack,
 * and registers it with the watch manager. Both setActions and setWatchManager must be called
 * before open.
 */
package com.welromex.stream.watch;

import com.welromex.stream.InvertedExpression;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class ForkingFeed extends EventFeed {
    public InvertedExpression[] children;

    public WatchManager watchManager;


    public ForkingFeed(Expression expression, Feed parentExpressionFeed, Stack<XPathContext> contextStack) throws XPathException {
        super(expression, parentExpressionFeed, contextStack);
    }

    public void setActions(InvertedExpression[] actions) {
        children = actions;
    }

    public void setWatchManager(WatchManager watchManager){
        this.watchManager = watchManager;
    }

    @Override
    public void open() throws XPathException {
        super.open();

        // An empty actions array registers no watches, so the feed then has no listeners.
        for (int i = 0; i < children.length; i++) {
            Feed out = getResult();
            Watch w = children[i].getStreamingRoute().getWatch(watchManager, out, getContextStack());
            watchManager.addWatch(w);
        }
    }


}
