package com.welromex.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.functions.ExtensionFunctionDefinition;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * This class implements the saxon:query() extension function
 *
 * @SaxonExtensionFunction
 */

public class QueryFn extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "query");

    /**
     * Get the name of the function as a structured QName
     *
     * @return the function name
     */

    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments required
     *
     * @return the minimum number of arguments required
     */

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the maximum number of arguments permitted
     *
     * @return the maximum number of arguments required
     */

    public int getMaximumNumberOfArguments() {
        return 3;
    }

    /**
     * Get the static types of the arguments
     *
     * @return the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static SequenceType[] argumentTypes = new SequenceType[] {
            CompileQuery.compiledQueryType, SequenceType.OPTIONAL_ITEM, SequenceType.NODE_SEQUENCE};

    /**
     * Get the static type of the result
     *
     * @param suppliedArgumentTypes - not used
     * @return the result type
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Construct a call-expression that invokes this function
     *
     * @return an expression that invokes the function
     */

    public ExtensionFunctionCall makeCallExpression() {
        return new QueryFnCall();
    }


    private static class QueryFnCall extends ExtensionFunctionCall {

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments)
                throws XPathException {
            // This check runs during compilation, so an unlicensed configuration rejects the call
            // before the query ever runs.
            if (!context.getConfiguration().isLicensedFeature(7)) {
                throw new XPathException("saxon:query() is not licensed in this Configuration");
            }
        }


        /**
         * The call method is invoked at run-time to get the results of evaluating the query.
         * The first argument is the compiled query: an ObjectValue wrapping an XQueryExpression.
         *
         * @param arguments the compiled query, optionally the context item, and optionally
         *                  nodes supplying the values of the query parameters
         * @param context   provides access to the dynamic evaluation context and configuration
         * @return an iterator over the results of the query
         * @throws XPathException if an error occurs executing the query
         */

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {


            NamePool pool = context.getController().getNamePool();
            ObjectValue queryExpression = (ObjectValue)arguments[0].next();
            // Returns null, not an empty iterator, when the first argument is empty.
            if (queryExpression == null) {
                return null;
            }
            // The first argument is assumed to wrap an XQueryExpression, as compiled by
            // saxon:compile-query; anything else fails with a ClassCastException.
            XQueryExpression exp = (XQueryExpression)queryExpression.getObject();
            DynamicQueryContext dqc = new DynamicQueryContext(context.getConfiguration());

            // An empty second argument leaves the query with no context item.
            if (arguments.length >= 2) {
                Item source = arguments[1].next();
                if (source != null) {
                    dqc.setContextItem(source);
                }
            }

            if (arguments.length == 3) {
                // The label lets the document case move on to the next parameter once its children
                // are used up.
                params:
                while (true) {
                    Item param = arguments[2].next();
                    if (param == null) {
                        break;
                    } else if (param instanceof NodeInfo) {
                        switch (((NodeInfo)param).getNodeKind()) {
                            case Type.ELEMENT:
                            // The node name in Clark notation, "{uri}local", becomes the parameter
                            // name, and its typed value becomes the parameter value; a later node
                            // with the same name replaces an earlier one.
                            case Type.ATTRIBUTE: {
                                Value val = ((NodeInfo)param).atomize();
                                dqc.setParameter(pool.getClarkName(((NodeInfo)param).getNameCode()), val);
                                break;
                            }
                            case Type.DOCUMENT: {
                                // each child element of the document supplies one parameter
                                AxisIterator kids = ((NodeInfo)param).iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
                                while (true) {
                                    NodeInfo kid = (NodeInfo)kids.next();
                                    if (kid == null) {
                                        continue params;
                                    } else {
                                        Value val = kid.atomize();
                                        dqc.setParameter(pool.getClarkName(kid.getNameCode()), val);
                                    }
                                }
                            }
                            // Control reaches here only from other node kinds; the document case
                            // always leaves through continue.
                            default:
                                throw new XPathException("Parameters passed to saxon:query() must be element, attribute, or document nodes");

                        }

                    } else {
                        throw new XPathException("Parameters passed to saxon:query() must be nodes");
                    }

                }
            }

            return exp.iterator(dqc);
        }



    }
}
