package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
 * A Receiver whose event methods all do nothing. Subclasses override only the events they need to
 * check.
 */
public abstract class Checker implements Receiver {

    private PipelineConfiguration pipe;
    private String systemId;


    /**
     * Get the Configuration in use
     * @return the configuration
     */

    public Configuration getConfiguration() {
        // setPipelineConfiguration must be called first, because pipe is otherwise null.
        return pipe.getConfiguration();
    }


    /**
     * Get the pipeline configuration
     *
     * @return the pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Set the pipeline configuration
     *
     * @param config the pipeline configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration config) {
        // Stored as given, and also the source of getConfiguration().
        this.pipe = config;
    }

    /**
     * Set the System ID of the destination tree
     */

    public void setSystemId(String systemId) {
        // Only stored here for getSystemId; nothing else in this class reads it.
        this.systemId = systemId;
    }

    /*
    * Get the System ID of the destination tree
    */

    public String getSystemId() {
        return systemId;
    }


    /**
     * Start of event stream
     */

    public void open() throws XPathException {
    }

    /**
     * Start of a document node.
     */

    public void startDocument(int properties) throws XPathException {
    }

    /**
     * End of a document node.
     */

    public void endDocument() throws XPathException {
    }

    /**
     * Notify the start of an element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
    }

    /**
     * Notify the end of an element
     */

    public void endElement() throws XPathException {
    }

    /**
     * Notify a namespace
     */

    public void namespace(int namespaceCode, int properties)
            throws XPathException {
    }

    /**
     * Notify an attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
    }

    /**
     * Notify the start of the content, that is, the completion of all attributes and namespaces.
     */

    public void startContent() throws XPathException {
    }

    /**
     * Notify a text node.
     *
     * @param chars The characters
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
    }

    /**
     * Notify a processing instruction
     *
     * @param name The PI name
     * @param data The data portion of the processing instruction
     */

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
    }

    /**
     * Notify a comment.
     *
     * @param content The content of the comment
     */

    public void comment(CharSequence content, int locationId, int properties)
            throws XPathException {
    }

    /**
     * Notify an unparsed entity URI.
     *
     * @param name     The name of the unparsed entity
     * @param systemID The system identifier of the unparsed entity
     * @param publicID The public identifier of the unparsed entity
     */

    public void setUnparsedEntity(String name, String systemID, String publicID)
            throws XPathException {
    }

    /**
     * End of event stream
     */

    public void close() throws XPathException {
    }


}
