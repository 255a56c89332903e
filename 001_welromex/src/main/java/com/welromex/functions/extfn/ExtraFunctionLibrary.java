/*
 * Adds extension functions to the vendor function library and turns several fixed saxon: names
 * into built-in constructs at compile time. The constructor registers one definition object per
 * extension function through init. bind first asks the superclass. Only when that yields null does
 * it match the function name against the static names at the foot of the class. format-date,
 * format-time, format-dateTime and format-number become the standard functions; result-document
 * becomes a ResultDocument instruction; stream becomes a read-once CopyOf; try becomes a TryCatch.
 */
package com.welromex.functions.extfn;

import com.welromex.expr.TryCatch;
import com.welromex.functions.hof.DynamicFunctionCallDefinition;
import com.welromex.functions.hof.DynamicFunctionConstructor;

import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.trans.XPathException;

/**
 * This class defines the additional Saxon extension functions, registered on top of
 * the vendor function library.
 */

public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    /**
     * Assigned before init runs, so an override of init that reads this field sees the
     * configuration rather than null.
     */
    Configuration config;

    /**
     * Create the extension function library.
     *
     * @param config the Saxon Configuration
     */

    public ExtraFunctionLibrary(Configuration config) {
        this.config = config;
        init(config);
    }

    /**
     * Register the supplied extension functions
     * @param config The Saxon Configuration
     */

    protected void init(Configuration config) {
        // Registration may throw XPathException; it is rethrown unchecked at the catch, so the
        // constructor fails rather than returning a library that lacks some functions.
        try {
            registerFunction(new AnalyzeStringFunction());
            registerFunction(new CompileQuery());
            registerFunction(new CompileStylesheet());
            registerFunction(new DeepEqual());
            registerFunction(new DynamicErrorInfo());
            registerFunction(new DynamicFunctionConstructor());
            registerFunction(new DynamicFunctionCallDefinition());
            // Eval and ExpressionFn are the only ones given the configuration; ExpressionFn needs
            // it to build the ExternalObjectType in its declared result type.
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
     * Bind a function, given the URI and local parts of the function name,
     * and the list of expressions supplied as arguments. This method is called at compile
     * time.
     * @param functionName   The name of the function
     * @param staticArgs     The expressions contained in the arguments to the function
     * @param env            The static context for the function call
     * @param container      The container of the function call
     * @return the bound expression, or null if the function is not recognized
     */

    public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env, Container container) throws XPathException {

        // Anything the superclass binds, including the functions registered in init, wins over the
        // fixed names below, so a registered definition with one of these names would shadow the
        // rewrite.
        Expression exp = super.bind(functionName, staticArgs, env, container);
        if (exp != null) {
            return exp;
        }

        // The four format functions pass their arguments through unchanged, so any arity check is
        // left to the standard function being built.
        if (functionName.equals(formatDate)) {
            return SystemFunction.makeSystemFunction("format-date", staticArgs);
        } else if (functionName.equals(formatTime)) {
            return SystemFunction.makeSystemFunction("format-time", staticArgs);
        } else if (functionName.equals(formatDateTime)) {
            return SystemFunction.makeSystemFunction("format-dateTime", staticArgs);
        } else if (functionName.equals(formatNumber)) {
            return SystemFunction.makeSystemFunction("format-number", staticArgs);
        } else if (functionName.equals(resultDocument)) {
            // result-document takes exactly three arguments in the order href, content, format.
            checkArgumentCount(functionName, staticArgs, 3, 3);
            Expression href = staticArgs[0];
            Expression content = staticArgs[1];
            Expression format = staticArgs[2];
            // The output properties start empty, and the base URI and namespace resolver come from
            // the static context of the call.
            ResultDocument instruction =
                    new ResultDocument(new Properties(),
                            new Properties(),
                            href, null,
                            env.getBaseURI(),
                            4,
                            null, new IntHashMap<Expression>(),
                            env.getNamespaceResolver());
            instruction.setContentExpression(content);
            // The third argument is attached as the dynamic output element, so the output format
            // is decided at run time rather than at compile time.
            instruction.setDynamicOutputElement(format);
            return instruction;
        } else if (functionName.equals(streamFn)) {
            checkArgumentCount(functionName, staticArgs, 1, 1);
            // The single argument is copied with Validation.PRESERVE; setReadOnce marks the copy
            // for read-once use.
            CopyOf copy = new CopyOf(staticArgs[0], true, Validation.PRESERVE, null, true);
            copy.setReadOnce(true);
            // an attribute value template binds its calls without a container: its element is one
            copy.setContainer(container == null && env instanceof ExpressionContext
                    ? ((ExpressionContext) env).getStyleElement() : container);
            return copy;
        } else if (functionName.equals(tryFn)) {
            checkArgumentCount(functionName, staticArgs, 2, 2);
            // The first argument is the guarded expression; the second is added as its only catch
            // branch, under AnyNodeTest.
            TryCatch tryCatch = new TryCatch(staticArgs[0]);
            tryCatch.addCatchExpression(AnyNodeTest.getInstance(), staticArgs[1]);
            return tryCatch;
        }
        // Null tells the caller that this library does not know the name.
        return null;
    }

    /**
     * Fails when the argument count falls outside min..max. For example, saxon:result-document
     * called with two expressions fails the min check with "Call to saxon:result-document must
     * have at least 3 arguments".
     */
    private void checkArgumentCount(StructuredQName functionName, Expression[] staticArgs, int min, int max) throws XPathException {
        if (staticArgs.length < min) {
            throw new XPathException("Call to " + functionName.getDisplayName() + " must have at least " + min + " " + plural("argument", min));
        }
        if (staticArgs.length > max) {
            throw new XPathException("Call to " + functionName.getDisplayName() + " must have at most " + max + " " + plural("argument", max));
        }
    }

    /**
     * Adds "s" for every count except 1, so a bound of 0 would also read "arguments".
     */
    private String plural(String word, int count) {
        if (count == 1) {
            return word;
        } else {
            return word + "s";
        }
    }

    /**
     * Each name carries the prefix "saxon", which getDisplayName shows in the arity error
     * messages.
     */
    private static final StructuredQName formatDate =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "format-date");
    private static final StructuredQName formatTime =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "format-time");
    private static final StructuredQName formatDateTime =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "format-dateTime");
    private static final StructuredQName formatNumber =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "format-number");
    private static final StructuredQName resultDocument =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "result-document");

    private static final StructuredQName tryFn =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "try");
    private static final StructuredQName streamFn =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "stream");


}
