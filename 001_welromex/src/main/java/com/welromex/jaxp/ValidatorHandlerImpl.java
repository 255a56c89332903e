package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.LSSchemaResolver;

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
  * Saxon implementation of the JAXP ValidatorHandler class
  */

public class ValidatorHandlerImpl extends ValidatorHandler implements
        ContentHandler, LexicalHandler, DTDHandler {

    /**
     * Every SAX, lexical and DTD event received by this handler is forwarded to next unchanged.
     */
    ReceivingContentHandler next;
    /**
     * finalProxy sits at the end of the pipeline; it holds the user's content handler and supplies
     * type information.
     */
    TypedContentHandler finalProxy;
    LSResourceResolver resourceResolver;
    ErrorHandler errorHandler;
    /**
     * The error and resolver settings live in the pipeline configuration, so they take effect for
     * the whole pipeline, not just this handler.
     */
    PipelineConfiguration pipe;

    /**
     * The pipeline, the receiving handler and the final proxy must all be set before any other
     * method is called; each method dereferences one of them without a null check.
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setReceivingContentHandler(ReceivingContentHandler rch) {
        next =  rch;
    }

    public void setFinalProxy(TypedContentHandler proxy) {
        finalProxy = proxy;
    }

    /**
     * Set the ContentHandler to receive the validation result.
     * @param receiver a ContentHandler to which parsing events will be notified,
     *                 after they have been validated. The value may be null.
     */

    public void setContentHandler(ContentHandler receiver) {
        // Storing the handler on the proxy lets it be changed without rebuilding the pipeline;
        // null is passed through as given.
        finalProxy.setUnderlyingContentHandler(receiver);
    }

    /**
     * Get the ContentHandler that will receive the validation result.
     * @return the ContentHandler previously set using setContentHandler(),
     *         or null if none has been set.
     */
    public ContentHandler getContentHandler() {
        return finalProxy.getUnderlyingContentHandler();
    }

    /**
     * Set the SAX error handler
     * @param errorHandler The error handler
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        // A null handler is still wrapped, so getErrorHandler then returns null while a wrapper
        // stays installed.
        ErrorListener listener = new ValidatorImpl.ErrorListenerWrappingErrorHandler(errorHandler);
        pipe.setErrorListener(listener);
    }

    /**
     * Get the SAX Error Handler
     * @return the error handler previously set, or null if none has been set
     */

    public ErrorHandler getErrorHandler() {
        ErrorListener listener = pipe.getErrorListener();
        // Returns null when the pipeline's listener was installed by anything other than
        // setErrorHandler.
        if (listener instanceof ValidatorImpl.ErrorListenerWrappingErrorHandler) {
            return ((ValidatorImpl.ErrorListenerWrappingErrorHandler)listener).getErrorHandler();
        } else {
            return null;
        }
    }

    /**
     * Register a resource resolver
     * @param resourceResolver the resource resolver
     */
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        // Both resolvers are replaced together so that instance-document URIs and schema-document
        // URIs are resolved by the same LSResourceResolver.
        pipe.setURIResolver(new URIResourceResolver(resourceResolver));
        pipe.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, pipe.getConfiguration()));
    }

    /**
     * Get the resource resolver used by this ValidatorHandler
     * @return the resourceResolver (or null if no resource resolver has been set)
     */

    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = pipe.getURIResolver();

        // A URIResolver installed other than through setResourceResolver cannot be unwrapped, so
        // null is returned.
        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver)resolver).getLSResourceResolver();
        }
        return null;
    }

    /**
     * Get the type information provider for this ValidatorHandler. The result can be used to obtain
     * type information about the elements and attributes on the current stack of open elements.
     */

    public TypeInfoProvider getTypeInfoProvider() {
        // Type information comes from the end of the pipeline, so it describes elements after
        // validation, not the raw input.
        return finalProxy.getTypeInfoProvider();
    }

    /**
     * Receive a Locator object for document events.
     * @param locator A locator for all SAX document events.
     */
    public void setDocumentLocator(Locator locator) {
        // Passing the locator on lets validation errors report line and column positions in the
        // input.
        next.setDocumentLocator(locator);
    }

    /**
     * Get the value of a property or feature
     * @param name the name of the property, as a URI
     * @throws SAXNotRecognizedException if the property name is not recognized
     * @throws SAXNotSupportedException if the property name is recognized but not supported in this configuration
     */

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            // Properties are read from the shared configuration, so they are not private to this
            // handler; an unknown name surfaces as SAXNotSupportedException.
            return pipe.getConfiguration().getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Set the value of a property or feature
     * @param name the name of the property, as a URI
     * @param object the value of the property
     * @throws SAXNotRecognizedException if the property name is not recognized
     * @throws SAXNotSupportedException if the property name is recognized but not supported in this configuration
     */

    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            // Setting a property changes the shared configuration, so every object that uses it
            // sees the change.
            pipe.getConfiguration().setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
	 * Get the enterprise configuration, with extra validation-related methods
	 */

	public EnterpriseConfiguration getConfiguration() {
		// The cast holds only when the pipeline was built from an EnterpriseConfiguration;
		// otherwise ClassCastException is thrown.
		return (EnterpriseConfiguration)pipe.getConfiguration();
	}

    /**
     * Receive notification of the beginning of the document.
     *
     * <p>The Parser will invoke this method only once, before any other event calls.</p>
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     * @see ContentHandler#startDocument()
     */

    public void startDocument() throws SAXException {
        // SAX events are forwarded without being reordered or buffered; the receiving handler
        // turns them into Saxon pipeline events.
        next.startDocument();
    }

    /**
     * Receive notification of the end of the document.
     *
     * <p>The SAX parser will invoke this method only once, and it will be the
     * last method invoked during the parse. The parser shall not invoke this method
     * until it has either abandoned parsing (because of an unrecoverable error) or
     * reached the end of input.</p>
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     * @see ContentHandler#endDocument()
     */

    public void endDocument() throws SAXException {
        next.endDocument();
    }

     /**
     * Start a namespace binding.
     * @param prefix the prefix for the namespace
     * @param uri the URI of the namespace
     * @throws SAXException
     * @see ContentHandler#startPrefixMapping(String, String)
     */

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        next.startPrefixMapping(prefix, uri);
    }

    /**
     * End a namespace binding.
     * @param prefix the prefix for the namespace
     * @throws SAXException
     * @see ContentHandler#endPrefixMapping(String)
     */


    public void endPrefixMapping(String prefix) throws SAXException {
        next.endPrefixMapping(prefix);
    }

    /**
     * Start an element.
     * @param uri the namespace URI of the element
     * @param localName the local name of the element
     * @param qName the qualified name of the element
     * @param atts the attributes of the element
     * @throws SAXException
     * @see ContentHandler#startElement(String, String, String, org.xml.sax.Attributes)
     */


    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        next.startElement(uri, localName, qName, atts);
    }

    /**
     * End an element.
     * @param uri the namespace URI of the element
     * @param localName the local name of the element
     * @param qName the qualified name of the element
     * @throws SAXException
     * @see ContentHandler#endElement(String, String, String)
     */

    public void endElement(String uri, String localName, String qName) throws SAXException {
        next.endElement(uri, localName, qName);
    }

    /**
     * Character data.
     * @param ch an array of characters
     * @param start the start position in the array
     * @param length the number of characters to read from the array
     * @throws SAXException
     * @see ContentHandler#characters(char[], int, int)
     */

    public void characters(char[] ch, int start, int length) throws SAXException {
        next.characters(ch, start, length);
    }

    /**
     * Character data in ignorable whitespace.
     * @param ch an array of characters
     * @param start the start position in the array
     * @param length the number of characters to read from the array
     * @throws SAXException
     * @see ContentHandler#ignorableWhitespace(char[], int, int)
     */

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        next.ignorableWhitespace(ch, start, length);
    }

    /**
     * Processing Instruction.
     * @param target the PI target
     * @param data the PI data
     * @throws SAXException
     * @see ContentHandler#processingInstruction(String, String)
     */

    public void processingInstruction(String target, String data) throws SAXException {
        next.processingInstruction(target, data);
    }

    /**
     * Report a skipped entity.
     * @param name the name of the skipped entity
     * @throws SAXException
     * @see ContentHandler#skippedEntity(String)
     */

    public void skippedEntity(String name) throws SAXException {
        next.skippedEntity(name);
    }

    /** Start DTD
     *
     * @throws SAXException
     * @see LexicalHandler#startDTD(String, String, String)
     */

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // The lexical and DTD callbacks are forwarded too, so comments, CDATA bounds and DTD
        // declarations reach the validating pipeline.
        next.startDTD(name, publicId, systemId);
    }

    /**
     * End DTD
     *
     * @throws SAXException
     * @see LexicalHandler#endDTD()
     */

    public void endDTD() throws SAXException {
        next.endDTD();
    }

    /**
     * Start entity
     * @param name the name of the entity
     * @throws SAXException
     * @see LexicalHandler#startEntity(String)
     */
    public void startEntity(String name) throws SAXException {
        next.startEntity(name);
    }

    /**
     * End entity
     * @param name the name of the entity
     * @throws SAXException
     * @see LexicalHandler#endEntity(String)
     */
    public void endEntity(String name) throws SAXException {
        next.endEntity(name);
    }

    /**
     * Start CDATA
     * @throws SAXException
     * @see LexicalHandler#startCDATA()
     */
    public void startCDATA() throws SAXException {
        next.startCDATA();
    }

    /**
     * End CDATA
     * @throws SAXException
     * @see LexicalHandler#endCDATA()
     */
    public void endCDATA() throws SAXException {
        next.endCDATA();
    }

    /**
     * Comment
     * @param ch an array of characters
     * @param start the start position in the array
     * @param length the number of characters to read from the array
     *
     * @throws SAXException
     * @see LexicalHandler#comment(char[], int, int)
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
        next.comment(ch, start, length);
    }

    /**
     * Notation declaration
     * @param name the notation name
     * @param publicId the public identifier (or null)
     * @param systemId the system identifier (or null)
     *
     * @throws SAXException
     * @see DTDHandler#notationDecl(String, String, String)
     */

    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        next.notationDecl(name, publicId, systemId);
    }

    /**
     * Unparsed entity declaration
     * @param name the entity name
     * @param publicId the public identifier (or null)
     * @param systemId the system identifier (or null)
     * @param notationName the name of the notation
     *
     * @throws SAXException
     * @see DTDHandler#unparsedEntityDecl(String, String, String, String)
     */

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        next.unparsedEntityDecl(name, publicId, systemId, notationName);
    }

   
}
