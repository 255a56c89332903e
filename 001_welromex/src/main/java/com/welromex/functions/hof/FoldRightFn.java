package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.List;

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
 * Implements the XPath 3.0 function fold-right($f, $zero, $seq), which processes the items of $seq
 * from right to left: starting with $zero, each step calls $f with the next item and the result
 * so far. With an empty $seq the result is $zero.
 */

public class FoldRightFn extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        FunctionItem f = (FunctionItem)argument[0].evaluateItem(context);
        ValueRepresentation result = SequenceExtent.makeSequenceExtent(argument[1].iterate(context));
        // All items are buffered, because the iterator only moves forward and the fold needs the
        // last item first. Memory grows with the length of $seq.
        List<Item> items = new ArrayList<Item>();
        SequenceIterator seq = argument[2].iterate(context);
        while (true) {
            Item item = seq.next();
            if (item == null) {
                break;
            }
            items.add(item);
        }
        // Example: with f(a, b) = a - b, $zero 0 and $seq (1, 2, 3), the steps give 3 - 0 = 3,
        // then 2 - 3 = -1, then 1 - (-1) = 2.
        for (int i = items.size() - 1; i >= 0; i--) {
            // The argument order is the reverse of fold-left: the item comes first and the result
            // so far comes second.
            result = SequenceExtent.makeSequenceExtent(f.invoke(
                    new SequenceIterator[]{SingletonIterator.makeIterator(items.get(i)), Value.asIterator(result)}, context));
        }
        return Value.asIterator(result);
    }
}
