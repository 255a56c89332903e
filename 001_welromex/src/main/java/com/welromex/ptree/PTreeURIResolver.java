package com.welromex.ptree;

import java.net.URISyntaxException;

import javax.xml.transform.Source;

import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * A URIResolver that recognizes query parameters in URIs (for example <code>?val=strict</code>)
 * and that delivers a URI ending in ".ptree" as a PTreeSource, so that the document is loaded from
 * its Persistent Tree form.
 */

public class PTreeURIResolver extends StandardURIResolver {

    public PTreeURIResolver() {
        // With query parameters recognized, a suffix such as "?val=strict" is removed before the
        // ".ptree" ending is tested, so it never reaches getPTreeSource.
        setRecognizeQueryParameters(true);
    }

    /**
     * Make a PTreeSource for a URI ending in ".ptree". The document is not read here: the
     * configuration loads it when it resolves the source.
     *
     * @param href the relative URI, with any query parameters removed
     * @param base the base URI against which it is resolved
     * @return a PTreeSource whose system ID is the absolute URI
     * @throws XPathException if the URI cannot be made absolute
     */

    @Override
    protected Source getPTreeSource(String href, String base) throws XPathException {
        PTreeSource source = new PTreeSource();
        try {
            // For example, href "data.ptree" against base "file:/x/y.xml" gives
            // "file:/x/data.ptree".
            source.setSystemId(ResolveURI.makeAbsolute(href, base).toString());
        } catch (URISyntaxException e) {
            throw new XPathException(e);
        }
        return source;
    }
}
