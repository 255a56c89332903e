package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

/**
 * A Feed for evaluating a call on the string-join() function when the
 * items of the sequence being joined are supplied in push order.
 */
public class StringJoinFeed extends ItemFeed {

    private FastStringBuffer buffer = null;
    private CharSequence sep = null;

    public StringJoinFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    /**
     * Append an item to the sequence
     *
     * @param item the item to be appended
     * @throws net.sf.saxon.trans.XPathException
     *          if any error occurs
     */

    public void append(Item item) throws XPathException {
        if (buffer == null) {
            buffer = new FastStringBuffer(100);
            buffer.append(item.getStringValueCS());
        } else {
            // The separator is evaluated only when a second item arrives, and then only once. With
            // zero or one item it is never evaluated. For example, "a", "b", "c" with "-" give
            // "a-b-c".
            if (sep == null) {
                Expression sepExpr = ((StringJoin)getExpression()).getArguments()[1];
                sep = sepExpr.evaluateItem(getContext()).getStringValueCS();
            }
            buffer.append(sep);
            buffer.append(item.getStringValueCS());
        }
    }

    /**
     * Close the stream.
     *
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void close() throws XPathException {
        // An empty input joins to the zero-length string.
        if (buffer == null) {
            getResult().append(StringValue.EMPTY_STRING);
        } else {
            getResult().append(new StringValue(buffer));
        }
        getResult().close();
    }

}
