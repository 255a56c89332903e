package com.welromex.expr;

import com.welromex.functions.hof.FunctionType;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * An expression that calls a function item with the context item as its only argument: the value
 * of ContextCall(f) for context item x is f(x).
 */
public class ContextCall extends Expression {

    private FunctionItem function;

    /**
     * Create a call of a function item on the context item
     *
     * @param function the function to call, which must have arity one
     */

    public ContextCall(FunctionItem function) {
        this.function = function;
    }

    public ItemType getItemType(TypeHierarchy th) {
        FunctionItemType type = function.getFunctionItemType();
        // Only a FunctionType gives a precise result type; any other function item type falls back
        // to item()* here and in computeCardinality.
        if (type instanceof FunctionType) {
            return ((FunctionType)type).getResultType().getPrimaryType();
        }
        return AnyItemType.getInstance();
    }

    protected int computeCardinality() {
        FunctionItemType type = function.getFunctionItemType();
        if (type instanceof FunctionType) {
            return ((FunctionType)type).getResultType().getCardinality();
        }
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int getIntrinsicDependencies() {
        // The only dependency is the context item, because the function item is fixed when the
        // expression is built.
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
    }

    public Expression copy() {
        return new ContextCall(function);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        // The error is raised before the call, so the function is never invoked without an
        // argument.
        if (item == null) {
            dynamicError("The context item is undefined", "XPDY0002", context);
        }
        // Exactly one argument is passed, which is why the constructor requires a function of
        // arity one.
        return function.invoke(new SequenceIterator[]{SingletonIterator.makeIterator(item)}, context);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("contextCall");
        // A function item without a name is shown as "anonymous".
        out.emitAttribute("function", function.getFunctionName() == null ?
                "anonymous" : function.getFunctionName().getDisplayName());
        out.endElement();
    }
}
