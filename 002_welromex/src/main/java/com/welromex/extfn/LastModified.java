package com.welromex.extfn;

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
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.functions.ExtensionFunctionDefinition;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.SequenceType;

/**
*
* @SaxonExtensionFunction
*/

public class LastModified extends ExtensionFunctionDefinition {


    /**
     * The field is neither final nor reassigned anywhere in this class.
     */
    private static StructuredQName functionName =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "last-modified");

    /**
     * Get the name of the function as a structured QName
     *
     * @return the function name
     */

    public StructuredQName getFunctionQName() {
        return functionName;
    }

    /**
     * Get the minimum number of arguments required
     *
     * @return the minimum number of arguments required
     */

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the maximum number of arguments permitted
     *
     * @return the maximum number of arguments required
     */

    public int getMaximumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the static types of the arguments
     *
     * @return the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        // An empty argument is allowed and yields an empty result.
        return new SequenceType[] {SequenceType.OPTIONAL_STRING};
    }

    /**
     * Get the static type of the result
     *
     * @param suppliedArgumentTypes - not used
     * @return the result type
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.OPTIONAL_DATE_TIME;
    }

    /**
     * Construct a call-expression that invokes this function
     *
     * @return an expression that invokes the function
     */

    public ExtensionFunctionCall makeCallExpression() {
        return new LastModifiedCall();
    }


    private static class LastModifiedCall extends ExtensionFunctionCall {

    /**
     * Captured at compile time, because a relative URI argument is resolved against the static
     * base URI, not the dynamic one.
     */
    private String staticBaseURI = null;

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments)
                throws XPathException {
            staticBaseURI = context.getBaseURI();
        }


        /**
         * Without this copy a copied call would resolve relative URIs with a null base.
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            // Copy the static base URI to the new call
            LastModifiedCall d = (LastModifiedCall) destination;
            d.staticBaseURI = staticBaseURI;
        }
    
    
    /**
     * @param arguments  the actual arguments supplied in the function call
     * @param context   the XPath dynamic evaluation context
     * @return a SequenceIterator that iterates over the result of the function
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs during the evaluation of the extension function
     */

    public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
        Item item = arguments[0].next();
        if (item == null) {
            return EmptyIterator.getInstance();
        }
        String suppliedURI = item.getStringValue();
        URI absoluteURI;
        try {
            // Both syntax failures here and malformed URLs below are reported as FODC0005, while
            // I/O failures are reported as FODC0002.
            absoluteURI = ResolveURI.makeAbsolute(suppliedURI, staticBaseURI);
        } catch (URISyntaxException e) {
            XPathException err = new XPathException(
                "Invalid URI passed to saxon:last-modified(). Base='" +
                staticBaseURI +
                " Relative='" +
                suppliedURI,
                e);
            err.setErrorCode("FODC0005");
            throw err;
        }
        // Rejects badly formed percent escapes before the URI is turned into a URL.
        EscapeURI.checkPercentEncoding(absoluteURI.toString());
        URL absoluteURL;
        try {
            absoluteURL = absoluteURI.toURL();
        } catch (MalformedURLException e) {
            XPathException err = new XPathException(
                "Invalid URL passed to saxon:last-modified(). Base='" +
                staticBaseURI +
                " Relative='" +
                suppliedURI,
                e);
            err.setErrorCode("FODC0005");
            throw err;
        }
        long lastMod;
        try {
            // Opening the connection may touch the resource, such as an HTTP request or a file
            // check, just to read its timestamp.
            URLConnection connection = absoluteURL.openConnection();
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.connect();
            lastMod = connection.getLastModified();
        } catch (IOException e) {
            XPathException err = new XPathException(
                "Cannot read from URI supplied to saxon:last-modified(). Base='" +
                staticBaseURI +
                " Relative='" +
                suppliedURI,
                e);
            err.setErrorCode("FODC0002");
            throw err;
        }
        // URLConnection reports 0 when the modification time is unknown, so this case returns an
        // empty sequence instead of the 1970 epoch.
        if (lastMod == 0) {
            return EmptyIterator.getInstance();
        }
        // The timestamp is interpreted in the default time zone of the JVM.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastMod);
        return SingletonIterator.makeIterator(new DateTimeValue(c, true));
    }


}
}
