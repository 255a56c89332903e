package com.welromex.functions.hof;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;

/**
 * Implements the XPath 3.0 function map($f, $seq), which applies the function $f to each item of
 * $seq in turn and returns the concatenation of the results.
 */

public class MapFn extends SystemFunction {

    public SequenceIterator iterate(final XPathContext context) throws XPathException {
        // The function item is evaluated once, before any item of the sequence is read, and is
        // invoked with exactly one argument per item.
        final FunctionItem f = (FunctionItem)argument[0].evaluateItem(context);
        // An empty sequence gives an empty result, and the function is never invoked.
        return new MappingIterator(argument[1].iterate(context), new MappingFunction() {
            public SequenceIterator map(Item item) throws XPathException {
                return f.invoke(new SequenceIterator[]{SingletonIterator.makeIterator(item)}, context);
            }
        });
    }
}
