package com.welromex.update;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * This class handles the replace value expression, for example<br/>
 *       replace value of node $b/price with $b/price - $b/discount <br/>
 * The value of the expression is an XQuery Update "pending update list". This expression
 * does not itself do the updating; rather, it creates a list of actions to be performed
 * later.
 */

public class ReplaceValueExpression extends BasicUpdatingExpression {

    private Expression targetExpression;
    private Expression replacement;

    public ReplaceValueExpression(Expression target, Expression replacement) {
        this.targetExpression = target;
        this.replacement = replacement;
    }

    /**
     * Get the sub-expressions of this expression
     */
    @Override
    public Iterator<Expression> iterateSubExpressions() {
        return new PairIterator(targetExpression, replacement);
    }

    /**
     * Simplify the expression
     *
     * @param visitor the expression visitor
     * @return the simplified expression
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        replacement = visitor.simplify(replacement);
        return this;
    }

    /**
     * Type-check the expression.
     */

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, final ItemType contextItemType)
            throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        replacement = visitor.typeCheck(replacement, contextItemType);

        // The replacement is atomized and joined into a single string before being wrapped as a
        // text-value computation, so evaluatePendingUpdates only ever sees zero or one item and
        // reads its string value.
        replacement = QueryParser.stringify(replacement, true);
        replacement = new ValueOf(replacement, false, true);
        RoleLocator role = new RoleLocator(RoleLocator.UPDATING_EXPR, "replace", 0);
        role.setErrorCode("XUDY0027");
        // An empty target is rejected first with XUDY0027; only then is the cardinality narrowed
        // to at most one node with XUTY0008. Swapping the two checks would report an empty target
        // under the wrong error code.
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor);
        role = new RoleLocator(RoleLocator.UPDATING_EXPR, "replace", 0);
        role.setErrorCode("XUTY0008");
        // After both checks the target is known to yield exactly one node, which is what lets
        // evaluatePendingUpdates cast the result to NodeInfo without a null test.
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.OPTIONAL_NODE, false, role, visitor);
        return this;
    }

    /**
     * Perform optimisation of an expression and its subexpressions.
     * <p/>
     * <p>This method is called after all references to functions and variables have been resolved
     * to the declaration of the function or variable, and after all type checking has been done.</p>
     *
     * @param visitor         an expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     *                        The parameter is set to null if it is known statically that the context item will be undefined.
     *                        If the type of the context item is not known statically, the argument is set to
     *                        {@link net.sf.saxon.type.AnyItemType}
     * @return the original expression, rewritten if appropriate to optimize execution
     * @throws net.sf.saxon.trans.XPathException
     *          if an error is discovered during this phase
     *          (typically a type error)
     */

    @Override
    public Expression optimize(ExpressionVisitor visitor, final ItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        replacement = visitor.optimize(replacement, contextItemType);
        return this;
    }

    /**
     * Offer promotion for this subexpression. The offer will be accepted if the subexpression
     * is not dependent on the factors (e.g. the context item) identified in the PromotionOffer.
     *
     * @param offer The PromotionOffer describing the opportunity for promotion.
     * @return if a non-null value is returned, then the caller makes the substitution to this
     *         expression and then returns the result of a recursive call to promote(), since the promotion
     *         itself might allow further promotion of the substitute expression. The returned expression
     *         is not actually used. A null value is returned if the only action was to record the
     *         available choice.
     */

    @Override
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes this whole expression, the substitute is returned unchanged;
        // otherwise the offer is passed down to both operands in turn.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            targetExpression = doPromotion(targetExpression, offer);
            replacement = doPromotion(replacement, offer);
            return this;
        }
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    @Override
    public Expression copy() {
        // Both operands are copied so that later rewrites of the copy cannot alter this instance.
        return new ReplaceValueExpression(targetExpression.copy(), replacement.copy());
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("replaceValue");
        targetExpression.explain(out);
        replacement.explain(out);
        out.endElement();
    }

    // ############ The following methods are specific to XQuery Update expressions #################

    /**
     * Evaluate an updating expression, adding the results to a Pending Update List.
     * The implementation of this method for internal subclasses must avoid changing any XML nodes.
     *
     * @param context The XPath dynamic evaluation context
     * @param pul     The pending update list to which the results should be written
     * @throws XPathException if the new value is not allowed for the kind of target node,
     *                        or if the target node is not updateable
     */

    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul)
            throws XPathException {
        Item newText = replacement.evaluateItem(context);
        // A missing replacement item is treated as the empty string, which passes every check
        // below and clears the node's value.
        String newString = (newText == null ? "" : newText.getStringValue());
        NodeInfo targetNode = (NodeInfo) targetExpression.evaluateItem(context);
        XPathException err = null;
        // Elements, attributes and text nodes fall through with no check here; any constraint on
        // them is left to ReplaceValueAction.
        switch (targetNode.getNodeKind()) {
            case Type.PROCESSING_INSTRUCTION:
                if (newString.indexOf("?>") >= 0) {
                    err = new XPathException(
                            "Replacement processing instruction value cannot contain '?>'",
                            "XQDY0026");
                }
                break;
            case Type.COMMENT:
                // A check for "--" alone would miss a trailing hyphen, so "a-" is caught by the
                // endsWith test below, while "a--b" is caught here.
                if (newString.indexOf("--") >= 0) {
                    err = new XPathException(
                            "Replacement comment value cannot contain two adjacent hyphens",
                            "XQDY0072");
                } else {
                    if (newString.endsWith("-")) {
                        err = new XPathException(
                                "Replacement comment value cannot end with a hyphen",
                                "XQDY0072");
                    }
                }
                break;
            case Type.DOCUMENT:
                err = new XPathException("Cannot replace the value of a document node", "XUTY0008");
                break;
            case Type.NAMESPACE:
                err = new XPathException("Cannot replace the value of a namespace node", "XUTY0008");
                break;
        }

        // Content errors are raised before the updateability check, so an invalid value for a
        // read-only node reports the content error first.
        if (err != null) {
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }

        // Only mutable nodes can carry a pending action; this test comes after the node-kind
        // checks on purpose.
        if (!(targetNode instanceof MutableNodeInfo)) {
            XPathException er = new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            er.setLocator(this);
            throw er;
        }
        try {
            ReplaceValueAction action = new ReplaceValueAction(newString, (MutableNodeInfo) targetNode);
            action.setOriginator(this);
            ((PendingUpdateListImpl) pul).add(action);
        } catch (XPathException e) {
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }

    }

}
