package com.welromex.functions.hof;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * A FunctionItem is the dynamic representation of a function, that is, a function that
 * can be passed around as a value.
 */

public abstract class AbstractFunctionItem implements FunctionItem {

    /**
     * Get the string value of a function item
     *
     * @return never returns normally
     * @throws UnsupportedOperationException always, since the string value of a function item is not defined
     */

    public String getStringValue() {
        // Both string accessors throw instead of returning a value, so any caller that atomizes or
        // serializes a function item as text fails here rather than producing output.
        throw new UnsupportedOperationException("The string value of a function item is not defined");
    }

    /**
     * Get the string value of a function item
     *
     * @return never returns normally
     * @throws UnsupportedOperationException always, since the string value of a function item is not defined
     */

    public CharSequence getStringValueCS() {
        throw new UnsupportedOperationException("The string value of a function item is not defined");
    }

    /**
     * The typed value of a function item is undefined
     *
     * @return never returns normally
     * @throws XPathException always (FOTY0013)
     */

    public SequenceIterator getTypedValue() throws XPathException {
        throw new XPathException("The typed value of a function item is not defined", "FOTY0013");
    }

    /**
     * Type-check the body of the function. No action for built-in functions and external functions.
     *
     * @param visitor         the expression visitor
     * @param contextItemType the type of the context item for the body of the function
     * @throws net.sf.saxon.trans.XPathException
     *          if the type-checking fails
     */

    public void typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // no action
    }

    /**
     * Optimize the function body. No action for built-in functions and external functions.
     *
     * @param visitor         the expression visitor
     * @param contextItemType the type of the context item for the body of the function
     * @throws net.sf.saxon.trans.XPathException
     *          if the type-checking fails
     */

    public void optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // no action
    }

    /**
     * The argument position is one-based and is checked by the CurriedFunction constructor, which
     * throws FOFU0001 outside 1..arity.
     */
    public FunctionItem curry(int arg, ValueRepresentation value) throws XPathException {
        return new CurriedFunction(this, arg, value);
    }

    /**
     * Create a reference to a named function.
     *
     * @param functionName the qualified name of the function
     * @param arity        the arity (number of arguments) of the function
     * @param env          the static context
     * @param container    the container of the bound function call
     * @return a UserFunctionItem for a user-defined function, otherwise a FirstClassFunction
     *         created as a wrapper for the bound function call
     * @throws XPathException if a user-defined function with this name and arity does not exist,
     *         or if binding or type-checking the call fails
     */

    public static AbstractFunctionItem bind(StructuredQName functionName, int arity, StaticContext env,
                                            Container container) throws XPathException {
        FunctionLibrary lib = env.getFunctionLibrary();
        // Each placeholder argument i is a SuppliedParameterReference(i), read at call time from
        // local variable slot i; FirstClassFunction.invoke fills those slots in the same order.
        Expression[] dummyArgs = new Expression[arity];
        for (int i = 0; i<arity; i++) {
            dummyArgs[i] = new SuppliedParameterReference(i);
        }
        // The library decides what the name binds to; user-defined functions come back as
        // UserFunctionCall and are handled separately below.
        Expression exp = lib.bind(functionName, dummyArgs, env, container);
        if (exp instanceof UserFunctionCall) {
            // A call with no signature in the library means no user function with this name and
            // arity has been declared, so it is reported as XPST0017 rather than wrapped.
            if (lib.getFunctionSignature(functionName, arity) != null) {
                return new UserFunctionItem((UserFunctionCall)exp);
            } else {
                throw new XPathException("There is no user-defined function named " +
                        functionName.getClarkName() + " with " + arity +
                        VendorFunctionLibrary.pluralArguments(arity), "XPST0017");
            }
        }
        // The call is simplified and then type-checked, in that order, before being wrapped. The
        // context item type is AnyItemType because the wrapped call has no known focus.
        ExpressionVisitor visitor = ExpressionVisitor.make(env, container == null ? null : container.getExecutable());
        exp = exp.simplify(visitor);
        exp = exp.typeCheck(visitor, AnyItemType.getInstance());
        SequenceType[] sig = lib.getFunctionSignature(functionName, arity);
        // With no signature, or an empty one, the item gets the generic function type instead of a
        // precise one.
        if (sig == null || sig.length <= 0) {
            return new FirstClassFunction(exp, functionName, arity, AnyFunctionType.ANY_FUNCTION);
        } else {
            // sig[0] is the result type; the argument types follow it
            SequenceType[] args = new SequenceType[arity];
            // The signature must hold the result type plus at least arity argument types. For
            // arity 2, sig [R, A1, A2] gives args [A1, A2] and result R.
            System.arraycopy(sig, 1, args, 0, arity);
            FunctionType ft = new FunctionType(args, sig[0]);
            return new FirstClassFunction(exp, functionName, arity, ft);
        }
    }

    /**
     * Writes nothing by default, so FunctionItemExpression.explain emits an empty element for
     * items that do not override this.
     */
    public void explain(ExpressionPresenter out) {
    }
}
