package com.welromex.stream.feed;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * A Feed used in handling xsl:with-param when the incoming data is a streamed
 * sequence of items.
 */

public class WithParamFeed extends ItemFeed {

    /**
     * Every streamed item is held until close, because the parameter value is bound only as a
     * whole.
     */
    private List<Item> inputValue = new ArrayList<Item>(4);

    /**
     * Create a WithParamFeed
     *
     * @param expr         the with-param instruction, in the push pipeline, for which this Feed
     *                     provides the evaluation logic
     * @param result       the result feed to which the locally-evaluated value of the expression should
     *                     be written
     * @param contextStack the stack of evaluation contexts
     */

    public WithParamFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    /**
     * Append an item to the sequence
     *
     * @param item     the item to be appended
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void append(Item item) throws XPathException {
        inputValue.add(item);
    }

    /**
     * Close the stream.
     *
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void close() throws XPathException {
        int slot = ((WithParam)getExpression()).getSlotNumber();
        // Binds the slot in the context at the top of the stack. No input items gives an empty
        // sequence. Nothing is appended to the result, which is only closed.
        getContext().setLocalVariable(slot, SequenceExtent.makeSequenceExtent(inputValue));
        getResult().close();
    }

}
