package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

/**
 * This class is used to locate schema documents that are to be imported, included, or redefined by
 * a given schema document. The StandardSchemaResolver first asks the configuration whether a schema
 * for the given namespace is already available; if so, it does nothing. If not, then it uses a
 * registered URIResolver to resolve the locations specified by the calling code; and if no URIResolver
 * is registered, or it returns null, then it uses the system URI resolver of the Configuration.
 */
public class StandardSchemaResolver implements SchemaURIResolver {

    private EnterpriseConfiguration config;

    /**
     * A single shared empty array is safe to reuse because a zero-length array cannot be changed.
     */
    private static final StreamSource[] EMPTY_SOURCE_ARRAY = new StreamSource[0];

    /**
     * Default constructor, used for Java API where there is initially no Configuration
     */

    public StandardSchemaResolver(){};

    public StandardSchemaResolver(EnterpriseConfiguration config) {
        this.config = config;
    }
   /**
   * Set the configuration to be used. For use where the config was not supplied in the constructor.
   */

  public void setConfiguration(Configuration config) {
        this.config = (EnterpriseConfiguration)config;
  }


    /**
     * Return an array of Sources corresponding to the schema documents that need
     * to be read for the specified namespace and location usage.
     *
     * @param targetNamespace the targetNamespace of the importing or including or redefining document,
     * not normalized
     * @param baseURI      the base URI of the importing or including or redefining document, in unescaped form
     * @param locations    an array of strings containing the relative URIs specified as the
     *                     location of the independently-maintained schema documents. Each relative URI
     *                     will be resolved against the base URI of the importing or including document.
     * @return an array of Sources identifying the schema documents that need to be read. The array
     *         is empty if a schema for the specified target namespace is already available.
     * @throws net.sf.saxon.trans.XPathException
     *          if the schema document cannot be fetched
     */

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {

        try {
            // If we already have an imported schema for this namespace, return an empty array

            if (config.isSchemaAvailable(targetNamespace)) {
                return EMPTY_SOURCE_ARRAY;
            }

            URIResolver uriResolver = config.getURIResolver();
            // The result has one entry per location, in the same order as the locations array.
            Source[] sources = new Source[locations.length];
            for (int i=0; i<locations.length; i++) {
                // The configured resolver is tried first; a null result falls back to the system
                // resolver. The configuration itself must not be null, so a resolver made with the
                // no-argument constructor needs setConfiguration first.
                if (uriResolver != null) {
                    sources[i] = uriResolver.resolve(locations[i], baseURI);
                }
                if (sources[i]==null) {
                    sources[i] = config.getSystemURIResolver().resolve(locations[i], baseURI);
                }
            }
            return sources;
        } catch (TransformerException e) {
            // unwrap the TransformerException
            throw XPathException.makeXPathException(e);
        }
    }

}
