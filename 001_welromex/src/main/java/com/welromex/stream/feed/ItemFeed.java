package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract superclass for feed classes that accept a stream of items.
 */
public abstract class ItemFeed implements Feed {

    private Expression expression;
    private Feed result;
    private Stack<XPathContext> contextStack;
    private PipelineConfiguration pipe;

    /**
     * Create an ItemFeed
     *
     * @param exp          the expression in the push-based pipeline to which this feed represents input data
     * @param result       the next component in the pipeline, to which this feed passes its output
     * @param contextStack the stack of XPathContext objects used in evaluating the expression
     */
    public ItemFeed(Expression exp, Feed result, Stack<XPathContext> contextStack) {
        // The stack is kept by reference, so this feed sees every push and pop made by any other
        // holder of it.
        this.expression = exp;
        this.result = result;
        this.contextStack = contextStack;
        // Without a result feed, the pipeline configuration stays null until
        // setPipelineConfiguration is called.
        if (result != null) {
            pipe = result.getPipelineConfiguration();
        }
    }

    /**
     * Get the expression associated with this feed
     *
     * @return the expression associated with this feed
     */

    public Expression getExpression() {
        return expression;
    }

    /**
     * Ask what is the result feed fed by this feed
     *
     * @return the result feed
     */
    public Feed getResult() {
        return result;
    }

    /**
     * Set the pipeline configuration for this component
     *
     * @param pipe the pipeline configuration to be used by the component that should be configured
     *             with this pipeline configuration.
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Get the pipeline configuration used for this document
     *
     * @return the pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Get the XPath dynamic context used for evaluating expressions
     *
     * @return the context at the top of the context stack
     */
    public XPathContext getContext() {
        // Feeds that push their own context, such as the node constructor feed, change what this
        // returns until they pop it. An empty stack throws EmptyStackException.
        return contextStack.peek();
    }

    /**
     * Get the stack of context objects used for expression evaluation
     * @return the stack of context objects
     */

    public Stack<XPathContext> getContextStack() {
        return contextStack;
    }

    /**
     * Notify the start of the stream
     *
     * @throws XPathException if any error occurs
     */
    public void open() throws XPathException {
        // The default open and close only forward to the result feed, so they require a non-null
        // result.
        result.open();
    }

    /**
     * Append an item to the sequence
     *
     * @param item     the item to be appended
     * @throws XPathException if any error occurs
     */
    public abstract void append(Item item) throws XPathException;
    

    /**
     * Close the stream.
     *
     * @throws XPathException if any error occurs
     */
    public void close() throws XPathException {
        result.close();
    }

}
