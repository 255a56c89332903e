package com.welromex.schema.sdoc;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * An implementation of SchemaURIResolver that wraps a LSResourceResolver supplied in the
 * JAXP interface (typically DOM 3 LS).
 */

public class LSSchemaResolver implements SchemaURIResolver {

    /**
     * This resolver is consulted first for every location; the standard resolver is used only when
     * it returns null.
     */
    private LSResourceResolver resourceResolver;
    private Configuration config;

    /**
     * Constructor
     *
     * @param resolver the wrapped resource resolver
     * @param config   the Saxon configuration
     */

    public LSSchemaResolver(LSResourceResolver resolver, Configuration config) {
        this.resourceResolver = resolver;
        this.config = config;
    }

    /**
     * This changes only the configuration used by the fallback StandardURIResolver.
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Resolve the URI of a schema document
     *
     * @param targetNamespace the target namespace of the schema document (which may be null)
     * @param baseURI         the base URI of the instance document in which the xsi:schemaLocation
     *                        was found
     * @param locations       the schemaLocation URIs held in the instance document
     * @return one Source for each of the supplied locations
     */

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        // The result runs parallel to locations: sources[i] always belongs to locations[i]. An
        // empty locations array gives an empty result.
        Source[] sources = new Source[locations.length];

        // The user-supplied resolver is offered the opportunity to convert the relative URI to an absolute URI
        // if it so chooses. We don't re-attempt the resolution if it fails to do this; but we do attempt to resolve
        // the relative URI if the user-supplied resolver returns null

        for (int i = 0; i < locations.length; i++) {
            // The resource type is the XML Schema namespace URI. The location is passed as the
            // system ID with a null public ID, so the user resolver decides whether to make it
            // absolute.
            LSInput in = resourceResolver.resolveResource(
                    XMLConstants.W3C_XML_SCHEMA_NS_URI,
                    targetNamespace, null, locations[i], baseURI);
            if (in != null) {
                // If the resolver supplied no system ID, resolve the location against the base URI;
                // otherwise use the system ID it returned.
                StreamSource ss = new StreamSource();
                ss.setInputStream(in.getByteStream());
                ss.setReader(in.getCharacterStream());
                if (in.getByteStream() == null && in.getCharacterStream() == null && in.getStringData() != null) {
                    ss.setReader(new StringReader(in.getStringData()));
                }
                ss.setSystemId(in.getSystemId());
                ss.setPublicId(in.getPublicId());
                if (ss.getSystemId() == null) {
                    try {
                        URI buri = new URI(baseURI);
                        // For example, base /a/inst.xml and location s.xsd give /a/s.xsd.
                        ss.setSystemId(buri.resolve(locations[i]).toString());
                    } catch (URISyntaxException err) {
                        // If baseURI cannot be parsed as a URI, the base itself becomes the system
                        // ID.
                        ss.setSystemId(baseURI);
                    }
                }
                sources[i] = ss;
            } else {
                // A location the user resolver declines is resolved against baseURI by the
                // standard resolver.
                sources[i] = new StandardURIResolver(config).resolve(locations[i], baseURI);
            }
        }
        return sources;
    }
}
