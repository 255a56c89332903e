/*
 * Streams a let expression by copying an inverted streaming route and putting an extra push action
 * at its front. That action's event feed binds the let variable's slot. When the bound sequence
 * reads the streamed input, the route comes from the inverted sequence; its output is captured
 * during the feed's lifetime, and the action is evaluated on close. Otherwise the route comes from
 * the inverted action, and the sequence is evaluated eagerly on open.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.InvertedExpression;
import com.welromex.stream.StreamingRoute;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * LetExpressionAdjunct extends StreamingAdjunct to provide streaming execution of the Saxon letExpression
 */
public class LetExpressionAdjunct extends StreamingAdjunct {
    public WatchMaker getWatchMaker(Expression expr, List<String> reasonsForFailure) throws XPathException {
        final Expression select = ((LetExpression)expr).getSequence();
        final Expression action = ((LetExpression)expr).getAction();
        // Chooses which part is streamed. Only one of the sequence and the action is inverted, and
        // the other is evaluated in the normal way.
        if (ExpressionInverter.consumesStream(select)) {
            ExpressionInverter ei = new ExpressionInverter(getConfiguration());
            InvertedExpression ie = ei.invertExpression(select);
            // The route is copied so that prepend changes only this let's route, not the one held
            // by the inverted expression.
            final StreamingRoute route = ie.getStreamingRoute().copy();
            StreamingRoute.PushAction letAction = new StreamingRoute.PushAction();
            letAction.feedMaker = new EventFeedMaker() {
                public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                    return new EventFeed(expr, out, contextStack) {
                        private SequenceOutputter writer;

                        // Pushes a minor context whose receiver is the SequenceOutputter. While it
                        // stays on the stack, output sent to the current context's receiver is
                        // collected as the variable's value.
                        public void open() throws XPathException {
                            super.open();
                            writer = new SequenceOutputter();
                            writer.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                            XPathContext c2 = contextStack.peek().newMinorContext();
                            c2.setReceiver(writer);
                            contextStack.push(c2);
                        }

                        public void close() throws XPathException {
                            // The capture context is popped before the value is read and the
                            // action runs, so the action's output does not go into the writer.
                            contextStack.pop();
                            ValueRepresentation value = writer.getSequence();
                            getContext().setLocalVariable(((LetExpression)expr).getLocalSlotNumber(), value);
                            // The action runs only after the whole streamed value is complete, so
                            // it sees the variable fully bound.
                            action.process(getContext());
                            super.close();
                        }

                    };
                }
            };
            letAction.pushMethod = 32;
            letAction.streamingChildSequence = 0;
            // The let feed is placed ahead of the actions already in the copied route.
            route.prepend(letAction);
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                    return route.getWatch(watchManager, out, contextStack);
                }
            };

        } else {
            // Here the sequence does not read the stream, so the action carries the streaming
            // route.
            ExpressionInverter ei = new ExpressionInverter(getConfiguration());
            InvertedExpression ie = ei.invertExpression(action);
            final StreamingRoute route = ie.getStreamingRoute().copy();
            StreamingRoute.PushAction letAction = new StreamingRoute.PushAction();
            letAction.feedMaker = new EventFeedMaker() {
                public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                    return new EventFeed(expr, out, contextStack) {

                        public void open() throws XPathException {
                            // The sequence is fully materialized and bound before super.open. The
                            // variable therefore has its value before any streamed event reaches
                            // the action's feeds.
                            ValueRepresentation value = SequenceExtent.makeSequenceExtent(select.iterate(getContext()));
                            getContext().setLocalVariable(((LetExpression)expr).getLocalSlotNumber(), value);
                            super.open();
                        }
                    };
                }
            };
            letAction.pushMethod = 32;
            letAction.streamingChildSequence = 0;
            route.prepend(letAction);
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                    return route.getWatch(watchManager, out, contextStack);
                }
            };
        }
    }

}
