package com.welromex.sdoc;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.Type;

/**
 * This class represents a schema source document parsed into a tree.
 */

public class SchemaDocument {

    private DocumentInfo document;

    /**
     * Construct a SchemaDocument by simply saving the DocumentInfo
     * @param doc the DocumentInfo
     */

    public SchemaDocument(DocumentInfo doc) {
        document = doc;
    }

    /**
     * Get the source document
     */

    public DocumentInfo getDocument() {
        return document;
    }

    /**
     * Get the schema element (known as the XSDSchema element because Schema is an interface)
     *
     * @return the element at the root of the tree
     */
    public XSDSchema getXSDSchema() {
        // Only element children of the document node are considered, so comments or processing
        // instructions before the root are skipped.
        AxisIterator iter = document.iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        // The first element child is cast directly, so a document whose root is not an XSDSchema
        // causes a ClassCastException, and an empty document returns null.
        return (XSDSchema) iter.next();
    }

    public String getTargetNamespace() {
        return getXSDSchema().getTargetNamespace();
    }



}
