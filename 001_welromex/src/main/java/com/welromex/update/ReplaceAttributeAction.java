package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;

/**
 * A pending update action representing the effect of a replace node expression whose target is
 * an attribute: the attribute is removed from its element and a set of new attributes is added.
 * The target node of the action is the element, so that the pending update list can group it with
 * the other changes to that element's attributes.
 */
public class ReplaceAttributeAction extends PendingUpdateAction {

    private MutableNodeInfo element;
    private NodeInfo oldAttribute;
    private AttributeCollection newAttributes;

    public ReplaceAttributeAction(MutableNodeInfo element, NodeInfo oldAttribute,
                                  AttributeCollection newAttributes) {
        this.element = element;
        this.oldAttribute = oldAttribute;
        this.newAttributes = newAttributes;
    }

    @Override
    public void apply(XPathContext context, Set affectedRootSet) {
        // The old attribute is deleted before any new one is added. An empty collection of new
        // attributes just removes the old attribute.
        affectedRootSet.add(element.getRoot());
        ((MutableNodeInfo)oldAttribute).delete();
        for (int i=0; i<newAttributes.getLength(); i++) {
            element.addAttribute(newAttributes.getNameCode(i),
                    newAttributes.getTypeAnnotation(i),
                    newAttributes.getValue(i), 0);
        }
        // The element's own annotation is cleared because its attribute set has changed.
        element.removeTypeAnnotation();
    }

    /**
     * @return the element that owns the attribute being replaced
     */
    @Override
    public NodeInfo getTargetNode() {
        return element;
    }

    public NodeInfo getOldAttribute() {
        return oldAttribute;
    }

    public AttributeCollection getNewAttributes() {
        return newAttributes;
    }

    /**
     * Phase 3, the same as other node replacements.
     *
     * @return the phase number
     */
    @Override
    public int getApplyPhase() {
        return 3;
    }
}
