package com.welromex.stream.action;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * The state stack's top must be a SequenceIterator, normally from StackIteratorAction or
 * PushToStackAction.
 */
public class StackMappingAction implements StreamingAction {

    private MappingExpression expr;

    /**
     * Create an action that replaces the iterator on top of the state stack
     * with one mapped through the given expression
     *
     * @param expr the mapping expression
     */
    public StackMappingAction(MappingExpression expr) {
        this.expr = expr;
    }

    /**
     * Pop then push keeps stack depth unchanged, so actions in the chain stay paired.
     */
    public void process(Stack<XPathContext> contextStack, Stack stateStack) throws XPathException {
        XPathContext context = contextStack.peek();
        SequenceIterator base = (SequenceIterator) stateStack.pop();
        // The mapping is lazy, evaluated only when the popped iterator is read, using this
        // context.
        SequenceIterator out = expr.getMappingIterator(base, context);
        stateStack.push(out);
    }

    /**
     * Output an explanation of this action to an ExpressionPresenter
     *
     * @param presenter destination for explain() output
     */
    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("mapUsing");
        ((Expression)expr).explain(presenter);
        presenter.endElement();
    }
}
