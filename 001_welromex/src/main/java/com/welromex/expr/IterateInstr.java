package com.welromex.expr;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A saxon:iterate instruction. The parameters of the iteration are local parameters in the
 * stack frame of the containing procedure: the initial expression sets them, the action is
 * evaluated once for each selected item (a saxon:continue in the action gives them new values
 * for the next item), and the completion expression (saxon:finally) is evaluated after the last
 * item unless a saxon:break ended the iteration first.
 */

public class IterateInstr extends Instruction {

    private Expression select;
    private Expression initiallyExp;
    private Expression action;
    private Expression finallyExp;

    /**
     * Create a saxon:iterate instruction
     * @param select the sequence to be iterated over
     * @param initiallyExp sets the initial values of the iteration parameters (null if none)
     * @param action the body, evaluated for each item
     * @param finallyExp evaluated on completion of the iteration (null if none)
     */
    public IterateInstr(Expression select, Expression initiallyExp, Expression action, Expression finallyExp) {
        this.select = select;
        // A null initial or completion expression becomes an empty-sequence literal, so every
        // other method can use these fields without null checks. Only select and action must be
        // non-null.
        this.initiallyExp = (initiallyExp == null ? Literal.makeEmptySequence() : initiallyExp);
        this.action = action;
        this.finallyExp = (finallyExp == null ? Literal.makeEmptySequence() : finallyExp);
        adoptChildExpression(select);
        adoptChildExpression(this.initiallyExp);
        adoptChildExpression(action);
        adoptChildExpression(this.finallyExp);
    }

    public Expression getSelectExpression() {
        return select;
    }

    public Expression getInitialExpression() {
        return initiallyExp;
    }

    public Expression getActionExpression() {
        return action;
    }

    public Expression getOnCompletionExpression() {
        return finallyExp;
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        select = visitor.simplify(select);
        initiallyExp = visitor.simplify(initiallyExp);
        action = visitor.simplify(action);
        finallyExp = visitor.simplify(finallyExp);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        select = visitor.typeCheck(select, contextItemType);
        initiallyExp = visitor.typeCheck(initiallyExp, contextItemType);
        // The action runs with each selected item as its focus, so it is checked against the
        // select expression's item type. The other three parts see the caller's context item type.
        action = visitor.typeCheck(action, select.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        finallyExp = visitor.typeCheck(finallyExp, contextItemType);
        // Simplify, check or optimize may return a different expression object, so each result is
        // adopted again.
        adoptChildren();
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        select = visitor.optimize(select, contextItemType);
        initiallyExp = visitor.optimize(initiallyExp, contextItemType);
        action = visitor.optimize(action, select.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        finallyExp = visitor.optimize(finallyExp, contextItemType);
        adoptChildren();
        return this;
    }

    private void adoptChildren() {
        adoptChildExpression(select);
        adoptChildExpression(initiallyExp);
        adoptChildExpression(action);
        adoptChildExpression(finallyExp);
    }

    /**
     * Offers reach the select expression. The other parts set or read the parameters, whose
     * values change each time the instruction is evaluated and from one item to the next, so
     * nothing may be moved out of them: only variable inlining is offered to them. Offers to
     * ignore order are not passed on, since the order of the items matters.
     */
    protected void promoteInst(PromotionOffer offer) throws XPathException {
        if (offer.action == PromotionOffer.UNORDERED) {
            return;
        }
        select = doPromotion(select, offer);
        if (offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES) {
            initiallyExp = doPromotion(initiallyExp, offer);
            action = doPromotion(action, offer);
            finallyExp = doPromotion(finallyExp, offer);
        }
    }

    public ItemType getItemType(TypeHierarchy th) {
        // The initial expression plays no part in the result type; only the action and the
        // completion expression do.
        return Type.getCommonSuperType(action.getItemType(th), finallyExp.getItemType(th), th);
    }

    public int computeCardinality() {
        // The number of results depends on the item count and on where a break happens, so no
        // tighter cardinality is claimed.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public boolean createsNewNodes() {
        // NON_CREATIVE survives the AND only if both the action and the completion expression have
        // it. If either may create nodes, the result is true.
        return ((action.getSpecialProperties() & finallyExp.getSpecialProperties())
                & StaticProperty.NON_CREATIVE) == 0;
    }

    public Iterator<Expression> iterateSubExpressions() {
        return Arrays.asList(select, initiallyExp, action, finallyExp).iterator();
    }

    public boolean hasLoopingSubexpression(Expression child) {
        // Only the action runs once per item; the other parts run at most once per evaluation.
        return child == action;
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Every slot is tested, so an expression held in more than one slot is replaced in each.
        boolean found = false;
        if (select == original) {
            select = replacement;
            found = true;
        }
        if (initiallyExp == original) {
            initiallyExp = replacement;
            found = true;
        }
        if (action == original) {
            action = replacement;
            found = true;
        }
        if (finallyExp == original) {
            finallyExp = replacement;
            found = true;
        }
        return found;
    }

    public Expression copy() {
        // The copy goes through the constructor, so the copied children are adopted by the new
        // instruction.
        IterateInstr it = new IterateInstr(select.copy(), initiallyExp.copy(), action.copy(), finallyExp.copy());
        ExpressionTool.copyLocationInfo(this, it);
        return it;
    }

    /**
     * Set the parameters to the values of their own select expressions: a parameter of the same
     * name supplied to the containing procedure is not theirs
     * @param context the context of the containing procedure, whose stack frame holds them
     */
    public void initialize(XPathContext context) throws XPathException {
        XPathContextMajor c = context.newContext();
        c.setLocalParameters(ParameterSet.EMPTY_PARAMETER_SET);
        initiallyExp.process(c);
    }

    /**
     * Set the parameters, then evaluate the action for each selected item in a new major context
     * whose focus is that item, stopping when the action requests the saxon:break tail call;
     * when all items have been processed without a break, evaluate the completion expression.
     */
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // The parameters are set before the select expression is evaluated.
        initialize(context);
        // The action gets its own major context, with this instruction as origin and no current
        // template rule.
        XPathContextMajor c2 = context.newContext();
        c2.setOrigin(this);
        c2.setCurrentTemplateRule(null);
        // The select expression is evaluated in the caller's context, not c2, so its focus is the
        // caller's focus.
        SequenceIterator iter = select.iterate(context);
        c2.setCurrentIterator(iter);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            action.process(c2);
            // A break is detected after the action has finished for the current item, through the
            // tail call it leaves in c2.
            if (BreakInstr.isBreak(c2.getTailCallFunction())) {
                // The remaining items are never read. The completion expression is skipped, and no
                // tail call is passed to the caller.
                iter.close();
                return null;
            }
        }
        // The completion expression runs with the caller's focus, not the last selected item.
        finallyExp.process(context);
        return null;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("saxonIterate");
        out.startSubsidiaryElement("select");
        select.explain(out);
        out.endSubsidiaryElement();
        out.startSubsidiaryElement("params");
        initiallyExp.explain(out);
        out.endSubsidiaryElement();
        out.startSubsidiaryElement("action");
        action.explain(out);
        out.endSubsidiaryElement();
        out.startSubsidiaryElement("finally");
        finallyExp.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }
}
