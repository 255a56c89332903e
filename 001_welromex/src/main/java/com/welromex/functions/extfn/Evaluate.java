package com.welromex.functions.extfn;

import java.io.Serializable;
import java.util.Iterator;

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
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:evaluate() function.
 */

public class Evaluate extends ExtensionFunctionDefinition {

    /**
     * The prefix is empty because the function is identified by its namespace URI and local name
     * alone.
     */
    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "evaluate");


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
        // The upper bound is the expression text plus up to nine values, which become $p1 to $p9
        // in the evaluated expression. prepareExpression declares exactly those nine variables.
        return 10;
    }

    /**
     * Get the types of the arguments. Note that in the case of a variable-length argument list
     * this returns the types of the leading arguments only.
     * @return the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The first argument is the expression text as a single string. The second is any sequence. As
     * noted above, only these leading types are listed for a call that may have up to ten
     * arguments.
     */
    private static final SequenceType[] argumentTypes = new SequenceType[] {
            SequenceType.SINGLE_STRING,
            SequenceType.ANY_SEQUENCE
    };

    /**
     * Get the return type of the function.
     * @param suppliedArgumentTypes The types of the arguments as supplied in the call
     * @return the static type of the result
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // The evaluated expression is unknown until run time, so nothing narrower than any
        // sequence can be promised.
        return SequenceType.ANY_SEQUENCE;
    }

    public boolean dependsOnFocus() {
        // The evaluated expression may use the context item, position or size, and call() passes
        // on the caller's focus.
        return true;
    }


    public ExtensionFunctionCall makeCallExpression() {
        return new EvaluateCall();
    }


    /**
     * Implementation of the call on saxon:evaluate()
     */

    protected static class EvaluateCall extends ExtensionFunctionCall {

        /**
         * This is null until supplyStaticContext builds it. It is then shared with copies through
         * copyLocalData, and each evaluation works on its own copy of it.
         */
        DedicatedStaticContext staticContext = null;
        InstructionDetails details;

        /**
         * Supply the static context. This is used to create a context within which the expression
         * will be parsed.
         *
         * @param env        the static context and error listener
         * @param locationId identifies the location of the call, used for diagnostics
         * @param arguments  the argument expressions
         */

        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments)
                throws XPathException {
            // The executable is looked up in order: the call's container, then env if it is a
            // Container or ExpressionContext, otherwise a new one.
            Executable exec = null;
            if (getContainer() != null) {
                exec = getContainer().getExecutable();
            }
            if (exec == null) {
                if (env instanceof Container) {
                    exec = ((Container) env).getExecutable();
                } else if (env instanceof ExpressionContext) {
                    exec = ((ExpressionContext) env).getExecutable();
                } else {
                    exec = new Executable(env.getConfiguration());
                }
            }
            // The expression text is parsed only at run time, so a stylesheet holding this call is
            // flagged as unable to be compiled.
            if (exec instanceof PreparedStylesheet) {
                ((PreparedStylesheet) exec).setReasonUnableToCompile(
                        "Cannot compile a stylesheet containing calls to saxon:evaluate");
            }
            // The licence is checked when the call is bound, so an unlicensed configuration fails
            // at compile time, not at each evaluation.
            if (!env.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:evaluate is not licensed in this Configuration");
            }
            // The context is built only once; a later call on the same object keeps the first one.
            if (staticContext == null) {
                // The base URI, schema namespaces, default namespaces and function library are
                // copied from the surrounding code, so names in the evaluated text resolve as they
                // would at the call site.
                NamespaceResolver nsContext = env.getNamespaceResolver();
                staticContext = new DedicatedStaticContext(env.getConfiguration());
                staticContext.setExecutable(exec);
                staticContext.setBaseURI(env.getBaseURI());
                staticContext.setImportedSchemaNamespaces(env.getImportedSchemaNamespaces());
                staticContext.setDefaultFunctionNamespace(env.getDefaultFunctionNamespace());
                staticContext.setDefaultElementNamespace(env.getDefaultElementNamespace());
                staticContext.setFunctionLibrary(exec.getFunctionLibrary());

                // Prefix bindings are resolved now, at compile time, and copied one by one.
                Iterator iter = nsContext.iteratePrefixes();
                while (iter.hasNext()) {
                    String prefix = (String) iter.next();
                    if ("".equals(prefix)) {
                        continue;   // the default namespace is not declared as a prefix binding
                    }
                    String uri = nsContext.getURIForPrefix(prefix, true);
                    staticContext.declareNamespace(prefix, uri);
                }

                // These details identify the call site. call() sets them as the origin of the
                // dynamic context, so errors point at saxon:evaluate.
                details = new InstructionDetails();
                details.setConstructType(Location.SAXON_EVALUATE);
                details.setSystemId(env.getLocationMap().getSystemId(locationId));
                details.setLineNumber(env.getLocationMap().getLineNumber(locationId));

            }
        }

        /**
         * Copy local data from the prototype to an actual call. This method is called when creating
         * an ExtensionFunctionCall from an ExtensionFunctionDefinition.
         *
         * @param destination the call that is to be initialised from this prototype
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((EvaluateCall) destination).staticContext = staticContext;
            ((EvaluateCall) destination).details = details;
        }

        /**
         * Parse and compile the expression supplied as first argument to evaluate(). This involves creating a
         * static context that clones the one used in the outer query or stylesheet, optionally overriding the
         * namespace bindings.
         *
         * @param exprText        the expression to be compiled
         * @param namespaceOrigin the node to take namespace bindings from
         * @param functionName    used in diagnostics
         * @param context         the (cleaned) XPath dynamic context
         * @return a PreparedExpression used to represent the result of prepareExpression()
         * @throws net.sf.saxon.trans.XPathException
         *          if the expression fails to parse
         */

        protected PreparedExpression prepareExpression(
                String exprText, NodeInfo namespaceOrigin,
                String functionName, XPathContext context)
                throws XPathException {
            // Each evaluation gets a fresh copy, so the $pN declarations and any namespace
            // override stay out of the shared context.
            DedicatedStaticContext env = new DedicatedStaticContext(staticContext);
            Executable exec = staticContext.getExecutable();
            env.setExecutable(exec);
            env.setFunctionLibrary(exec.getFunctionLibrary());
            // When no node is supplied, the bindings copied at compile time apply; otherwise the
            // node's namespaces replace them.
            if (namespaceOrigin != null) {
                env.setNamespaces(namespaceOrigin);
            }

            PreparedExpression pexpr = new PreparedExpression();
            pexpr.expStaticContext = env;

            // declare local variables p1..p9

            pexpr.variables = new XPathVariable[10];
            // Variables are declared before parsing so the text can refer to them. variables[i-1]
            // holds $pi; for example, variables[0] is $p1.
            for (int i = 1; i < 10; i++) {
                pexpr.variables[i - 1] = env.declareVariable("", "p" + i);
            }

            // compile the XPath expression

            Expression expr;

            // A parse error is rethrown naming the calling function. Its error code is kept, and
            // it is tied to the dynamic context so it reports the call's location.
            try {
                expr = ExpressionTool.make(exprText, env, env, 0, Token.EOF, 1, false);
            } catch (XPathException e) {
                XPathException err = new XPathException("Static error in XPath expression supplied to " +
                        functionName + ": " + e.getMessage().trim());
                err.setErrorCodeQName(e.getErrorCodeQName());
                err.setXPathContext(context);
                throw err;
            }

            ItemType contextItemType = Type.ITEM_TYPE;
            ExpressionVisitor visitor = ExpressionVisitor.make(env, expr.getExecutable());
            visitor.setExecutable(env.getExecutable());

            expr = ExpressionTool.resolveCallsToCurrentFunction(expr, env.getConfiguration());
            // The context item type is unknown statically, so any item is allowed.
            expr = visitor.typeCheck(expr, contextItemType);

            pexpr.stackFrameMap = env.getStackFrameMap();
            // Numbering of the expression's own local variables starts after the slots already in
            // the map, so they cannot overwrite the $pN values.
            int slots = pexpr.stackFrameMap.getNumberOfVariables();
            ExpressionTool.allocateSlots(expr, slots, pexpr.stackFrameMap);
            pexpr.expression = expr;


            expr.setContainer(env);

            return pexpr;
        }

        /**
         * Call the extension function.
         *
         * @param arguments  An array of arguments to the extension function; each element
         *                   of the array is a SequenceIterator representing the value of the corresponding
         *                   argument to the function.
         * @param context    The XPath dynamic evaluation context
         * @return a SequenceIterator over the results of the function.
         */

        public SequenceIterator call(SequenceIterator[] arguments,
                                     XPathContext context) throws XPathException {

            // A clean major context is used, so the evaluated expression sees none of the caller's
            // local variables.
            XPathContextMajor cleanContext = context.newCleanContext();
            String exprText;

            // The text is parsed again on every call; nothing is cached between calls.
            exprText = arguments[0].next().getStringValue();
            PreparedExpression pexpr = prepareExpression(exprText, null, "saxon:evaluate", cleanContext);
            cleanContext.setOrigin(details);


            // The frame must be open before setLocalVariable writes into it.
            cleanContext.openStackFrame(pexpr.stackFrameMap);
            // Argument i is bound to $pi; for example, the second argument becomes $p1 and the
            // tenth becomes $p9.
            for (int i = 1; i < arguments.length; i++) {
                int slot = pexpr.variables[i - 1].getLocalSlotNumber();
                // Each value is read fully into a SequenceExtent, so the expression can read it
                // more than once.
                cleanContext.setLocalVariable(slot, SequenceExtent.makeSequenceExtent(arguments[i]));
            }
            // The caller's iterator supplies the context item, position and size.
            cleanContext.setCurrentIterator(context.getCurrentIterator());

            // The result is lazy: the expression runs as the caller reads the iterator.
            return pexpr.expression.iterate(cleanContext);

        }

    }

    /**
     * Class to hold an XPath expression in prepared form
     */

    public static class PreparedExpression implements Serializable {
        /**
         * This holds the per-evaluation static context, the compiled expression, the $p1 to $p9
         * declarations at indexes 0 to 8, and the slot map used to open the stack frame.
         */
        public IndependentContext expStaticContext;
        public Expression expression;
        public XPathVariable[] variables;
        public SlotManager stackFrameMap;
    }

}
