/*
 * Records the context position of the innermost dynamic context on the state stack, wrapped as a
 * one-item integer iterator, so that later actions such as PopFromStackAction or
 * StackMappingAction can consume it like any other pushed sequence.
 */
package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

public class PushPositionAction implements StreamingAction {

    public void process(Stack<XPathContext> contextStack, Stack stateStack) throws XPathException {
        // The top context must have a current iterator; a position of 3 becomes a singleton
        // iterator over the integer 3.
        int position = contextStack.peek().getCurrentIterator().position();
        Int64Value val = Int64Value.makeIntegerValue(position);
        stateStack.push(SingletonIterator.makeIterator(val));
    }


    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("pushPosition");
        presenter.endElement();
    }
}
