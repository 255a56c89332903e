/*
 * Collects the result events of a serialization pipeline into an in-memory tiny tree, and writes
 * that whole tree in PTree form to the emitter's output stream only when close() is called. Each
 * event method forwards to one TinyBuilder. The document node is framed only by open() and
 * close(), so the pipeline configuration must be set before open() starts it.
 */
package com.welromex.ptree;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;

public class PTreeEmitter extends Emitter {

    /**
     * Receives every forwarded event; close() sets it to null after writing, so after that the
     * emitter cannot take events or be closed again.
     */
    private TinyBuilder builder = new TinyBuilder();

    public void setPipelineConfiguration(PipelineConfiguration config) {
        // The builder needs the configuration before open() starts the document, so it is passed
        // on here along with the emitter's own.
        builder.setPipelineConfiguration(config);
        super.setPipelineConfiguration(config);
    }

    public void setStreamResult(StreamResult result) throws XPathException {
        super.setStreamResult(result);
        // Runs after super.setStreamResult so the writer is made for the result just stored.
        makeWriter();
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        builder.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        builder.characters(chars, locationId, properties);
    }

    public void close() throws XPathException {
        // Ends the document node that open() started, so the tree is complete before it is
        // written.
        builder.endDocument();
        TinyDocumentImpl doc = (TinyDocumentImpl)builder.getCurrentRoot();
        PTreeWriter out = new PTreeWriter();
        try {
            // The whole tree is written in one pass here; an IOException from the writer is
            // rethrown as XPathException so callers see a single exception type.
            out.writeTree(doc.getTree(), new DataOutputStream(getOutputStream()));
        } catch (IOException e) {
            throw new XPathException(e);
        }
        builder = null;
        // Reached only after a successful write, because a failure throws before this line.
        super.close();
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        builder.comment(content, locationId, properties);
    }

    /**
     * Ignored because open() and close() already start and end the single document node.
     */
    public void endDocument() throws XPathException {
    }

    public void endElement() throws XPathException {
        builder.endElement();
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        builder.namespace(namespaceCode, properties);
    }

    public void open() throws XPathException {
        // The document node is opened here and closed in close(), because a result that is not a
        // document node (an element, say) comes without startDocument and endDocument.
        builder.open();
        builder.startDocument(0);
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties) throws XPathException {
        builder.processingInstruction(name, data, locationId, properties);
    }

    public void startContent() throws XPathException {
        builder.startContent();
    }

    /**
     * Ignored for the same reason as endDocument: open() has already started the document node.
     */
    public void startDocument(int properties) throws XPathException {
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        builder.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Returning true asks the pipeline to keep type annotations, which startElement and attribute
     * then pass to the builder.
     */
    public boolean usesTypeAnnotations() {
        return true;
    }
}
