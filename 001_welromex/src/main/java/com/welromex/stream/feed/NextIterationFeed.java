package com.welromex.stream.feed;

import com.welromex.expr.NextIteration;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed for evaluating xsl:next-iteration when an item-feed is used
 */

public class NextIterationFeed extends ItemFeed {

    public NextIterationFeed(Expression inst, Feed result, Stack<XPathContext> contextStack, int arg) throws XPathException {
        super(inst, result, contextStack);
        streamedArgument = arg;
    }

    /**
     * This is the index of the parameter whose value arrives as the stream, and its slot is not
     * set in open.
     */
    private int streamedArgument;

    /**
     * Notify the start of the stream
     *
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void open() throws XPathException {
        getResult().open();
        WithParam[] actualParams = ((NextIteration)getExpression()).getParameters();
        XPathContext context = getContext();
        // Every other parameter is evaluated now, at the start of the stream, and stored in its
        // slot in the current context.
        for (int i=0; i<actualParams.length; i++) {
            if (i == streamedArgument) {
                continue;
            }
            WithParam wp = actualParams[i];
            context.setLocalVariable(
                    wp.getSlotNumber(), wp.getSelectValue(context));
        }
    }

    /**
     * Append an item to the sequence
     *
     * @param item     the item to be appended
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void append(Item item) throws XPathException {
        throw new UnsupportedOperationException();
    }

    /**
     * Close the stream.
     *
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void close() throws XPathException {
        getResult().close();
    }

}
