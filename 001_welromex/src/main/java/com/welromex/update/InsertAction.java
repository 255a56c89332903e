package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action representing the effect of an insert expression
 */
public class InsertAction extends PendingUpdateAction {

    private NodeInfo[] content;
    private MutableNodeInfo targetNode;
    private int position;                   // token code of the insert position (FIRST_INTO to INTO)
    private boolean inheritNamespaces;

    public InsertAction(NodeInfo[] content,
                        MutableNodeInfo targetNode,
                        int position,
                        boolean inherit) {
        this.content = content;
        this.targetNode = targetNode;
        this.position = position;
        this.inheritNamespaces = inherit;
    }

    @Override
    public void apply(XPathContext c, Set affectedRootSet) {
        // The type annotation is cleared only if the content holds an element or text node;
        // content made only of comments or processing instructions keeps it.
        boolean affectsType = false;
        for (int i=0; i<content.length; i++) {
            int kind = content[i].getNodeKind();
            if (kind == Type.ELEMENT || kind == Type.TEXT) {
                affectsType = true;
                break;
            }
        }

        // LAST_INTO and INTO both append as last children; they differ only in the phase in which
        // they are applied.
        switch (position) {
            case Token.FIRST_INTO:
                // insert as first children
                targetNode.insertChildren(content, true, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case Token.LAST_INTO:
            case Token.INTO:
                // insert as last children
                targetNode.insertChildren(content, false, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case Token.AFTER:
                // insert as following siblings
                targetNode.insertSiblings(content, false, inheritNamespaces);
                // Sibling inserts change the parent's content, so the parent's annotation is
                // cleared; the target must have a mutable parent.
                if (affectsType) {
                    ((MutableNodeInfo)targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            case Token.BEFORE:
                // insert as preceding siblings
                targetNode.insertSiblings(content, true, inheritNamespaces);
                if (affectsType) {
                    ((MutableNodeInfo)targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown insert position " + position);
        }
        // The root is recorded so that the copy-modify check sees this tree as modified.
        affectedRootSet.add(targetNode.getRoot());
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
        // Inserts with position INTO are applied in an earlier phase than all other inserts
        return position == Token.INTO ? 1 : 2;
    }

}
