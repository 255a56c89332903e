package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DivisibleInstruction;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * Action to be executed when the opening event of a streaming instruction is encountered.
 * It runs the left-hand part of a DivisibleInstruction.
 */
public class LeftAction implements StreamingAction {

    /**
     * Its processLeft reads and changes the shared stacks; the matching RightAction must use the
     * same stacks.
     */
    DivisibleInstruction instruction;

    public LeftAction(DivisibleInstruction instruction) {
        this.instruction = instruction;
    }

    /**
     * Process the action
     *
     * @param contextStack the stack of contexts
     * @param stateStack   the stack of state information
     */
    public void process(Stack<XPathContext> contextStack, Stack stateStack)
            throws XPathException {
        // The context and state this leaves are what processRight expects to find when the closing
        // event comes.
        instruction.processLeft(contextStack, stateStack);
    }

    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("start");
        ((Expression)instruction).explain(presenter);
        presenter.endElement();
    }
}
