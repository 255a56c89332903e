/*
 * Streams fn:distinct-values by letting each atomic value through only the first time its
 * comparison key is seen. Keys come from the comparer of the DistinctValues expression and are
 * stored in a hash set for the whole sequence, so memory grows with the number of distinct values.
 * For example, input 1, 2, 1 gives 1, 2.
 */
package com.welromex.stream.feed;

import java.util.HashSet;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.ComparisonKey;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming implementation of fn:distinct-values()
 */

public class DistinctValuesFeed extends ItemFeed {

    private AtomicComparer atomicComparer;
    /**
     * Comparison keys of every value output so far; cleared on each open.
     */
    private HashSet<ComparisonKey> lookup = new HashSet<ComparisonKey>(40);

    public DistinctValuesFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void open() throws XPathException {
        atomicComparer = ((DistinctValues)getExpression()).getAtomicComparer();
        // Clearing here means a reopened feed starts with no values seen.
        lookup.clear();
        getResult().open();
    }

    public void append(Item item) throws XPathException {
        // Input must already be atomized; a node or other non-atomic item fails this cast with a
        // ClassCastException.
        AtomicValue next = (AtomicValue)item;
        ComparisonKey key = atomicComparer.getComparisonKey(next);
        // HashSet.add returns false for a key already present, so a repeated value is dropped and
        // the first occurrence keeps its position.
        if (lookup.add(key)) {
            getResult().append(item);
        }
    }
}
