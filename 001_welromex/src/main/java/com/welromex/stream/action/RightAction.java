package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DivisibleInstruction;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * Action to be executed when the closing event of a streaming instruction is encountered.
 * It runs the right-hand part of a DivisibleInstruction.
 */
public class RightAction implements StreamingAction {

    /**
     * Must be the same instruction whose processLeft ran at the opening event.
     */
    DivisibleInstruction instruction;

    public RightAction(DivisibleInstruction instruction) {
        this.instruction = instruction;
    }

    /**
     * Process the action.
     *
     * @param contextStack the stack of contexts
     * @param stateStack   the stack of state information
     */
    public void process(Stack<XPathContext> contextStack, Stack stateStack)
            throws XPathException {
        // Relies on processLeft having left its entries on both stacks at the opening event.
        instruction.processRight(contextStack, stateStack);
    }

    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("end");
        ((Expression)instruction).explain(presenter);
        presenter.endElement();
    }
}
