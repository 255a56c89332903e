package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * Requires the current receiver to be a SequenceOutputter, or the cast fails.
 */
public class PushToStackAction implements StreamingAction {
    public void process(Stack<XPathContext> contextStack, Stack stateStack) throws XPathException {
        SequenceOutputter seq = (SequenceOutputter) contextStack.peek().getReceiver();
        // Saves what has been collected so far so a later action can pop and emit it.
        stateStack.push(seq.iterate());
    }

    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("pushToStack");
        presenter.endElement();
    }
}
