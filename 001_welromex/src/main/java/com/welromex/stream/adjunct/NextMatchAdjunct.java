package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.EventPushingWatch;
import com.welromex.stream.watch.NextMatchWatch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

/**
 * NextMatchAdjunct extends StreamingAdjunct to provide streaming execution of
 * the Saxon optimized NextMatch instruction
 */
public class NextMatchAdjunct extends StreamingAdjunct {

    /**
     * Get a WatchMaker that creates a NextMatchWatch to intervene in the streamed event flow
     * @param expr the Saxon optimized NextMatch expression
     * @param reasonsForFailure returned list of reasons why the action could not be streamed
     * @return watch that manages the next-match action on behalf of its parent
     * @throws XPathException
     */
    public WatchMaker getWatchMaker(final Expression expr, List<String> reasonsForFailure) throws XPathException {

        WithParam[] actualParams = ((NextMatch)expr).getActualParams();
        WithParam[] tunnelParams = ((NextMatch)expr).getTunnelParams();

        // Ordinary and tunnel parameters are both checked when the maker is built. Any failure is
        // thrown here and not when a watch is made.
        ApplyTemplatesAdjunct.checkParams(actualParams);
        ApplyTemplatesAdjunct.checkParams(tunnelParams);

        return new WatchMaker() {
            public EventPushingWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                SequenceReceiver receiver = contextStack.peek().getReceiver();
                // The mode is read from the top context when the watch is made, so next-match uses
                // whatever mode is current at that moment.
                Mode actualMode = contextStack.peek().getCurrentMode();
                NextMatchWatch watch = new NextMatchWatch(expr, receiver, contextStack);
                watch.setParentExpressionFeed(out);
                watch.setPipelineConfiguration(receiver.getPipelineConfiguration());
                watch.setMode(actualMode);
                watch.setWatchManager(watchManager);
                return watch;
            }
        };
    }

}
