package com.welromex.extra;

import java.util.Iterator;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Value;

/**
 * A boolean lookup in which the base is a reference to a variable whose value can be indexed,
 * and the lookup expression supplies the values being searched for.
 * The expression returns true if any of the values in the base, when atomized, match a value
 * supplied by the lookup expression. The purpose of the expression is that it can make use of the index.
 */

public final class IndexedLookupExpression extends Expression {

    private VariableReference base;

    // The lookup expression is evaluated to zero or more items, which are compared to all the items available from the
    // base using the atomic comparer.

    private Expression lookup;

    // The "use" expression is what is evaluated against each item in the base sequence to find items in the index

    private Expression use;

    /**
     * Held without a dynamic context. provideContext is applied at each evaluation.
     */
    private AtomicComparer comparer;

    /**
     * Create an indexed lookup expression
     * @param base a reference to the variable whose value is indexed
     * @param lookup the expression whose result is compared to the values in the base
     * @param comparer the comparer used to compare values
     */

    public IndexedLookupExpression(VariableReference base, Expression lookup, AtomicComparer comparer) {
        this.base = base;
        this.lookup = lookup;
        // The use expression is atomization of the context item, so each base item is indexed by
        // its own atomized value. It is never adopted, listed as a subexpression, replaced, copied
        // or compared.
        this.use = new Atomizer(new ContextItemExpression());
        this.comparer = comparer;
        adoptChildExpression(base);
        adoptChildExpression(lookup);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    /**
     * Get the expression whose values are being searched. This is always a reference to a variable
     * @return the base expression (the expression whose values are being searched)
     */

    public Expression getBaseExpression() {
        return base;
    }

    /**
     * Get the expression being searched for
     * @return the expression being searched for
     */

    public Expression getLookup() {
        return lookup;
    }

    /**
     * Get the expression being searched for
     * @return the expression being searched for
     */

    public Expression getLookupExpression() {
        return lookup;
    }

    /**
     * Get the comparer used to compare values
     * @return the atomic comparer
     */

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    /**
     * Simplify an expression. This performs any context-independent rewriting
     *
     * @param visitor the expression visitor
     * @return the simplified expression
     * @throws net.sf.saxon.trans.XPathException
     *          if any dynamic error is detected
     */


    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        // Only the use expression is simplified here. Base and lookup are left as supplied.
        use = visitor.simplify(use);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType)  {
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) {
        // No action, we've done what there is to be done in simplify()
        return this;
    }

    public Expression copy() {
        // The comparer is shared between the original and the copy, not copied.
        return new IndexedLookupExpression((VariableReference)base.copy(), lookup.copy(), comparer);
    }

    /**
     * Handle promotion offers, that is, non-subscript expressions that a child expression is offering
     * to the parent, for example an expression that is constant during repeated evaluation.
     *
     * @param offer the offer, containing the nested promotion offer
     * @return the expression returned by the offer if it was accepted, otherwise this expression
     * @throws net.sf.saxon.trans.XPathException
     */

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            // Unlike IndexedFilterExpression, both children receive every promotion offer.
            base = (VariableReference)doPromotion(this, base, offer);
            lookup = doPromotion(this, lookup, offer);
            return this;
        }
    }

    /**
     * Get the immediate subexpressions of this expression
     *
     * @return an iterator containing the subexpressions
     */

    public Iterator<Expression> iterateSubExpressions() {
        // use is omitted, so tree walks never see or replace it.
        return new PairIterator(base, lookup);
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original    the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Both fields are tested. The cast throws ClassCastException if the base is replaced by
        // something other than a VariableReference.
        boolean found = false;
        if (base == original) {
            base = (VariableReference) replacement;
            found = true;
        }
        if (lookup == original) {
            lookup = replacement;
            found = true;
        }
        return found;
    }

    /**
     * Compute the static cardinality of this expression
     * @return the computed cardinality, as one of the constants {@link net.sf.saxon.expr.StaticProperty#EXACTLY_ONE},
     * {@link net.sf.saxon.expr.StaticProperty#ALLOWS_ZERO_OR_ONE}, {@link net.sf.saxon.expr.StaticProperty#ALLOWS_ONE_OR_MORE},
     * {@link net.sf.saxon.expr.StaticProperty#ALLOWS_ZERO_OR_MORE}
     */

    public int computeCardinality() {
        // boolean expressions return EXACTLY_ONE even in the case where one or more arguments are ()
        return StaticProperty.EXACTLY_ONE;
    }

    /**
     * Compute the special properties of this expression
     * @return a bit-significant value with one or more of the bits
     * {@link net.sf.saxon.expr.StaticProperty#ORDERED_NODESET},
     * {@link net.sf.saxon.expr.StaticProperty#REVERSE_DOCUMENT_ORDER},
     * {@link net.sf.saxon.expr.StaticProperty#NON_CREATIVE}
     * set if the properties are true of this expression
     */

    public int computeSpecialProperties() {
        return base.getSpecialProperties();
    }

    public boolean equals(Object other) {
        if (other instanceof IndexedLookupExpression) {
            final IndexedLookupExpression f = (IndexedLookupExpression) other;
            // Equality ignores the comparer and the use expression, matching hashCode.
            return base.equals(f.base) && lookup.equals(f.lookup);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return "IndexedLookupExpression".hashCode() + base.hashCode() + lookup.hashCode();
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // This local shadows the field. this.base is the variable reference.
        ValueRepresentation base = this.base.evaluateVariable(context);
        // There is no empty-sequence shortcut here. An empty base is still wrapped in an
        // IndexedValue.
        if (!(base instanceof IndexedValue)) {

            Binding binding = this.base.getBinding();
            // For a function parameter, the indexed value is stored back in the local slot for
            // reuse within the call.
            if (binding instanceof UserFunctionParameter) {
                IndexedValue iv = new IndexedValue(Value.asValue(base).iterate());
                context.setLocalVariable(binding.getLocalSlotNumber(), iv);
                base = iv;
            } else {
                System.err.println("*** Recovering from internal error: Base value for indexed lookup is not indexable (" +
                    binding.getClass().getName() + ")");
                base = new IndexedValue(Value.asValue(base).iterate());
            }
        }
        IndexedValue startValue = (IndexedValue) base;

        SequenceIterator values = lookup.iterate(context);
        // firstOnly is true because a single match decides the result. Untyped values are always
        // converted.
        SequenceIterator result = startValue.findItems(use, values, true, true, comparer.provideContext(context), context);
        // Any match gives true. No match, including an empty lookup sequence, gives false.
        return result.next() != null;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Always exactly one boolean, matching computeCardinality.
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    /**
     * Determine which aspects of the context the expression depends on. The result is
     * a bitwise-or of the constants XPathContext.VARIABLES, XSLT_CONTEXT, CURRENT_NODE,
     * CURRENT_GROUP, etc.
     */

    public int computeDependencies() {
        // The lookup's dependencies are included in full because it is evaluated with this
        // expression's own context.
        return base.getDependencies() | lookup.getDependencies();
    }

       /**
     * Diagnostic print of expression structure. The expression is written to the supplied
     * expression presenter
     * @param destination the expression presenter used to display the structure
     */

    public void explain(ExpressionPresenter destination) {
        destination.startElement("indexedLookup");
        base.explain(destination);
        lookup.explain(destination);
        destination.endElement();
    }



}
