package com.welromex.pull;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * An element node whose construction is deferred until its content is needed. Its name is
 * evaluated when it is created, so that the name can be read without building the element.
 */

public class UnconstructedElement extends UnconstructedParentNode {

    /**
     * Stays -1 until setNameCode is called. The name accessors read only this code and never build
     * the element.
     */
    private int nameCode = -1;

    public UnconstructedElement(ElementCreator instruction, XPathContext context) throws XPathException {
        super(instruction, context);
    }

    /**
     * Set the name of the element
     * @param nameCode the name code of the element name, as computed by the instruction
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    protected void writeNode(SequenceReceiver out, XPathContext context) throws XPathException {
        // Unlike the document, the whole instruction runs here, writing the element's start and
        // end itself to the context's receiver.
        instruction.process(context);
    }

    public int getNodeKind() {
        return Type.ELEMENT;
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getFingerprint() {
        // Before setNameCode is called, the mask turns -1 into FP_MASK itself rather than -1.
        return nameCode & NamePool.FP_MASK;
    }

    public String getLocalPart() {
        return getNamePool().getLocalName(nameCode);
    }

    public String getURI() {
        return getNamePool().getURI(nameCode);
    }

    public String getDisplayName() {
        return getNamePool().getDisplayName(nameCode);
    }

    public String getPrefix() {
        return getNamePool().getPrefix(nameCode);
    }
}
