package com.welromex.extra;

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
import net.sf.saxon.instruct.GlobalParam;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
 * A filter expression whose base is a reference to a variable and whose filter is an atomic
 * comparison. This improves performance if many successive filters are applied to the same "base"
 * <p>
 * The implementation builds indexes on the base value so that filtering does not need to scan the whole sequence.</p>
 */
public final class IndexedFilterExpression extends Expression implements ContextSwitchingExpression {

    /**
     * The variable whose value is searched. iterate() may store an IndexedValue back into that
     * variable, so later evaluations reuse the indexes it has already built.
     */
    private VariableReference start;
    private ComparisonExpression filter;
    /**
     * Chooses which operand of the filter is the "use" expression, evaluated against base items.
     * The other operand supplies the search values. getUseExpression, getSearchExpression and
     * iterate() all pick operands by this flag and must stay in step.
     */
    private boolean indexFirstOperand;

    /**
     * Create an indexed filter expression
     * @param start the start expression (the value being searched)
     * @param filter a comparison expression one of whose operands is evaluated against
     * the items of the value being searched
     * @param indexFirstOperand true if the first operand of the comparison supplies
     * the indexed value, false if the second operand is supplying the indexed value
     */

    public IndexedFilterExpression(VariableReference start, ComparisonExpression filter, boolean indexFirstOperand) {
        this.start = start;
        this.filter = filter;
        this.indexFirstOperand = indexFirstOperand;
        adoptChildExpression(start);
        adoptChildExpression((Expression) filter);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return start.getItemType(th);
    }

    public VariableReference getBaseExpression() {
        return start;
    }

    public ComparisonExpression getFilter() {
        return filter;
    }

    /**
     * Get the controlling expression, that is the reference to the base variable
     * @return the expression supplying the input (the base nodes or values)
     */

    public Expression getControllingExpression() {
        return start;
    }

    /**
     * Get the controlled expression, that is the filter comparison
     * @return the filter comparison
     */

    public Expression getControlledExpression() {
        return (Expression) filter;
    }

    /**
     * Get the expression whose value is used as the key to access the index
     * @return the expression using the index
     */

    public Expression getUseExpression() {
        Expression[] ops = filter.getOperands();
        return ops[indexFirstOperand ? 0 : 1];
    }

    /**
     * Get the expression supplying the values that are searched for in the index
     * @return the search expression
     */

    public Expression getSearchExpression() {
        Expression[] ops = filter.getOperands();
        return ops[indexFirstOperand ? 1 : 0];
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        Expression start2 = visitor.typeCheck(start, contextItemType);
        // The filter is type-checked with the base item type as its context item, because the use
        // operand is evaluated against each base item.
        Expression filter2 = visitor.typeCheck((Expression) filter, start2.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        if (start2 == start && filter2 == filter) {
            return this;
        }
        // don't replace the filter with an expression of a different type
        if (start2 instanceof VariableReference) {
            if (filter2 instanceof ComparisonExpression) {
                start = (VariableReference)start2;
                filter = (ComparisonExpression)filter2;
            }
        }    
        return this;
    }

    /**
     * Perform optimisation: nothing further is done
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
        // indexFirstOperand is passed through unchanged, so the copy indexes the same operand.
        return new IndexedFilterExpression((VariableReference)start.copy(), (ComparisonExpression)((Expression) filter).copy(), indexFirstOperand);
    }

    /**
     * Handle promotion offers, that is, non-subscript expressions that a child expression is offering
     * to the parent, for example an expression that is constant during repeated evaluation.
     *
     * @param offer promotion offer, describing the promotion mode and in scope variables
     * @return the promoted expression
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer accepts this whole expression, its result replaces this one and neither
        // child is visited.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            // The base always receives the offer. The filter is looping (see
            // hasLoopingSubexpression) and receives only the two actions tested below.
            start = (VariableReference)doPromotion(this, start, offer);
            // only these promotion actions are passed on to the filter
            if (offer.action == 12
                    || offer.action == 14) {
                filter = (ComparisonExpression) doPromotion(this, (Expression) filter, offer);
            }
        }
        return this;
    }

    /**
     * Get the immediate subexpressions of this expression
     *
     * @return an iterator containing the subexpressions
     */

    public Iterator<Expression> iterateSubExpressions() {
        return new PairIterator(start, filter);
    }

    /**
     * Get the subexpressions evaluated with the same focus as this expression
     */

    public Iterator<Expression> iterateSameFocusSubExpressions() {
        // Only the base is evaluated with this expression's focus. The filter takes base items as
        // its focus.
        return new MonoIterator(start);
    }

    public boolean hasLoopingSubexpression(Expression child) {
        // Marks the filter as evaluated repeatedly, once per base item.
        return child == filter;
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original    the original subexpression
     * @param replacement    the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Both fields are tested, so a child object held in both places is replaced in both. The
        // casts throw ClassCastException unless the replacement has the field's type.
        boolean found = false;
        if (start == original) {
            start = (VariableReference) replacement;
            found = true;
        }
        if (filter == original) {
            filter = (ComparisonExpression) replacement;
            found = true;
        }
        return found;
    }

    /**
     * Compute the static cardinality of this expression
     */

    public int computeCardinality() {
        // The filter may select none, some or all base items, so this is always zero-or-more.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * Compute the special properties of this expression
     */

    public int computeSpecialProperties() {
        // Properties come from the base reference alone. The filter contributes none.
        return start.getSpecialProperties();
    }

    /**
     * Equality compares only the base and the filter, matching hashCode. indexFirstOperand is not
     * compared.
     */
    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            final IndexedFilterExpression f = (IndexedFilterExpression) other;
            return start.equals(f.start) && filter.equals(f.filter);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return "IndexedFilterExpression".hashCode() + start.hashCode() + filter.hashCode();
    }


    public SequenceIterator iterate(XPathContext context) throws XPathException {

        ValueRepresentation base = start.evaluateVariable(context);
        // An empty base yields an empty result without building an index or evaluating the search
        // operand.
        if (base instanceof EmptySequence) {
            return EmptyIterator.getInstance();
        }
        if (!(base instanceof IndexedValue)) {
            // the base value is not yet indexable: build an indexed value from it now
            Binding binding = start.getBinding();
            // For a function parameter, the indexed value is written back to its local slot so
            // later evaluations within the same call reuse its indexes.
            if (binding instanceof UserFunctionParameter) {
                IndexedValue iv = new IndexedValue(Value.asValue(base).iterate());
                context.setLocalVariable(binding.getLocalSlotNumber(), iv);
                base = iv;
            } else if (binding instanceof GlobalParam) {
                IndexedValue iv = new IndexedValue(Value.asValue(base).iterate());
                context.getController().getBindery().assignGlobalVariable((GlobalParam)binding, iv);
                base = iv;
            } else {
                // Any other binding is reported on standard error and indexed for this evaluation
                // only. Nothing is stored, so the index is built again on every call.
                System.err.println("*** Internal problem: Base value for indexed filter is not indexable ("+
                        binding.getClass().getName() + ")");
                System.err.println("    Filter at line " + getLineNumber() + " of " + getSystemId());
                if (binding instanceof SourceLocator) {
                    System.err.println("    Binding at line " + ((SourceLocator)binding).getLineNumber() + " of " + ((SourceLocator)binding).getSystemId());
                } 
                System.err.println(this);
                base = new IndexedValue(Value.asValue(base).iterate());
            }
        }
        IndexedValue startValue = (IndexedValue) base;
        // An indexed value with no items also returns empty before the search operand is
        // evaluated.
        if (startValue.getLength() == 0) {
            return EmptyIterator.getInstance();
        }
        Expression[] ops = filter.getOperands();
        Expression use = ops[indexFirstOperand ? 0 : 1];
        Expression search = ops[indexFirstOperand ? 1 : 0];
        AtomicComparer comparer = filter.getAtomicComparer();
        // The comparer is rebound to the current context on every evaluation rather than kept.
        comparer = comparer.provideContext(context);
        SequenceIterator values = search.iterate(context);
        // firstOnly is false, so every matching base item is returned. The untyped-conversion flag
        // comes from the comparison itself.
        return startValue.findItems(use, values, filter.convertsUntypedToOther(), false, comparer, context);
    }

    /**
     * Determine which aspects of the context the expression depends on. The result is
     * a bitwise-or of the constants XPathContext.VARIABLES, XSLT_CONTEXT, CURRENT_NODE,
     * CURRENT_GROUP, etc. Focus dependencies of the filter are excluded.
     */

    public int computeDependencies() {
        return start.getDependencies() | (((Expression) filter).getDependencies() & 0x3e1);
    }

    /**
     * Diagnostic print of expression structure. The expression is written to the supplied
     * expression presenter
     * @param out the expression presenter used to display the structure
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedFilter");
        // Records which comparison operand supplies the indexed value.
        out.emitAttribute("use", indexFirstOperand ? "left" : "right");
        start.explain(out);
        ((Expression) filter).explain(out);
        out.endElement();
    }



}
