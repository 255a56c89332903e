package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;

/**
 * A watch that selects no nodes: it only opens and closes its result feed.
 */

public class VoidWatch extends ComposingWatch {

    public VoidWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) {
        // No receiver is supplied, so no subtree events are sent for a node this watch selects.
        return null;
    }

    /**
     * Nothing to finish, as no receiver was supplied.
     */
    public void endSelectedParentNode(int locationId) {
    }
}
