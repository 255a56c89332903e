package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * This interface represents an action executed during streamed processing,
 * working on a stack of dynamic contexts and a stack of state information.
 */
public interface StreamingAction {
    /**
     * Process the action
     *
     * @param contextStack the stack of contexts
     * @param stateStack   the stack of state information
     */

    public void process(Stack<XPathContext> contextStack, Stack stateStack) throws XPathException;

    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter);
}
