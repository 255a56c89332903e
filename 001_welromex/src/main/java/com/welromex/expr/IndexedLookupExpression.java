package com.welromex.expr;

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
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Value;

/**
 * An expression that results in a test whether any item in a sequence matches a given condition
 */

public final class IndexedLookupExpression extends Expression {

    private VariableReference base; // the base to which the search is applied
    private Expression  lookup; // the lookup
    private Expression use;     // - corresponding expression used to index the base
    private AtomicComparer comparer;    // the comparer to be used

    /**
     * Construct an "indexed lookup" expression
     *
     * @param base        the base document or element to be searched
     * @param lookup      the expression that identifies the index entry
     * @param comparer    an AtomicComparer used to compare values - including any
     *                    collation etc used
     */

    public IndexedLookupExpression(VariableReference base, Expression lookup, AtomicComparer comparer) {
        this.base = base;
        this.lookup = lookup;
        // Each base item is indexed by its own atomized value.
        use = new Atomizer(new ContextItemExpression());
        this.comparer = comparer;
        adoptChildExpression(base);
        adoptChildExpression(lookup);
        // The bound global variable is flagged as indexed. The same check is repeated wherever
        // base is reassigned (promote, replaceSubExpression) so that the flag follows the current
        // variable.
        if (base.getBinding() instanceof GlobalVariable && !((GlobalVariable)base.getBinding()).isIndexedVariable()) {
            ((GlobalVariable)base.getBinding()).setIndexedVariable();
        }
    }

    /**
     * Get the item type of the items returned by evaluating this expression
     *
     * @return the item type
     */

    public ItemType getItemType(TypeHierarchy th) {
        // The result is a single boolean: whether any base item matches a lookup value.
        return BuiltInAtomicType.BOOLEAN;
    }

    /**
     * Get the base expression (the base document or element being searched)
     * @return the baseexpression
     */

    public Expression getBaseExpression() {
        return base;
    }

    /**
     * Get the lookup expression (the key value being searched for)
     * @return the lookup expression
     */

    public Expression getLookup() {
        return lookup;
    }

    /**
     * Get the lookup expression (the key value being searched for). The supplied
     * expression, if evaluated with the given context item, returns the set of keys
     * that should be mapped
     *
     * @return the lookup expression
     */

    public Expression getLookupExpression() {
        return lookup;
    }

    /**
     * Get the comparer used for comparing values
     *
     * @return the comparer
     */

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    /**
     * Simplify the expression
     *
     * @param visitor the expression visitor
     * @throws net.sf.saxon.trans.XPathException
     *          if an error is encountered
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        // Only the internal use expression is simplified; base and lookup are left as they are.
        use = visitor.simplify(use);
        return this;
    }

    /**
     * Type-check the expression
     *
     * @param visitor     the expression visitor
     * @param contextItemType the type of the context item
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    /**
     * Optimize the expression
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
        // The comparer is handed to the copy as it is; only base and lookup are copied.
        return new IndexedLookupExpression(
                (VariableReference)base.copy(), lookup.copy(), comparer);
    }

    /**
     * Handle promotion offers, that is, non-local tree rewrites.
     * @param offer The type of rewrite being offered
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            // The cast requires the promoted base to still be a VariableReference.
            base = (VariableReference)doPromotion(base, offer);
            if (base.getBinding() instanceof GlobalVariable && !((GlobalVariable)base.getBinding()).isIndexedVariable()) {
                ((GlobalVariable)base.getBinding()).setIndexedVariable();
            }
            lookup = doPromotion(lookup, offer);
            return this;
        }
    }

    /**
     * Iterate over the subexpressions within this expression
     *
     * @return an iterator containing the subexpressions
     */

    public Iterator<Expression> iterateSubExpressions() {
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
        boolean found = false;
        if (base == original) {
            // The replacement must be a VariableReference or the cast fails.
            base = (VariableReference)replacement;
            if (base.getBinding() instanceof GlobalVariable && !((GlobalVariable)base.getBinding()).isIndexedVariable()) {
                ((GlobalVariable)base.getBinding()).setIndexedVariable();
            }
            found = true;
        }
        if (lookup == original) {
            lookup = replacement;
            found = true;
        }
        return found;
    }

    /**
     * Get the static cardinality of the expression
     */

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    /**
     * Compute the static properties of this expression (other than its type).
     * @return the special properties, as a bit-significant integer
     */

    public int computeSpecialProperties() {
        return base.getSpecialProperties();
    }

    public boolean equals(Object other) {
        if (other instanceof IndexedLookupExpression) {
            IndexedLookupExpression f = (IndexedLookupExpression)other;
            // hashCode uses the same two fields, so equal expressions hash alike.
            return base.equals(f.base)
                    && lookup.equals(f.lookup);
        }
        return false;
    }

    /**
     * get HashCode for comparing two expressions.
     */

    public int hashCode() {
        return "IndexedLookupExpression".hashCode() +
                base.hashCode()  + lookup.hashCode();
    }

    /**
     * Evaluate the expression
     *
     * @param context the dynamic evaluation context
     */

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // The local variable shadows the field, so the field is reached through this.base below.
        ValueRepresentation base = this.base.evaluateVariable(context);

        // In the case of a function parameter, the argument may not have been indexed
        if (!(base instanceof IndexedValue)) {
            Binding binding = this.base.getBinding();
            if (binding instanceof UserFunctionParameter) {
                IndexedValue iv = new IndexedValue(Value.asValue(base).iterate());
                // Storing the wrapped value in the parameter's slot lets later evaluations in this
                // frame reuse it and its index.
                context.setLocalVariable(binding.getLocalSlotNumber(), iv);
                base = iv;
            } else {
                // Every other binding, global variables included, gets a temporary IndexedValue
                // that is not stored. Its index is therefore rebuilt on every evaluation.
                context.getConfiguration().getStandardErrorOutput().println(
                        "*** Recovering from internal error: Base value for indexed lookup is not indexable (" +
                        binding.getClass().getName() + ')');
                base = new IndexedValue(Value.asValue(base).iterate());
            }
        }
        IndexedValue startValue = (IndexedValue)base;
        SequenceIterator values = lookup.iterate(context);

        // firstOnly is true because only the existence of a match matters. Untyped values are
        // converted to the type of the other operand.
        SequenceIterator result = startValue.findItems(
                use, values, true, true, comparer.provideContext(context), context);

        // A single matching item is enough to make the result true.
        return (result.next() != null);
    }

    /**
     * Evaluate as an expression, returning the effective boolean value as a boolean item.
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Boolean result through the same path as effectiveBooleanValue.
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public int computeDependencies() {
        return base.getDependencies() | lookup.getDependencies();
    }

    /**
     * Diagnostic print of expression structure. The abstract expression tree
     * is written to the supplied output destination.
     */

    public void explain(ExpressionPresenter destination) {
        destination.startElement("indexedLookup");
        base.explain(destination);
        lookup.explain(destination);
        destination.endElement();
    }

}
