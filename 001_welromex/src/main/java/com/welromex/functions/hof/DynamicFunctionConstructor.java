package com.welromex.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.NamespaceResolverWithDefault;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.SingletonItem;

/**
 * Implement the saxon:function() extension function, which takes two arguments - a function name and an arity (number of arguments),
 * and constructs a representation of the referenced function, so that it can be executed dynamically using the saxon:call()
 * extension function.
 */

public class DynamicFunctionConstructor extends ExtensionFunctionDefinition {

    /**
     * The name lives in the Saxon namespace; the empty prefix plays no part in matching.
     */
    private static final StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "function");


    public DynamicFunctionConstructor() {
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
        // Exactly two arguments: a lexical function name and an arity.
        return 2;
    }

    /**
     * Declare the maximum number of arguments allowed
     */

    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * Specify the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{
                SequenceType.SINGLE_STRING,
                SequenceType.SINGLE_INTEGER};
    }

    /**
     * Specify the type of the result
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // Always a single function item, whatever arguments are supplied.
        return SequenceType.makeSequenceType(AnyFunctionType.getInstance(), StaticProperty.EXACTLY_ONE);
    }

    /**
     * Create the extension expression to represent a call (which may be a dynamic function call).
     * Defining this method overrides the default implementation, which normally creates an
     * instance of ExtensionFunctionCall
     *
     * @return an ExtensionFunctionCall instance containing the logic to implement the call.
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new DynamicFunctionConstructorCall();
    }

    /**
     * Inner class representing an expression that will be interpreted at compile time
     *
     */
    
    private static class DynamicFunctionConstructorCall extends ExtensionFunctionCall {

        private DynamicFunctionConstructorCall() {
        }

        /**
         * Supply information about the static context where the extension function is called.
         *
         * @param context the static context to be used
         * @param locationId the location ID of the call
         * @param arguments the arguments to the function call
         */

        public void supplyStaticContext(StaticContext context, int locationId,
                                        Expression[] arguments) throws XPathException {
            // do nothing at this stage, since the arguments haven't yet been type-checked
        }

        /**
         * Static expression analysis to decide how this call should be treated
         *
         * @param context the static context
         * @param arguments the arguments to the function call
         * @throws net.sf.saxon.trans.XPathException if the arguments are incorrect
         */

        public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
            // The license check runs at compile time, since this call is always resolved during
            // rewrite.
            if (!(context.getConfiguration().isLicensed() )) {
                throw new XPathException("saxon:function() requires a Saxon-PE or Saxon-EE license");
            }
            // Both arguments must be compile-time literals: a string name and an integer arity.
            // Anything computed at run time is rejected, because binding needs the static context.
            if (arguments[0] instanceof StringLiteral &&
                    arguments[1] instanceof Literal && ((Literal)arguments[1]).getValue() instanceof Int64Value) {
                String lexicalName = ((StringLiteral)arguments[0]).getStringValue();
                // Unprefixed names resolve against the default function namespace, just as a
                // function name written in a static call would.
                NamespaceResolver resolver = new NamespaceResolverWithDefault(
                    context.getNamespaceResolver(),  context.getDefaultFunctionNamespace());
                StructuredQName functionName = StructuredQName.fromLexicalQName(lexicalName, true,
                        context.getConfiguration().getNameChecker(), resolver);
                // The long literal is narrowed to int; values outside the int range wrap on this
                // cast.
                int arity = (int)((Int64Value)((Literal)arguments[1]).getValue()).longValue();
                FunctionItem fcf = AbstractFunctionItem.bind(functionName, arity, context, getContainer());
                // The whole call is replaced by a literal holding the bound function item, so
                // call() below is never reached.
                return new Literal(new SingletonItem(fcf));
            } else {
                throw new XPathException("Arguments to saxon:function() must be literals");
            }

        }


        /**
         * There is nothing to copy because this class holds no state of its own.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            // do nothing
        }

        /**
        * Evaluate the extension function. Never called, since the call is rewritten at compile time.
        * @param arguments  The values of the arguments
        * @param context    the dynamic context
        */

       public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            // Reaching this means rewrite did not replace the call.
            throw new UnsupportedOperationException("saxon:function must be evaluated at compile time");
       }
    }
}
