package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.LSSchemaResolver;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Saxon implementation of the JAXP SchemaFactory (compiler for XML Schema)
 */

public class SchemaFactoryImpl extends SchemaFactory {

    EnterpriseConfiguration config;

    /**
     * Create the SchemaFactoryImpl.
     */

    public SchemaFactoryImpl() {
        // The configuration is created before the licence check, so the processor link is set even
        // when construction then fails.
        config = new EnterpriseConfiguration();
        config.setProcessor(this);
        // Construction fails outright without the licensed feature, so no factory object exists
        // that could later compile schemas unlicensed.
        if (!config.isLicensedFeature(1)) {
            throw new UnsupportedOperationException("This operation needs a license for Saxon-EE");
        }
    }

    /**
     * Create a SchemaFactoryImpl using a specific Saxon Configuration.
     * For use by factory method
     * @param config the Saxon configuration to be used.
     */

    public SchemaFactoryImpl(EnterpriseConfiguration config) {
        this.config = config;
        // The supplied configuration is checked the same way as a new one, so a factory built from
        // an existing configuration gets no licence exemption.
        if (!config.isLicensedFeature(1)) {
            throw new UnsupportedOperationException("This operation needs a license for Saxon-EE");
        }
    }

    /**
     * Governs whether the schema factory is capable of building schemas for a particular schema language
     * @param language The language for which the implementation is being queried.
     * @return true if the specified schema language is supported.
     */

    public boolean isSchemaLanguageSupported(String language) {
        // Only the W3C XML Schema namespace URI is accepted; a null language throws
        // NullPointerException rather than returning false.
        return language.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    }

    /**
     * Allow an application to register an error event handler.
     * @param errorHandler The error handler that the SchemaFactory will use to report errors.
     */

    public void setErrorHandler(ErrorHandler errorHandler) {
        // The handler is wrapped and stored as the configuration's error listener, replacing any
        // listener set earlier, including one not set through this factory.
        config.setErrorListener(new ValidatorImpl.ErrorListenerWrappingErrorHandler(errorHandler));
    }

    /**
     * Get the error handler registered with this SchemaFactory.
     * @return current error handler, or null if none has been set.
     */

    public ErrorHandler getErrorHandler() {
        // A handler is returned only when the current listener is the wrapper installed by
        // setErrorHandler; any other listener reports null.
        if (config.getErrorListener() instanceof ValidatorImpl.ErrorListenerWrappingErrorHandler) {
            return ((ValidatorImpl.ErrorListenerWrappingErrorHandler)(config.getErrorListener())).getErrorHandler();
        } else {
            return null;
        }
    }

    /**
     * Allow an application to register a resource resolver.
     *
     * <p>Reset the resource resolver to null will cancel the previous registration.</p>
     *
     * @param lsResourceResolver The LSResourceResolver to be used to resolve
     * references to external resources while compiling the schema, or null
     * to clear a previously-registered value.
     */

    public void setResourceResolver(LSResourceResolver lsResourceResolver) {
        // Both resolvers are replaced together, so ordinary URI resolution and schema-document
        // resolution use the same LSResourceResolver; passing null still installs wrappers around
        // null.
        config.setURIResolver(new URIResourceResolver(lsResourceResolver));
        config.setSchemaURIResolver(new LSSchemaResolver(lsResourceResolver, config));
    }

    /**
     * Look up the Resource resolver used by this SchemaFactory
     * @return The LSResourceResolver being used by this Schema Factory.
     */

    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = config.getURIResolver();
        // Only a resolver installed through setResourceResolver can be unwrapped; a URIResolver
        // set directly on the configuration yields null.
        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver)resolver).getLSResourceResolver();
        }
        return null;
    }

    /**
     * Parses the schema documents and returns an in-memory representation of the schema.
     * @param schemas an array containing input sources to be parsed. The caller must not modify the array after calling this method.
     * @return An in-memory representation of the schema expressed by the schema document
     * @throws SAXException If there is an error encountered while parsing the schema
     */

    public Schema newSchema(Source[] schemas) throws SAXException {

        // The listener is read once, so every source in this call reports to the same listener
        // even if it is replaced part way through.
        ErrorListener listener = config.getErrorListener();
        try {
            for (int i=0; i<schemas.length; i++) {
                // Sources are added to the shared configuration in array order; if one fails,
                // those already added stay loaded, and an empty array adds nothing.
                config.addSchemaSource(schemas[i], listener);
            }
        } catch (SchemaException e) {
            throw new SAXException(e);
        }

        // The result refers to the configuration's whole schema, so it also holds components
        // loaded by earlier calls on this factory.
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Get an empty Schema object
     * @return a Schema object containing only built in types
     */

    public Schema newSchema() {
        // No sources are added, but the schema is still the configuration's full set, so it holds
        // built-in types only if nothing was loaded before.
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Get the value of a property or feature
     * @param name the name of the property, as a URI
     * @throws SAXNotRecognizedException if the property name is not recognized
     * @throws SAXNotSupportedException if the property name is recognized but not supported in this configuration
     */

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            // An unknown or unsupported property name surfaces as SAXNotSupportedException, never
            // SAXNotRecognizedException.
            return config.getConfigurationProperty(name);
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
            config.setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    public EnterpriseConfiguration getConfiguration() {
         return config;
    }
}
