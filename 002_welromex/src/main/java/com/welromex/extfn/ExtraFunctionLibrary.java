/*
 * Registers a fixed set of extension function definitions when the library is built, then resolves
 * calls in bind by trying the inherited lookup first and falling back to a few saxon-namespace
 * names handled here. The constructor stores the configuration and immediately calls init, which
 * registers each definition in turn. In bind, the four format names are redirected to the standard
 * system function with the same local name, while result-document, stream and try are turned
 * straight into instruction objects after an exact argument-count check. Any other name yields
 * null.
 */
package com.welromex.extfn;

import com.welromex.extra.TryCatch;
import com.welromex.hof.DynamicFunctionCallDefinition;
import com.welromex.hof.DynamicFunctionConstructor;

import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.CopyOf;
import net.sf.saxon.instruct.ResultDocument;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.trans.XPathException;

/**
 * This class defines additional Saxon extension functions.
 */
public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    Configuration config;

    /**
     * Create the library
     *
     * @param config the Saxon configuration
     */

    public ExtraFunctionLibrary(Configuration config) {
        this.config = config;
        // init runs from inside the constructor, so a subclass that overrides it executes before
        // that subclass's own fields are initialised.
        init(config);
    }

    /**
     * Initialize the library by registering all the extension functions
     *
     * @param config the Saxon configuration (which holds the library)
     */

    protected void init(Configuration config) {
        // An XPathException from any registration is rethrown as an unchecked
        // IllegalStateException, so construction fails outright instead of leaving a partly filled
        // library.
        try {
            registerFunction(new AnalyzeStringFunction());
            registerFunction(new CompileQuery());
            registerFunction(new CompileStylesheet());
            registerFunction(new DeepEqual());
            registerFunction(new DynamicErrorInfo());
            registerFunction(new DynamicFunctionConstructor());
            registerFunction(new DynamicFunctionCallDefinition());
            // Eval and ExpressionFn are the only definitions here that take the configuration;
            // ExpressionFn uses it to build its external-object result type.
            registerFunction(new Eval(config));
            registerFunction(new Evaluate());
            registerFunction(new EvaluateNode());
            registerFunction(new ExpressionFn(config));
            registerFunction(new Find());
            registerFunction(new ForEachGroupFunction());
            registerFunction(new Highest());
            registerFunction(new Index());
            registerFunction(new LastModified());
            registerFunction(new Leading());
            registerFunction(new Lowest());
            registerFunction(new Parse());
            registerFunction(new ParseHtml());
            registerFunction(new QueryFn());
            registerFunction(new Serialize());
            registerFunction(new Sort());
            registerFunction(new TransformFn());
        } catch (XPathException e) {
            throw new IllegalStateException("Failed to instantiate Saxon extension function", e);
        }
    }

    /**
     * Bind an extension function, given the URI and local parts of the function name,
     * and the list of expressions supplied as arguments.
     * @param functionName the function name
     * @param staticArgs   the static arguments of the function call
     * @param env          the static context of the function call
     * @return an Expression representing the function call. Returns null if the function is not recognized.
     * @throws XPathException in the event of a static error
     */
    public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env) throws XPathException {
        // Registered definitions are consulted first, so only names they do not match reach the
        // fixed names below.
        Expression exp = super.bind(functionName, staticArgs, env);
        if (exp != null) {
            return exp;
        }

        // Each format alias forwards the call's arguments unchanged to the standard function; no
        // argument count is checked in this method for these four.
        if (functionName.equals(formatDate)) {
            return SystemFunction.makeSystemFunction("format-date", staticArgs);
        }

        if (functionName.equals(formatTime)) {
            return SystemFunction.makeSystemFunction("format-time", staticArgs);
        }

        if (functionName.equals(formatDateTime)) {
            return SystemFunction.makeSystemFunction("format-dateTime", staticArgs);
        }

        if (functionName.equals(formatNumber)) {
            return SystemFunction.makeSystemFunction("format-number", staticArgs);
        }

        if (functionName.equals(resultDocument)) {
            // The three arguments are taken by position as href, content and output format.
            checkArgumentCount(functionName, staticArgs, 3, 3);
            Expression href = staticArgs[0];
            Expression content = staticArgs[1];
            Expression format = staticArgs[2];
            // The href and the call site's base URI and namespace resolver are passed in; the
            // other settings are empty or fixed values.
            ResultDocument instruction =
                    new ResultDocument(new Properties(), new Properties(),
                            href, null, env.getBaseURI(),
                            4, null, new IntHashMap<StructuredQName>(),
                            env.getNamespaceResolver());
            instruction.setContentExpression(content);
            // The third argument is evaluated at run time to supply the output format, so it need
            // not be a constant.
            instruction.setDynamicOutputElement(format);
            return instruction;
        }
        
        if (functionName.equals(streamFn)) {
        	checkArgumentCount(functionName, staticArgs, 1, 1);
            // The single argument becomes the expression being copied, and the copy is marked
            // read-once.
            CopyOf copy = new CopyOf(staticArgs[0], true, 3, null, true);
            copy.setReadOnce(true);
            return copy;
        }
        
        if (functionName.equals(tryFn)) {
        	checkArgumentCount(functionName, staticArgs, 2, 2);
        	// The first argument is the guarded body; the second is added as its only catch
        	// expression, keyed by AnyNodeTest.
        	TryCatch c = new TryCatch(staticArgs[0]);
        	c.addCatchExpression(AnyNodeTest.getInstance(), staticArgs[1]);
        	return c;
        }

        // Null tells the caller this library does not recognise the name.
        return null;
    }

    /**
     * Throws when the argument count falls outside min..max; for example saxon:stream() with no
     * arguments has length 0 < 1 and fails with "must have at least 1 argument".
     */
    private void checkArgumentCount(StructuredQName functionName, Expression[] staticArgs, int min, int max) throws XPathException {
        if (staticArgs.length < min) {
            throw new XPathException(
                    "Call to " + functionName.getDisplayName() +
                            " must have at least " + min + ' ' + plural("argument", min));
        }
        if (staticArgs.length > max) {
            throw new XPathException(
                    "Call to " + functionName.getDisplayName() +
                            " must have at most " + min + ' ' + plural("argument", max));
        }
    }

    /**
     * Appends 's' unless count is exactly 1, so 0 and 2 both give "arguments".
     */
    private String plural(String word, int count) {
        return count == 1 ? word : word + 's';
    }

    /**
     * These names are compared with the called function's name in bind, one equals test per
     * constant.
     */
    private static final StructuredQName formatDate      =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "format-date");
    private static final StructuredQName formatTime      =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "format-time");
    private static final StructuredQName formatDateTime  =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "format-dateTime");
    private static final StructuredQName formatNumber    =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "format-number");
    private static final StructuredQName resultDocument =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "result-document");
    private static final StructuredQName tryFn =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "try");

    private static final StructuredQName streamFn =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "stream");


}
