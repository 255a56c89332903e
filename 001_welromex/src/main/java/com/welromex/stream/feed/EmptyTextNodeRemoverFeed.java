/*
 * Removes zero-length text nodes from a streamed sequence and forwards every other item unchanged
 * and in order.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class EmptyTextNodeRemoverFeed extends ItemFeed {

    public EmptyTextNodeRemoverFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void append(Item item) throws XPathException {
        // Only text nodes with an empty string value are dropped; a text node made only of
        // whitespace has a non-zero length and is kept.
        if (AdjacentTextNodeMerger.isTextNode(item) && item.getStringValueCS().length() == 0) {
            // drop empty text nodes
        } else {
            getResult().append(item);
        }

    }

}
