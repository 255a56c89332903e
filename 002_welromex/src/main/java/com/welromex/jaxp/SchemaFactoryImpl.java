package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.LSSchemaResolver;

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
 * This class implements the javax.xml.validation.SchemaFactory interface
 */

public class SchemaFactoryImpl extends SchemaFactory {

    EnterpriseConfiguration config;

    /**
     * Create a SchemaFactory using a new EnterpriseConfiguration as its configuration.
     */

    public SchemaFactoryImpl() {
        // The factory registers itself as the processor of the configuration it creates.
        config = new EnterpriseConfiguration();
        config.setProcessor(this);
        // Both constructors refuse to build a factory unless licensed feature 1 is available,
        // throwing rather than returning a partly usable object.
        if (!config.isLicensedFeature(1)) {
            throw new UnsupportedOperationException("This operation needs a license for Saxon-EE");
        }
    }

    /**
     * Create a SchemaFactory using a specially-nominated Configuration as its configuration.
     * @param config the Saxon configuration to be used.
     */

    public SchemaFactoryImpl(EnterpriseConfiguration config) {
        // A supplied configuration is shared, not copied, so settings made through this factory
        // also change it for other users.
        this.config = config;
        if (!config.isLicensedFeature(1)) {
            throw new UnsupportedOperationException("This operation needs a license for Saxon-EE");
        }
    }


    /**
     * Is specified schema supported by this SchemaFactory?
     *
     * @return {@code true} if the {@code schemaLanguage} is
     * {@link javax.xml.XMLConstants#W3C_XML_SCHEMA_NS_URI XML Schema}.
     */
    public boolean isSchemaLanguageSupported(String schemaLanguage) {
        // Only the W3C XML Schema namespace is accepted; a null argument raises
        // NullPointerException.
        return schemaLanguage.equals("http://www.w3.org/2001/XMLSchema");
    }

    /**
     * Set an ErrorHandler for reporting errors and warnings.
     *
     * <p>While compiling {@link javax.xml.validation.Schema}, errors are sent to the {@code ErrorHandler}.</p>
     * @param errorHandler error handler
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        // The handler is wrapped as an ErrorListener on the shared configuration, replacing any
        // listener already set there.
        config.setErrorListener(new ValidatorImpl.ErrorListenerWrappingErrorHandler(errorHandler));
    }

    /**
     * Return the current ErrorHandler.
     * @return error handler
     */
    public ErrorHandler getErrorHandler() {
        // Returns null when the current listener did not come from setErrorHandler, even though
        // errors are still reported to that listener.
        if (config.getErrorListener() instanceof ValidatorImpl.ErrorListenerWrappingErrorHandler) {
            return ((ValidatorImpl.ErrorListenerWrappingErrorHandler) config.getErrorListener()).getErrorHandler();
        } else {
            return null;
        }
    }

    /**
     * Set a resolver for resolving resource references to schema documents or validation documents.
     * When constructing a Schema, or validating an instance document,
     * resource references will be resolved using this ResourceResolver
     * @param lsResourceResolver resolver
     */
    public void setResourceResolver(LSResourceResolver lsResourceResolver) {
        // Both resolvers are set so that ordinary URI references and schema document references go
        // through the same LSResourceResolver.
        config.setURIResolver(new URIResourceResolver(lsResourceResolver));
        config.setSchemaURIResolver(new LSSchemaResolver(lsResourceResolver, config));
    }

    /**
     * Return the current ResourceResolver for resolving resource references to schema documents or validation documents.
     * @return resolver
     */
    public LSResourceResolver getResourceResolver() {
        URIResolver u = config.getURIResolver();
        if (u instanceof URIResourceResolver) {
            return ((URIResourceResolver)u).getLSResourceResolver();
        } else {
            return null;
        }
    }

    /**
     * Compiles a schema from a collection of schema documents.
     *
     * @param schemas schema documents
     *
     * @return On success, a non-null valid {@link javax.xml.validation.Schema} object will be returned.
     * @throws org.xml.sax.SAXException if there is a compilation error
     */
    public Schema newSchema(Source[] schemas) throws SAXException {
        // Every source is added to the one configuration, so schemas compiled earlier stay in
        // force and later calls accumulate components.
        ErrorListener listener = config.getErrorListener();
        try {
            for (int i=0; i<schemas.length; i++) {
                config.addSchemaSource(schemas[i], listener);
            }
        } catch (SchemaException e) {
            // The first failing source stops the loop; sources already added stay registered.
            throw new SAXException(e);
        }
        // The returned Schema wraps the whole set of components known to the configuration, not
        // only those in the sources just supplied.
        return new SchemaReference(config.getSuperSchema());
   }

    /**
     * Compiles a schema from the previously registered inputs.
     *
     * @return On success, a non-null valid {@link javax.xml.validation.Schema} object will be returned.
     */
    public Schema newSchema() {
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * <p>Look up a configuration property by name.</p>
     *
     * @param name The name of the property.
     * @return The value of the property.
     * @throws org.xml.sax.SAXNotSupportedException  if the configuration does not support the property.
     */
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            // Unknown or unsupported property names surface as SAXNotSupportedException, never as
            // SAXNotRecognizedException.
            return config.getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Set a configuration property for this {@code SchemaFactory}.
     *
     * @param name  Property name.
     * @param object Property value.
     * @throws org.xml.sax.SAXNotSupportedException  if the configuration does not support the property
     *                                               or the value.
     */
    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            config.setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Get the Configuration object. This can be useful if it is necessary to use interfaces
     * available only in the implementation.
     * @return the Saxon Configuration object.
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }
}
