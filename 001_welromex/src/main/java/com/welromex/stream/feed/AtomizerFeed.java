/*
 * Atomizes a streamed sequence. Each node is replaced by the items of its typed value, which may
 * be none, one or several. Atomic values pass through unchanged.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Atomizing feed. Atomizes all nodes received at input, and passes atomic values
 * unchanged to the output.
 */

public class AtomizerFeed extends ItemFeed {

    public AtomizerFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void append(Item item) throws XPathException {
        Feed result = getResult();
        if (item instanceof NodeInfo) {
            // The typed value is read to the end and every item is forwarded, so a single node can
            // produce several atomic values or none.
            SequenceIterator iter = item.getTypedValue();
            Item next;
            while ((next = iter.next()) != null) {
                result.append(next);
            }
        } else {
            result.append(item);
        }
    }
}
