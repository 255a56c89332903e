package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * Implements the XPath 3.0 function fold-left($f, $zero, $seq), which processes the items of $seq
 * from left to right: starting with $zero, each step calls $f with the result so far and the next
 * item. With an empty $seq the result is $zero.
 */

public class FoldLeftFn extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        FunctionItem f = (FunctionItem)argument[0].evaluateItem(context);
        // $zero is read fully into a value, because it is passed as an iterator to the first call.
        ValueRepresentation result = SequenceExtent.makeSequenceExtent(argument[1].iterate(context));
        SequenceIterator seq = argument[2].iterate(context);
        while (true) {
            Item item = seq.next();
            if (item == null) {
                break;
            }
            // Each step's result is read fully before the next step. Example: with f as addition,
            // $zero 0 and $seq (1, 2, 3), the steps give 1, 3 and then 6.
            result = SequenceExtent.makeSequenceExtent(f.invoke(
                    new SequenceIterator[]{Value.asIterator(result), SingletonIterator.makeIterator(item)}, context));
        }
        return Value.asIterator(result);
    }
}
