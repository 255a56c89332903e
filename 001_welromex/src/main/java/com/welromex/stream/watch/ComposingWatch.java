/*
 * Base class for watches that build a value for a parent feed. It holds the result Feed and a
 * shared context stack whose top is the current context, and it opens and closes the result
 * together with the watch.
 */
package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.validate.AbstractWatch;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A watch*/

public abstract class ComposingWatch extends AbstractWatch {

    private Feed result;
    private Stack<XPathContext> contextStack;

    public ComposingWatch(Feed result, Stack<XPathContext> contextStack) {
        this.result = result;
        this.contextStack = contextStack;
    }

    public Feed getResult() {
        return result;
    }

    public XPathContext getContext() {
        return contextStack.peek();
    }

    public Stack<XPathContext> getContextStack() {
        return contextStack;
    }

    @Override
    public void open() throws XPathException {
        getResult().open();
    }

    @Override
    public void close() throws XPathException {
        getResult().close();
    }
}
