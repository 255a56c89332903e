/*
 * Records one attribute to be added to an element and adds it when the pending update list is
 * applied. apply rejects a target that is not a MutableNodeInfo. It raises XUDY0021 if an
 * attribute with the same fingerprint is already present. Otherwise it adds the attribute and
 * drops the element's type annotation, after recording the element's root as affected. The getters
 * expose the new name code, type code and value.
 */
package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A pending update action representing the effect of an insert attribute expression.
 */

public class InsertAttributeAction extends PendingUpdateAction {

    private NodeInfo element;
    int nameCode;
    int typeCode;
    CharSequence value;
    int properties;

    public InsertAttributeAction(NodeInfo element, int nameCode, int typeCode,
                                 CharSequence value, int properties) {
        this.element = element;
        this.nameCode = nameCode;
        this.typeCode = typeCode;
        this.value = value;
        this.properties = properties;
    }

    @Override
    public void apply(XPathContext c, Set affectedRootSet) throws XPathException {
        // The element is checked at apply time, not at construction, so the action can be built
        // for any node and fails only when the list is applied.
        if (!(element instanceof MutableNodeInfo)) {
            throw new XPathException("Attempting to update a non-updateable element");
        }
        // the low 20 bits of the name code are the fingerprint
        if (element.getAttributeValue(nameCode & NamePool.FP_MASK) != null) {
            throw new XPathException(
                "Attempt to insert an attribute " + c.getNamePool().getDisplayName(nameCode) +
                 " that is already present on the target element", "XUDY0021");
        }
        // The root is added before the attribute, so it remains in the affected set even if
        // addAttribute throws.
        affectedRootSet.add(element.getRoot());
        ((MutableNodeInfo)element).addAttribute(nameCode, typeCode, value, properties);
        ((MutableNodeInfo)element).removeTypeAnnotation();
    }

    @Override
    public NodeInfo getTargetNode() {
        return element;
    }


    public int getNewNameCode() {
        return nameCode;
    }

    public int getNewTypeCode() {
        return typeCode;
    }

    public CharSequence getNewStringValue() {
        return value;
    }

    /**
     * Get the phase in which the action is to be applied.
     *
     * @return the phase number
     */
    @Override
    public int getApplyPhase() {
        // This is the same phase as non-INTO inserts, which runs after INTO inserts in phase 1 and
        // before deletes in phase 5.
        return 2;
    }


}
