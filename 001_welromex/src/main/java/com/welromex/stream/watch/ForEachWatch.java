package com.welromex.stream.watch;

import com.welromex.stream.InvertedExpression;
import com.welromex.stream.ManualIterator;
import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Watch to trigger execution of the body of a for-each instruction for each selected node
 */

public class ForEachWatch extends EventPushingWatch {

    private Stack<Activation> activationStack = new Stack<Activation>();
    // The stack contains one entry for each currently-active node; the entry contains all the information
    // for that node that needs to be saved/restored at the end node event.
    private XPathContext localContext; // context item, position, iterator over elements/text nodes
    private List<ValueRepresentation> valuesAwaitingOutput = new ArrayList<ValueRepresentation>(5);
    // A list of body outputs under construction. The values stored in the list are subsequently
    // concatenated and passed to the result. Storing the output in a list delays sending output
    // until the activations at a shallower level in the tree have completed.
    private WatchManager watchManager;
    private InvertedExpression body;

    public ForEachWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);

    }


    protected XPathContext getLocalContext() {
        return localContext;
    }

    public void setBody(InvertedExpression body) {
        this.body = body;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    /**
     * Initialise the watch; called when the parent watch is initialised
     */

    @Override
    public void open() throws XPathException {
        super.open();
        localContext = getContext().newContext();
        localContext.setReceiver(getResult());
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);
        getContextStack().push(localContext);
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        Activation activation = startSelectedNode(node);
        // The body watch gets its own context stack from the activation so that nested activations
        // do not share a current context.
        Watch watch = body.getStreamingRoute().getWatch(watchManager, null, activation.contextStack);
        watchManager.addWatch(watch);
        return null;
    }

    private Activation startSelectedNode(FleetingNode node) {
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        // The context item and position are set on the shared iterator before the body watch is
        // created, so the body sees this node as "." and position() counts from 1 for the first
        // selected node.
        iter.setContextItem(node);
        iter.incrementPosition();
        // The iterator's position must be incremented before the body is evaluated
        XPathContext context;
        // The outermost activation writes straight to the result through localContext; only nested
        // activations need a private buffer because their output must wait for the enclosing one
        // to finish.
        if (activationStack.isEmpty()) {
            context = localContext;
        } else {
            context = localContext.newMinorContext();

            // Add the output from this trigger in a local buffer. This also marks the correct point in the output
            // sequence where the output for this node should be inserted when it becomes available.
            SequenceReceiver out = new SequenceOutputter();
            out.setPipelineConfiguration(getPipelineConfiguration());
            context.setReceiver(out);

            // Placeholder that reserves this node's place in document order; it is overwritten
            // with the real output when the node ends.
            valuesAwaitingOutput.add(StringValue.EMPTY_STRING);
        }

        // For the outermost activation the index is -1 when nothing has been reserved yet; it is
        // never used because that activation does not write back into the list.
        Activation activation = new Activation(valuesAwaitingOutput.size() - 1);
        activation.contextStack = new Stack<XPathContext>();
        activation.contextStack.push(context);
        activation.stateStack = new Stack<Object>();
        activation.isDocumentNode = node instanceof FleetingDocumentNode;

        activationStack.push(activation);
        return activation;
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        // A leaf node has no end event, so the activation is opened, the body run to completion,
        // and the activation closed all within this one call.
        startSelectedNode(node);
        Watch watch = body.getStreamingRoute().getWatch(watchManager, null, activationStack.peek().contextStack);
        watch.open();
        watch.notifySelectedLeafNode(node, locationId);
        watch.close();
        endSelectedParentNode(locationId);
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        Activation activation = activationStack.pop();
        XPathContext context = activation.contextStack.pop();
        // When the outermost activation ends, every reserved slot has been filled in, so the
        // buffered outputs are sent in order and the list is emptied for the next outermost node.
        if (activationStack.isEmpty()) {
            for (int i = 0; i < valuesAwaitingOutput.size(); i++) {
                SequenceIterator iter = Value.asIterator(valuesAwaitingOutput.get(i));
                Item item;
                while ((item = iter.next()) != null) {
                    getResult().append(item);
                }
            }
            valuesAwaitingOutput.clear();
        } else {
            // Copy the buffered results for this activation to the slot reserved in the output sequence
            SequenceOutputter temp = (SequenceOutputter) context.getReceiver();
            int seq = activation.sequence;
            ValueRepresentation root = SequenceExtent.makeSequenceExtent(temp.getList());
            temp.close();
            valuesAwaitingOutput.set(seq, root);
        }

    }

    @Override
    public void close() throws XPathException {
        // Pops the context pushed in open(); open and close must be paired or the shared context
        // stack is left unbalanced.
        getContextStack().pop();
        super.close();
    }

    private static class Activation {
        public int sequence;
        public boolean isDocumentNode;

        public Stack<XPathContext> contextStack;
        public Stack<Object> stateStack;

        public Activation(int sequence) {
            this.sequence = sequence;
        }

    }
}
