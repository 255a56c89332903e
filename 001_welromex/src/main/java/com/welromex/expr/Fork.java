package com.welromex.expr;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * A fork instruction: each of its child actions is applied to the same input, and the results
 * are output one after the other, in the order of the children. When the input is streamed
 * (see ForkAdjunct), every child is fed the same stream of events in a single pass.
 */

public class Fork extends Instruction {

    private Expression[] children;

    /**
     * Create a fork instruction
     * @param children the actions, each of which is applied to the input
     */
    public Fork(Expression[] children) {
        this.children = children;
        for (int i = 0; i < children.length; i++) {
            // Each child is adopted so that its parent is this fork; the array is kept as
            // supplied, and getChildren returns that same array.
            adoptChildExpression(children[i]);
        }
    }

    /**
     * Get the child actions of the fork
     * @return the actions, in order
     */
    public Expression[] getChildren() {
        return children;
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        for (int i = 0; i < children.length; i++) {
            children[i] = visitor.simplify(children[i]);
            // Simplification may return a different expression, so the result is adopted again;
            // typeCheck and optimize do the same.
            adoptChildExpression(children[i]);
        }
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        for (int i = 0; i < children.length; i++) {
            children[i] = visitor.typeCheck(children[i], contextItemType);
            adoptChildExpression(children[i]);
        }
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        for (int i = 0; i < children.length; i++) {
            children[i] = visitor.optimize(children[i], contextItemType);
            adoptChildExpression(children[i]);
        }
        return this;
    }

    protected void promoteInst(PromotionOffer offer) throws XPathException {
        for (int i = 0; i < children.length; i++) {
            children[i] = doPromotion(children[i], offer);
        }
    }

    public ItemType getItemType(TypeHierarchy th) {
        if (children.length == 0) {
            return super.getItemType(th);
        }
        ItemType t = children[0].getItemType(th);
        for (int i = 1; i < children.length; i++) {
            // The item type widens child by child: for example, children giving element() and
            // text() give node().
            t = Type.getCommonSuperType(t, children[i].getItemType(th), th);
        }
        return t;
    }

    public int computeCardinality() {
        if (children.length == 0) {
            return StaticProperty.EMPTY;
        }
        int card = children[0].getCardinality();
        for (int i = 1; i < children.length; i++) {
            // The outputs of all children are concatenated, so cardinalities add: two children of
            // exactly one give one or more.
            card = Cardinality.sum(card, children[i].getCardinality());
        }
        return card;
    }

    public boolean createsNewNodes() {
        for (int i = 0; i < children.length; i++) {
            int props = children[i].getSpecialProperties();
            // One child that may create new nodes is enough to make the whole fork count as
            // creating nodes.
            if ((props & StaticProperty.NON_CREATIVE) == 0) {
                return true;
            }
        }
        return false;
    }

    public Iterator<Expression> iterateSubExpressions() {
        // Arrays.asList gives a fixed-size view, so remove on this iterator cannot change the
        // children.
        return Arrays.asList(children).iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        for (int i = 0; i < children.length; i++) {
            // Children are compared by identity, and every slot holding the original is replaced,
            // not just the first.
            if (children[i] == original) {
                children[i] = replacement;
                found = true;
            }
        }
        return found;
    }

    public Expression copy() {
        Expression[] c2 = new Expression[children.length];
        for (int i = 0; i < children.length; i++) {
            // Each child is copied, so the new fork shares no child expression with this one.
            c2[i] = children[i].copy();
        }
        Fork f = new Fork(c2);
        ExpressionTool.copyLocationInfo(this, f);
        return f;
    }

    /**
     * Apply each action in turn to the input, writing the results to the current output
     */
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        for (int i = 0; i < children.length; i++) {
            // Every child runs on the same context, so all of them see the same input, and their
            // results are written in child order.
            children[i].process(context);
        }
        return null;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("fork");
        for (int i = 0; i < children.length; i++) {
            children[i].explain(out);
        }
        out.endElement();
    }
}
