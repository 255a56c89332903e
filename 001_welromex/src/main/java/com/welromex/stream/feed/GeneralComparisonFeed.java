/*
 * Evaluates a general comparison such as =, != or < when one operand arrives as a stream of pushed
 * atomic values and the other operand is pulled. On the first pushed item the pulled operand is
 * evaluated once, and its comparison keys go into a hash set. Each later item is tested against
 * that set. The first item that satisfies the operator sends TRUE to the result feed and sets
 * done, so any further items are ignored. If close is reached without a match, FALSE is sent
 * instead.
 */
package com.welromex.stream.feed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * Feed to aid evaluation of streamed general comparisons.
 */
public class GeneralComparisonFeed extends ItemFeed {

    /**
     * Comparison keys of the pulled operand; duplicates collapse. It stays null until the first
     * append and is cleared once a result is sent.
     */
    private HashSet<Object> lookup = null;
    int operator;
    /**
     * Once true, the result has already been sent, so append ignores input and close sends nothing
     * more.
     */
    boolean done = false;
    private StringCollator collator;
    private Expression pullOperand;

    public GeneralComparisonFeed(Expression expr, int pushedArg, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        collator = ((GeneralComparison)getExpression()).getAtomicComparer().getCollator();
        operator = ((GeneralComparison)getExpression()).getSingletonOperator();
        if (pushedArg == 1) {
            // When the second operand is the pushed one, the operator is inverted so that the
            // pushed item can always be treated as the left-hand side.
            operator = Token.inverse(operator);
        }
        // pushedArg must be 0 or 1; the other operand is the one that is pulled.
        pullOperand = ((GeneralComparison)getExpression()).getOperands()[1 - pushedArg];
    }

    /**
     * Resets done and lookup so a reused feed re-evaluates the pulled operand in the current
     * context.
     */
    public void open() throws XPathException {
        getResult().open();
        done = false;
        lookup = null;
    }

    /**
     * Append an item to the sequence
     *
     * @param item     the item to be appended
     * @throws XPathException if any error occurs
     */
    public void append(Item item) throws XPathException {
        if (!done) {
            XPathContext context = getContext();
            // Keys that support ordering are requested only for <, <=, > and >=; for = and !=
            // hashable equality keys are enough.
            boolean ordered = operator != Token.FEQ && operator != Token.FNE;
            AtomicValue next = (AtomicValue)item;
            Object k1 = next.getXPathComparable(ordered, collator, context);
            // The set is built lazily, so with an empty pushed stream the pulled operand is never
            // evaluated and close yields FALSE.
            if (lookup == null) {
                lookup = new HashSet<Object>(40);
                SequenceIterator comparand = pullOperand.iterate(context);
                AtomicValue val;
                while ((val = (AtomicValue)comparand.next()) != null) {
                    lookup.add(val.getXPathComparable(ordered, collator, context));
                }
            }

            if (operator == Token.FEQ) {
                if (lookup.contains(k1)) {
                    done = true;
                    getResult().append(BooleanValue.TRUE);
                    lookup = null;
                }
            } else if (operator == Token.FNE) {
                // != holds if some pulled key differs from k1. With two or more distinct keys, one
                // must differ; with exactly one key, it must not equal k1. For example, keys {1,2}
                // with item 1 give TRUE, and keys {1} with item 1 do not. An empty set never
                // matches.
                if (!lookup.isEmpty() && (lookup.size() > 1 || !lookup.contains(k1))) {
                    done = true;
                    getResult().append(BooleanValue.TRUE);
                    lookup = null;
                }
            } else {
                // Scans every pulled key and stops at the first one that satisfies the ordering
                // operator.
                for (Iterator iter = lookup.iterator(); iter.hasNext();) {
                    Comparable k2 = (Comparable)iter.next();
                    int c = ((Comparable)k1).compareTo(k2);
                    boolean result;
                    switch (operator) {
                        case Token.FGE:
                            result = c >= 0;
                            break;
                        case Token.FGT:
                            result = c > 0;
                            break;
                        case Token.FLE:
                            result = c <= 0;
                            break;
                        case Token.FLT:
                            result = c < 0;
                            break;
                        default:
                            result = false;
                    }
                    if (result) {
                        done = true;
                        getResult().append(BooleanValue.TRUE);
                        lookup = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Close the stream.
     *
     * @throws XPathException if any error occurs
     */
    public void close() throws XPathException {
        // No pair matched, including the case of no pushed items at all.
        if (!done) {
            getResult().append(BooleanValue.FALSE);
            lookup = null;
        }
        super.close();
    }

}
