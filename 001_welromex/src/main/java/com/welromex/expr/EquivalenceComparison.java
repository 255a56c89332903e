package com.welromex.expr;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;

/**
 * A comparison of two atomized operands under the rules of deep-equal, as used by the cases of a
 * switch expression: two empty sequences are equal, NaN equals NaN, and values that cannot be
 * compared are unequal rather than an error. Strings are compared with the default collation.
 */
public class EquivalenceComparison extends BinaryExpression {

    private String collationName;

    /**
     * Create an equivalence comparison
     *
     * @param p0 the first operand
     * @param op the operator (an equality operator)
     * @param p1 the second operand
     */

    public EquivalenceComparison(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // A collation already set, for example by copy, is kept; otherwise the default collation
        // of the static context is taken at type-check time.
        if (collationName == null) {
            collationName = visitor.getStaticContext().getDefaultCollationName();
        }
        // Both operands are atomized before the superclass type check, so deepEquals sees only
        // atomic values; an operand that is already an Atomizer is not wrapped again.
        if (!(operand0 instanceof Atomizer)) {
            operand0 = new Atomizer(operand0);
            adoptChildExpression(operand0);
        }
        if (!(operand1 instanceof Atomizer)) {
            operand1 = new Atomizer(operand1);
            adoptChildExpression(operand1);
        }
        return super.typeCheck(visitor, contextItemType);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Expression copy() {
        EquivalenceComparison c = new EquivalenceComparison(operand0.copy(), operator, operand1.copy());
        // The collation is copied so the copy compares strings the same way even if it is not
        // type-checked again.
        c.collationName = collationName;
        return c;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // A new comparer is built for each evaluation, because the collation and context come from
        // the dynamic context.
        GenericAtomicComparer comparer = new GenericAtomicComparer(context.getCollation(collationName), context);
        return DeepEqual.deepEquals(operand0.iterate(context), operand1.iterate(context), comparer,
                context.getConfiguration(), 0);
    }
}
