/*
 * Returns the last-modified time of the resource at a URI as an optional xs:dateTime. The supplied
 * string is made absolute against the static base URI captured at compile time, its
 * percent-encoding is checked, and it is converted to a java.net.URL. A connection is opened and
 * its last-modified header value read. An empty argument, or a connection that reports no
 * timestamp, yields the empty sequence; resolution and URL errors raise FODC0005 and read failures
 * FODC0002.
 */
package com.welromex.functions.extfn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.EscapeURI;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.SequenceType;

public class LastModified extends ExtensionFunctionDefinition {

    /**
     * Name in the Saxon namespace with an empty prefix.
     */
    private static StructuredQName functionName =
            new StructuredQName("", NamespaceConstant.SAXON, "last-modified");

    public StructuredQName getFunctionQName() {
        return functionName;
    }

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    public int getMaximumNumberOfArguments() {
        return 1;
    }

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.OPTIONAL_STRING};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.OPTIONAL_DATE_TIME;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new LastModifiedCall();
    }

    private static class LastModifiedCall extends ExtensionFunctionCall {
        // all local data must be copyable by the copyLocalData method

        private String staticBaseURI = null;

        /*
         * Pre-evaluate the static context
         */

        public void supplyStaticContext(StaticContext context,
                                        int locationId,
                                        Expression[] arguments) throws XPathException {
            // The static base URI is the only compile-time data, and copyLocalData passes it on to
            // copies of the call.
            staticBaseURI = context.getBaseURI();
        }

        public void copyLocalData(ExtensionFunctionCall destination) {
            ((LastModifiedCall)destination).staticBaseURI = staticBaseURI;
        }

        public SequenceIterator call(SequenceIterator[] arguments,
                                     XPathContext context) throws XPathException {
            // The argument is declared optional, so an empty sequence returns empty rather than
            // failing.
            Item item = arguments[0].next();
            if (item == null) {
                return EmptyIterator.getInstance();
            }
            String suppliedURI = item.getStringValue();
            URI absoluteURI;
            try {
                // A relative argument is resolved against the static base URI; an already absolute
                // one is used as given.
                absoluteURI = ResolveURI.makeAbsolute(suppliedURI, staticBaseURI);
            } catch (URISyntaxException e) {
                XPathException err = new XPathException("Invalid URI passed to saxon:last-modified(). Base='" +
                        staticBaseURI + " Relative='" + suppliedURI, e);
                err.setErrorCode("FODC0005");
                throw err;
            }

            // The resolved URI's percent-encoding is checked before it is turned into a URL.
            EscapeURI.checkPercentEncoding(absoluteURI.toString());

            URL absoluteURL;
            try {
                // toURL fails for URIs with no registered protocol handler, which is reported as
                // FODC0005 like a syntax error.
                absoluteURL = absoluteURI.toURL();
            } catch (MalformedURLException e) {
                XPathException err = new XPathException("Invalid URL passed to saxon:last-modified(). Base='" +
                        staticBaseURI + " Relative='" + suppliedURI, e);
                err.setErrorCode("FODC0005");
                throw err;
            }

            long lastMod;
            try {
                // Connecting touches the resource itself, so the call depends on network or file
                // access at run time.
                URLConnection connection = absoluteURL.openConnection();
                // The request asks for gzip encoding; only the header value is read, never the
                // body.
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.connect();
                // URLConnection.getLastModified returns milliseconds since the epoch, or 0 when
                // the header is missing.
                lastMod = connection.getLastModified();
            } catch (IOException e) {
                XPathException err = new XPathException("Cannot read from URI supplied to saxon:last-modified(). Base='" +
                        staticBaseURI + " Relative='" + suppliedURI, e);
                err.setErrorCode("FODC0002");
                throw err;
            }
            // A zero timestamp means no date was available, so empty is returned rather than the
            // epoch.
            if (lastMod == 0) {
                return EmptyIterator.getInstance();
            }
            // The calendar takes the JVM's default time zone before its time is set from the epoch
            // milliseconds.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastMod);

            return SingletonIterator.makeIterator(new DateTimeValue(c, true));
        }
    }


}
