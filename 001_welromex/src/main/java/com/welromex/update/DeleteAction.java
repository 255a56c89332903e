package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A pending update action representing the effect of a delete expression
 */
public class DeleteAction extends PendingUpdateAction {

    private NodeInfo targetNode;

    public DeleteAction(NodeInfo node) {
        targetNode = node;
        if (!(node instanceof MutableNodeInfo)) {
            throw new IllegalArgumentException("Attempting to delete a non-updateable node");
        }
    }

    @Override
    public void apply(XPathContext c, Set affectedRootSet) throws XPathException {
        // Two deletes of the same node in one list are harmless: the second finds the node already
        // deleted and does nothing.
        if (((MutableNodeInfo)targetNode).isDeleted()) {
            // can't delete the node twice
            return;
        }
        int kind = targetNode.getNodeKind();
        // The parent is taken before delete() so that its type annotation can still be cleared
        // afterwards.
        MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
        affectedRootSet.add(targetNode.getRoot());
        ((MutableNodeInfo)targetNode).delete();
        // Only element, attribute and text deletions invalidate the parent's type; deleting a
        // comment, for example, keeps the annotation.
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE || kind == Type.TEXT) {
            parent.removeTypeAnnotation();
        }
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the phase in which the action is to be applied.
     *
     * @return the phase number
     */
    @Override
    public int getApplyPhase() {
        return PHASE;
    }

    /**
     * Deletes run in phase 5, after the inserts in phases 1 and 2.
     */
    public static final int PHASE = 5;
}
