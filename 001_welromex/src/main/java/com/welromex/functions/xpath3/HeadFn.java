package com.welromex.functions.xpath3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Implements the XPath 3.0 function head(), which returns the first item of a sequence,
 * or an empty sequence if the argument is empty.
 */

public class HeadFn extends SystemFunction {

    public Item evaluateItem(XPathContext context) throws XPathException {
        // On a fresh iterator, next() is the first item, or null for an empty argument, which
        // gives the empty sequence.
        return argument[0].iterate(context).next();
    }
}
