package com.welromex.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * An expression whose value is a fixed function item
 */

public class FunctionItemExpression extends Expression {

    private AbstractFunctionItem value;

    /**
     * Create an expression as a wrapper around a function item
     *
     * @param value the function item
     */

    public FunctionItemExpression(AbstractFunctionItem value) {
        this.value = value;
    }

    public FunctionItem getValue() {
        return value;
    }

    public Expression simplify(ExpressionVisitor visitor) {
        return this;
    }

    /**
     * Type-check the expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Type-checking and optimizing act on the wrapped function item; the expression itself
        // never changes, so this is always returned.
        value.typeCheck(visitor, contextItemType);
        return this;
    }

    public final Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        value.optimize(visitor, contextItemType);
        return this;
    }

    /**
     * The static type is the item's own function type, which may be a precise FunctionType or the
     * generic function type.
     */
    public ItemType getItemType(TypeHierarchy th) {
        return value.getFunctionItemType();
    }

    public int computeCardinality() {
        // The value is always exactly one item, the function item.
        return StaticProperty.EXACTLY_ONE;
    }

    public int computeSpecialProperties() {
        return StaticProperty.NON_CREATIVE;
    }

    /**
     * Is this a vacuous expression as defined by the XQuery update working group?
     * A vacuous expression has no effect other than to return a value; in particular it has no updating effect.
     */

    public boolean isVacuousExpression() {
        return false;
    }

    /**
     * Copy an expression. The function item itself is shared, not copied.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        return new FunctionItemExpression(value);
    }

    /**
     * Add a representation of this expression to a PathMap. The PathMap captures a map of the nodes visited
     * by an expression in a source tree.
     *
     * @param pathMap       the PathMap to which the expression should be added
     * @param pathMapNodeSet the PathMapNodeSet to which the paths embodied in this expression should be added
     * @return the pathMapNode representing the focus established by this expression, in the case where this
     *         expression is the first operand of a filter expression or path expression
     */

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return pathMapNodeSet;
    }

    public final int getDependencies() {
        // No dependencies, because the value is fixed when the expression is built and never reads
        // the dynamic context.
        return 0;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // All evaluation modes return the same shared item, never a copy.
        return Value.asIterator(value);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return value;
    }

    public void process(XPathContext context) throws XPathException {
        context.getReceiver().append(value, 0, 0);
    }

    /**
     * Evaluate the effective boolean value of the expression
     */

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // A function item has no effective boolean value, so this always fails.
        throw new XPathException("A function item cannot be used in a boolean context");
    }

    /**
     * Evaluate the expression as a string: always fails for a function item.
     */

    public CharSequence evaluateAsString(XPathContext context) throws XPathException {
           throw new XPathException("Cannot convert a function item to a string");
    }

    public boolean equals(Object obj) {
        // Equality is by identity of the wrapped item. This stays consistent with hashCode,
        // because equal expressions hold the same object.
        return (obj instanceof FunctionItemExpression) && (((FunctionItemExpression) obj).value == value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString();
    }

    /**
     * Diagnostic print of expression structure. The abstract expression tree
     * is written to the supplied output destination.
     */

    public void explain(ExpressionPresenter out) {
        // The wrapped item writes its own details inside the functionItem element.
        out.startElement("functionItem");
        value.explain(out);
        out.endElement();
    }
}
