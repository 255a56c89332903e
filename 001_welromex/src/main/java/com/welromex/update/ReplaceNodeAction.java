package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action representing the effect of a replace node expression whose target is
 * not an attribute: the target is replaced by a (possibly empty) list of new nodes.
 */
public class ReplaceNodeAction extends PendingUpdateAction {

    private MutableNodeInfo targetNode;
    private NodeInfo[] replacement;
    private boolean inheritNamespaces;

    /**
     * The replacement array is held as given. An empty array makes this action a deletion of the
     * target.
     */
    public ReplaceNodeAction(MutableNodeInfo targetNode, NodeInfo[] replacement, boolean inherit) {
        this.targetNode = targetNode;
        this.replacement = replacement;
        this.inheritNamespaces = inherit;
    }

    @Override
    public void apply(XPathContext context, Set affectedRootSet) {
        // A target inside a subtree that an earlier action removed has nothing left to replace.
        if (targetNode.isDeleted()) {
            return;
        }
        // The parent is taken before the replacement detaches the target.
        MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
        affectedRootSet.add(targetNode.getRoot());
        // The parent's annotation is cleared if an element or text node goes or comes; swapping a
        // comment for a comment keeps it.
        int kind = targetNode.getNodeKind();
        boolean affectsType = (kind == Type.ELEMENT || kind == Type.TEXT);
        // The kinds of both the target and the replacements count. For example, replacing a
        // comment with an element clears the parent's annotation.
        for (int i=0; i<replacement.length; i++) {
            int k = replacement[i].getNodeKind();
            if (k == Type.ELEMENT || k == Type.TEXT) {
                affectsType = true;
            }
        }
        targetNode.replace(replacement, inheritNamespaces);
        if (affectsType) {
            // The annotation is cleared on the parent, whose content changed, not on the detached
            // target.
            parent.removeTypeAnnotation();
        }
    }

    @Override
    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Node replacements run in phase 3, after all the inserts and before element contents are
     * replaced and nodes deleted.
     *
     * @return the phase number
     */
    @Override
    public int getApplyPhase() {
        // This is the same phase as ReplaceAttributeAction, so attribute and non-attribute
        // replacements apply together.
        return 3;
    }
}
