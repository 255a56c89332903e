package com.welromex.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class defines the saxon:expression(expression, namespaceNode?) function, which returns a prepared
 * expression wrapped as an external object. The optional second argument supplies the namespace context
 * used when compiling the expression.
 */
public class ExpressionFn extends Evaluate {

    /**
     * Needed at type-analysis time to build the external object type of the result.
     */
    Configuration config;

    public ExpressionFn(Configuration config) {
        this.config = config;
    }

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "expression");

    /**
     * Get the name of the function
     *
     * @return the function name
     */
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments allowed for this function
     */
    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the maximum number of arguments allowed for this function
     */
    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * Get the required type of the arguments
     */
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The second type only applies when the optional namespace element is supplied.
     */
    private static final SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.SINGLE_STRING,
            SequenceType.SINGLE_ELEMENT_NODE
    };

    /**
     * Get the result type of a call to this function
     *
     * @param suppliedArgumentTypes Not used
     * @return the static return type (an external object type that depends on the configuration)
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // A new type object is built on each request, tied to this configuration.
        ItemType preparedExpressionType = new ExternalObjectType(PreparedExpression.class, config);
        return SequenceType.makeSequenceType(preparedExpressionType, StaticProperty.ALLOWS_ONE);
    }


    /**
     * Get the implementation of this function
     */

    public ExtensionFunctionCall makeCallExpression() {
        return new ExpressionFnCall();
    }


    /**
     * Compiles the expression without evaluating it; the result is the prepared expression wrapped
     * as a single object item.
     */
    private static class ExpressionFnCall extends EvaluateCall {


        public ExpressionFnCall() {}

        /**
         * Evaluate the function.
         *
         * @throws XPathException if an error is thrown by the called code
         */

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {

            // Create a new clean context for the expression
            XPathContextMajor c2 = context.newCleanContext();

            // Get the expression string from the first argument
            String exprText = arguments[0].next().getStringValue();

            // If there is a second argument, use it to define the namespace context
            NodeInfo namespaceOrigin = null;
            // With one argument the namespace origin stays null, and prepareExpression receives
            // null as the node.
            if (arguments.length > 1) {
                namespaceOrigin = (NodeInfo) arguments[1].next();
            }

            // Prepare the expression ready for evaluation

            PreparedExpression pexpr = prepareExpression(exprText, namespaceOrigin, "saxon:expression", c2);
            // Always exactly one item, matching the declared ALLOWS_ONE cardinality.
            return SingletonIterator.makeIterator(new ObjectValue(pexpr));
        }

    }

}
