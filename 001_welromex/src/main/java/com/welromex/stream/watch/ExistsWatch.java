/*
 * Works out exists over the selected nodes. It counts like CountWatch, and on close it appends
 * true when at least one node was counted, then closes the result. The expression argument is not
 * kept.
 */
package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * A watch*/
public class ExistsWatch extends CountWatch {

    public ExistsWatch(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    @Override
    public void close() throws XPathException {
        getResult().append(BooleanValue.get(count > 0));
        getResult().close();
    }

}
