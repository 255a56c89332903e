package com.welromex.config;

import com.welromex.xsltextn.SaxonElementFactoryEE;

/**
 * The dynamic class loader of the Enterprise configuration: it adds the classes of this edition
 * that the configuration loads by name to those of the Professional configuration.
 */

public class DynamicLoaderEE extends DynamicLoaderPE {

    protected void registerKnownClasses() {
        // The Professional classes are registered first, so this edition's loader knows both sets
        // by fully qualified name.
        super.registerKnownClasses();
        knownClasses.put(EnterpriseConfiguration.class.getName(), EnterpriseConfiguration.class);
        knownClasses.put(SaxonElementFactoryEE.class.getName(), SaxonElementFactoryEE.class);
    }
}
