/*
 * Returns the leading run of a sequence: items are passed through lazily while a predicate holds,
 * and nothing is returned after the first item for which it does not. call picks the predicate
 * (the supplied function item, or the inherited atomizer when there is one argument) and wraps the
 * input in a LeadingIterator, which uses a clean context.
 */
package com.welromex.extfn;

import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
* This class implements the saxon:leading() function.
*/
public class Leading extends GeneralFilterFunction {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "leading");

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new LeadingCall();
    }

    private static class LeadingCall extends GeneralFilterFunction.GeneralFilterFunctionCall {

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            XPathContext c2 = context.newCleanContext();
            // In the one-argument form each item's own atomized value decides; for (1, 2, 0, 3)
            // the result is (1, 2), since 0 has effective boolean value false.
            FunctionItem function = (arguments.length == 2 ? (FunctionItem)arguments[1].next() : atomizer);
            return new LeadingIterator(arguments[0], function, c2);
        }

    }

    /**
     * Class LeadingIterator - an iterator that acts as a filter on another iterator,
     * preserving all items up to the first one that does not match a predicate
     */

    private static class LeadingIterator implements SequenceIterator {
        private SequenceIterator base;
        private FunctionItem function;
        private XPathContext context;
        private boolean exhausted = false;
        /**
         * One argument slot is reused for every predicate call instead of allocating a new array
         * per item.
         */
        private ValueRepresentation[] args = new ValueRepresentation[1];

        public LeadingIterator(SequenceIterator base, FunctionItem function, XPathContext context) {
            this.base = base;
            this.function = function;
            this.context = context;
        }

        public Item next() throws XPathException {
            if (exhausted) {
                return null;
            }
            Item next = base.next();
            if (next == null) {
                // Reaching the end of the input does not set exhausted; later calls simply ask the
                // base again.
                return null;
            }
         
            args[0] = next;
            boolean matches = ExpressionTool.effectiveBooleanValue(Value.asIterator(function.invoke(args, context)));
            if (matches) {
                return next;
            } else {
                // The failing item is dropped, and exhausted makes all later calls return null
                // without reading the base, whose close is requested here.
                exhausted = true;
                base.close();
                return null;
            }
        }

        public Item current() {
            // After the stop, current is reported as null and position as -1.
            return (exhausted ? null : base.current());
        }

        public int position() {
            return (exhausted ? -1 : base.position());
        }

        public void close() {
            base.close();
        }

        public SequenceIterator getAnother() throws XPathException {
            // The new iterator starts with exhausted false, so it replays the leading run from a
            // fresh copy of the base.
            return new LeadingIterator(base.getAnother(), function, context);
        }

        public int getProperties() {
            return 0;
        }
    }
}
