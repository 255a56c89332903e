package com.welromex.functions.xpath3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.StringValue;

/**
 * Implements the XPath 3.0 function available-environment-variables(), which returns the
 * names of the environment variables of the running process.
 */

public class AvailableEnvironmentVariables extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> names = new ArrayList<Item>();
        // Only the names are returned, never the values. Their order follows the environment's key
        // set, which has no defined order, and the result may be empty.
        for (String name : System.getenv().keySet()) {
            names.add(new StringValue(name));
        }
        return new ListIterator(names);
    }
}
