/*
 * Streams a for-each by running its action once for each incoming item. A minor context, made once
 * from the top of the context stack, uses a manually driven iterator that makes each item the
 * context item and advances the position, and the action's results are forwarded in order.
 */
package com.welromex.stream.feed;

import com.welromex.stream.ManualIterator;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class ForEachFeed extends ItemFeed {

    Expression step;
    XPathContext localContext;
    ManualIterator manual;

    public ForEachFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        step = ((ForEach)expr).getActionExpression();
        // The minor context is derived from the top context at construction time and reused for
        // every item.
        localContext = contextStack.peek().newMinorContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
    }

    public void append(Item item) throws XPathException {
        manual.setContextItem(item);
        // The position counts up from 1 for each incoming item, so position() in the action gives
        // the item's place in the streamed input.
        manual.incrementPosition();
        SequenceIterator pred = step.iterate(localContext);
        Item next;
        while ((next = pred.next()) != null) {
            getResult().append(next);
        }
    }
}
