package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.validate.AbstractWatch;

import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A watch*/

public abstract class EventPushingWatch extends AbstractWatch {

    private SequenceReceiver result;
    private Stack<XPathContext> contextStack;
    private Expression expression;

    private Feed parentExpressionFeed;

    /**
     * Watching, watching; that's all it does. So keep the parameters in a pouch, just in case.
     * The following parameters are held so they can be eventually passed along:
     *
     * @param expression   Expression
     * @param result       SequenceReceiver
     * @param contextStack Stack<XPathContext>
     */
    public EventPushingWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack) {
        this.expression = expression;
        this.result = result;
        this.contextStack = contextStack;
        // A null result fails here.
        setPipelineConfiguration(result.getPipelineConfiguration());
    }

    public void setResult(SequenceReceiver result) {
        this.result = result;
    }

    public SequenceReceiver getResult() {
        return result;
    }

    public Expression getExpression() {
        return expression;
    }

    public XPathContext getContext() {
        return contextStack.peek();
    }

    public Stack<XPathContext> getContextStack() {
        return contextStack;
    }

    /**
     * Register the parent expression feed. Calling open() and close()
     * on this watch will also call open() and close() on the parent feed.
     */
    public void setParentExpressionFeed(Feed feed) {
        this.parentExpressionFeed = feed;
        // An existing pipeline configuration is kept; the feed's is used only to fill a gap.
        if (getPipelineConfiguration() == null && feed != null) {
            this.setPipelineConfiguration(feed.getPipelineConfiguration());
        }
    }

    @Override
    public void open() throws XPathException {
        if (parentExpressionFeed != null) {
            parentExpressionFeed.open();
        }
    }

    @Override
    public void close() throws XPathException {
        if (parentExpressionFeed != null) {
            parentExpressionFeed.close();
        }
    }
}
