package com.welromex.stream;

import net.sf.saxon.expr.Expression;

/**
 * The result of inverting an expression for streaming: the streaming route that evaluates the
 * expression by pushing the streamed input through a chain of feeds ending in a watch.
 */
public class InvertedExpression {

    /**
     * This is null for a built-in template. This class exposes only the route.
     */
    private Expression expression;
    private StreamingRoute route;

    /**
     * @param expression the expression that was inverted, null for a built-in template
     * @param route the streaming route that evaluates it
     */
    public InvertedExpression(Expression expression, StreamingRoute route) {
        this.expression = expression;
        this.route = route;
    }

    public StreamingRoute getStreamingRoute() {
        return route;
    }
}
