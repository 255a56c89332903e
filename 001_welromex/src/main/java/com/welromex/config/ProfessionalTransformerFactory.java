package com.welromex.config;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.trans.XPathException;

/**
 * This class implements the JAXP API for a transformation, using the Saxon
 * ProfessionalConfiguration
 */

public class ProfessionalTransformerFactory extends TransformerFactoryImpl {

    /**
     * Default constructor
     */

    public ProfessionalTransformerFactory() {
        super();
        // Each default-constructed factory gets its own new configuration, which is linked back to
        // this factory as its processor.
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        config.setProcessor(this);
        setConfiguration(config);
    }

    /**
     * Constructor to use when a Configuration already exists. (Not part of the JAXP API).
     * @param config the Saxon configuration
     */

    public ProfessionalTransformerFactory(ProfessionalConfiguration config) {
        // The supplied configuration is used as given; its processor is not changed here.
        setConfiguration(config);
    }

    /**
     * Allows the user to set specific attributes on the underlying implementation.
     * For this factory, the following attribute is handled here:
     * <p/>
     * http://saxon.sf.net/feature/configuration-file
     * <p/>
     * All other attributes are passed to the superclass.
     *
     * @param name  The name of the attribute (case-sensitive).
     * @param value The value of the attribute.
     * @throws IllegalArgumentException thrown if the underlying
     *                                  implementation doesn't recognize the attribute.
     */

    public void setAttribute(String name, Object value)
            throws IllegalArgumentException {
        if (name.equals("http://saxon.sf.net/feature/configuration-file")) {
            ConfigurationReader reader = new ConfigurationReader();
            try {
                // The value must be a String file path. The configuration built from the file
                // replaces the current one, so settings made on the earlier configuration do not
                // carry over.
                Configuration config = reader.makeConfiguration(new StreamSource(new File((String)((String) value))));
                setConfiguration(config);
            } catch (XPathException err) {
                throw new IllegalArgumentException(err);
            }

        } else {
            super.setAttribute(name, value);
        }
    }

}
