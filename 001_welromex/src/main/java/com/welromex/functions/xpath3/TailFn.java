package com.welromex.functions.xpath3;

import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Implements the XPath 3.0 function tail(), which returns all items of a sequence except
 * the first, or an empty sequence if the argument has fewer than two items.
 */

public class TailFn extends SystemFunction {

    /**
     * Lazy skip of the first item: (1, 2, 3) gives (2, 3), and a one-item or empty argument gives
     * nothing.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // start at the second item (positions are one-based)
        return TailIterator.make(argument[0].iterate(context), 2);
    }
}
