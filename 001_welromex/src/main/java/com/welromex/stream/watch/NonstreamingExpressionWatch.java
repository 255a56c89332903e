package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class NonstreamingExpressionWatch extends VoidWatch {

    private Expression nonstreamingExpression;

    public NonstreamingExpressionWatch(Expression exp, Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    public void setNonstreamingExpression(Expression exp) {
        nonstreamingExpression = exp;
    }

    @Override
    public void open() throws XPathException {
        super.open();
        // The expression is evaluated once, when the watch is opened, against the current context.
        // A streamed node refuses the axes it can't navigate (as xsl:number needs) unchecked.
        try {
            nonstreamingExpression.process(getContext());
        } catch (UnsupportedOperationException e) {
            XPathException err = new XPathException(e.getMessage(), nonstreamingExpression);
            err.setErrorCode("SXST0060");
            throw err;
        }
    }
}
