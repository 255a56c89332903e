/*
 * Combines two selections into one that matches wherever either operand matches, forwarding each
 * query to both. Matching, capability and type queries merge the two operands' answers. Type
 * checking returns the first operand's error, if any, before looking at the second.
 */
package com.welromex.stream;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

/**
 * A union selection is a composite element/attribute selection which matches nodes
 * if any of its operands match
 */
public class UnionSelection implements Selection {

    private Selection first;
    private Selection second;

    public UnionSelection(Selection first, Selection second) {
        this.first = first;
        this.second = second;
    }

    public int matchesElement(int[] stack, int depth, int origin) {
        // Both operands are always evaluated and their int results are OR'ed bit by bit, so
        // results of 1 and 2 combine into 3.
        return first.matchesElement(stack, depth, origin) | second.matchesElement(stack, depth, origin);
    }

    public boolean matchesAttribute(int nameCode) throws ValidationException {
        // Short-circuits: the second operand is asked only when the first does not match, so only
        // then can it throw ValidationException.
        return first.matchesAttribute(nameCode) || second.matchesAttribute(nameCode);
    }

    public boolean canMatchAttributes() {
        return first.canMatchAttributes() || second.canMatchAttributes();
    }
    
    public boolean canMatchElementContent() {
        return first.canMatchElementContent() || second.canMatchElementContent();
    }

    public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        // A null result means no error. The second operand is checked only when the first passes,
        // so the first error found is the one returned.
        String err = first.typeCheck(visitor, contextItemType);
        if (err == null) {
            err = second.typeCheck(visitor, contextItemType);
        }
        return err;
    }

    public ItemType getItemType(TypeHierarchy th) {
        // The result is the common supertype of the two operand types, so it covers any node
        // either operand can select.
        return Type.getCommonSuperType(first.getItemType(th), second.getItemType(th), th);
    }

    public void displayExpression(ExpressionPresenter out) {
        out.startElement("union");
        first.displayExpression(out);
        second.displayExpression(out);
        out.endElement();
    }
}
