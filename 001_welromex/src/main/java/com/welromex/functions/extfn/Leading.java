/*
 * Returns the longest prefix of a sequence whose items all satisfy a test, stopping at the first
 * item that fails. The test is the function argument or, in the one-argument form, the fn:data
 * atomizer, so each item's typed value decides through its effective boolean value. The result is
 * lazy: LeadingIterator pulls one base item per next() call, invokes the test in a clean context,
 * and on the first false value closes the base and reports end of sequence from then on.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;

/** Implementation of the saxon:leading() function
 */
public class Leading extends GeneralFilterFunction {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "leading");

    public StructuredQName getFunctionQName() {
        return qName;
    }


    public ExtensionFunctionCall makeCallExpression() {
        return new LeadingCall();
    }

    private static class LeadingCall extends GeneralFilterFunction.GeneralFilterFunctionCall {

        public SequenceIterator call(SequenceIterator[] arguments,
                                     XPathContext context) throws XPathException {

            XPathContext c2 = context.newCleanContext();
            // atomizer is bound only for the one-argument form, so the choice matches the argument
            // count.
            FunctionItem function = (arguments.length == 2 ?
                    (FunctionItem) arguments[1].next() :
                    atomizer);
            
            // Nothing is evaluated yet; the test runs only as the returned iterator is read.
            return new LeadingIterator(arguments[0], function, c2);
        }
    }

    /**
     * Wraps the base iterator and ends the sequence at the first item whose test is false.
     */
    private static class LeadingIterator implements SequenceIterator {

        private SequenceIterator base;
        private FunctionItem function;
        private XPathContext context;
        /**
         * Once true, the iterator stays finished even though the base may hold more items.
         */
        private boolean exhausted = false;
        /**
         * One argument array is reused for every call; each step overwrites slot 0 with the
         * current item.
         */
        private SequenceIterator[] args = new SequenceIterator[1];

        public LeadingIterator(SequenceIterator base, FunctionItem function, XPathContext context) {
            this.base = base;
            this.function = function;
            this.context = context;
        }

        public Item next() throws XPathException {
            if (exhausted) {
                return null;
            } else {
                Item next = base.next();
                if (next == null) {
                    return null;
                }
                args[0] = SingletonIterator.makeIterator(next);
                // The item is kept when the effective boolean value of the function result is
                // true; for example, with the test . > 0 over 3, 1, 0, 5 the result is 3, 1, and 5
                // is never read.
                boolean matches = ExpressionTool.effectiveBooleanValue(function.invoke(args, context));
                if (matches) {
                    return next;
                } else {
                    // The flag is set before closing the base so later next() calls return null
                    // without touching it.
                    exhausted = true;
                    base.close();
                    return null;
                }
            }
        }

        public Item current() {
            // After exhaustion there is no current item, even though the base was positioned on
            // the item that failed the test.
            return exhausted ? null : base.current();
        }

        public int position() {
            // Position -1 signals that the iterator has ended.
            return exhausted ? -1 : base.position();
        }

        public void close() {
            base.close();
        }

        /**
         * A fresh copy restarts from the base's start with the same test and context, and is not
         * affected by this iterator having ended.
         */
        public SequenceIterator getAnother() throws XPathException {
            return new LeadingIterator(base.getAnother(), function, context);
        }

        public int getProperties() {
            // No special properties are declared, since the result length cannot be known without
            // applying the test.
            return 0;
        }
    }
}
