/*
 * Streams an instruction that can be split into two parts, running its left part when the feed
 * opens and its right part when it closes. Both parts share one stack of saved state, which lets
 * the right part finish what the left part began. Items in between are handled by the EventFeed
 * base class.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DivisibleInstruction;
import net.sf.saxon.trans.XPathException;

public class ComplexNodeEventFeed extends EventFeed {

    /**
     * Working state passed from processLeft to processRight; each open must be followed by a close
     * so that the state pushed here is used.
     */
    private Stack<Object> stateStack = new Stack<Object>();

    public ComplexNodeEventFeed(Expression exp, Feed parentExpressionFeed, Stack<XPathContext> contextStack) {
        super(exp, parentExpressionFeed, contextStack);
    }

    public void open() throws XPathException {
        // The output is opened first, so anything processLeft writes comes after the open.
        super.open();
        ((DivisibleInstruction)getExpression()).processLeft(getContextStack(), stateStack);
    }

    public void close() throws XPathException {
        ((DivisibleInstruction)getExpression()).processRight(getContextStack(), stateStack);
        super.close();
    }

}
