/*
 * Supplies a JAXP XPath factory backed by a ProfessionalConfiguration, either created fresh with
 * this factory set as its processor, or supplied by the caller.
 */
package com.welromex.config;

import net.sf.saxon.Configuration;
import net.sf.saxon.xpath.XPathFactoryImpl;

public class ProfessionalXPathFactory extends XPathFactoryImpl {

    public ProfessionalXPathFactory() {
        super();
        Configuration config = new ProfessionalConfiguration();
        config.setProcessor(this);
        setConfiguration(config);
    }

    /**
     * The supplied configuration is used as given; setProcessor is not called on it here.
     */
    public ProfessionalXPathFactory(ProfessionalConfiguration config) {
        setConfiguration(config);
    }

}
