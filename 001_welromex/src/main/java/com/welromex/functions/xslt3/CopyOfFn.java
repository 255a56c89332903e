package com.welromex.functions.xslt3;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Implements the XSLT 3.0 function copy-of($node?), which returns a deep copy of the node
 * (the context item if the argument is omitted), as xsl:copy-of would with copy-namespaces="yes"
 * and validation="preserve".
 */

public class CopyOfFn extends SystemFunction {

    /**
     * Supplies the context item when the argument is omitted, so argument[0] always exists at
     * evaluation time.
     */
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        useContextItemAsDefault(visitor);
        return super.simplify(visitor);
    }

    /**
     * Not evaluated at compile time: each call creates new nodes
     */

    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    /**
     * Each call creates new nodes, so calls are not moved out of loops or shared
     */

    public int computeSpecialProperties() {
        return super.computeSpecialProperties() & ~StaticProperty.NON_CREATIVE;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return deepCopy(argument[0], context);
    }

    /**
     * Make a deep copy of the node selected by an expression, using the copy-of instruction
     * @param select the expression that selects the node
     * @param context the dynamic context
     * @return the copy, or null if the expression selects nothing
     * @throws XPathException if the copy fails
     */

    static Item deepCopy(Expression select, XPathContext context) throws XPathException {
        // true copies namespaces and PRESERVE keeps type annotations, matching
        // copy-namespaces="yes" and validation="preserve"; no schema type is given.
        CopyOf copier = new CopyOf(select, true, Validation.PRESERVE, null, false);
        return copier.evaluateItem(context);
    }
}
