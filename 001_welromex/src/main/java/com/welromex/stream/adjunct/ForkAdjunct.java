/*
 * Builds the streaming feed for a Fork expression. Each child action is inverted once, when the
 * feed maker is requested, and every ForkingFeed made later gets that same array of inverted
 * actions along with the watch manager passed in at creation.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.Fork;
import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.InvertedExpression;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.ForkingFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * ForkAdjunct extends StreamingAdjunct to provide streaming execution of the Fork instruction,
 * feeding the same input to each of its inverted child actions
 */
public class ForkAdjunct extends StreamingAdjunct {

    public FeedMaker getFeedMaker(final Expression expr, int arg) throws XPathException {
        Fork fork = (Fork) expr;
        Expression[] actions = fork.getChildren();
        Configuration config = getConfiguration();
        final ExpressionInverter inverter = new ExpressionInverter(config);
        final InvertedExpression[] invertedActions = new InvertedExpression[actions.length];
        // Inversion runs here, before any feed exists, so an action that cannot be inverted makes
        // invertExpression throw. Nothing here catches it, so getFeedMaker fails instead of
        // returning a maker.
        for (int i=0; i<actions.length; i++) {
            invertedActions[i] = inverter.invertExpression(actions[i]);
        }

        return new EventFeedMaker() {
            public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // The watch manager is supplied at creation time rather than at compile time, so
                // each feed is tied to the manager of the stream that is running.
                ForkingFeed feed = new ForkingFeed(expr, out, contextStack);
                feed.setActions(invertedActions);
                feed.setWatchManager(watchManager);
                return feed;
            }
        };
    }
}
