/*
 * Extends start-tag buffering with a stack of inheritable attributes, one entry per open element,
 * pushed in startElement and popped in endElement. notifyInheritableAttribute records an attribute
 * against the innermost open element. gatherInheritedAttributes merges the stack from innermost
 * outward into a given collection. createSkeletonElementNode builds a single-element tiny tree
 * holding the buffered name, namespaces and attributes plus inherited ones, and caches it until
 * the next startElement.
 */
package com.welromex.validate;

import java.util.Stack;

import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.AttributeCollectionImpl;

/**
 * Extension of StartTagBuffer that also keeps track of inheritable attributes for each
 * open element, and can build a skeleton element node holding the buffered start tag.
 */

public class StartTagBufferEE extends StartTagBuffer {

    // one entry per open element: the inheritable attributes notified for that element
    private Stack<AttributeCollection> stack = new Stack<AttributeCollection>();
    /**
     * Set false by the first notifyInheritableAttribute and not set back to true in this class.
     */
    private boolean empty = true;
    /**
     * Cached skeleton for the current start tag, or null when it has not been built yet.
     */
    private NodeInfo elementNode;

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // The shared empty collection is pushed as a placeholder, so elements without inheritable
        // attributes need no new collection.
        stack.push(AttributeCollectionImpl.EMPTY_ATTRIBUTE_COLLECTION);
        // Clears the cached skeleton so that it is rebuilt for the new start tag.
        elementNode = null;
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // Pops keep the stack depth equal to the element nesting depth.
        stack.pop();
        super.endElement();
    }

    public void notifyInheritableAttribute(int nameCode, String value, int location, int properties) {
        AttributeCollection atts = stack.peek();
        // Checked by identity. The shared empty placeholder is replaced rather than modified, so
        // other entries referring to it stay empty.
        if (atts == AttributeCollectionImpl.EMPTY_ATTRIBUTE_COLLECTION) {
            stack.pop();
            atts = new AttributeCollectionImpl(getConfiguration());
            stack.push(atts);
        }
        ((AttributeCollectionImpl)atts).addAttribute(
                nameCode, StandardNames.XS_UNTYPED_ATOMIC, value, location, properties);
        empty = false;
    }

    public void gatherInheritedAttributes(AttributeCollectionImpl atts) {
        // Walks from the innermost element outward.
        for (int i=stack.size()-1; i>=0; i--) {
            AttributeCollection ac = stack.get(i);
            for (int j=0; j<ac.getLength(); j++) {
                int nc = ac.getNameCode(j);
                // Only the first attribute with a given fingerprint is added. Attributes already
                // in atts, then those of nearer elements, take precedence over outer ones.
                if (atts.getIndexByFingerprint(nc & NamePool.FP_MASK) < 0) {
                    atts.addAttribute(nc, StandardNames.XS_UNTYPED_ATOMIC,
                        ac.getValue(j), ac.getLocationId(j), ac.getProperties(j));
                }
            }
        }
    }

    public boolean hasInheritedAttributes() {
        return !empty;
    }

    public NodeInfo createSkeletonElementNode() throws XPathException {
        if (elementNode==null) {
            int len = bufferedAttributes.getLength();
            TinyBuilder builder = new TinyBuilder();
            // Capacity hints are derived from the buffered attribute and namespace counts.
            builder.setSizeParameters(new int[]{2, len+2, namespacesSize+2, 16});
            builder.setPipelineConfiguration(getPipelineConfiguration());
            builder.open();
            builder.startElement(elementNameCode, StandardNames.XS_UNTYPED, 0, 0);
            for (int i=0; i<namespacesSize; i++) {
                builder.namespace(namespaces[i], 0);
            }
            // When nothing was inherited, the buffered attributes are used directly.
            AttributeCollectionImpl allAttributes = bufferedAttributes;
            if (hasInheritedAttributes()) {
                if (bufferedAttributes.getLength()==0) {
                    allAttributes = new AttributeCollectionImpl(getConfiguration());
                } else {
                    // A copy is made so that merging inherited attributes leaves
                    // bufferedAttributes unchanged.
                    allAttributes = AttributeCollectionImpl.copy(bufferedAttributes);
                }
                gatherInheritedAttributes(allAttributes);
            }
            for (int i=0; i<allAttributes.getLength(); i++) {
                builder.attribute(allAttributes.getNameCode(i), StandardNames.XS_UNTYPED_ATOMIC,
                        allAttributes.getValue(i), 0, 0);
            }
            builder.startContent();
            builder.endElement();
            // The element has no content. The root obtained here is cached for repeated calls.
            elementNode = builder.getCurrentRoot();
        }
        return elementNode;
    }

}
