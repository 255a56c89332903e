package com.welromex.sdoc;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardURIResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class LSSchemaResolver implements SchemaURIResolver {

    private LSResourceResolver resourceResolver;
    private Configuration config;

    public LSSchemaResolver(LSResourceResolver resolver, Configuration config) {
        resourceResolver = resolver;
        this.config = config;
    }

    /**
     * Replaces the configuration passed to the constructor; the fallback resolver is built from
     * whichever configuration is current when resolve runs.
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations)
    throws XPathException {
        Source[] sources = new Source[locations.length];
        for (int i=0; i<locations.length; i++) {
            // One lookup is made per location, so the result array always has the same length and
            // order as the locations passed in.
            LSInput in = resourceResolver.resolveResource(
                    "http://www.w3.org/2001/XMLSchema",  // XML Schema always as the type
                    targetNamespace,                     // The target namespace
                    null,                                // There is no qualified name
                    locations[i],                        // The relative URI of the document
                    baseURI                              // The baseURI of the reference
            );
            if (in != null) {
                StreamSource ss = new StreamSource();
                ss.setInputStream(in.getByteStream());
                ss.setReader(in.getCharacterStream());
                ss.setSystemId(in.getSystemId());
                ss.setPublicId(in.getPublicId());

                // If the LSInput has no system ID, make up an absolute URI for it
                // by resolving the location against the base URI.
                if (ss.getSystemId()==null) {
                    // An LSInput without a system ID would leave the Source with no base for its
                    // own relative includes, so one is derived from the location and base URI.
                    try {
                        URI buri = new URI(baseURI);
                        ss.setSystemId(buri.resolve(locations[i]).toString());
                    } catch (URISyntaxException err) {
                        // If the base URI cannot be parsed, the base URI itself is used as the
                        // system ID, so relative references inside the document resolve against
                        // the referring document.
                        ss.setSystemId(baseURI);
                    }
                }
                sources[i] = ss;
            } else {
                // Falls back to the default method: let the platform interpret the URI
                sources[i] = new StandardURIResolver(config).resolve(locations[i], baseURI);
            }
        }
        return sources;
    }
}
