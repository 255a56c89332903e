/*
 * Sorts the items of the first argument by a key computed for each item, and returns them through
 * a SortedIterator. When a second argument is given, its function item computes the key. Otherwise
 * the inherited atomizer does. A single generic atomic comparer compares the keys under the
 * default collation.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.expr.sort.SortKeyEvaluator;
import net.sf.saxon.expr.sort.SortedIterator;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * This class implements the saxon:sort() function. This sorts a sequence using a sort key
 * computed by a supplied function, or by atomization if no function is supplied.
 */

public class Sort extends GeneralFilterFunction {

    private final static StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "sort");

    public Sort() {
    }

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new SortCall();
    }

    /**
     * Inner call expression class
     */

    private static class SortCall extends GeneralFilterFunctionCall {

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {

            // The key function runs in this clean context, not in the per-item context that
            // SortedIterator passes to evaluateSortKey.
            final XPathContext cleanContext = context.newCleanContext();

            FunctionItem function;
            if (arguments.length == 2) {
                function = (FunctionItem)arguments[1].next();
            } else {
                function = atomizer;
            }

            final FunctionItem finalFunc = function;
            // This one-slot array is reused for every key evaluation: each call overwrites slot 0
            // before invoking the function.
            final SequenceIterator[] args = new SequenceIterator[1];

            SortKeyEvaluator sortkey = new SortKeyEvaluator() {
                public Item evaluateSortKey(int n, XPathContext context) throws XPathException {
                    // SortedIterator makes the item being keyed the context item, so the index n
                    // is not needed here.
                    args[0] = SingletonIterator.makeIterator(context.getContextItem());
                    // The result is materialized before the cast to Item, so the key function is
                    // expected to return exactly one item for each input item.
                    return (Item)SequenceExtent.makeSequenceExtent(finalFunc.invoke(args, cleanContext));
                }
            };

            // A single comparer means exactly one sort key, compared with the collation named by
            // defaultCollation.
            AtomicComparer[] comparers = new AtomicComparer[]{
                new GenericAtomicComparer(context.getCollation(defaultCollation), context)
            };

            return new SortedIterator(context, arguments[0], sortkey, comparers);
        }
    }
}
