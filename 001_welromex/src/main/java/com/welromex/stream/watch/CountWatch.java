/*
 * Counts the selected nodes, once per parent at its start and once per leaf, and does nothing at a
 * parent's end. On close it appends the total as an integer to the result and then closes the
 * result.
 */
package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * A watch*/
public class CountWatch extends ComposingWatch {

    /**
     * Protected so that EmptyWatch and ExistsWatch can turn the total into a boolean.
     */
    protected long count = 0;

    public CountWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        count++;
        return null;
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        count++;
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
    }

    @Override
    public void close() throws XPathException {
        getResult().append(Int64Value.makeIntegerValue(count));
        getResult().close();
    }

}
