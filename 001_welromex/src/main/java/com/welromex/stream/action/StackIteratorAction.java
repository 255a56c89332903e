/*
 * Evaluates an expression against the innermost dynamic context and pushes the resulting iterator
 * onto the state stack, where a later action pops and consumes it.
 */
package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public class StackIteratorAction implements StreamingAction {
    Expression exp;

    public StackIteratorAction(Expression exp) {
        this.exp = exp;
    }


    public void process(Stack<XPathContext> contextStack, Stack stateStack) throws XPathException {
        // Nothing is sent to the receiver here; the iterator waits on the state stack until a
        // later action reads it.
        stateStack.push(exp.iterate(contextStack.peek()));
    }

    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter) {
        // Only the element name is written; the wrapped expression itself is not explained.
        presenter.startElement("stackIterator");
        presenter.endElement();
    }

}
