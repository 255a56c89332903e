/*
 * Wraps an underlying SAX XMLReader so that each parse streams its events through a schema
 * validator before they reach the application's content handler, or a discarding sink when none is
 * set. Names under the Saxon namespace are read and written on the shared EnterpriseConfiguration,
 * the two schema-location properties load schema documents into that configuration, and other
 * names pass through to the parser. The validator is built inside parse, so the content handler,
 * error handler and configuration settings it reads must be in place before parse is called.
 */
package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;

import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
  * The ValidatingReader combines an arbitrary XMLReader with a validator which validates the
  * document against an XML Schema, in a streamed fashion (ie without
  * building a tree representation in memory).
  */

public class ValidatingReader implements XMLReader {

    /**
     * Shared with the validator built for each parse; schema documents added through setProperty
     * are loaded here.
     */
    private EnterpriseConfiguration config;
    /**
     * Parses the input; its content-handler slot is taken over by the validator on every parse.
     */
    private XMLReader parser;
    /**
     * Held here rather than on the parser, because the parser's content handler must be the
     * validator's entry point.
     */
    private ContentHandler contentHandler;

    public ValidatingReader() {
        this(new EnterpriseConfiguration());
        // Only this constructor turns on continuing after validation errors; a configuration
        // passed in keeps its own setting.
        config.getParseOptions().setContinueAfterValidationErrors(true);
    }

    public ValidatingReader(EnterpriseConfiguration config) {
        this(config, config.getSourceParser());
    }

    public ValidatingReader(EnterpriseConfiguration config, XMLReader parser) {
        this.config = config;
        this.parser = parser;
    }

    // Properties and features

    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // A known Saxon property whose value is not a Boolean is still reported as unrecognized,
        // because a SAX feature must be boolean.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                Object result = config.getConfigurationProperty(name);
                if (result instanceof Boolean) {
                    return ((Boolean)result).booleanValue();
                } else {
                    throw new SAXNotRecognizedException("Feature name " + name + " is recognized, but is not boolean");
                }
            } catch (IllegalArgumentException err) {
                // The configuration signals an unknown name with IllegalArgumentException, which
                // SAX callers expect as SAXNotRecognizedException.
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else {
            return parser.getFeature(name);
        }
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                // The primitive flag is boxed because the configuration takes an Object value.
                config.setConfigurationProperty(name, value ? Boolean.TRUE:Boolean.FALSE);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://xml.org/sax/features/validation")) {
            // Saxon is always validating from a SAX perspective
        } else if (name.equals("http://apache.org/xml/features/validation/schema")) {
            // Saxon is always schema-validating
        } else if (name.equals("http://apache.org/xml/features/validation/schema-full-checking")) {
                // Saxon is always strict with schema-validation
        } else if (name.equals("http://apache.org/xml/features/disallow-doctype-decl")) {
            // Passed on to the underlying parser, which decides whether DTDs are allowed; a parser
            // that does not know the feature keeps allowing them, as asked by false.
            try {
                parser.setFeature(name, value);
            } catch (SAXNotRecognizedException err) {
                if (value) {
                    throw err;
                }
            }
        } else {
            parser.setFeature(name, value);
        }
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                return config.getConfigurationProperty(name);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else {
            return parser.getProperty(name);
        }
    }

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setConfigurationProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation")) {
            try {
                // The value is cast to String, so the caller must supply the schema location as a
                // string.
                config.addSchemaSource(new StreamSource((String)value));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in no-namespace schema document: " + err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-schemaLocation")) {
            // Example: for "urn:a a.xsd" the first space is at index 5, so the text from index 6,
            // "a.xsd", is loaded. A value starting with a space or with none is rejected, and the
            // namespace part is not checked against the schema.
            int space = value.toString().indexOf(' ');
            if (space <= 0) {
                throw new SAXNotSupportedException(
                    "Value of property " + name + " contains no space. " +
                    "Value should contain namespace URI and schema location URI, space-separated.");
            }
            String locationURI = value.toString().substring(space+1);
            try {
                config.addSchemaSource(new StreamSource(locationURI));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in schema document: " + err.getMessage());
            }
        } else {
            parser.setProperty(name, value);
        }
    }


    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }

    public EntityResolver getEntityResolver() {
        return parser.getEntityResolver();
    }

    public void setDTDHandler(DTDHandler handler) {
        parser.setDTDHandler(handler);
    }

    public DTDHandler getDTDHandler() {
        return parser.getDTDHandler();
    }

    public void setContentHandler(ContentHandler handler) {
        // Takes effect on the next parse, when setValidator wraps it as the validator's output.
        contentHandler = handler;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        // Also read by setValidator, which reports validation errors to this same handler.
        parser.setErrorHandler(handler);
    }

    public ErrorHandler getErrorHandler() {
        return parser.getErrorHandler();
    }

    public void parse(InputSource input) throws IOException, SAXException {
        // The validator must be attached before parsing starts, since it replaces the handler that
        // receives the parser's events.
        setValidator(input.getSystemId());
        parser.parse(input);

    }

    public void parse(String systemId) throws IOException, SAXException {
        setValidator(systemId);
        parser.parse(systemId);
    }

    /**
     * Builds a chain parser, then ReceivingContentHandler, then document validator, then output; a
     * new chain is made on each parse, so settings changed between parses apply to the next one.
     */
    private void setValidator(String systemId) {
        Receiver output;
        if (contentHandler == null) {
            // With no content handler, validation still runs and its output is discarded.
            output = new Sink();
        } else {
            ContentHandlerProxy proxy = new ContentHandlerProxy();
            proxy.setUnderlyingContentHandler(contentHandler);
            output = proxy;
        }
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // The handler is captured now; setting another error handler during the parse does not
        // change where validation errors go.
        pipe.setErrorListener(new ValidatorImpl.ErrorListenerWrappingErrorHandler(parser.getErrorHandler()));
        pipe.getParseOptions().setCheckEntityReferences(true);
        output.setPipelineConfiguration(pipe);


        // strict unless the configuration asks for lax
        int validationMode = Validation.STRICT;
        // Any mode other than lax, including an unset mode, falls back to strict.
        if (config.getSchemaValidationMode() == Validation.LAX) {
            validationMode = Validation.LAX;
        }

        // configure the document element checker

        StructuredQName topLevelElement = config.getParseOptions().getTopLevelElement();
        // -1 means no required document element; otherwise the name's fingerprint is taken from
        // the configuration's name pool.
        int top = (topLevelElement == null ? -1 :
                config.getNamePool().getFingerprint(topLevelElement.getNamespaceURI(), topLevelElement.getLocalName()));

        // Takes the required top-level type from the parse options, with Whitespace.NONE.
        Receiver receiver = config.getDocumentValidator(output, systemId, validationMode, Whitespace.NONE,
                config.getParseOptions().getTopLevelType(), top);
        ReceivingContentHandler receivingHandler = new ReceivingContentHandler();
        // Sharing the output's pipeline configuration sends this stage's errors to the same
        // wrapped error handler.
        receivingHandler.setPipelineConfiguration(output.getPipelineConfiguration());
        receivingHandler.setReceiver(receiver);
        // Overwrites any content handler set directly on the parser; the application's handler
        // gets events only through the validator.
        parser.setContentHandler(receivingHandler);

    }

}
