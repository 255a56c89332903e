package com.welromex.expr;

import java.io.PrintStream;
import java.util.Iterator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
 * A filter expression (or predicate) for which an index is to be used.
 */

public final class IndexedFilterExpression extends Expression implements ContextSwitchingExpression {

    /**
     * The variable reference is expected to evaluate to an IndexedValue; a function or global
     * parameter may still hold a plain value and is wrapped in iterate().
     */
    private VariableReference start;        // the base nodeset of the query
    private ComparisonExpression filter;    // the filter expression

    private boolean indexFirstOperand;
    // true if indexed expression is the first operand of the filter
    // expression; false if it is the second operand

    /**
     * Construct a filter expression
     *
     * @param start           the variable holding the sequence to be filtered
     * @param filter          the filter expression
     * @param indexFirstOperand true if index is on static value of LHS, false if index is on static value of RHS
     */

    public IndexedFilterExpression(VariableReference start, ComparisonExpression filter, boolean indexFirstOperand) {
        this.start = start;
        this.filter = filter;
        this.indexFirstOperand = indexFirstOperand;
        // Both children are adopted so that their parent link points at this expression.
        adoptChildExpression(start);
        adoptChildExpression((Expression)filter);
    }


    /**
     * Get the item type of the items returned by evaluating this expression
     *
     * @return the item type
     */

    public ItemType getItemType(TypeHierarchy th) {
        return start.getItemType(th);
    }

    /**
     * Get the base expression (the nodeset to which the filter is applied)
     */

    public VariableReference getBaseExpression() {
        return start;
    }

    /**
     * Get the filter (the expression used to filter the base nodeset)
     */

    public ComparisonExpression getFilter() {
        return filter;
    }

    public Expression getControllingExpression() {
        return start;
    }

    public Expression getControlledExpression() {
        return (Expression)filter;
    }

    /**
     * The use operand is the side passed to findItems as the expression defining the index. With
     * indexFirstOperand true it is operand 0, otherwise operand 1.
     */
    public Expression getUseExpression() {
        return filter.getOperands()[indexFirstOperand ? 0 : 1];
    }

    /**
     * The search operand is always the opposite operand to getUseExpression; its values are looked
     * up in the index.
     */
    public Expression getSearchExpression() {
        return filter.getOperands()[indexFirstOperand ? 1 : 0];
    }

    /**
     * Type-check the expression. The base is checked first, and the filter is checked
     * using the item type of the base as its context item type.
     *
     * @param visitor     the expression visitor
     * @param contextItemType the type of the context item
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // The base is checked first because the filter's context item type is taken from the
        // checked base.
        Expression newStart = visitor.typeCheck(start, contextItemType);
        Expression newFilter = visitor.typeCheck((Expression)filter, newStart.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        if (newStart == start && newFilter == filter) {
            return this;
        }
        // Rewritten children are kept only if they still have the types this class relies on;
        // otherwise the previous children stay in place.
        if (newStart instanceof VariableReference && newFilter instanceof ComparisonExpression) {
            start = (VariableReference)newStart;
            filter = (ComparisonExpression)newFilter;
        }

        return this;
    }

    /**
     * Optimize the expression. This implementation does nothing.
     *
     * @param visitor     the expression visitor
     * @param contextItemType the type of the context item
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }


    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        // indexFirstOperand is carried over so the copy indexes the same operand.
        return new IndexedFilterExpression(
                (VariableReference)start.copy(), (ComparisonExpression)((Expression)filter).copy(), indexFirstOperand);
    }

    /**
     * Handle promotion offers, that is, non-local tree rewrites.
     *
     * @param offer The type of rewrite being offered
     * @throws XPathException
     */

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            // The cast requires the promoted base to still be a VariableReference.
            start = (VariableReference)doPromotion(start, offer);
            // The filter takes part only in these two promotion actions; for every other action it
            // is left unchanged.
            if (offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES ||
                offer.action == PromotionOffer.REPLACE_CURRENT) {
                filter = (ComparisonExpression)doPromotion((Expression)filter, offer);
            }
            return this;
        }
    }


    /**
     * Iterate over the subexpressions within this expression
     *
     * @return an iterator containing the subexpressions
     */

    public Iterator<Expression> iterateSubExpressions() {
        return new PairIterator(start, (Expression)filter);
    }

    /**
     * Get the subexpressions for which the focus (position and size) is unchanged.
     */

    public Iterator<Expression> iterateSameFocusSubExpressions() {
        // Only the base shares this expression's focus. The filter is evaluated once per base
        // item, which is why hasLoopingSubexpression answers true for it.
        return new MonoIterator(start);
    }

    public boolean hasLoopingSubexpression(Expression child) {
        return child == filter;
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original    the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Both fields are tested. A replacement must match the type of the field it replaces or
        // the cast fails.
        boolean found = false;
        if (start == original) {
            start = (VariableReference)replacement;
            found = true;
        }
        if (filter == original) {
            filter = (ComparisonExpression)replacement;
            found = true;
        }
        return found;
    }

    /**
     * Get the static cardinality of the expression
     */

    public int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeSpecialProperties() {
        Expression base = start;
        return base.getSpecialProperties();
    }

    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression f = (IndexedFilterExpression)other;
            return start.equals(f.start)
                    && filter.equals(f.filter);
        }
        return false;
    }

    /**
     * get HashCode for comparing two expressions.
     */

    public int hashCode() {
        // Built from the same two fields that equals compares, so expressions that are equal get
        // equal hash codes.
        return "IndexedFilterExpression".hashCode() +
            start.hashCode()  + filter.hashCode();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        ValueRepresentation base = start.evaluateVariable(context);
        // An empty base cannot match anything, so no index is built.
        if (base instanceof EmptySequence) {
            return EmptyIterator.getInstance();
        }

        // In the case of a function parameter, the base may not have been indexed
        if (!(base instanceof IndexedValue)) {
            Binding binding = start.getBinding();
            // The IndexedValue is stored back in the parameter's slot so that later evaluations in
            // this frame reuse it and any index it has built.
            if (binding instanceof UserFunctionParameter) {
                IndexedValue iv = new IndexedValue(Value.asValue(base).iterate());
                context.setLocalVariable(binding.getLocalSlotNumber(), iv);
                base = iv;
            } else if (binding instanceof GlobalParam) {
                // A global parameter's value is replaced in the bindery for the same reason.
                IndexedValue iv = new IndexedValue(Value.asValue(base).iterate());
                context.getController().getBindery().assignGlobalVariable((GlobalParam)binding, iv);
                base = iv;
            } else {
                // Any other binding is reported on standard error, then a temporary IndexedValue
                // is built. It is not stored, so its index is rebuilt on every call.
                PrintStream err = context.getConfiguration().getStandardErrorOutput();
                err.println("*** Internal problem: Base value for indexed filter is not indexable (" + binding.getClass().getName() + ")");
                err.println("    Filter at line " + getLineNumber() + " of " + getSystemId());
                if (binding instanceof SourceLocator) {
                    err.println("    Binding at line " + ((SourceLocator)binding).getLineNumber() + " of " + ((SourceLocator)binding).getSystemId());
                }
                err.println(this);
                base = new IndexedValue(Value.asValue(base).iterate());
            }
        }
        IndexedValue startValue = (IndexedValue)base;
        // An empty value that is not an EmptySequence reaches this point as an IndexedValue of
        // length 0.
        if (startValue.getLength() == 0) {
            return EmptyIterator.getInstance();
        }
        Expression[] operands = filter.getOperands();
        Expression use = operands[indexFirstOperand ? 0 : 1];
        Expression valueExpression = operands[indexFirstOperand ? 1 : 0];
        AtomicComparer comparer = filter.getAtomicComparer();
        // The comparer returned by provideContext is the one passed on, not the original.
        comparer = comparer.provideContext(context);
        SequenceIterator values = valueExpression.iterate(context);

        // firstOnly is false, so every matching base item is returned, not just the first match
        // for each search value.
        return startValue.findItems(
                use, values, filter.convertsUntypedToOther(), false, comparer, context);
    }

    public int computeDependencies() {
        return start.getDependencies() |
                (((Expression)filter).getDependencies() & 0x3e1);
    }

    /**
     * Diagnostic print of expression structure. The abstract expression tree
     * is written to the supplied output destination.
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedFilter");
        out.emitAttribute("use", (indexFirstOperand ? "left" : "right"));
        start.explain(out);
        ((Expression)filter).explain(out);
        out.endElement();
    }

}
