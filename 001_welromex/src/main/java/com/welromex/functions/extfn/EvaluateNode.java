package com.welromex.functions.extfn;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.InstructionDetails;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:evaluate-node() function. In this implementation, there is a
 * context node but no other focus.
 */

public class EvaluateNode extends Evaluate {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "evaluate-node");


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
        // The single node supplies both the expression text, as its string value, and its
        // namespace context. No $pN values can be passed.
        return 1;
    }


    /**
     * Get the types of the arguments.
     * @return the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        // A new array is built on every call.
        return new SequenceType[] {
                SequenceType.SINGLE_NODE
        };
    }

    /**
     * Get the return type of the function.
     * @param suppliedArgumentTypes The types of the arguments as supplied in the call
     * @return the static type of the result
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }



    public ExtensionFunctionCall makeCallExpression() {
        return new EvaluateNodeCall();
    }


    /**
     * Implementation of the call on evaluate-node()
     */

    private static class EvaluateNodeCall extends EvaluateCall {

        /**
         * Supply the static context. This is used to create a context within which the expression
         * will be parsed.
         *
         * @param env        the static context and error listener
         * @param locationId identifies the location of the call, used for diagnostics
         * @param arguments  the argument expressions
         */

        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            // Unlike the parent, the executable comes only from env, never from the call's
            // container.
            Executable exec;
            if (env instanceof Container) {
                exec = ((Container) env).getExecutable();
            } else if (env instanceof ExpressionContext) {
                exec = ((ExpressionContext) env).getExecutable();
            } else {
                exec = new Executable(env.getConfiguration());
            }
            // The text is known only at run time, so a stylesheet holding this call is flagged as
            // unable to be compiled.
            if (exec instanceof PreparedStylesheet) {
                ((PreparedStylesheet) exec).setReasonUnableToCompile(
                        "Cannot compile a stylesheet containing calls to saxon:evaluate-node");
            }
            // The licence is checked when the call is bound, not when it is evaluated.
            if (!env.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:evaluate-node is not licensed in this Configuration");
            }
            // Only the executable and function library are kept here. The base URI and namespaces
            // come from the supplied node on each call.
            if (staticContext == null) {
                staticContext = new DedicatedStaticContext(env.getConfiguration());
                staticContext.setExecutable(exec);
                staticContext.setFunctionLibrary(exec.getFunctionLibrary());

                details = new InstructionDetails();
                details.setConstructType(Location.SAXON_EVALUATE);
                details.setSystemId(env.getLocationMap().getSystemId(locationId));
                details.setLineNumber(env.getLocationMap().getLineNumber(locationId));

            }
        }

        /**
         * Parse and compile the string value of the node supplied as first argument to evaluate-node().
         * This involves creating a static context that takes its base URI and namespace bindings
         * from the supplied node.
         *
         * @param node         the node whose string value is to be compiled into an expression
         * @param functionName used in diagnostics
         * @param context      the (cleaned) XPath dynamic context
         * @return a PreparedExpression used to represent the result of prepareExpression()
         * @throws XPathException if the expression fails to parse
         */

        protected PreparedExpression prepareExpression(NodeInfo node, String functionName, XPathContext context)
                throws XPathException {
            // A fresh copy per call keeps one node's base URI and namespaces out of the shared
            // context.
            DedicatedStaticContext env = new DedicatedStaticContext(staticContext);

            PreparedExpression pexpr = new PreparedExpression();
            pexpr.expStaticContext = env;

            // A prefix or relative URI in the text resolves as declared on the node holding it.
            env.setBaseURI(node.getBaseURI());
            // The shared context's function library must be a FunctionLibraryList, or this cast
            // throws ClassCastException.
            env.setFunctionLibrary((FunctionLibraryList) staticContext.getFunctionLibrary());
            env.setNamespaces(node);

            // compile the XPath expression

            String exprText = node.getStringValue();
            Expression expr;

            try {
                // No $pN variables are declared before parsing, unlike in the parent.
                expr = ExpressionTool.make(exprText, env, env, 0, Token.EOF, 1, false);
                expr.setContainer(env);
            } catch (XPathException e) {
                // A parse error is rethrown naming the calling function, and is tied to the
                // dynamic context so it reports the call's location.
                XPathException err = new XPathException("Static error in XPath expression supplied to " +
                        functionName + ": " + e.getMessage().trim());
                err.setXPathContext(context);
                throw err;
            }

            ItemType contextItemType = Type.ITEM_TYPE;
            ExpressionVisitor visitor = ExpressionVisitor.make(env, expr.getExecutable());
            visitor.setExecutable(env.getExecutable());
            // The context item type is unknown statically, so any item is allowed.
            expr = visitor.typeCheck(expr, contextItemType);

            pexpr.stackFrameMap = env.getStackFrameMap();
            int slots = pexpr.stackFrameMap.getNumberOfVariables();
            // Slots for the expression's own local variables are numbered after any already in the
            // map.
            ExpressionTool.allocateSlots(expr, slots, pexpr.stackFrameMap);
            pexpr.expression = expr;

            expr.setContainer(env);

            return pexpr;
        }

        /**
         * Call the extension function.
         * @param arguments  An array of arguments to the extension function; each element
         *                   of the array is a SequenceIterator representing the value of the corresponding
         *                   argument to the function.
         * @param context    The XPath dynamic evaluation context
         * @return a SequenceIterator over the results of the function.
         */

        public SequenceIterator call(SequenceIterator[] arguments,
                                     XPathContext context) throws XPathException {

            // A clean major context is used, so none of the caller's local variables are visible.
            XPathContextMajor cleanContext = context.newCleanContext();
            // The declared argument type is a single node, so the item is a NodeInfo.
            NodeInfo node = ((NodeInfo) arguments[0].next());
            PreparedExpression pexpr = prepareExpression(node, "saxon:evaluate-node", cleanContext);
            cleanContext.setOrigin(details);


            // A frame is opened even without $pN values, so the expression's own local variables
            // have slots.
            cleanContext.openStackFrame(pexpr.stackFrameMap);
            // the supplied node becomes the context item
            UnfailingIterator single = SingletonIterator.makeIterator(node);
            // Advancing once makes the node the current item at position 1. Without this step the
            // iterator has no current item.
            single.next();
            cleanContext.setCurrentIterator(single);
            // The result is lazy: the expression runs as the caller reads the iterator.
            return pexpr.expression.iterate(cleanContext);

        }


    }
}
