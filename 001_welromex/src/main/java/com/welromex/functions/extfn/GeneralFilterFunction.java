package com.welromex.functions.extfn;

import com.welromex.functions.hof.AbstractFunctionItem;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * Generic skeleton for several functions that take a sequence as their first argument
 * and an optional function as their second argument; the result has the type of the
 * first argument.
 */

public abstract class GeneralFilterFunction extends ExtensionFunctionDefinition {


    public int getMinimumNumberOfArguments() {
        return 1;
    }

    public int getMaximumNumberOfArguments() {
        return 2;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The second argument is optional; when it is absent, callers fall back to an fn:data atomizer
     * bound at compile time.
     */
    private static final SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.ANY_SEQUENCE,
            AnyFunctionType.SINGLE_FUNCTION};

    /**
     * The result type is the static type of the first argument, since these functions only select
     * items from it.
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return suppliedArgumentTypes[0];
    }

    public static abstract class GeneralFilterFunctionCall extends ExtensionFunctionCall {

        /**
         * The default collation
         */

        protected String defaultCollation;

        /**
         * A function that atomizes its input, used only when the function has arity 1
         */

        protected FunctionItem atomizer;

        /**
         * Pre-evaluate the static context
         */

        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // Feature 64 must be licensed, otherwise compilation fails with the function's display
            // name in the message.
            if (!context.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException(getDefinition().getFunctionQName().getDisplayName() +
                                         " is not licensed in this Configuration");
            }
            defaultCollation = context.getDefaultCollationName();
            // The atomizer is bound only for the one-argument form; with two arguments it stays
            // null.
            if (arguments.length == 1) {
                atomizer = AbstractFunctionItem.bind(
                        new StructuredQName("fn", NamespaceConstant.FN, "data"), 1, context, getContainer());
            }
        }


        /**
         * Both fields must be copied, or a copied call would lose its collation and its atomizer.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((GeneralFilterFunctionCall) destination).defaultCollation = defaultCollation;
            ((GeneralFilterFunctionCall) destination).atomizer = atomizer;
        }


    }
}
