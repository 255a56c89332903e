package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.sdoc.LSSchemaResolver;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Validator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.Validation;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
  * Saxon implementation of the JAXP Validator class
  */

public class ValidatorImpl extends Validator {
    private PipelineConfiguration pipe;

    /**
     * Create a Validator for a given schema
     * @param pipe pipeline configuration information
     * @param schema the schema against which validation takes place. Must not be null.
     */

    public ValidatorImpl(PipelineConfiguration pipe, PreparedSchema schema) {
        try {
            this.pipe = pipe;
            EnterpriseConfiguration config = (EnterpriseConfiguration)pipe.getConfiguration();
            // The schema is added to the configuration, which may be shared. A configuration
            // failure becomes an unchecked exception, because the JAXP constructor cannot throw a
            // checked one.
            config.addSchema(schema);
        }  catch (TransformerConfigurationException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }


    /**
     * Nothing is cleared, so settings and schemas made earlier survive a reset.
     */
    public void reset() {
        // no action
    }

    /**
     * Validate an instance document supplied as a Source, optionally producing a
     * validated document as a Result.
     * @param source the source to be validated. The content of the source must not be
     * modified while validation is taking place.
     * @param result if the validation succeeds, the content of this result will be a valid
     * document as defined in clause 4.3 of the JAXP specification. May be null if only
     * validation of the Source is required.
     * @throws SAXException If the document is invalid, or if validation could not be completed
     * for some other reason.
     * @throws IOException If an I/O error occurred reading the input.
     */

    public void validate(Source source, Result result) throws SAXException, IOException {
        try {
            Receiver out;
            // With no result the validated events are discarded and only the errors matter.
            if (result == null) {
                out = new Sink();
            } else {
                SerializerFactory serializerFactory = pipe.getConfiguration().getSerializerFactory();
                // Empty properties mean the serializer uses its default output settings.
                out = serializerFactory.getReceiver(result, pipe, new Properties());
            }

            // Fresh options are built for each call, so parse options set on the configuration do
            // not apply here.
            ParseOptions options = new ParseOptions();
            options.setSchemaValidationMode(Validation.STRICT | Validation.VALIDATE_OUTPUT);
            // Validation continues after an error so that all errors reach the handler; whether
            // the call then fails depends on how the error listener responds.
            options.setContinueAfterValidationErrors(true);

            out.setPipelineConfiguration(pipe);
            Sender.send(source, out, options);
        } catch (TransformerException e) {
            // The wrapped cause is rethrown directly when it is a SAX or I/O exception; anything
            // else is wrapped in a new SAXException.
            if (e.getException() instanceof SAXException) {
                throw (SAXException)e.getException();
            } else if (e.getException() instanceof IOException) {
                throw (IOException)e.getException();
            } else {
                throw new SAXException(e);
            }
        }

    }

    /**
     * Set the error handler for this Validator
     * @param errorHandler the error handler
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        // A null handler is still wrapped; the wrapper then ignores warnings and rethrows
        // errors, which is the default behaviour.
        pipe.setErrorListener(new ErrorListenerWrappingErrorHandler(errorHandler));
    }

    /**
     * Get the error handler for this Validator
     * @return the ErrorHandler previously registered, or null if none registered
     */

    public ErrorHandler getErrorHandler() {
        ErrorListener listener = pipe.getErrorListener();
        if (listener instanceof ErrorListenerWrappingErrorHandler) {
            return ((ErrorListenerWrappingErrorHandler)listener).getErrorHandler();
        } else {
            return null;
        }
    }

    /**
     * Register a resource resolver
     * @param resourceResolver The resource resolver to be used to resolve URI references
     */
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        pipe.setURIResolver(new URIResourceResolver(resourceResolver));
        pipe.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, pipe.getConfiguration()));
}

    /**
     * Get the ResourceResolver associated with this Validator
     * @return the ResourceResolver previously registered, or null if none registered
     */
    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = pipe.getURIResolver();

        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver)resolver).getLSResourceResolver();
        }
        return null;
    }

    /**
     * Get the configuration. Saxon-specific extension method.
     * @return The Saxon Configuration
     */

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    /**
     * Get the value of a property or feature
     * @param name the name of the property, as a URI
     * @throws SAXNotRecognizedException if the property name is not recognized
     * @throws SAXNotSupportedException if the property name is recognized but not supported in this configuration
     */

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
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
            pipe.getConfiguration().setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Make a JAXP ErrorListener from a SAX ErrorHandler
     */

    public static class ErrorListenerWrappingErrorHandler implements ErrorListener {

        private ErrorHandler handler;

        public ErrorListenerWrappingErrorHandler(ErrorHandler handler) {
            this.handler = handler;
        }

        public void warning(TransformerException exception) throws TransformerException {
            if (handler == null) {
                return;
            }
            try {
                // An exception the handler throws comes back as a TransformerException, so
                // returning normally means the error was accepted and processing goes on.
                handler.warning(toSAXException(exception));
            } catch (SAXException e) {
                throw toJAXPException(e);
            }
        }

        public void error(TransformerException exception) throws TransformerException {
            if (handler == null) {
                throw exception;
            }
            try {
                handler.error(toSAXException(exception));
            } catch (SAXException e) {
                throw toJAXPException(e);
            }
        }

        public void fatalError(TransformerException exception) throws TransformerException {
            if (handler == null) {
                throw exception;
            }
            try {
                handler.fatalError(toSAXException(exception));
            } catch (SAXException e) {
                throw toJAXPException(e);
            }
        }

        /**
         * Convert a TransformerException to a SAXParseException
         */

        private SAXParseException toSAXException(TransformerException err) {
            // An exception that already wraps a SAXParseException is passed on as it is, keeping
            // the original location.
            if (err.getException() instanceof SAXParseException) {
                return (SAXParseException)err.getException();
            }
            SourceLocator loc = err.getLocator();
            // SAXParseException takes a SAX Locator, so other SourceLocators are adapted first; a
            // null locator stays null.
            if (loc != null && !(loc instanceof Locator)) {
                loc = new ExpressionLocation(loc);
            }
            return new SAXParseException(err.getMessage(), (Locator)loc, err);
        }

        /**
         * Convert a SAXException to a TransformerException
         */

        private TransformerException toJAXPException(SAXException err) {
            // A TransformerException tunnelled through the handler is unwrapped, so the original
            // error reaches the JAXP caller rather than a double wrapper.
            if (err.getException() instanceof TransformerException) {
                return (TransformerException)err.getException();
            }
            return new TransformerException(err);
        }

        public ErrorHandler getErrorHandler() {
            return handler;
        }

    }

}
