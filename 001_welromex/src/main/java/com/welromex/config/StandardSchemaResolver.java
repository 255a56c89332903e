package com.welromex.config;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

public class StandardSchemaResolver implements SchemaURIResolver {

    /**
     * Must be set, by a constructor or setConfiguration, before resolve is called.
     */
    private EnterpriseConfiguration config;
    private static final StreamSource[] EMPTY_SOURCE_ARRAY = new StreamSource[0];

    /**
     * Create a SchemaURIResolver
     */

    public StandardSchemaResolver() {
    }

    public StandardSchemaResolver(EnterpriseConfiguration config) {
        this.config = config;
    }

    public void setConfiguration(Configuration config) {
        // Any other Configuration type fails here with a ClassCastException.
        this.config = (EnterpriseConfiguration)config;
    }

    /**
     * Resolve an XML Schema namespace to Source objects representing schema documents.
     *
     * @param targetNamespace is the namespace of the required schema document
     * @param baseURI         the base URI used in resolving the schemaLocation
     * @param schemaLocations The values of the schemaLocation attribute.
     * @return An array of Source objects identifying the schema document(s) to be loaded, in the same
     *         order as the locations specified in the schemaLocations argument; an empty array if the
     *         schema for the target namespace is already available.
     * @throws net.sf.saxon.trans.XPathException if resolution fails
     */

    public Source[] resolve(String targetNamespace, String baseURI, String[] schemaLocations)
            throws XPathException {
        if (config == null) {
            throw new NullPointerException("No configuration supplied to schema URI resolver");
        }
        try {
            // An empty array tells the caller the namespace is already loaded, so no locations are
            // fetched.
            if (config.isSchemaAvailable(targetNamespace)) {
                return EMPTY_SOURCE_ARRAY;
                // signals that the schema has already been imported
            }
            URIResolver userResolver = config.getURIResolver();
            Source[] sources = new Source[schemaLocations.length];
            for (int i = 0; i<schemaLocations.length; i++) {
                if (userResolver != null) {
                    // The user resolver is tried first, and a null result falls back to the system
                    // resolver. Each slot keeps the same index as its entry in schemaLocations.
                    sources[i] = userResolver.resolve(schemaLocations[i], baseURI);
                }
                if (sources[i] == null) {
                    sources[i] = config.getSystemURIResolver().resolve(schemaLocations[i], baseURI);
                }
            }
            return sources;
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }

    }


}
