package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

/**
 * Watch for matched nodes where the StringValue of the element/document node is needed
 */

public class StringValueWatch extends ComposingWatch implements Watch {

    /**
     * Stack holding information about all the nodes we are currently constructing
     */

    Stack<PendingItem> nodesUnderConstructionStack = new Stack<PendingItem>();

    /**
     * List holding information about all the completed values waiting to be output
     */

    List<String> nodesReadyToBeOutput = new ArrayList<String>(5);

    /**
     * Create a StringValueWatch
     *
     * @param result   the Sequence to be notified of the result of processing
     * @param contextStack the context stack
     */

    public StringValueWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    /**
     * Add an element node to the content. This is a callback from the event feed, to indicate
     * that an element has been loaded.
     *
     * @param node the node selected
     * @param locationId   the numerical identifier of the location in the query/stylesheet
     *                 from which the event was generated
     * @return a receiver that accumulates the string value of the node
     */

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {

        FastStringBuffer nodeValueBuffer = new FastStringBuffer(100);
        PendingItem item = new PendingItem(nodesReadyToBeOutput.size(), nodeValueBuffer);
        nodesUnderConstructionStack.push(item);
        // Empty string reserves the node's position; replaced by the accumulated string value when
        // the node ends.
        nodesReadyToBeOutput.add("");
        return new StringValueAccumulator(nodeValueBuffer);
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        PendingItem item = nodesUnderConstructionStack.pop();
        int seq = item.sequence;
        nodesReadyToBeOutput.set(seq, item.buffer.toString());
        // Values are appended only when the outermost node ends, so inner nodes that finish first
        // still appear in their start order.
        if (nodesUnderConstructionStack.isEmpty()) {
            for (int i = 0; i < nodesReadyToBeOutput.size(); i++) {
                getResult().append(new StringValue(nodesReadyToBeOutput.get(i)));
            }
            nodesReadyToBeOutput.clear();
        }
    }

    /**
     * Handle a leaf node (text node or atomic value) previously selected. This is a callback from the event feed
     *
     * @param node the node selected
     * @param locationId   the numerical identifier of the location in the query/stylesheet
     *                 from which the event was generated
     */

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        String s = node.getStringValue();
        if (nodesUnderConstructionStack.isEmpty()) {
            getResult().append(new StringValue(s));
        } else {
            // A leaf inside an open node is appended after slots already reserved, after the
            // enclosing node's slot.
            nodesReadyToBeOutput.add(s);
        }
    }

    private static class PendingItem {

        public int sequence;
        public FastStringBuffer buffer;

        public PendingItem(int sequence, FastStringBuffer buffer) {
            this.sequence = sequence;
            this.buffer = buffer;
        }
    }
}
