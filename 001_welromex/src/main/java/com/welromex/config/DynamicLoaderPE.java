package com.welromex.config;

import com.welromex.xsltextn.SaxonElementFactory;

import net.sf.saxon.trans.DynamicLoader;

/**
 * The dynamic class loader of the Professional configuration. Classes of this edition that the
 * configuration loads by name are registered as known classes, so that they are found without a
 * class loader lookup.
 */

public class DynamicLoaderPE extends DynamicLoader {

    protected void registerKnownClasses() {
        // The base loader's known classes stay registered; these two entries are added to them,
        // keyed by fully qualified class name.
        super.registerKnownClasses();
        knownClasses.put(ProfessionalConfiguration.class.getName(), ProfessionalConfiguration.class);
        knownClasses.put(SaxonElementFactory.class.getName(), SaxonElementFactory.class);
    }
}
