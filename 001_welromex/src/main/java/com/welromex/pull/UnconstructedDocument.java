package com.welromex.pull;

import java.util.Iterator;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A document node whose construction is deferred until its content is needed.
 */

public class UnconstructedDocument extends UnconstructedParentNode implements DocumentInfo {

    public UnconstructedDocument(DocumentInstr instruction, XPathContext context) throws XPathException {
        super(instruction, context);
    }

    /**
     * The content is written between the document events here: running the instruction itself
     * would hand back another unconstructed document.
     */

    protected void writeNode(SequenceReceiver out, XPathContext context) throws XPathException {
        // The content expression writes to the context's receiver, which construct has set to this
        // same destination.
        out.startDocument(0);
        instruction.getContentExpression().process(context);
        out.endDocument();
    }

    public int getNodeKind() {
        return Type.DOCUMENT;
    }

    /**
     * A document node has no name, so this and the name accessors below answer without building
     * the tree.
     */
    public int getNameCode() {
        return -1;
    }

    public int getFingerprint() {
        return -1;
    }

    public String getLocalPart() {
        return "";
    }

    public String getURI() {
        return "";
    }

    public String getDisplayName() {
        return "";
    }

    public String getPrefix() {
        return "";
    }

    /**
     * ID lookup, unparsed entities and user data need the built document, so each of these builds
     * it, and a construction error reaches the caller from here.
     */
    public NodeInfo selectID(String id, boolean getParent) {
        return ((DocumentInfo)getNode()).selectID(id, getParent);
    }

    public Iterator<String> getUnparsedEntityNames() {
        return ((DocumentInfo)getNode()).getUnparsedEntityNames();
    }

    public String[] getUnparsedEntity(String name) {
        return ((DocumentInfo)getNode()).getUnparsedEntity(name);
    }

    /**
     * User data is stored on the built document, so setting it also forces the build.
     */
    public void setUserData(String key, Object value) {
        ((DocumentInfo)getNode()).setUserData(key, value);
    }

    public Object getUserData(String key) {
        return ((DocumentInfo)getNode()).getUserData(key);
    }
}
