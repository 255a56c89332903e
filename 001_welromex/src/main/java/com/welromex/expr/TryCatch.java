package com.welromex.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A try/catch expression: the value of the try expression, or, if its evaluation fails with a
 * dynamic error, the value of the first catch expression whose name test matches the error code.
 */
public class TryCatch extends Expression {

    private Expression tryExpr;
    /**
     * Clauses are tried in the order they were added, and the first match wins. With no clauses,
     * every error is thrown again.
     */
    private List<CatchClause> catchClauses = new ArrayList<CatchClause>();

    private static class CatchClause {
        QNameTest nameTest;
        Expression catchOp;
    }

    /**
     * Create a try/catch expression
     *
     * @param tryExpr the expression whose errors are caught
     */

    public TryCatch(Expression tryExpr) {
        this.tryExpr = tryExpr;
        // The try expression becomes a child of this expression, so tree walks reach it through
        // this parent.
        adoptChildExpression(tryExpr);
    }

    /**
     * Add a catch clause. Clauses are tried in the order they are added.
     *
     * @param test      the test that the error code must match
     * @param catchExpr the expression evaluated when the test matches
     */

    public void addCatchExpression(QNameTest test, Expression catchExpr) {
        CatchClause clause = new CatchClause();
        clause.nameTest = test;
        clause.catchOp = catchExpr;
        catchClauses.add(clause);
        adoptChildExpression(catchExpr);
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        try {
            tryExpr = visitor.simplify(tryExpr);
        } catch (XPathException err) {
            tryExpr = keepForRunTime(err);
        }
        // Only errors in the try expression are deferred. Any error from a catch expression is
        // thrown here at once.
        for (CatchClause clause : catchClauses) {
            clause.catchOp = visitor.simplify(clause.catchOp);
        }
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        try {
            tryExpr = visitor.typeCheck(tryExpr, contextItemType);
        } catch (XPathException err) {
            tryExpr = keepForRunTime(err);
        }
        for (CatchClause clause : catchClauses) {
            clause.catchOp = visitor.typeCheck(clause.catchOp, contextItemType);
        }
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        try {
            tryExpr = visitor.optimize(tryExpr, contextItemType);
        } catch (XPathException err) {
            tryExpr = keepForRunTime(err);
        }
        for (CatchClause clause : catchClauses) {
            clause.catchOp = visitor.optimize(clause.catchOp, contextItemType);
        }
        return this;
    }

    /**
     * A dynamic error raised while the try expression is processed at compile time, as when the
     * library folds a constant, is raised again at run time, where the catch clauses see it. Static
     * and type errors are reported at once.
     */
    private Expression keepForRunTime(XPathException err) throws XPathException {
        if (err.isReportableStatically()) {
            throw err;
        }
        Expression error = new ErrorExpression(err);
        // The error expression takes the place of the failed try expression as this expression's
        // child.
        adoptChildExpression(error);
        return error;
    }

    /**
     * Only offers that cannot move an expression out of the try are passed on; anything lifted out
     * would escape the catch.
     */
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // Other offers are dropped, so nothing inside is moved at all.
        if (offer.action == PromotionOffer.UNORDERED
                || offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES
                || offer.action == PromotionOffer.REPLACE_CURRENT) {
            tryExpr = doPromotion(tryExpr, offer);
            for (CatchClause clause : catchClauses) {
                clause.catchOp = doPromotion(clause.catchOp, offer);
            }
        }
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        ItemType type = tryExpr.getItemType(th);
        for (CatchClause clause : catchClauses) {
            type = Type.getCommonSuperType(type, clause.catchOp.getItemType(th), th);
        }
        return type;
    }

    protected int computeCardinality() {
        // An exactly-one try with an empty catch gives zero-or-one.
        int card = tryExpr.getCardinality();
        for (CatchClause clause : catchClauses) {
            card = Cardinality.union(card, clause.catchOp.getCardinality());
        }
        return card;
    }

    public Iterator<Expression> iterateSubExpressions() {
        List<Expression> list = new ArrayList<Expression>(catchClauses.size() + 1);
        list.add(tryExpr);
        for (CatchClause clause : catchClauses) {
            list.add(clause.catchOp);
        }
        return list.iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (tryExpr == original) {
            tryExpr = replacement;
            found = true;
        }
        for (CatchClause clause : catchClauses) {
            if (clause.catchOp == original) {
                clause.catchOp = replacement;
                found = true;
            }
        }
        return found;
    }

    public Expression copy() {
        // Rebuilding through the constructor and addCatchExpression makes the copies children of
        // the new expression and keeps the clause order. The name tests are shared.
        TryCatch t2 = new TryCatch(tryExpr.copy());
        for (CatchClause clause : catchClauses) {
            t2.addCatchExpression(clause.nameTest, clause.catchOp.copy());
        }
        return t2;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // The single item is taken from the fully evaluated result, so an error is caught before
        // the item is returned.
        return Value.asItem(evaluate(context));
    }

    /**
     * The try expression is evaluated in full here, so that any error it raises is caught here and
     * not later, when the caller reads the result.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return Value.asIterator(evaluate(context));
    }

    private net.sf.saxon.om.ValueRepresentation evaluate(XPathContext context) throws XPathException {
        try {
            // Reading every item here means an error raised by the last item is still caught. A
            // lazy iterator would raise it after this method has returned.
            return SequenceExtent.makeSequenceExtent(tryExpr.iterate(context));
        } catch (XPathException err) {
            StructuredQName code = err.getErrorCodeQName();
            if (code == null) {
                // An error with no code is matched as err:FOER0000, so only a clause whose name
                // test matches that code catches it.
                code = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "FOER0000");
            }
            for (CatchClause clause : catchClauses) {
                // Later clauses are not tried once one matches.
                if (clause.nameTest.matches(code)) {
                    // the catch clause runs with the caught error as the current exception
                    XPathContextMinor c2 = context.newMinorContext();
                    c2.setCurrentException(err);
                    // The catch result is also read in full. An error it raises is not offered to
                    // the remaining clauses and leaves this expression.
                    return SequenceExtent.makeSequenceExtent(clause.catchOp.iterate(c2));
                }
            }
            // No clause matched, so the same exception object is thrown unchanged.
            throw err;
        }
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("try");
        tryExpr.explain(out);
        for (CatchClause clause : catchClauses) {
            out.startElement("catch");
            out.emitAttribute("err", clause.nameTest.toString());
            clause.catchOp.explain(out);
            out.endElement();
        }
        out.endElement();
    }
}
