package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/** This class implements the saxon:query() function. It runs a pre-compiled
* query, optionally with a supplied context item and query parameters.
*/

public class QueryFn extends ExtensionFunctionDefinition {

    private final static StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "query");

    public QueryFn() {
    }

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    public int getMaximumNumberOfArguments() {
        return 3;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The order must match the argument positions: compiled query, optional context item,
     * parameter nodes.
     */
    private static SequenceType[] argumentTypes = new SequenceType[]{
        CompileQuery.compiledQueryType,
        SequenceType.OPTIONAL_ITEM,
        SequenceType.NODE_SEQUENCE
    };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    public boolean dependsOnFocus() {
        return true;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new QueryFnCall();
    }

    private static class QueryFnCall extends ExtensionFunctionCall {

        public QueryFnCall() {
        }

        /**
         * Only the licence is checked at compile time; argument values are not inspected until the
         * call is evaluated.
         */
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!context.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:query() is not licensed in this Configuration");
            }
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            // invoke the compiled query with the supplied parameters

            NamePool pool = context.getController().getNamePool();

            // First argument is the compiled XQuery expression
            ObjectValue queryExpression = (ObjectValue)arguments[0].next();
            if (queryExpression==null) return null;
            // An empty first argument yields null rather than an empty iterator, so the caller
            // must accept null as the empty result.
            XQueryExpression exp = (XQueryExpression)queryExpression.getObject();

            // Then the context node. But note this only sets a parameter as the initial context item.
            // The variables in the query are unaffected

            DynamicQueryContext dqc = new DynamicQueryContext(context.getConfiguration());
            // With a second argument present, the caller's focus is never used, even when that
            // argument is empty; the query then runs with no context item.
            if (arguments.length >= 2) {
                Item source = arguments[1].next();
                if (source != null) {
                    dqc.setContextItem(source);
                }
            } else {
                // Only the one- and two-argument forms fall back to the caller's focus, which is
                // why dependsOnFocus() returns true.
                Item contextItem = context.getContextItem();
                if (contextItem != null) {
                    dqc.setContextItem(context.getContextItem());
                }
            }

            // Remaining arguments are parameters to the query. Each is defined by a node
            // (attribute, element, or document). The name of the top-level node gives the
            // parameter name.

            if (arguments.length==3) {
                Item param = arguments[2].next();
                while (param != null) {
                    if (!(param instanceof NodeInfo)) {
                        throw new XPathException("Parameters passed to saxon:query() must be nodes");
                    }
                    // Attribute and element nodes give one parameter each, named by the node's own
                    // name. A document node gives one parameter per child element. For example, a
                    // document with children a and b sets parameters a and b.
                    switch (((NodeInfo)param).getNodeKind()) {
                        case Type.ATTRIBUTE:
                        case Type.ELEMENT: {
                            Value value = ((NodeInfo)param).atomize();
                            // Parameters are keyed by Clark name, so two nodes with the same
                            // expanded name set one parameter, and the later node wins.
                            dqc.setParameterValue(pool.getClarkName(((NodeInfo)param).getNameCode()), value);
                            break;
                        }
                        case Type.DOCUMENT:
                            // Only element children become parameters; text, comments and
                            // attributes of the document node are ignored.
                            AxisIterator kids = ((NodeInfo)param).iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
                            NodeInfo kid = (NodeInfo)kids.next();
                            while (kid != null) {
                                Value value = kid.atomize();
                                dqc.setParameterValue(pool.getClarkName(kid.getNameCode()), value);
                                kid = (NodeInfo)kids.next();
                            }
                            break;
                        // Text, comment, processing-instruction and namespace nodes are rejected.
                        default:
                            throw new XPathException(
                              "Parameters passed to saxon:query() must be element, attribute, or document nodes");
                    }
                    param = arguments[2].next();
                }
            }

            // invoke the compiled query
            return exp.iterator(dqc);
        }

    }
}
