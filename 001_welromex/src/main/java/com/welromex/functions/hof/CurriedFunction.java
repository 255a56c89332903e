package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * A curried function is an implementation of FunctionItem that binds the value
 * of one argument of an underlying FunctionItem (which may itself be a CurriedFunction).
 * A call on a curried function is converted into a call on the underlying function
 * with the curried argument inserted into the correct position.
 */

public class CurriedFunction extends AbstractFunctionItem {

    private FunctionItem targetFunction;
    private int boundArg;
    private ValueRepresentation boundValue;
    private FunctionItemType functionType;

    /**
     * Create a CurriedFunction which binds one argument of a given function
     *
     * @param targetFunction the function whose argument this function binds
     * @param boundArg       the argument to bind (one-based)
     * @param boundValue     the value to bind to this argument
     * @throws XPathException if the argument position is not between 1 and the arity of the target function
     */

    public CurriedFunction(FunctionItem targetFunction, int boundArg, ValueRepresentation boundValue)
            throws XPathException {
        this.targetFunction = targetFunction;
        // Stored zero-based, while the parameter and error messages stay one-based. Binding
        // argument 2 stores index 1.
        this.boundArg = boundArg - 1;
        this.boundValue = boundValue;
        int arity = targetFunction.getArity();
        // These checks use the one-based parameter, not the field, so valid positions are 1 to
        // arity inclusive.
        if (boundArg > arity) {
            throw new XPathException("In partial-apply(), cannot bind argument " + boundArg +
                    " of a function that has " + arity + " argument" + (arity == 1 ? "" : "s"), "FOFU0001");
        }
        if (boundArg <= 0) {
            throw new XPathException("Argument position for partial-apply() is <= 0", "FOFU0001");
        }
    }


    /**
     * Get the function item's type
     *
     * @return the function item's type
     */

    public FunctionItemType getFunctionItemType() {
        // The type is computed once on first request and cached in functionType.
        if (functionType == null) {
            FunctionItemType base = targetFunction.getFunctionItemType();
            // The bound argument's type is dropped from the signature and the result type is kept.
            // For a base of (A, B, C) with boundArg 1, the new signature is (A, C).
            if (base instanceof FunctionType) {
                SequenceType[] baseTypes = ((FunctionType) base).getArgumentTypes();
                SequenceType[] argTypes = new SequenceType[baseTypes.length - 1];
                for (int i = 0; i < baseTypes.length; i++) {
                    if (i < boundArg) {
                        argTypes[i] = baseTypes[i];
                    } else if (i > boundArg) {
                        argTypes[i - 1] = baseTypes[i];
                    }
                }
                functionType = new FunctionType(argTypes, ((FunctionType)base).getResultType());
            } else {
                // When the target's type carries no argument types, the curried function can only
                // be described as the generic function type.
                functionType = AnyFunctionType.getInstance();
            }
        }
        return functionType;
    }

    /**
     * Get the name of the function
     *
     * @return null, since a curried function is anonymous
     */

    public StructuredQName getFunctionName() {
        return null;
    }

    /**
     * Get the arity of the function
     *
     * @return the number of arguments
     */

    public int getArity() {
        // One argument fewer than the target. For a chain of curried functions, each layer removes
        // one more.
        return targetFunction.getArity() - 1;
    }

    /**
     * Invoke the function. This supplies the bound value for the bound argument,
     * and invokes the underlying function with this value and the unbound arguments
     *
     * @param args    the arguments to the function call
     * @param context the dynamic context
     * @return the function result
     */

    public SequenceIterator invoke(SequenceIterator[] args, XPathContext context) throws XPathException {
        // The bound value goes into slot boundArg, and the supplied arguments fill the remaining
        // slots in order. With boundArg 1 and args [x, y], the target receives [x, bound, y].
        SequenceIterator[] newArgs = new SequenceIterator[args.length + 1];
        newArgs[boundArg] = Value.asIterator(boundValue);
        for (int i = 0; i < args.length; i++) {
            if (i < boundArg) {
                newArgs[i] = args[i];
            } else {
                newArgs[i + 1] = args[i];
            }
        }
        // If the target is itself a CurriedFunction, it inserts its own bound value in the same
        // way before the call reaches the innermost function.
        return targetFunction.invoke(newArgs, context);
    }

}
