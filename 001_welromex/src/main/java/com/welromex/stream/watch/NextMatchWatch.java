package com.welromex.stream.watch;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;

public class NextMatchWatch extends ApplyTemplatesWatch {

    public NextMatchWatch(
            Expression expression,
            SequenceReceiver result,
            Stack<XPathContext> contextStack)
            throws XPathException {
        super(expression, result, contextStack);
        // The selection is the context item itself, so the rule is applied to the current node
        // rather than to a new selection.
        setSelection(
                StreamingPatternMaker.fromExpression(new ContextItemExpression(), getContext().getConfiguration()));
    }

    /**
     * Get the next matching rule after the current template rule.
     *
     * @param node the context node
     * @return the template rule
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        // Looks up the rule that follows the current template rule for the same node.
        return getMode().getNextMatchRule(node, getLocalContext().getCurrentTemplateRule(), getContext());
    }

}
