package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action representing the effect of a replace value of node expression. For an
 * element it replaces all the children by a single text node; for an attribute, text, comment or
 * processing instruction it replaces the string value.
 */
public class ReplaceValueAction extends PendingUpdateAction {

    private String newValue;
    private MutableNodeInfo targetNode;

    /**
     * The string value is already computed; apply only stores it and changes annotations.
     */
    public ReplaceValueAction(String newValue, MutableNodeInfo targetNode) {
        this.newValue = newValue;
        this.targetNode = targetNode;
    }

    @Override
    public void apply(XPathContext context, Set affectedRootSet) {
        // The root is recorded before the change, so that tree is handled afterwards even if it is
        // not otherwise touched.
        affectedRootSet.add(targetNode.getRoot());
        targetNode.replaceStringValue(newValue);
        // The new content is untyped: an element or attribute loses its own annotation, and a
        // changed text node invalidates the annotation of the element that holds it.
        int kind = targetNode.getNodeKind();
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE) {
            targetNode.removeTypeAnnotation();
        } else if (kind == Type.TEXT) {
            NodeInfo parent = targetNode.getParent();
            // A text node with no mutable parent, or no parent at all, has no element annotation
            // to clear.
            if (parent instanceof MutableNodeInfo) {
                ((MutableNodeInfo)parent).removeTypeAnnotation();
            }
        }
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Replacing the content of an element runs in phase 4, after the node replacements; the other
     * value replacements run in phase 1 with the inserts into a node.
     *
     * @return the phase number
     */
    @Override
    public int getApplyPhase() {
        return targetNode.getNodeKind() == Type.ELEMENT ? 4 : 1;
    }
}
