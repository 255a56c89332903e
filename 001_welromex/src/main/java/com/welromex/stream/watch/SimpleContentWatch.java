package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingElementNode;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Watch for matched nodes where only a simple-content is needed.
 * This watch will evaluate its typed value
 */

public class SimpleContentWatch extends ComposingWatch implements Watch {

    /**
     * Stack holding information about all the nodes we are currently constructing
     */

    Stack<PendingItem> nodesUnderConstructionStack = new Stack<PendingItem>();

    /**
     * List holding information about all the completed values waiting to be output
     */

    List<Value> itemsReadyToBeOutput = new ArrayList<Value>(5);

    /**
     * Buffer holding text of leaf nodes occurring outside any element
     */

    FastStringBuffer buffer = new FastStringBuffer(100);


    /**
     * Create a SimpleContentWatch
     *
     * @param result   the Sequence to be notified of the result of processing
     * @param contextStack the context stack
     */

    public SimpleContentWatch(Feed result, Stack<XPathContext> contextStack) {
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
        // The pending item records the index of the slot claimed on the next line, so output keeps
        // document order even when nested nodes finish first.
        PendingItem item = new PendingItem(itemsReadyToBeOutput.size(), node, nodeValueBuffer);
        nodesUnderConstructionStack.push(item);
        itemsReadyToBeOutput.add(StringValue.EMPTY_STRING); // to claim the sequence position
        return new StringValueAccumulator(nodeValueBuffer);
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        PendingItem pendingItem = nodesUnderConstructionStack.pop();
        int seq = pendingItem.sequence;
        // Any pending node that is not an element is assumed to be a document node; another node
        // kind would fail the cast.
        if (pendingItem.node instanceof FleetingElementNode) {
            FleetingElementNode element = (FleetingElementNode) pendingItem.node;
            element.setStringValue(pendingItem.buffer);
            Value typedValue = (Value) SequenceExtent.makeSequenceExtent(element.getTypedValue());
            itemsReadyToBeOutput.set(seq, typedValue);

        } else {
            FleetingDocumentNode document = (FleetingDocumentNode) pendingItem.node;
            document.setStringValue(pendingItem.buffer);
            Value typedValue = (Value) SequenceExtent.makeSequenceExtent(document.getTypedValue());
            itemsReadyToBeOutput.set(seq, typedValue);
        }

        // Output is only released when the outermost node ends; until then values stay buffered in
        // their reserved slots.
        if (nodesUnderConstructionStack.isEmpty()) {
            // Top-level text is flushed first, so text that came before this element is appended
            // ahead of the element's values.
            flushTextNodes();
            for (int i = 0; i < itemsReadyToBeOutput.size(); i++) {
                Value val = itemsReadyToBeOutput.get(i);
                SequenceIterator iter = val.iterate();
                AtomicValue av;
                while ((av = (AtomicValue) iter.next()) != null) {
                    getResult().append(av);
                }
            }
            itemsReadyToBeOutput.clear();
        }
    }

    private void flushTextNodes() throws XPathException {
        if (buffer.length() != 0) {
            getResult().append(new StringValue(buffer.toString()));
            buffer.setLength(0);
        }
    }

    /**
     * Handle a text node or atomic value. This is a callback from the event feed
     *
     * @param node the node selected
     * @param locationId   the numerical identifier of the location in the query/stylesheet
     *                 from which the event was generated
     */

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {

        if (node.getNodeKind() == Type.TEXT) {
            // Zero-length text nodes are dropped so they do not add empty strings to the result.
            if (node.getStringValueCS().length() != 0) {
                if (nodesUnderConstructionStack.isEmpty()) {
                    // accumulate all text nodes occurring outside any element, and append them
                    // to the result as a single value.
                    buffer.append(node.getStringValueCS());
                } else {
                    PendingItem pendingItem = nodesUnderConstructionStack.peek();
                    pendingItem.buffer.append(node.getStringValueCS());
                }
            }
        } else {
            // any other leaf node: output its typed value
            if (nodesUnderConstructionStack.isEmpty()) {
                // Buffered top-level text is emitted before the typed value so that output order
                // follows input order.
                flushTextNodes();
                SequenceIterator iter = (node).getTypedValue();
                AtomicValue item;
                while ((item = (AtomicValue) iter.next()) != null) {
                    getResult().append(item);
                }
            } else {
                PendingItem pendingItem = nodesUnderConstructionStack.peek();
                // Text gathered so far for the open node is turned into its own string value
                // before the leaf value is added, and the buffer is cleared.
                if (pendingItem.buffer.length() != 0) {
                    itemsReadyToBeOutput.add(new StringValue(pendingItem.buffer.toString()));
                    pendingItem.buffer.setLength(0);
                }
                itemsReadyToBeOutput.add((Value) SequenceExtent.makeSequenceExtent(node.getTypedValue()));
            }
        }
    }


    /**
     * Flush any pending text and close the result
     */

    @Override
    public final void close() throws XPathException {
        // Top-level text not yet flushed by an element end is emitted before the result is closed.
        flushTextNodes();
        getResult().close();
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
