package com.welromex.functions.xpath3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * Implements the XPath 3.0 function get-environment-variable(), which returns the value of
 * the named environment variable, or an empty sequence if there is no such variable.
 */

public class GetEnvironmentVariable extends SystemFunction {

    public Item evaluateItem(XPathContext context) throws XPathException {
        String name = argument[0].evaluateAsString(context).toString();
        String value = System.getenv(name);
        // System.getenv gives null for an unset variable, and a null item from evaluateItem is the
        // empty sequence.
        return value == null ? null : new StringValue(value);
    }
}
