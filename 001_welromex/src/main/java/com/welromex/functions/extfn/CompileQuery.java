package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:compile-query() function. It compiles a query supplied
 * as a string, and returns the compiled query wrapped as an external object, which
 * saxon:query() can then run.
 */

public class CompileQuery extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "compile-query");

    /**
     * The type of a compiled query: exactly one external object wrapping an XQueryExpression.
     */
    public static final SequenceType compiledQueryType = SequenceType.makeSequenceType(
            new ExternalObjectType(XQueryExpression.class), StaticProperty.EXACTLY_ONE);

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.SINGLE_STRING
    };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return compiledQueryType;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new CompileQueryCall();
    }

    private static class CompileQueryCall extends ExtensionFunctionCall {

        /**
         * The static base URI of the call, which becomes the base URI of the compiled query
         */
        String baseURI;

        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!context.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:compile-query() is not licensed in this Configuration");
            }
            // The base URI is captured here because call() receives only the dynamic context.
            baseURI = context.getBaseURI();
        }

        public void copyLocalData(ExtensionFunctionCall destination) {
            ((CompileQueryCall)destination).baseURI = baseURI;
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            // The declared argument type is exactly one string, so an item is always present.
            Item queryText = arguments[0].next();
            // A new static context is made for each call, so one query's declarations never
            // reach another.
            StaticQueryContext sqc = context.getConfiguration().newStaticQueryContext();
            // With no static base URI, the new context keeps its own default.
            if (baseURI != null) {
                sqc.setBaseURI(baseURI);
            }
            // A syntax or static error in the query text is raised as the XPathException of this
            // call.
            XQueryExpression exp = sqc.compileQuery(queryText.getStringValue());
            // The wrapped XQueryExpression matches compiledQueryType.
            return SingletonIterator.makeIterator(new ObjectValue(exp));
        }
    }
}
