/*
 * Implements saxon:find, which reads items back from an indexed sequence passed as an ObjectValue;
 * the error text names saxon:index as its source. At compile time, rewrite refuses an unlicensed
 * configuration. At run time, call unwraps the IndexedSequence. With only one argument it returns
 * the whole underlying sequence. With a second argument it hands the keys to the sequence's
 * findItems, together with the index's own expression and collator.
 */
package com.welromex.functions.extfn;

import com.welromex.expr.IndexedSequence;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implement the saxon:find() function
 */

public class Find extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "find");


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
        return 2;
    }


    public SequenceType[] getArgumentTypes() {
        return new SequenceType[] {
                SequenceType.SINGLE_ITEM,
                SequenceType.ATOMIC_SEQUENCE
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
        return new FindCall();
    }

    private static class FindCall extends ExtensionFunctionCall {

        /**
         * The licence check runs during compilation, so a stylesheet or query that calls
         * saxon:find fails to compile, rather than failing on the first call.
         */
        public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
            if (!context.getConfiguration().isLicensed()) {
                throw new XPathException("saxon:find requires a Saxon-EE license");
            }
            return super.rewrite(context, arguments);
        }



        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {

            // Only the first item of the first argument is read, which matches the SINGLE_ITEM
            // type declared for it.
            Item firstArg = arguments[0].next();
            if (firstArg instanceof ObjectValue &&
                    ((ObjectValue)firstArg).getObject() instanceof IndexedSequence) {
                IndexedSequence seq = (IndexedSequence) ((ObjectValue)firstArg).getObject();
                // Without keys there is nothing to look up, so every item of the underlying
                // sequence is returned in its own order.
                if (arguments.length == 1) {
                    return seq.getSequence().iterate();
                }
                SequenceIterator keys = arguments[1];
                // Both sides are typed ANY_ATOMIC, so keys of any atomic type can be compared;
                // string comparisons use the collator stored with the index, not one from the
                // call.
                AtomicComparer comparer = GenericAtomicComparer.makeAtomicComparer(
                        BuiltInAtomicType.ANY_ATOMIC, BuiltInAtomicType.ANY_ATOMIC, seq.getStringCollator(), context);
                return seq.getSequence().findItems(
                        seq.getExpression(), keys, false, false, comparer, context);
            } else {
                // Any other first item, including an ObjectValue that wraps some other object, is
                // a dynamic error tied to the calling context.
                XPathException err = new XPathException(
                        "The first argument to saxon:find must be an indexed sequence, as returned by saxon:index");
                err.setXPathContext(context);
                throw err;
            }
        }
    }
}
