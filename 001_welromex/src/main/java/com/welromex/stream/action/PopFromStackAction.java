/*
 * Drains a SequenceIterator left on the state stack by an earlier action, such as
 * PushToStackAction, PushPositionAction or StackIteratorAction, and writes each of its items to
 * the receiver of the innermost dynamic context.
 */
package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public class PopFromStackAction implements StreamingAction {
    public void process(Stack<XPathContext> contextStack, Stack stateStack) throws XPathException {
        // The top of the state stack must be a SequenceIterator, or the cast fails; popping it
        // means the sequence is consumed only once.
        SequenceIterator iter = (SequenceIterator) stateStack.pop();
        SequenceReceiver out = contextStack.peek().getReceiver();
        while (true) {
            Item item = iter.next();
            // A null from next() ends the sequence, so an empty iterator appends nothing.
            if (item == null) break;
            out.append(item, 0, 0);
        }
    }

    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("popFromStack");
        presenter.endElement();
    }
}
