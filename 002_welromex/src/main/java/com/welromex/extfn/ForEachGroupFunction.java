package com.welromex.extfn;

import com.welromex.extra.ContextCall;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.functions.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.GroupByIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * This class supports the construct
 * saxon:for-each-group(sequence, key-function, action-function)
 * <p/>
 * The key function takes the item as input; its result is atomized to give the grouping keys
 */

public class ForEachGroupFunction extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "for-each-group");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 3;
    }

    public int getMaximumNumberOfArguments() {
        return 3;
    }

    public SequenceType[] getArgumentTypes() {
        // The second and third arguments must each be a single function item: the key function and
        // the action.
        return new SequenceType[]{
                                SequenceType.ANY_SEQUENCE,
                                SequenceType.SINGLE_ITEM,
                                SequenceType.SINGLE_ITEM};
    }

    /**
     * Get the result type of the function
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Create a call to this extension function
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new ForEachGroupFunctionCall();
    }

    private static class ForEachGroupFunctionCall extends ExtensionFunctionCall {

        /**
         * Captured at compile time because the static context is no longer available when call
         * runs.
         */
        private String defaultCollation;

        public ForEachGroupFunctionCall() {
        }

        /**
         * Preprocess the expression at compile time
         *
         * @param env          the static evaluation context
         * @param locationId   Location in the source tree of the expression
         * @param arguments the argument expressions as supplied in the source stylesheet
         */
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            defaultCollation = env.getDefaultCollationName();
        }

        /**
         * Copy the captured static data to a copy of this call
         *
         * @param destination the new copy of the extension function call
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((ForEachGroupFunctionCall) destination).defaultCollation = defaultCollation;
        }

        /**
         * Rewrite the call at compile time, checking that the configuration is licensed
         *
         * @param env       the static context
         * @param arguments the supplied arguments
         * @throws XPathException in the event of a static error
         */
        public Expression rewrite(StaticContext env, Expression[] arguments) throws XPathException {
            Configuration config = env.getConfiguration();
            if (!config.isLicensed()) {
                throw new XPathException("saxon:for-each-group() requires a Saxon-EE license");
            }
            return super.rewrite(env, arguments);
        }

        /**
         * Invoke the function
         *
         * @param arguments the values of the arguments, supplied as SequenceIterators
         * @return the result of the evaluation, in the form of a SequenceIterator
         * @throws XPathException if a dynamic error occurs during the evaluation of the expression
         */

        public SequenceIterator call(SequenceIterator[] arguments, final XPathContext context) throws XPathException {

            // The population is consumed lazily by the grouper as groups are requested.
            final SequenceIterator population = arguments[0];
            final FunctionItem key = (FunctionItem) arguments[1].next();
            final FunctionItem action = (FunctionItem) arguments[2].next();
            GroupByIterator grouper = new GroupByIterator(
                population,
                new Atomizer(new ContextCall(key)),
                context,
                context.getCollation(defaultCollation)
            );
            ForEachGroupMappingFunction map = new ForEachGroupMappingFunction();
            map.grouper = grouper;
            map.action = action;
            // A minor context with the grouper as its current iterator makes each step of the
            // mapping see one group.
            XPathContext c2 = context.newMinorContext();
            c2.setCurrentIterator(grouper);
            ContextMappingIterator result = new ContextMappingIterator(map, c2);
            return result;
        }

    }

    /**
     * Called once per group; the grouper's current group is the one the mapping iterator has just
     * moved to.
     */
    private static class ForEachGroupMappingFunction implements ContextMappingFunction {
        public GroupByIterator grouper;
        public FunctionItem action;

        public SequenceIterator map(XPathContext context) throws XPathException {
            // The group is materialized so the action receives it as a single sequence argument.
            SequenceExtent group = new SequenceExtent(grouper.getCurrentGroup());
            Value[] args = {group};
            ValueRepresentation val = action.invoke(args, context);
            return Value.getIterator(val);
        }

    }

}
