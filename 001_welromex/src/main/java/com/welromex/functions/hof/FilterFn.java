package com.welromex.functions.hof;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * Implements the XPath 3.0 function filter($f, $seq), which returns the items of $seq for which
 * the function $f returns true, in their original order.
 */

public class FilterFn extends SystemFunction {

    public SequenceIterator iterate(final XPathContext context) throws XPathException {
        // The function argument is evaluated once, before any item of the sequence is read, and is
        // not re-evaluated per item.
        final FunctionItem f = (FunctionItem)argument[0].evaluateItem(context);
        // This is lazy: the function runs only as items are pulled from the result.
        return new ItemMappingIterator(argument[1].iterate(context), new ItemMappingFunction() {
            public Item mapItem(Item item) throws XPathException {
                SequenceIterator result = f.invoke(new SequenceIterator[]{SingletonIterator.makeIterator(item)}, context);
                Item b = result.next();
                // The second next() call detects a result with more than one item. An empty result
                // gives null and fails the instanceof test.
                if (!(b instanceof BooleanValue) || result.next() != null) {
                    XPathException err = new XPathException(
                            "The function supplied to filter() must return a single xs:boolean", "XPTY0004");
                    err.setXPathContext(context);
                    throw err;
                }
                // Returning null drops the item from the output.
                return ((BooleanValue)b).getBooleanValue() ? item : null;
            }
        });
    }
}
