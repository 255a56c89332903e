package com.welromex.expr;

import net.sf.saxon.evpull.EventIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;

/**
 * A "for $x allowing empty in E return R" expression (an outer for): like a for expression, except
 * that when E is empty, R is evaluated once with $x bound to the empty sequence (and the position
 * variable, if any, to zero).
 */
public class OuterForExpression extends ForExpression {

    /**
     * Create an outer for expression; the variable, sequence and action are set afterwards
     */

    public OuterForExpression() {
    }

    /**
     * The range variable holds one item, or none
     */
    protected int getRangeVariableCardinality() {
        // Zero-or-one and not exactly-one, because an empty input binds the variable to the empty
        // sequence.
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    /**
     * An input that is known to be empty makes the expression a let binding the variable to the
     * empty sequence (and the position variable to zero).
     */
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // The sequence is checked first, so an input that checking reduces to a literal empty
        // sequence is caught by the test below.
        sequence = visitor.typeCheck(sequence, contextItemType);
        if (!Literal.isEmptySequence(sequence)) {
            return super.typeCheck(visitor, contextItemType);
        }
        LetExpression let = new LetExpression();
        let.setVariableQName(variableName);
        let.setRequiredType(requiredType);
        let.setSequence(sequence);
        Expression body = action;
        // The result is nested as let $x := () return (let $pos := 0 return action).
        if (positionVariable != null) {
            LetExpression pos = new LetExpression();
            pos.setVariableQName(positionVariable.getVariableQName());
            pos.setRequiredType(SequenceType.SINGLE_INTEGER);
            pos.setSequence(new Literal(Int64Value.makeIntegerValue(0)));
            pos.setAction(action);
            // References to the position variable in the action still point at this for expression
            // and must point at the new let.
            ExpressionTool.rebindVariableReferences(action, positionVariable, pos);
            body = pos;
        }
        let.setAction(body);
        // Covers the whole body, including the inner let, so every reference to the range variable
        // is bound to the outer let.
        ExpressionTool.rebindVariableReferences(body, this, let);
        ExpressionTool.copyLocationInfo(this, let);
        // The checked let replaces this expression in the tree.
        return visitor.typeCheck(let, contextItemType);
    }

    /**
     * Optimize the operands only: the rewrites that apply to an ordinary for expression would lose
     * the evaluation of the action for an empty input.
     */
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        sequence = visitor.optimize(sequence, contextItemType);
        action = visitor.optimize(action, contextItemType);
        return this;
    }

    public int computeCardinality() {
        // The action's own cardinality is added because it also runs once for an empty input. With
        // an exactly-one action, the ordinary for gives zero-or-more and the action adds
        // exactly-one.
        return Cardinality.union(super.computeCardinality(), action.getCardinality());
    }

    public Expression copy() {
        OuterForExpression e = new OuterForExpression();
        e.setVariableQName(variableName);
        e.setRequiredType(requiredType);
        e.setSequence(sequence.copy());
        e.setPositionVariable(positionVariable);
        Expression newAction = action.copy();
        e.setAction(newAction);
        // References in the copied action are moved from this expression to the copy.
        ExpressionTool.rebindVariableReferences(newAction, this, e);
        return e;
    }

    /**
     * Test whether the input sequence is empty; if it is, bind the variables for the single
     * evaluation of the action.
     */
    private boolean bindIfEmpty(XPathContext context) throws XPathException {
        // Only the first item is read. When the input is not empty, the superclass evaluates the
        // sequence again from the start, so it is evaluated twice.
        if (sequence.iterate(context).next() != null) {
            return false;
        }
        // Uses the same slot the ordinary for would fill, so the action reads the variable
        // unchanged.
        context.setLocalVariable(slotNumber, EmptySequence.getInstance());
        if (positionVariable != null) {
            context.setLocalVariable(positionVariable.getLocalSlotNumber(), Int64Value.makeIntegerValue(0));
        }
        return true;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        if (bindIfEmpty(context)) {
            return action.iterate(context);
        }
        return super.iterate(context);
    }

    public EventIterator iterateEvents(XPathContext context) throws XPathException {
        if (bindIfEmpty(context)) {
            return action.iterateEvents(context);
        }
        return super.iterateEvents(context);
    }

    public void process(XPathContext context) throws XPathException {
        if (bindIfEmpty(context)) {
            action.process(context);
        } else {
            super.process(context);
        }
    }
}
