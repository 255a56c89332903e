package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDAnnotation extends SchemaElement {

    public XSDAnnotation() {}

    /**
     * Prepare the attributes on the element: check the attributes and their values, and
     * initialize the state of this component from them.
     */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = new String[]{"id"};
        allowAttributes(atts, allowed);
        processId();
    }

    /**
     * Validate this element
     *
     * @param compiler the schema compiler
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();

            // Only xs:appinfo or xs:documentation children are permitted. Any other child is
            // reported individually, and the loop keeps going.
            if (!(fp == StandardNames.XS_APPINFO || fp == StandardNames.XS_DOCUMENTATION)) {
                illegalElement(child);
            }
        }

        // No other validation needed
    }
}
