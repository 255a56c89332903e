package com.welromex.schema.sdoc;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

/**
 * An object representing a schema document containing top-level declarations to be
 * added to a schema in a particular namespace
 */
public class SchemaDocument {

    /**
     * The document should be one whose first element child is an xs:schema built as XSDSchema.
     */
    private DocumentInfo document;

    /**
     * Construct a schema document
     *
     * @param doc the document information
     */
    public SchemaDocument(DocumentInfo doc) {
        this.document = doc;
    }

    /**
     * Get the document containing this schema.
     *
     * @return the document info
     */

    public DocumentInfo getDocument() {
        return document;
    }

    /**
     * Get the included schema corresponding to this document
     *
     * @return the XSDSchema corresponding to the top-level element in the document
     */
    public XSDSchema getXSDSchema() {
        AxisIterator iter = document.iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        // Only the first element child is used. If there is none, next() returns null and so does
        // this method. The cast fails if that element was not built as an XSDSchema.
        return (XSDSchema) iter.next();
    }

    /**
     * Get the target namespace for this schema document
     *
     * @return the target namespace
     */

    public String getTargetNamespace() {
        return getXSDSchema().getTargetNamespace();
    }

}
