package com.welromex.jaxp;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A URIResolver that wraps an LSResourceResolver supplied in the JAXP validation interface, so
 * that references to XML documents are resolved by it.
 */

public class URIResourceResolver implements URIResolver {

    /**
     * May be null, when the application cleared its resolver; every URI then goes to the
     * standard resolution.
     */
    private LSResourceResolver resolver;

    public URIResourceResolver(LSResourceResolver resolver) {
        this.resolver = resolver;
    }

    public LSResourceResolver getLSResourceResolver() {
        return resolver;
    }

    /**
     * Resolve a URI
     * @param href the relative URI to be resolved
     * @param base the base URI against which it is resolved
     * @return a Source for the resource, or null if the wrapped resolver declines, in which case
     * the standard resolution applies
     * @throws TransformerException never, in this implementation
     */

    public Source resolve(String href, String base) throws TransformerException {
        // A null resolver sends every URI to the standard resolution, without building any Source.
        if (resolver == null) {
            return null;
        }
        // The resource type for an XML document is the URI of the XML Recommendation.
        LSInput in = resolver.resolveResource(XMLConstants.XML_DTD_NS_URI, null, null, href, base);
        if (in == null) {
            return null;
        }
        StreamSource ss = new StreamSource();
        // Both streams are copied as the resolver gave them, and either may be null.
        ss.setInputStream(in.getByteStream());
        ss.setReader(in.getCharacterStream());
        // String data is used only when the resolver supplied neither stream, so a supplied stream
        // always takes precedence over it.
        if (in.getByteStream() == null && in.getCharacterStream() == null && in.getStringData() != null) {
            ss.setReader(new StringReader(in.getStringData()));
        }
        ss.setSystemId(in.getSystemId());
        ss.setPublicId(in.getPublicId());
        if (ss.getSystemId() == null) {
            // Without a system ID from the resolver, the href is made absolute against the base.
            try {
                ss.setSystemId(base == null ? href : new URI(base).resolve(href).toString());
            } catch (URISyntaxException err) {
                // A base that is not a valid URI leaves the href unchanged as the system ID.
                ss.setSystemId(href);
            } catch (IllegalArgumentException err) {
                // URI.resolve throws this when the href is not a valid URI; the href is then kept
                // unchanged.
                ss.setSystemId(href);
            }
        }
        return ss;
    }
}
