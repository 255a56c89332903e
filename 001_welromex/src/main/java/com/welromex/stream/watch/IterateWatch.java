package com.welromex.stream.watch;

import com.welromex.expr.BreakInstr;
import com.welromex.expr.IterateInstr;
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
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Watch to trigger execution of the body of an iterate instruction for each selected node
 */

public class IterateWatch extends EventPushingWatch {

    private Stack<Activation> activationStack = new Stack<Activation>();
    // The stack contains one entry for each currently-active node; the entry contains all the information
    // for that node that needs to be saved/restored at the end node event.
    private XPathContext localContext; // context item, position, iterator over elements/text nodes

    protected XPathContext getLocalContext() {
        return localContext;
    }

    private List<ValueRepresentation> valuesAwaitingOutput = new ArrayList<ValueRepresentation>(5);
    // A list of body outputs under construction. The values stored in the list are subsequently
    // concatenated and passed to the result. Storing the output in a list delays sending output
    // until the activations at a shallower level in the tree have completed.
    private WatchManager watchManager;
    private InvertedExpression body;
    boolean broken = false;

    public IterateWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);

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
        XPathContext outerContext = getContext();
        ((IterateInstr) getExpression()).initialize(outerContext);
        localContext = outerContext.newContext();


        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);
        getContextStack().push(localContext);
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        // Once a break has been seen, all later selected nodes are ignored and no further body
        // watches are created.
        if (broken) {
            activationStack.push(null);
            return null;
        }
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        // The iterator's position must be incremented before the body is evaluated
        XPathContext context;
        if (activationStack.isEmpty()) {
            context = localContext;
        } else {
            context = localContext.newMinorContext();

            // Add the output from this trigger in a local buffer. This also marks the correct point in the output
            // sequence where the output for this node should be inserted when it becomes available.
            SequenceReceiver out = new SequenceOutputter();
            out.setPipelineConfiguration(getPipelineConfiguration());
            context.setReceiver(out);

            // Placeholder that reserves this node's place in the output sequence; replaced when
            // the node ends.
            valuesAwaitingOutput.add(StringValue.EMPTY_STRING);
        }

        Activation activation = new Activation(valuesAwaitingOutput.size() - 1);
        activation.contextStack = new Stack<XPathContext>();
        activation.contextStack.push(context);
        activation.stateStack = new Stack<Object>();
        activation.isDocumentNode = node instanceof FleetingDocumentNode;

        activationStack.push(activation);

        Watch watch = body.getStreamingRoute().getWatch(watchManager, null, activation.contextStack);
        watchManager.addWatch(watch);
        return null;
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        if (broken) {
            return;
        }
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        // The iterator's position must be incremented before the body is evaluated. A leaf node is
        // complete, so the body is evaluated at once; within an open parent activation its output
        // takes the next slot in the output sequence.
        XPathContext context = localContext;
        if (!activationStack.isEmpty()) {
            context = localContext.newMinorContext();
            context.setReceiver(new SequenceOutputter());
            context.getReceiver().setPipelineConfiguration(getPipelineConfiguration());
        }
        ((IterateInstr) getExpression()).getActionExpression().process(context);
        if (context != localContext) {
            valuesAwaitingOutput.add(SequenceExtent.makeSequenceExtent(((SequenceOutputter) context.getReceiver()).getList()));
        }
        broken = isBreak(context);
    }

    private static boolean isBreak(XPathContext context) {
        while (!(context instanceof XPathContextMajor)) {
            context = context.getCaller();
        }
        return BreakInstr.isBreak(((XPathContextMajor) context).getTailCallFunction());
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        Activation activation = activationStack.pop();
        if (activation == null) {
            return;
        }
        XPathContext context = activation.contextStack.pop();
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
        // A break instruction is signalled as a tail call to the saxon:break function, requested
        // on the nearest major context. Any other tail-call function is ignored here.
        broken |= isBreak(context);

    }

    @Override
    public void close() throws XPathException {
        // The completion expression runs only when the iteration was not ended by a break.
        if (!broken) {
            ((IterateInstr) getExpression()).getOnCompletionExpression().process(
                    getContextStack().peek());
        }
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
