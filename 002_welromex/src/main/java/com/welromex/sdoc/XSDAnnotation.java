package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Compiler for the xs:annotation element in a schema. <br><br>
 */

public class XSDAnnotation extends SchemaElement {

    /**
     * prepareAttributes(): Get and validate attribute values.
     *
     * @throws SchemaException if invalid attributes are present or if
     *                         attribute values are invalid.
     */
    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id"};

        allowAttributes(atts, allowed);

        processId();
    }

    /**
     * validate: Check that the content of the element satisfies all XSD constraints:
     * only appinfo and documentation children are allowed.
     *
     * @throws SchemaException if the document or its contents
     * fail to meet XSD constraints.
     */
    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo curr = (NodeInfo) iter.next();
            if (curr == null) {
                break;
            }
            int fp = curr.getFingerprint();
            // Only appinfo (581) and documentation (590) children are allowed; anything else is
            // reported.
            if (fp != 581 && fp != 590) {
                illegalElement(curr);
            }
        }
    }

}
