/*
 * Shared call implementation for saxon:highest and saxon:lowest: it reads the input once, computes
 * a key for each item and keeps every item tied for the best key so far. The key comes from the
 * function in the second argument, or from the atomizer bound in supplyStaticContext when only one
 * argument was given. Which definition created the call decides the comparison direction.
 */
package com.welromex.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.DescendingComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class HighestOrLowest extends GeneralFilterFunction.GeneralFilterFunctionCall {

    public HighestOrLowest() {}

    /**
     * Evaluate the function to return an iteration of selected items.
     */

    public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
        // Key functions run in a clean context derived from the caller's context.
        XPathContext c2 = context.newCleanContext();
        FunctionItem function;
        if (arguments.length == 2) {
            function = (FunctionItem)arguments[1].next();
        } else {
            // The atomizer is set in supplyStaticContext only for one-argument calls, so it is
            // always available here when needed.
            function = atomizer;
        }
        ValueRepresentation[] args = new ValueRepresentation[1];

        AtomicValue maxSoFar = null;
        List<Item> highestSoFar = new ArrayList<Item>();

        AtomicComparer comparer = new GenericAtomicComparer(context.getCollation(defaultCollation), context);
        // Wrapping in a descending comparer inverts the sign of each comparison, so the same
        // "greater wins" loop keeps the smallest key for Lowest.
        if (getDefinition() instanceof Lowest) {
            comparer = new DescendingComparer(comparer);
        }

        while (true) {
            Item next = arguments[0].next();
            if (next == null) {
                // Empty input returns an empty list.
                return new ListIterator(highestSoFar);
            }
            args[0] = next;
            ValueRepresentation key = function.invoke(args, c2);

            // Any key that is not a single atomic value raises XPTY0004.
            if (!(key instanceof AtomicValue)) {
                throw new XPathException("Result of function supplied as second argument to " +
                    getDefinition().getFunctionQName().getDisplayName() + " must be an atomic value", "XPTY0004");
            }

            if (maxSoFar == null) {
                highestSoFar.add(next);
                maxSoFar = (AtomicValue) key;
            } else {
                // For keys 3, 5, 5, 2 on items a, b, c, d: a is kept first; 5 > 3 clears the list
                // and keeps b; the equal 5 adds c; 2 is ignored; the result is b, c in input
                // order.
                int result = comparer.compareAtomicValues((AtomicValue)key, maxSoFar);
                if (result > 0) {
                    highestSoFar.clear();
                    highestSoFar.add(next);
                    maxSoFar = (AtomicValue) key;
                } else if (result == 0) {
                    highestSoFar.add(next);
                }
            }

        }
    }

}
