package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Watch for matched nodes where the typed value is needed.
 * This watch will evaluate its typed value
 */

public class TypedValueWatch extends ComposingWatch implements Watch {

    /**
     * Stack holding information about all the nodes we are currently constructing
     */

    Stack<PendingItem> valuesUnderConstructionStack = new Stack<PendingItem>();

    /**
     * List holding information about all the completed values waiting to be output
     */

    List<Value> valuesReadyToBeOutput = new ArrayList<Value>(5);

    /**
     * Create a TypedValueWatch
     *
     * @param result   the Sequence to be notified of the result of processing
     * @param contextStack the context stack
     */

    public TypedValueWatch(Feed result, Stack<XPathContext> contextStack) {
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
        PendingItem item = new PendingItem(valuesReadyToBeOutput.size(), node, nodeValueBuffer);
        valuesUnderConstructionStack.push(item);
        // Reserves the slot so that, for example, an outer node claiming index 0 and an inner one
        // claiming 1 are output as 0 then 1 although the inner one ends first.
        valuesReadyToBeOutput.add(StringValue.EMPTY_STRING); // to claim the sequence position
        return new StringValueAccumulator(nodeValueBuffer);
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        PendingItem item = valuesUnderConstructionStack.pop();
        int seq = item.sequence;
        FleetingNode element = item.node;
        // The accumulated text becomes the node's string value before its typed value is computed
        // from it.
        element.setStringValue(item.buffer);
        Value typedValue = (Value) SequenceExtent.makeSequenceExtent(element.getTypedValue());
        valuesReadyToBeOutput.set(seq, typedValue);

        // Buffered values are released only when no node is still open.
        if (valuesUnderConstructionStack.isEmpty()) {
            for (int i = 0; i < valuesReadyToBeOutput.size(); i++) {
                Value val = valuesReadyToBeOutput.get(i);
                SequenceIterator iter = val.iterate();
                AtomicValue av;
                while ((av = (AtomicValue) iter.next()) != null) {
                    getResult().append(av);
                }
            }
            valuesReadyToBeOutput.clear();
        }
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        // With no node open, the leaf's typed value goes straight to the result.
        if (valuesUnderConstructionStack.isEmpty()) {
            SequenceIterator iter = (node).getTypedValue();
            AtomicValue item;
            while ((item = (AtomicValue) iter.next()) != null) {
                getResult().append(item);
            }
        } else {
            valuesReadyToBeOutput.add((Value) SequenceExtent.makeSequenceExtent(node.getTypedValue()));
        }
    }

    private static class PendingItem {

        public int sequence;
        public FleetingNode node;
        public FastStringBuffer buffer;

        public PendingItem(int sequence, FleetingNode element, FastStringBuffer buffer) {
            this.sequence = sequence;
            this.node = element;
            this.buffer = buffer;
        }
    }

}
