/*
 * Renames one node to a new name code when applied, then drops the type annotation if the node is
 * an element or attribute. Phase 0 puts element and processing-instruction renames in the first
 * batch. The pending update list sends attribute renames that have a parent element to its
 * per-element attribute pass, where getNewNameCode also feeds the duplicate-name check.
 */
package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

public class RenameAction extends PendingUpdateAction
{
    private NodeInfo node;
    private int nameCode;

    public static final int PHASE = 0;

    public RenameAction(NodeInfo node, int nameCode) {
        this.node = node;
        this.nameCode = nameCode;
    }

    @Override
    public void apply(XPathContext context, Set affectedRootSet) {
        // The root is recorded before renaming so the caller later resets that tree's indexes and,
        // if asked, revalidates it.
        affectedRootSet.add(node.getRoot());
        ((MutableNodeInfo)node).rename(nameCode);

        // remove the type annotation to reflect the fact that the node has been updated

        int kind = node.getNodeKind();
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE) {
            ((MutableNodeInfo)node).removeTypeAnnotation();
        }
    }

    @Override
    public NodeInfo getTargetNode() {
        return node;
    }

    public int getNewNameCode() {
        return nameCode;
    }

    @Override
    public int getApplyPhase() {
        return PHASE;
    }
}
