package com.welromex.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.EmptySequenceTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A saxon:continue instruction: gives new values to the parameters of the containing
 * saxon:iterate for the next iteration. Each actual parameter carries the slot number of the
 * iteration parameter that it sets.
 */

public class NextIteration extends Instruction {

    /**
     * Starts empty, so a continue with no parameters leaves every iteration parameter unchanged
     * and both loops in processLeavingTail do nothing.
     */
    private WithParam[] actualParams = new WithParam[0];

    public NextIteration() {
    }

    /**
     * Set the new values of the iteration parameters
     * @param actualParams one with-param for each parameter that changes, whose slot number is
     * that of the parameter
     */
    public void setParameters(WithParam[] actualParams) {
        this.actualParams = actualParams;
        // Each with-param becomes a child of this instruction, so tree walks and rewrites reach it
        // through this parent.
        for (int i = 0; i < actualParams.length; i++) {
            adoptChildExpression(actualParams[i]);
        }
    }

    /**
     * Get the new values of the iteration parameters
     * @return the with-params
     */
    public WithParam[] getParameters() {
        return actualParams;
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        WithParam.simplify(actualParams, visitor);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        WithParam.typeCheck(actualParams, visitor, contextItemType);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        WithParam.optimize(visitor, actualParams, contextItemType);
        return this;
    }

    protected void promoteInst(PromotionOffer offer) throws XPathException {
        WithParam.promoteParams(this, actualParams, offer);
    }

    public ItemType getItemType(TypeHierarchy th) {
        // Nothing is ever written to the result; the only effect is on the parameter slots.
        return EmptySequenceTest.getInstance();
    }

    public int computeCardinality() {
        return StaticProperty.EMPTY;
    }

    /**
     * The instruction changes the parameters of the iteration that contains it, so it must not
     * be removed or moved by the optimizer although it returns nothing
     */
    public int computeSpecialProperties() {
        return super.computeSpecialProperties() | StaticProperty.HAS_SIDE_EFFECTS;
    }

    public Iterator<Expression> iterateSubExpressions() {
        List<Expression> list = new ArrayList<Expression>(actualParams.length);
        WithParam.getXPathExpressions(actualParams, list);
        return list.iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        return WithParam.replaceXPathExpression(actualParams, original, replacement);
    }

    public Expression copy() {
        NextIteration n = new NextIteration();
        // The copied with-params keep their slot numbers, so the copy still writes the same
        // iteration parameters.
        n.setParameters(WithParam.copy(actualParams));
        ExpressionTool.copyLocationInfo(this, n);
        return n;
    }

    /**
     * Evaluate all the new values first, so that each is computed from the values of the
     * current iteration, then assign them to the slots of the iteration parameters
     */
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // With $a := $b and $b := $a, a single pass would set both to the old $b. Two passes swap
        // them.
        ValueRepresentation[] values = new ValueRepresentation[actualParams.length];
        for (int i = 0; i < actualParams.length; i++) {
            values[i] = actualParams[i].getSelectValue(context);
        }
        // Writing starts only after every value is computed, so no select expression sees a value
        // from the next iteration.
        for (int i = 0; i < actualParams.length; i++) {
            context.setLocalVariable(actualParams[i].getSlotNumber(), values[i]);
        }
        // No tail call is left for the caller to run.
        return null;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("saxonContinue");
        WithParam.displayExpressions(actualParams, out);
        out.endElement();
    }
}
