/*
 * Provides a JAXP transformer factory backed by a ProfessionalConfiguration, either built here and
 * linked back to this factory, or supplied ready-made by the caller.
 */
package com.welromex.config;

import net.sf.saxon.TransformerFactoryImpl;

public class ProfessionalTransformerFactory extends TransformerFactoryImpl {

    /**
     * Create a ProfessionalTransformerFactory
     */

    public ProfessionalTransformerFactory() {
        super();
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        // The new configuration is told this factory is its processor before being installed.
        config.setProcessor(this);
        setConfiguration(config);

    }

    /**
          * Create a ProfessionalTransformerFactory with a preloaded configuration
     */

    public ProfessionalTransformerFactory(ProfessionalConfiguration config) {
        super();
        // A supplied configuration is installed as given; its processor is not set here.
        setConfiguration(config);
    }


}
