/*
 * Abstract base for expressions that only contribute to a pending update list. It always reports
 * itself as updating, with a fixed cardinality and an external-object item type. Each of its three
 * direct evaluation methods throws, so subclasses supply their effect through
 * evaluatePendingUpdates instead.
 */
package com.welromex.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * An expression that is always an updating expression. Such an expression cannot be evaluated
 * directly; it contributes to a pending update list instead.
 */
public abstract class BasicUpdatingExpression extends Expression {

    /**
     * Final, so no subclass can declare itself non-updating; CopyModifyExpression relies on this
     * flag to reject updating return clauses with XUST0001.
     */
    @Override
    public final boolean isUpdatingExpression() {
        return true;
    }

    @Override
    public int computeCardinality() {
        return 16384;
    }

    /**
     * A new ExternalObjectType over Object is built on every call, using the configuration of the
     * supplied hierarchy.
     */
    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return new ExternalObjectType(Object.class, th.getConfiguration());
    }

    /**
     * All three direct evaluation routes fail with an unchecked exception rather than an
     * XPathException, so the failure carries no XPath error code or location.
     */
    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    @Override
    public void process(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }
}
