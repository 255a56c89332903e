package com.welromex.update;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.evpull.EventIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * CopyModifyExpression is a representation of the expression (copy...modify...return...)
 */

public class CopyModifyExpression extends Expression {

    private Expression updateExp;
    private Expression returnExp;
    /**
     * Null until setCopyBindings is called; copy(), explain() and doUpdates dereference it, so it
     * must be set before any of them runs.
     */
    private Expression copyBindings;
    private int validationMode;

    /**
     * Create the copy...modify...return expression
     * @param updateExp the modify clause
     * @param returnExp the return clause
     * @param validationMode the validation mode used when applying the updates
     */

    public CopyModifyExpression(Expression updateExp, Expression returnExp, int validationMode) {
        this.updateExp = updateExp;
        this.returnExp = returnExp;
        this.validationMode = validationMode;
    }

    /**
     * Set the copy bindings, that is the contents of the copy clause: an expression that returns
     * the copied nodes
     * @param exp the copy bindings
     */

    public void setCopyBindings(Expression exp) {
        copyBindings = exp;
    }

    @Override
    public int computeCardinality() {
        // The whole expression yields exactly what the return clause yields once the updates are
        // applied, so cardinality and type come from returnExp.
        return returnExp.getCardinality();
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return returnExp.getItemType(th);
    }

    @Override
    public boolean isUpdatingExpression() {
        // Not itself updating: the updates are applied at once to the copies, so this expression
        // can appear where updating expressions are not allowed.
        return false;
    }

    @Override
    public Iterator<Expression> iterateSubExpressions(){
        Expression[] sub = {updateExp, returnExp, copyBindings};
        return Arrays.asList(sub).iterator();
    }

    @Override
    public void checkForUpdatingSubexpressions() throws XPathException {
        if (!ExpressionTool.isAllowedInUpdatingContext(updateExp)) {
            throw new XPathException(
            		"Expression in modify clause must be an updating expression (or () or error())",
            		"XUST0002");
        }
        if (returnExp.isUpdatingExpression()) {
            throw new XPathException(
            		"Expression in return clause must not be an updating expression",
            		"XUST0001");
        }
    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (original==returnExp) {
            returnExp = replacement;
            return true;
        }
        if (original==copyBindings) {
            copyBindings = replacement;
            return true;
        }
        return false;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        copyBindings = visitor.simplify(copyBindings);
        updateExp = visitor.simplify(updateExp);
        returnExp = visitor.simplify(returnExp);
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        copyBindings = visitor.typeCheck(copyBindings, contextItemType);
        updateExp = visitor.typeCheck(updateExp, contextItemType);
        returnExp = visitor.typeCheck(returnExp, contextItemType);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        copyBindings = visitor.optimize(copyBindings, contextItemType);
        updateExp = visitor.optimize(updateExp, contextItemType);
        returnExp = visitor.optimize(returnExp, contextItemType);
        return this;
    }

    @Override
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes the whole expression, its replacement is used; otherwise the offer is
        // pushed down into each clause.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            updateExp = doPromotion(updateExp, offer);
            returnExp = doPromotion(returnExp, offer);
            copyBindings = doPromotion(copyBindings, offer);
            return this;
        }
    }

    @Override
    public Expression copy() {
        // The constructor does not take the copy clause, so it is copied and set separately.
        CopyModifyExpression exp = new CopyModifyExpression(updateExp.copy(), returnExp.copy(), validationMode);
        exp.setCopyBindings(copyBindings.copy());
        return exp;
    }
    
    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("copyModify");
        out.startElement("copyBindings");
        copyBindings.explain(out);
        out.endElement();
        out.startElement("modify");
        updateExp.explain(out);
        out.endElement();
        out.startElement("return");
        returnExp.explain(out);
        out.endElement();
        out.endElement();
    }

    @Override
    public SequenceIterator iterate(XPathContext c) throws XPathException {
        // Every evaluation path applies the updates first, so the return clause sees the modified
        // copies.
        doUpdates(c);
        return returnExp.iterate(c);
    }

    @Override
    public Item evaluateItem(XPathContext c) throws XPathException {
        doUpdates(c);
        return returnExp.evaluateItem(c);
    }

    @Override
    public EventIterator iterateEvents(XPathContext c) throws XPathException {
        doUpdates(c);
        return returnExp.iterateEvents(c);
    }

    @Override
    public void process(XPathContext c) throws XPathException {
        doUpdates(c);
        returnExp.process(c);
    }

    /**
     * A fresh pending update list is built on every evaluation. The updates are applied after the
     * XUDY0014 check, so if the check fails no change has been made.
     */
    private void doUpdates(XPathContext c) throws XPathException {
        PendingUpdateList pul = c.getConfiguration().newPendingUpdateList();
        updateExp.evaluatePendingUpdates(c, pul);
        // check that only copied nodes are to be modified
        Set copiedNodes = new HashSet();
        // The copy clause is evaluated again here, so it must yield the same nodes that the modify
        // clause targets.
        SequenceIterator copyIter = copyBindings.iterate(c);
        while (true) {
            // A copy clause that yields a non-node item fails here with a ClassCastException.
            NodeInfo node = (NodeInfo)copyIter.next();
            if (node == null) {
                break;
            }
            copiedNodes.add(node);
        }
        // Each pending action records the root of the tree it changes, so the copy clause must
        // yield those roots. An empty list of affected trees always passes, e.g. a modify clause of ().
        if (!copiedNodes.containsAll(pul.getAffectedTrees())) {
            XPathException err = new XPathException("A node that was not created during the copy phase has been updated during the modify phase");
            err.setErrorCode("XUDY0014");
            err.setLocator(this);
            err.setXPathContext(c);
            throw err;
        }
        pul.apply(c, validationMode);

    }

}
