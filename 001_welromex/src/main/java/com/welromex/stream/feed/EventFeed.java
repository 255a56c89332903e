/*
 * Base class for feeds that handle an expression as a stream of events. It holds the expression,
 * an optional downstream feed, the shared context stack and the pipeline configuration. Items are
 * written to the receiver of the context on top of the stack rather than to the downstream feed,
 * while open and close are passed down to that feed when there is one.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public abstract class EventFeed implements Feed {

    private Expression expression;
    private Feed result;
    private Stack<XPathContext> contextStack;
    private PipelineConfiguration pipe;

    public EventFeed(Expression exp, Feed result, Stack<XPathContext> contextStack) {
        expression = exp;
        this.result = result;
        this.contextStack = contextStack;
        // With no downstream feed the pipeline configuration stays null until
        // setPipelineConfiguration is called.
        if (result != null) {
            this.pipe = result.getPipelineConfiguration();
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public Feed getResult() {
        return result;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Always the context on top of the shared stack at the time of the call, so the result can
     * change as contexts are pushed and popped.
     */
    public XPathContext getContext() {
        return contextStack.peek();
    }

    public Stack<XPathContext> getContextStack() {
        return contextStack;
    }

    public void open() throws XPathException {
        if (result != null) {
            result.open();
        }
    }

    /**
     * Items skip the downstream feed and go to the receiver of the current top context.
     */
    public void append(Item item) throws XPathException {
        getContext().getReceiver().append(item);
    }

    public void close() throws XPathException {
        if (result != null) {
            result.close();
        }
    }
}
