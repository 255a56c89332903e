package com.welromex.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.SequenceType;

/**
 * A UserFunctionItem represents a value in the XPath 3.0 data model that wraps a UserFunction.
 * The UserFunction has no free range variables in its body.
 */
public class UserFunctionItem extends AbstractFunctionItem {

    protected UserFunctionCall target;
    private FunctionItemType functionType;

    public UserFunctionItem(UserFunctionCall target) {
        this.target = target;
    }

    /**
     * Get the arity of the function
     */
    public int getArity() {
        return target.getFunction().getNumberOfArguments();
    }

    /**
     * Get the function name
     */
    public StructuredQName getFunctionName() {
        return target.getFunctionName();
    }


    /**
     * Get the type of the item
     */

    public FunctionItemType getFunctionItemType() {
        // The type is cached after the first successful computation; while the function is
        // unresolved, the generic function type is returned and nothing is cached.
        if (functionType == null) {
            UserFunction function = target.getFunction();
            if (target.getFunction() == null) {
                return AnyFunctionType.getInstance();
            }
            int arity = function.getNumberOfArguments();
            SequenceType[] argTypes = new SequenceType[arity];
            for (int i=0; i<arity; i++) {
                argTypes[i] = function.getArgumentType(i);
            }
            functionType = new FunctionType(argTypes, function.getDeclaredResultType());
        }
        return functionType;
    }

    /**
      * Static type-checking of the function call; for an anonymous function the body is type-checked too.
      * @param visitor
      * @param contextItemType the context item
      * @throws net.sf.saxon.trans.XPathException
      */
    public void typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Type-checking may replace the call with another expression; the target is kept only if
        // the replacement is still a UserFunctionCall.
        Expression exp = target.typeCheck(visitor, contextItemType);
        if (exp instanceof UserFunctionCall) {
            target = (UserFunctionCall)exp;
        }
        // A null name marks an anonymous function, whose body is checked here with no context item
        // type.
        if (target.getFunctionName() == null) {
            UserFunction function = target.getFunction();
            function.setBody(function.getBody().typeCheck(visitor, null));
        }
    }

    /**
     * Invoke the function with supplied arguments.
     * @param args The actual values of the arguments. The caller is responsible for ensuring that
*             these are of the correct type, using a function conversion rule if necessary.
     * @param context The caller's dynamic context
     * @return the result of invoking the function
     */

    public SequenceIterator invoke(SequenceIterator[] args, XPathContext context) throws XPathException {
        // A clean context ensures the body sees none of the caller's local variables; the caller
        // is still recorded for tracing and error reporting.
        XPathContextMajor newContext = context.newCleanContext();
        newContext.setOrigin(target);
        newContext.setCaller(context);
        // The frame is sized to the arguments alone, which are bound to slots 0 to n-1 in order.
        newContext.openStackFrame(args.length);
        for (int i=0; i<args.length; i++) {
            newContext.setLocalVariable(i, SequenceExtent.makeSequenceExtent(args[i]));
        }
        // The lazy iterator is drained at once, because the result must outlive the new context.
        return Value.asIterator(SequenceExtent.makeSequenceExtent(target.iterate(newContext)));
    }

    public void explain(ExpressionPresenter out) {        
        target.explain(out);
    }
}
