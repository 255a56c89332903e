/*
 * Implements saxon:find, which takes an external object wrapping an IndexedSequence (as
 * saxon:index returns) and yields either the whole underlying sequence or the items matching a set
 * of keys. The license check happens once, at compile time, in rewrite; call unwraps the first
 * argument, rejects anything else, and delegates the lookup to the sequence's findItems using a
 * comparer built from the sequence's own collation.
 */
package com.welromex.extfn;

import com.welromex.extra.IndexedSequence;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.functions.ExtensionFunctionDefinition;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This implements the saxon:find extension function.
 * <p/>
 * This function is used to find items in a sequence that has been indexed
 * using the saxon:index extension function
 */
public class Find extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "find");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * The first argument is the single wrapped index object; the optional second supplies zero or
     * more atomic keys.
     */
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.ATOMIC_SEQUENCE};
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
        return new FindCall();
    }

    private static class FindCall extends ExtensionFunctionCall {
        /**
         * Checking the license during rewrite makes an unlicensed configuration fail when the
         * expression is compiled, before any evaluation.
         */
        public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
            Configuration config = context.getConfiguration();
            if (!config.isLicensed()) {
                throw new XPathException("saxon:find requires a Saxon-EE license");
            }
            return super.rewrite(context, arguments);
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            // Only the first item is read, matching the single-item argument type.
            Item arg0 = arguments[0].next();
            // Both tests are needed because any external object can be passed as the first
            // argument; only one holding an IndexedSequence is accepted.
            if (arg0 instanceof ObjectValue && ((ObjectValue)arg0).getObject() instanceof IndexedSequence) {
                IndexedSequence seq = (IndexedSequence)((ObjectValue)arg0).getObject();
                // With no keys supplied, the index is not used and the entire stored sequence is
                // returned.
                if (arguments.length == 1) {
                    return seq.getSequence().iterate();
                } else {
                    SequenceIterator keys = arguments[1];
                    // Keys of any atomic type are compared using the collation held by the indexed
                    // sequence.
                    AtomicComparer comparer = GenericAtomicComparer.makeAtomicComparer(
                            BuiltInAtomicType.ANY_ATOMIC,
                            BuiltInAtomicType.ANY_ATOMIC,
                            seq.getStringCollator(),
                            context);
                    // The lookup is handed the indexing expression stored with the sequence
                    // together with the caller's keys and the comparer.
                    return seq.getSequence().findItems(seq.getExpression(), keys, false, false, comparer, context);
                }
            } else {
                // Attaching the dynamic context lets the error report where the failing call was
                // made.
                XPathException err = new XPathException("The first argument to saxon:find must be an indexed sequence, as returned by saxon:index");
                err.setXPathContext(context);
                throw err;
            }
        }
    }
}
