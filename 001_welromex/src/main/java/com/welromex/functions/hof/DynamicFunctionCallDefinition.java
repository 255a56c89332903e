package com.welromex.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * Implement the saxon:call() extension function, which takes a dynamic function item as its first argument,
 * and then takes the arguments of the function as its remaining arguments.
 */

public class DynamicFunctionCallDefinition extends ExtensionFunctionDefinition {

    /**
     * This name is resolved in the Saxon namespace; the prefix is empty because only the URI and
     * local name identify the function.
     */
    private static final StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "call");


    public DynamicFunctionCallDefinition() {
    }

    /**
     * Get the name of the function
     */

    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Declare the minimum number of arguments allowed
     */

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Declare the maximum number of arguments allowed. Effectively no maximum: any number is OK, provided it is at least 1
     */

    public int getMaximumNumberOfArguments() {
        // 9999 acts as an open upper bound. The real check, that the argument count matches the
        // function's arity, is made at run time in call().
        return 9999;
    }

    /**
     * Specify the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        // Only two positions are typed: the function item itself, then any sequence for the
        // function's arguments.
        SequenceType[] types = new SequenceType[2];
        types[0] = AnyFunctionType.SINGLE_FUNCTION;
        types[1] = SequenceType.ANY_SEQUENCE;
        return types;
    }

    /**
     * Specify the type of the result
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // When the static type of the first argument is a FunctionType, the call's result type is
        // taken from it, so callers get a precise type where possible.
        if (suppliedArgumentTypes[0].getPrimaryType() instanceof FunctionType) {
            return ((FunctionType)suppliedArgumentTypes[0].getPrimaryType()).getResultType();
        } else {
            // only happens with bad code
            return SequenceType.ANY_SEQUENCE;
        }
    }

    /**
     * Create the extension expression to represent a call (which may be a dynamic function call).
     * Defining this method overrides the default implementation, which normally creates an
     * instance of ExtensionFunctionCall
     *
     * @return an ExtensionFunctionCall instance containing the logic to implement the call.
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new DynamicFunctionCall();
    }

    /**
     * Inner class representing a call on saxon:call(), evaluated at run time
     *
     */
    
    public static class DynamicFunctionCall extends ExtensionFunctionCall {

        public DynamicFunctionCall() {
        }

        /**
         * Static expression analysis to decide how this call should be treated
         *
         * @param context the static context
         * @param arguments the arguments to the function call
         * @throws XPathException if the configuration is not licensed
         */

        public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
            // The license check happens here at compile time, before the default rewrite, so an
            // unlicensed configuration fails before any evaluation.
            if (!(context.getConfiguration().isLicensed())) {
                throw new XPathException("saxon:call() requires a Saxon-EE license");
            }
            return super.rewrite(context, arguments);
        }

        /**
        * Evaluate the extension function
        * @param arguments  The values of the arguments
        * @param context    the dynamic context
        */

       public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
           // Only the first item of the first argument is used. An empty sequence gives no item
           // and falls into the error below.
           Item f = arguments[0].next();
           if (!(f instanceof FunctionItem)) {
               XPathException err = new XPathException("First argument to saxon:call() must be a value obtained from saxon:function()");
               err.setXPathContext(context);
               err.setErrorCode("XPTY0004");
               throw err;
           }
           FunctionItem fcf = (FunctionItem) f;
           int arity = fcf.getArity();
           // arguments[0] is the function, so the supplied argument count is one less than
           // arguments.length. For example, saxon:call(f, 1, 2) supplies 2 arguments.
           if (arity != arguments.length-1) {
               XPathException err = new XPathException(
                       "Error in dynamic function call. Number of arguments required = " + arity +
                       "; number supplied = " + (arguments.length-1));
               err.setXPathContext(context);
               err.setErrorCode("XPTY0004");
               throw err;
           }
           SequenceIterator[] args = new SequenceIterator[arity];
           for (int i=0; i<arity; i++) {
               // Each argument iterator is read fully into a SequenceExtent before the call, so
               // the invoked function receives complete values, not live iterators.
               args[i] = Value.asIterator(SequenceExtent.makeSequenceExtent(arguments[i+1]));
           }
           return fcf.invoke(args, context);
       }
    }
}
