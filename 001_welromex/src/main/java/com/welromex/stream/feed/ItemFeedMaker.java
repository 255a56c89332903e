package com.welromex.stream.feed;

import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A feed maker that makes an item feed
 */
public abstract class ItemFeedMaker implements FeedMaker {


    /**
     * Make a feed that accepts a stream of events, given a watch instruction that indicates
     * what events it is interested in. The feed that is made accepts a SAX-like event stream,
     * but pushes its output as an item stream to a subsequent component.
     * @param watchTriggerManager the pipeline component (the WATCH instruction) that tells
     * which events are to be delivered to the feed. For an Item Feed, this is ignored; it only
     * matters if this parameter is specified to other forms of Feed.
     * @param pipelineInput a feed to receive the input from this feed
     * @param contextStack the stack of context objects used in expression evaluation
     * @return the constructed Feed. This may be an EventFeed (that receives a stream of XML events) or
     * an ItemFeed (that receives a stream of items - atomic values, nodes, or function items).
     * @throws XPathException if the construction fails
     */
    public Feed makeEventFeed(
            WatchManager watchTriggerManager,
            Feed pipelineInput,
            Stack<XPathContext> contextStack)
            throws XPathException {
        // An item feed needs no event-level filtering, so a request for an event feed is answered
        // with the item feed. The watch manager is passed on unchanged.
        return makeItemFeed(watchTriggerManager, pipelineInput, contextStack);
    }

}
