package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * Runs a whole expression against the innermost context, leaving the state stack untouched.
 */
public class InstructionAction implements StreamingAction {
    private Expression expr;

    public InstructionAction (Expression expr) {
        this.expr = expr;
    }

    /**
     * Output goes wherever the context on top of the stack currently directs it.
     */
    public void process(Stack<XPathContext> contextStack, Stack stateStack) throws XPathException {
        expr.process(contextStack.peek());
    }

    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter) {
        expr.explain(presenter);
    }
}
