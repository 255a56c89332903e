package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:expression() function.
 */

public class ExpressionFn extends Evaluate {

    /**
     * The configuration is needed to build the external object type in getResultType.
     */
    Configuration config;

    /**
     * Construct the function definition
     * @param config the Saxon configuration
     */

    public ExpressionFn(Configuration config) {
        this.config = config;
    }

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "expression");


    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments required.
     * @return the minimum number of arguments
     */

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the maximum number of arguments allowed.
     * @return the maximum number of arguments
     */

    public int getMaximumNumberOfArguments() {
        // The optional second argument is an element whose namespace bindings replace those copied
        // from the call site.
        return 2;
    }


    /**
     * Get the types of the arguments.
     * @return the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[] {
            SequenceType.SINGLE_STRING,
            SequenceType.SINGLE_ELEMENT_NODE
    };

    /**
     * Get the return type of the function.
     * @param suppliedArgumentTypes The types of the arguments as supplied in the call
     * @return exactly one external object wrapping a PreparedExpression
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // A new external object type is built on each call. The result is always exactly one item
        // wrapping a PreparedExpression.
        ItemType preparedExpressionType = new ExternalObjectType(PreparedExpression.class, config);
        return SequenceType.makeSequenceType(preparedExpressionType, StaticProperty.EXACTLY_ONE);
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExpressionFnCall();
    }


    /**
     * Implementation of the call on saxon:expression()
     */

    private static class ExpressionFnCall extends EvaluateCall {


        /**
         * Call the extension function.
         *
         * @param arguments  An array of arguments to the extension function
         * @param context    The XPath dynamic evaluation context
         * @return an iterator over a single item wrapping the prepared expression
         */

        public SequenceIterator call(SequenceIterator[] arguments,
                                     XPathContext context) throws XPathException {

            // This context is only used to report parse errors; nothing is evaluated here.
            XPathContextMajor cleanContext = context.newCleanContext();
            String exprText;

            exprText = arguments[0].next().getStringValue();
            NodeInfo namespaceOrigin = null;
            // With one argument, namespaceOrigin stays null, so the bindings copied at compile
            // time are used.
            if (arguments.length > 1) {
                namespaceOrigin = (NodeInfo) arguments[1].next();
            }

            PreparedExpression pexpr = prepareExpression(exprText, namespaceOrigin, "saxon:expression", cleanContext);
            // Only the compiled form is returned. No stack frame is opened and no $pN values are
            // bound here. The inherited supplyStaticContext still applies the licence check.
            return SingletonIterator.makeIterator(new ObjectValue(pexpr));
        }

    }


}
