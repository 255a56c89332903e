/*
 * Selects from the input sequence every item whose key equals the best key seen, keeping the tied
 * items in input order. The key comes from the optional function argument, or from the fn:data
 * atomizer bound at compile time when only one argument is given. The same call class serves
 * highest and lowest: it inspects its definition and, for Lowest, reverses the comparer. The whole
 * input is read before any result is returned.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class HighestOrLowest extends GeneralFilterFunction.GeneralFilterFunctionCall {

    public SequenceIterator call(SequenceIterator[] arguments,
                                 XPathContext context) throws XPathException {

        // A clean context gives the key function a fresh evaluation context rather than the
        // caller's focus.
        XPathContext c2 = context.newCleanContext();
        FunctionItem function;
        if (arguments.length == 2) {
            function = (FunctionItem)arguments[1].next();
        } else {
            // atomizer is bound in supplyStaticContext only for the one-argument form, so it is
            // set exactly when this branch runs.
            function = atomizer;
        }
        SequenceIterator[] args = new SequenceIterator[1];

        AtomicValue maxSoFar = null;
        List<Item> highestSoFar = new ArrayList<Item>();
        AtomicComparer comparer =
                new GenericAtomicComparer(context.getCollation(defaultCollation), context);
        // DescendingComparer reverses the order, so a positive result below means a lower key and
        // the same loop finds the lowest items.
        if (getDefinition() instanceof Lowest) {
            comparer = new DescendingComparer(comparer);
        }

        while (true) {
            Item next = arguments[0].next();
            if (next == null) {
                break;
            }
            args[0] = SingletonIterator.makeIterator(next);
            // The function's result is materialized before the type check; a result that does not
            // reduce to one atomic value is rejected with XPTY0004.
            ValueRepresentation key = SequenceExtent.makeSequenceExtent(function.invoke(args, c2));
            if (!(key instanceof AtomicValue)) {
                throw new XPathException("Result of function supplied as second argument to " +
                        getDefinition().getFunctionQName().getDisplayName() + " must be an atomic value",
                        "XPTY0004" );
            }
            if (maxSoFar == null) {
                highestSoFar.add(next);
                maxSoFar = (AtomicValue)key;
            } else {
                // Example with keys 3, 5, 5, 2 for items a, b, c, d: a sets max 3; b gives result
                // > 0, so the list becomes [b]; c ties, so [b, c]; d gives < 0 and is skipped. An
                // empty input returns an empty list.
                int result = comparer.compareAtomicValues((AtomicValue)key, maxSoFar);
                if (result > 0) {
                    highestSoFar.clear();
                    highestSoFar.add(next);
                    maxSoFar = (AtomicValue)key;
                } else if (result == 0) {
                        highestSoFar.add(next);
                }
            }
        }
        return new ListIterator(highestSoFar);

    }

}
