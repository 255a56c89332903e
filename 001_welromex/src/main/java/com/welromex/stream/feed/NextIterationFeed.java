package com.welromex.stream.feed;

import com.welromex.expr.NextIteration;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;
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
        // Every other parameter is evaluated now, at the start of the stream, from the values of
        // the current iteration, and stored in its slot when the stream closes.
        values = new ValueRepresentation[actualParams.length];
        for (int i=0; i<actualParams.length; i++) {
            if (i == streamedArgument) {
                continue;
            }
            values[i] = actualParams[i].getSelectValue(context);
        }
    }

    private ValueRepresentation[] values;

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
        WithParam[] actualParams = ((NextIteration)getExpression()).getParameters();
        for (int i=0; i<actualParams.length; i++) {
            if (i != streamedArgument) {
                getContext().setLocalVariable(actualParams[i].getSlotNumber(), values[i]);
            }
        }
        getResult().close();
    }

}
