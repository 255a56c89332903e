package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;

/**
 * A watch*/

public class CopyOfWatch extends ComposingWatch implements Watch {

    /**
     * Streaming copy-of: each selected subtree is built with a TinyBuilder and emitted once no
     * copy is still open.
     */
    Stack<PendingItem> nodesUnderConstructionStack = new Stack<PendingItem>();
    List<NodeInfo> nodesReadyToBeOutput = new ArrayList<NodeInfo>(5);
    int forestSize = 0;
    TinyBuilder previousBuilder;

    /**
     * Watching, watching; that's all it does. So keep the parameters in a pouch, just in case.
     * The following parameters are held so they can be eventually passed along:
     * @param result Feed
     * @param contextStack Stack
     */
    public CopyOfWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        TinyBuilder builder;
        // Builders are shared only between top-level copies; a copy nested in an open one gets its
        // own builder.
        if (nodesReadyToBeOutput.isEmpty()) {
            // A forest is a list of tree fragments with no parent; they are not serialized until they are
            // complete and ready to write to the output. A forest can use the same builder, thus allowing
            // the builder to be reusable.
            if (forestSize >= 50 || previousBuilder == null) {
                forestSize = 0;
                builder = new TinyBuilder();
                previousBuilder = builder;
            } else {
                builder = previousBuilder;
                forestSize++;
            }
        } else {
            builder = new TinyBuilder();
        }
        builder.setPipelineConfiguration(getPipelineConfiguration());

        PendingItem item = new PendingItem(nodesReadyToBeOutput.size(), builder);
        // Placeholder reserving this copy's position; replaced by the built root in
        // endSelectedParentNode.
        nodesReadyToBeOutput.add(new Orphan(getPipelineConfiguration().getConfiguration()));

        nodesUnderConstructionStack.push(item);

        return builder;
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        Configuration config = getPipelineConfiguration().getConfiguration();
        Orphan orphan = new Orphan(config);
        orphan.setNodeKind((short) node.getNodeKind());
        orphan.setNameCode(node.getNameCode());
        orphan.setStringValue(node.getStringValue());
        orphan.setTypeAnnotation(node.getTypeAnnotation());
        // With no copy open the leaf goes straight out; otherwise it is queued behind the
        // open copies to keep order.
        if (nodesUnderConstructionStack.isEmpty()) {
            getResult().append(orphan);
        } else {
            nodesReadyToBeOutput.add(orphan);
        }
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        PendingItem item = nodesUnderConstructionStack.pop();
        TinyBuilder builder = item.builder;
        int seq = item.sequence;

        NodeInfo root = builder.getCurrentRoot();
        // Root is taken before the reset, since the builder may be reused for the next tree.
        builder.reset();
        nodesReadyToBeOutput.set(seq, root);
        // Output waits until every open copy is complete, so slots are emitted in the order they
        // were reserved.
        if (nodesUnderConstructionStack.isEmpty()) {
            for (int i = 0; i < nodesReadyToBeOutput.size(); i++) {
                getResult().append(nodesReadyToBeOutput.get(i));
            }
            nodesReadyToBeOutput.clear();
        }
    }

    private static class PendingItem {
        public int sequence;
        public TinyBuilder builder;

        public PendingItem(int sequence, TinyBuilder builder) {
            this.sequence = sequence;
            this.builder = builder;
        }
    }
}
