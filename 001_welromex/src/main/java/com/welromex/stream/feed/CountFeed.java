/*
 * Implements count() over a streamed sequence. Items are counted and thrown away, and a single
 * integer is written to the result when the feed closes.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * A feed that implements the function count()
 */

public class CountFeed extends ItemFeed {

    /**
     * Reset to zero in open, so it must be opened before any items are appended.
     */
    long count;

    public CountFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void open() throws XPathException {
        super.open();
        // Resetting here lets the same feed be opened again and count a new sequence from zero.
        count = 0;
    }

    public void append(Item item) throws XPathException {
        count++;
    }

    public void close() throws XPathException {
        // An empty input still produces one item, the integer 0; for input a, b, c the value 3 is
        // written before the result is closed.
        getResult().append(Int64Value.makeIntegerValue(count));
        super.close();
    }
}
