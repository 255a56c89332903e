package com.welromex.extfn;

import com.welromex.hof.AbstractFunctionItem;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.functions.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * Shared base for functions that keep the items of the first argument chosen by the key computed
 * from each one.
 */
public abstract class GeneralFilterFunction extends ExtensionFunctionDefinition {

    /**
     * Get the minimum number of arguments allowed for this function
     */
    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the maximum number of arguments allowed for this function
     */
    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * Get the required type of the arguments
     */
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.ANY_SEQUENCE,
            AnyFunctionType.SINGLE_FUNCTION
    };

    /**
     * Get the result type of the function
     *
     * @param suppliedArgumentTypes the actual types used; the type of the first argument is returned
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // The result has the same static type as the first argument, since only a subset of its
        // items is returned.
        return suppliedArgumentTypes[0];
    }

    public static abstract class GeneralFilterFunctionCall extends ExtensionFunctionCall {
        protected String defaultCollation;
        protected FunctionItem atomizer;

        /**
         * Preprocess the expression at compile time
         *
         * @param env          the static evaluation context
         * @param locationId   the location within the stylesheet tree
         * @param arguments the expressions used for the arguments in the source code
         */

        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            // Checked at compile time, so an unlicensed configuration fails before execution.
            if (!env.getConfiguration().isLicensedFeature(7)) {
			    throw new XPathException(getDefinition().getFunctionQName().getDisplayName() +
					    " is not licensed in this Configuration");
			}
            defaultCollation = env.getDefaultCollationName();
            // With no key function the items are compared by their atomized values, using fn:data
            // bound here.
            if (arguments.length == 1) {
                atomizer = AbstractFunctionItem.bind(new StructuredQName("fn", NamespaceConstant.FN, "data"), 1, env);
            }
        }

        /**
         * Copies the compile-time state to a copy of the call; without it the copy would have a
         * null collation and atomizer.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((GeneralFilterFunctionCall)destination).defaultCollation = defaultCollation;
            ((GeneralFilterFunctionCall)destination).atomizer = atomizer;
        }

    }

}
