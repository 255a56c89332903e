package com.welromex.stream.feed;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * This class buffers an input sequence in memory before passing it to the output,
 * for the case where this is needed to meet a streamability requirement
 */

public class BufferingFeed extends ItemFeed {

    /**
     * Holds every input item until close, so memory grows with the input.
     */
    private List<Item> inputValue = new ArrayList<Item>(4);

    public BufferingFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void append(Item item) throws XPathException {
        inputValue.add(item);        
        // Testing == 2 rather than > 1 makes the warning print once, not for every later item.
        if (inputValue.size() == 2) {
            // warn once the buffer holds more than one item
            System.err.println("**** BufferingFeed using buffer size > 1 {" + getExpression().toString() +"}");
        }
    }

    public void close() throws XPathException {
        // The buffered input is pushed onto the current stack frame before the expression is
        // evaluated, so the push must come first.
        getContext().getStackFrame().pushDynamicValue(SequenceExtent.makeSequenceExtent(inputValue));
        SequenceIterator iter = getExpression().iterate(getContext());
        Item item;
        while((item = iter.next()) != null) {
            getResult().append(item);
        }
        getResult().close();
    }

}
