package com.welromex.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.instruct.InstructionDetails;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * This function evaluates an XPath expression supplied as a node: the expression text is the
 * string value of the node, and the namespaces in scope for the node are used when compiling it.
 * For example, having set $ex to an element whose content is an XPath expression, we can use
 * saxon:evaluate-node($ex).
 */
public class EvaluateNode extends Evaluate {

    /**
     * Registered in the Saxon namespace with an empty prefix, so callers bind the prefix
     * themselves.
     */
    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "evaluate-node");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    public int getMaximumNumberOfArguments() {
        return 1;
    }

    /**
     * Exactly one node: its string value supplies the expression text and its in-scope namespaces
     * supply the prefixes.
     */
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.SINGLE_NODE};
    }

    /**
     * Get the result type of the function
     *
     * @param suppliedArgumentTypes the types of the actual arguments supplied
     * @return the static result type (any sequence)
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Create a call to this extension function
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new EvaluateNodeCall();
    }

    /**
     * Compiles the expression at every call, because the text comes from the node value, which is
     * known only at run time.
     */
    private static class EvaluateNodeCall extends EvaluateCall {

        public EvaluateNodeCall() {
        }

        /**
         * Marks the executable as not compilable before anything else, so the restriction is
         * recorded even if the licence check below throws.
         */
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            executable = env.getExecutable();
            executable.setReasonUnableToCompile("Cannot compile a stylesheet containing calls to saxon:evaluate-node");
            if (!executable.getConfiguration().isLicensedFeature(7)) {
                throw new XPathException("saxon:evaluate-node is not licensed in this Configuration");
            }
            // The static context and location details are built only on the first call, so later
            // calls keep the first context and location.
            if (staticContext == null) {
                staticContext = new IndependentContext(env.getConfiguration());
                details = new InstructionDetails();
                details.setConstructType(2051);
                details.setSystemId(env.getLocationMap().getSystemId(locationId));
                details.setLineNumber(env.getLocationMap().getLineNumber(locationId));
            }
        }

        /**
         * Works on a copy of the shared static context, so the base URI and namespaces of one node
         * never carry over to the next call.
         */
        protected PreparedExpression prepareExpression(NodeInfo node, String functionName, XPathContext context) throws XPathException {
            IndependentContext env = staticContext.copy();
            PreparedExpression pexpr = new PreparedExpression();
            pexpr.expStaticContext = env;
            env.setBaseURI(node.getBaseURI());

            env.setFunctionLibrary(executable.getFunctionLibrary());
            // Prefixes in the expression text resolve against the node's own in-scope namespaces,
            // not those of the calling stylesheet.
            env.setNamespaces(node); // use the namespaces that are in-scope for the source element

            String exprText = node.getStringValue();

            Expression expr;
            try {
                // A syntax error is rethrown below as a dynamic error naming the calling function,
                // with the message text trimmed.
                expr = ExpressionTool.make(exprText, env, 0, 0, 1, false);
                expr.setContainer(env);

            } catch (XPathException e) {
                XPathException err = new XPathException("Static error in XPath expression supplied to " +
                        functionName + ": " + e.getMessage().trim());
                err.setXPathContext(context);
                throw err;
            }
            // Any item type is allowed for the context item, since the node used at run time is
            // not known statically.
            ItemType contextItemType = Type.ITEM_TYPE;

            ExpressionVisitor visitor = ExpressionVisitor.make(env);
            visitor.setExecutable(env.getExecutable());

            // Type-check the expression

            expr = visitor.typeCheck(expr, contextItemType);


            // Allocate slot numbers for local variables

            pexpr.stackFrameMap = env.getStackFrameMap();
            // Slots are numbered from the count already in the frame map, so variables declared in
            // the expression do not clash with ones already allocated.
            ExpressionTool.allocateSlots(expr, pexpr.stackFrameMap.getNumberOfVariables(), pexpr.stackFrameMap);

            pexpr.expression = expr;
            // The container is set again because type checking may have replaced the expression
            // object.
            expr.setContainer(env);

            return pexpr;
        }


        /**
         * A clean context keeps the caller's variables and focus out of the evaluated expression.
         */
        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {

            // Create a new clean context for the expression
            XPathContextMajor c2 = context.newCleanContext();


            // Get the first argument
            NodeInfo node = (NodeInfo) arguments[0].next();

            // Prepare the expression ready for evaluation

            PreparedExpression pexpr = prepareExpression(node, "saxon:evaluate-node", c2);

            // The origin is set so that errors and tracing report the location of the function
            // call.
            c2.setOrigin(details);

            // The frame must be opened with this expression's own map before evaluation, or its
            // local variables have no slots.
            c2.openStackFrame(pexpr.stackFrameMap);

            // The supplied node becomes the context item for the evaluation
            UnfailingIterator single = SingletonIterator.makeIterator(node);
            // The iterator is advanced once so the node is the current item, at position 1, when
            // the expression reads the focus.
            single.next();
            c2.setCurrentIterator(single);

            return pexpr.expression.iterate(c2);
        }

    }

}
