/*
 * Runs apply-imports over a stream by reusing the apply-templates watch with the context item as
 * its only selection. For each node it picks a rule only from templates ranked below the current
 * template rule.
 */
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

/**
 * A watch*/

public class ApplyImportsWatch extends ApplyTemplatesWatch {

    public ApplyImportsWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack)
            throws XPathException {
        super(expression, result, contextStack);
        setSelection(StreamingPatternMaker.fromExpression(new ContextItemExpression(), getContext().getConfiguration()));
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        Rule currentRule = getLocalContext().getCurrentTemplateRule();
        int min = currentRule.getMinImportPrecedence();
        // Example: a current rule with precedence 5 and minimum import precedence 2 searches
        // precedences 2 to 4, which leaves the current rule out.
        int max = currentRule.getPrecedence() - 1;
        return getMode().getRule(node, min, max, getContext());
    }

}
