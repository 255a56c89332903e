/*
 * Implements a Saxon Receiver whose event methods all do nothing, so a subclass overrides only the
 * events it needs to check. The only state is the pipeline configuration and the system id, each
 * kept exactly as set; the configuration lookup depends on the pipeline having been set first.
 */
package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract receiver that ignores all events; subclasses override the events they need to check.
 */
public abstract class Checker implements Receiver {

    /**
     * Stays null until setPipelineConfiguration is called.
     */
    private PipelineConfiguration pipe;
    private String systemId;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Get the pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Get the configuration
     */

    public Configuration getConfiguration() {
        // Dereferences pipe, so this throws NullPointerException if called before
        // setPipelineConfiguration.
        return pipe.getConfiguration();
    }


    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Get the systemId that was registered using setSystemId
     */

    public String getSystemId() {
        return systemId;
    }

    public void open() throws XPathException {
    }

    public void startDocument(int properties) throws XPathException {
    }

    public void endDocument() throws XPathException {
    }

    public void setUnparsedEntity(String name, String uri, String publicId) throws XPathException {
    }

    /**
     * Empty body, like every event here, so unchecked events are dropped instead of forwarded.
     */
    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
    }


    public void endElement() throws XPathException {
    }

    public void namespace(int namespaceBinding, int properties) throws XPathException {
    }

    public void attribute(int attName, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
    }

    public void startContent() throws XPathException {
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties) throws XPathException {
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
    }

    public boolean usesTypeAnnotations() {
        // Reports that annotations are not used; a subclass that reads typeCode values would
        // override this to return true.
        return false;
    }

    public void close() throws XPathException {
    }
}
