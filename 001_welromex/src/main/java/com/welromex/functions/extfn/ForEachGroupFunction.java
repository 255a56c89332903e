/*
 * Defines an extension function, for-each-group, in the Saxon namespace, taking exactly three
 * arguments: a population sequence, a key function item and an action function item. At compile
 * time the call object records the default collation and refuses to rewrite unless the
 * configuration is licensed. At run time a GroupByIterator groups the population by the atomized
 * key results, comparing keys under that collation. A ContextMappingIterator then drives the
 * grouper as the current iterator of a minor context. For each group it hands that group's items
 * to the action function and concatenates the sequences the action returns.
 */
package com.welromex.functions.extfn;

import com.welromex.expr.ContextCall;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupByIterator;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.SequenceType;

/** Implementation of saxon:for-each-group(), the extension function version
 * of xsl:for-each-group.
 */

public class ForEachGroupFunction extends ExtensionFunctionDefinition {

    /**
     * Name in the Saxon namespace with an empty prefix; the prefix a caller writes is decided by
     * the caller's own namespace binding.
     */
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
        // The second and third arguments are declared as single items, which is why call reads
        // each with one next() and casts it to FunctionItem.
        return new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ForEachGroupFunctionCall();
    }

    private static class ForEachGroupFunctionCall extends ExtensionFunctionCall {

        /**
         * Captured at compile time because the default collation is a static property of the
         * calling expression; it is not available from the dynamic context in call.
         */
        private String defaultCollation;

        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            defaultCollation = context.getDefaultCollationName();
        }

        /**
         * Needed so that a copied call expression keeps the collation name; without it the copy
         * would pass null to getCollation.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((ForEachGroupFunctionCall) destination).defaultCollation = defaultCollation;
        }

        public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
            // Compilation fails here rather than at run time, so an unlicensed configuration never
            // produces an executable call.
            if (!context.getConfiguration().isLicensed()) {
                throw new XPathException("saxon:for-each-group() requires a Saxon-EE license");
            }
            return super.rewrite(context, arguments);
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            SequenceIterator population = arguments[0];
            // Only the first item of each function argument is read; the declared single-item
            // types guarantee there is exactly one.
            FunctionItem key = (FunctionItem) arguments[1].next();
            FunctionItem action = (FunctionItem) arguments[2].next();
            // The key function, wrapped by ContextCall and then atomized, supplies each item's
            // grouping key, and keys are compared under the collation resolved from the name
            // captured statically.
            GroupByIterator grouper = new GroupByIterator(population,
                    new Atomizer(new ContextCall(key)),
                    context,
                    context.getCollation(defaultCollation));
            // The mapping function has no constructor arguments, so its two public fields must be
            // set before the iterator first calls map.
            ForEachGroupMappingFunction map = new ForEachGroupMappingFunction();
            map.grouper = grouper;
            map.action = action;
            // A minor context is used so that setting the current iterator does not disturb the
            // caller's focus; the grouper becomes the iterator that ContextMappingIterator
            // advances, and map reads the group it is positioned on.
            XPathContext c2 = context.newMinorContext();
            c2.setCurrentIterator(grouper);
            return new ContextMappingIterator(map, c2); 
        }
    }

    private static class ForEachGroupMappingFunction implements ContextMappingFunction {

        public GroupByIterator grouper;
        public FunctionItem action;

        public SequenceIterator map(XPathContext context) throws XPathException {
            // getCurrentGroup reflects the group the grouper has just moved to, so map is only
            // meaningful while the mapping iterator is stepping the grouper.
            SequenceIterator group = new ListIterator(grouper.getCurrentGroup());
            SequenceIterator[] args = new SequenceIterator[]{group};
            // The action receives one argument, the whole group as a sequence; whatever it returns
            // is spliced into the overall result.
            return action.invoke(args, context);
        }

    }

}
