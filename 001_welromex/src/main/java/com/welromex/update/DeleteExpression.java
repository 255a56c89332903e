/*
 * Implements the XQuery Update delete expression. A single target expression is carried through
 * simplify, typeCheck, optimize and promote. At run time, each node the target yields becomes a
 * DeleteAction added to the pending update list. typeCheck requires a node sequence and reports
 * XUTY0007 otherwise; at run time, parentless nodes are skipped and non-MutableNodeInfo nodes fail
 * with SXUP0081. Nothing is deleted here, because DeleteAction.apply does the deletion when the
 * list is applied.
 */
package com.welromex.update;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the delete expression in XQuery Update
 */
public class DeleteExpression extends BasicUpdatingExpression {

    /**
     * The only subexpression; each compile pass replaces it with whatever the visitor returns.
     */
    private Expression targetExpression;

    /**
     * Create a delete expression
     *
     * @param target expression returning the nodes to be deleted.
     */

    public DeleteExpression(Expression target) {
        targetExpression = target;
    }

    @Override
    public Iterator<Expression> iterateSubExpressions(){
        // MonoIterator exposes just the target, so tree walks see exactly one child.
        return new MonoIterator(targetExpression);
    }


    /**
     * Simplify the target expression
     *
     * @return the expression after suitably simplification
     * @throws net.sf.saxon.trans.XPathException
     *          if static error detected
     */

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        // The role names the delete operand, so a failing static check reports XUTY0007 instead of
        // the generic type error code.
        RoleLocator role = new RoleLocator(RoleLocator.UPDATING_EXPR, "delete", 0);
        role.setErrorCode("XUTY0007");
        // The checker may return a different expression than it was given, so the target field is
        // reassigned with its result.
        targetExpression = TypeChecker.staticTypeCheck(targetExpression, SequenceType.NODE_SEQUENCE, false, role, visitor);
        return this;
    }

    /**
     * Optimize the target expression
     *
     * @return the expression after optimization
     * @throws net.sf.saxon.trans.XPathException
     *          if static error detected
     */

    @Override
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        return this;
    }

    @Override
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes over this whole expression, the replacement is returned; otherwise
        // the offer is pushed down into the target.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            targetExpression = doPromotion(targetExpression, offer);
            return this;
        }
    }


    @Override
    public Expression copy() {
        // The target is copied as well, so the clone does not share the subtree with this
        // expression.
        return new DeleteExpression(targetExpression.copy());
    }

    
    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("delete");
        targetExpression.explain(out);
        out.endElement();
    }

    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {

        // Nodes are pulled one at a time, so any nodes before a failing one have already been
        // added to the list when the error is thrown.
        SequenceIterator iter = targetExpression.iterate(context);
        while (true) {
            NodeInfo node = (NodeInfo) iter.next();
            if (node == null) {
                break;
            }
            // Checked here so that a non-updateable node yields an XPathException with a code and
            // a location, instead of the IllegalArgumentException thrown by DeleteAction's
            // constructor.
            if (!(node instanceof MutableNodeInfo)) {
                XPathException err = new XPathException("Node to be deleted is not an updateable node", "SXUP0081");
                err.setLocator(this);
                throw err;
            }
            if (node.getParent() == null) {
                // If the target of a delete expression is a parentless node, the delete has no effect
                continue;
            }
            // Errors raised while building or adding the action are given this expression's
            // location and the dynamic context, where those are not already set.
            try {
                DeleteAction action = new DeleteAction(node);
                // The originator links the action back to this expression.
                action.setOriginator(this);
                ((PendingUpdateListImpl)pul).add(action);
            } catch (XPathException e) {
                e.maybeSetLocation(this);
                e.maybeSetContext(context);
                throw e;
            }
        }
    }


}
