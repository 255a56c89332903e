package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.LSSchemaResolver;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.URIResolver;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class underpins the javax.xml.validation.ValidatorHandler implementation.
 */
public class ValidatorHandlerImpl extends ValidatorHandler
        implements ContentHandler, LexicalHandler, DTDHandler {

    /**
     * SAX events arrive here and are passed on to next; the validated output comes out at
     * finalProxy.
     */
    ReceivingContentHandler next;
    TypedContentHandler finalProxy;
    LSResourceResolver resourceResolver;
    ErrorHandler errorHandler;
    PipelineConfiguration pipe;

    /**
     * Create a ValidatorHandler
     */

    public ValidatorHandlerImpl() {}

    /**
     * The pipeline, the receiving handler and the proxy must all be set before use; most methods
     * dereference them without a null check.
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setReceivingContentHandler(ReceivingContentHandler rch) {
        next = rch;
    }

    public void setFinalProxy(TypedContentHandler proxy) {
        this.finalProxy = proxy;
    }

    /**
     * Set the SAX ContentHandler to be used to report the results of Schema validation
     *
     * @param receiver : the content handler to be used
     */

    public void setContentHandler(ContentHandler receiver) {
        // Results go to the proxy's underlying handler, so the handler can be swapped without
        // rebuilding the pipeline.
        finalProxy.setUnderlyingContentHandler(receiver);
    }

    /**
     * Get the inner SAX ContentHandler to which results of Schema validation are sent
     *
     * @return the content handler in use
     */

    public ContentHandler getContentHandler() {
        return finalProxy.getUnderlyingContentHandler();
    }

    /**
     * Set the error handler, which will be notified of any validation errors encountered during
     * a validation episode
     *
     * @param errorHandler the custom error handler
     */

    public void setErrorHandler(ErrorHandler errorHandler) {
        ErrorListener el = new ValidatorImpl.ErrorListenerWrappingErrorHandler(errorHandler);
        // The error listener applies to this pipeline only, not to the configuration as a whole.
        pipe.setErrorListener(el);
    }

    /**
     * Get the current error handler. If this is an ErrorListenerWrappingErrorHandler (which will be the
     * case if setErrorHandler() was called, unwrap it and return the ErrorHandler supplied by the caller.
     *
     * @return the current ErrorHandler
     */

    public ErrorHandler getErrorHandler() {
        ErrorListener el = pipe.getErrorListener();
        if (el instanceof ValidatorImpl.ErrorListenerWrappingErrorHandler) {
            return ((ValidatorImpl.ErrorListenerWrappingErrorHandler) el).getErrorHandler();
        } else {
            // Null means no handler was set through setErrorHandler; a listener may still be in
            // place.
            return null;
        }
    }

    /**
     * Set a resolver for resolving resource references to schema documents or validation documents.
     * Resource references will be resolved using this LSResourceResolver
     *
     * @param resourceResolver the resolver to be used
     */

    public void setResourceResolver(LSResourceResolver resourceResolver) {
        pipe.setURIResolver(new URIResourceResolver(resourceResolver));
        // Schema documents that are loaded while validating are resolved through the same resolver
        // as other resources.
        pipe.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, pipe.getConfiguration()));
    }

    /**
     * Get the current ResourceResolver for resolving resource references to schema documents or validation documents.
     *
     * @return resourceResolver the resolver in use
     */

    public LSResourceResolver getResourceResolver() {
        URIResolver u = pipe.getURIResolver();
        if (u instanceof URIResourceResolver) {
            return ((URIResourceResolver)u).getLSResourceResolver();
        } else {
            return null;
        }    }

    /**
     * Get the TypeInfoProvider that reports the types assigned by validation.
     */

    public TypeInfoProvider getTypeInfoProvider() {
        // Type information comes from the final proxy, the point where validated events leave the
        // pipeline.
        return finalProxy.getTypeInfoProvider();
    }

    /**
     * Set a document locator
     */

    public void setDocumentLocator(Locator locator) {
        next.setDocumentLocator(locator);
    }

    /**
     * <p>Look up a configuration property by name.</p>
     *
     * @param name The name of the property.
     * @throws org.xml.sax.SAXNotSupportedException  if the configuration does not support the property.
     */
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            // Properties are read from and written to the shared configuration, so changes affect
            // every user of that configuration.
            return pipe.getConfiguration().getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Set a configuration property for this {@code ValidatorHandler}.
     *
     * @param name  Property name.
     * @param object Property value.
     * @throws org.xml.sax.SAXNotSupportedException  if the configuration does not support the property
     *                                               or the value.
     */
    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            pipe.getConfiguration().setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Get the configuration. This allows access to internals stuff that is available when the
     * JAXP-defined methods are inadequate.
     * @return the EnterpriseConfiguration.
     */

    public EnterpriseConfiguration getConfiguration() {
        // The cast holds only when the pipeline was built from an EnterpriseConfiguration, as
        // SchemaReference does.
        return (EnterpriseConfiguration) pipe.getConfiguration();
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // SAX2 content handler interface: forwarded to the next content handler in the pipeline
    //////////////////////////////////////////////////////////////////////////////////////

    public void startDocument() throws SAXException {
        // Every SAX event below is forwarded unchanged; the order of calls must follow the SAX
        // contract, since the receiving handler builds the event stream from it.
        next.startDocument();
    }

    public void endDocument() throws SAXException {
        next.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        next.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        next.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        next.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        next.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        next.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        next.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        next.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
        next.skippedEntity(name);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // SAX2 lexical handler interface
    //////////////////////////////////////////////////////////////////////////////////////

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        next.startDTD(name, publicId, systemId);
    }

    public void endDTD() throws SAXException {
        next.endDTD();
    }

    public void startEntity(String name) throws SAXException {
        next.startEntity(name);
    }

    public void endEntity(String name) throws SAXException {
        next.endEntity(name);
    }

    public void startCDATA() throws SAXException {
        next.startCDATA();
    }

    public void endCDATA() throws SAXException {
        next.endCDATA();
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        next.comment(ch, start, length);
    }

    ///////////////////////////////////////////////////////////////
    // DTDHandler interface
    ///////////////////////////////////////////////////////////////

    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        next.notationDecl(name, publicId, systemId);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
            throws SAXException {
        next.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
}
