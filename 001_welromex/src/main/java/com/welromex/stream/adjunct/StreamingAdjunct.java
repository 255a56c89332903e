package com.welromex.stream.adjunct;

import com.welromex.stream.feed.BufferingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming Adjuncts are objects that provide basic streaming operations for specific optimized expressions
 */
public class StreamingAdjunct {

    /**
     * Set by makeStreamingAdjunct. It stays null until setConfiguration is called, and subclasses
     * read it through getConfiguration.
     */
    private Configuration config;

    /**
     * Set the configuration
     * @param config configuration to set
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Get the configuration
     * @return configuration to get
     */
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the WatchMaker associated with the supplied expression, which gets a watch that is used to intervene in the
     * streamed event flow.
     * Overriding methods override this method to generate the desired behavior
     * @param expr  expression for creating a corresponding watch
     * @param reasonsForFailure list of errors generated
     * @return a watch to manage the corresponding operation in the streamed event flow, or null if the expression could not be streamed
     * @throws XPathException
     */
    public WatchMaker getWatchMaker(Expression expr, List<String> reasonsForFailure) throws XPathException {
        // By default there is no watch, which marks the expression as not streamable this way. No
        // reason is added.
        return null;
    }

    /**
     * Get the FeedMaker associated with the supplied expression, which creates a corresponding feed
     * Overriding methods override this method to generate the desired parsing results
     * @param exp  expression for creating a corresponding Feed
     * @param arg index of the subexpression that receives the streamed input
     * @return a FeedMaker for the corresponding operation in the streamed event flow
     * @throws XPathException if the expression cannot be copied
     */
    public FeedMaker getFeedMaker(Expression exp, int arg) throws XPathException {
        Expression exp2;
        try {
            // The replacement below is made on the copy, not on exp.
            exp2 = exp.copy();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            throw new XPathException("Streaming is not supported for expression " + e.getMessage() +
                    " in " + exp.getExpressionName() +
                    " (no copy operation)", exp);
        }
        // Location info is copied so that errors raised while evaluating the copy point at the
        // source of exp.
        ExpressionTool.copyLocationInfo(exp, exp2);

        final Expression exp1 = exp2;

        // The subexpression at index arg, which is fed by the stream, is replaced by a
        // SuppliedParameterReference with slot -1. The copy then no longer evaluates that
        // subexpression itself.
        ExpressionTool.replaceNthSubexpression(exp1, arg, new SuppliedParameterReference(-1));
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new BufferingFeed(exp1, out, contextStack);
            }
        };
    }

    /**
     * Create the StreamingAdjunct corresponding to the optimized expression
     * @param exp The optimized expression
     * @param config the configuration
     * @return the StreamingAdjunct corresponding to exp
     */
    public static StreamingAdjunct makeStreamingAdjunct(Expression exp, Configuration config) {
        // Expressions with no mapped adjunct get this base class. Its getWatchMaker always returns
        // null and its getFeedMaker buffers. The configuration is set in both cases.
        StreamingAdjunct ec = AdjunctClassMapper.map(exp);
        if (ec == null) {
            ec = new StreamingAdjunct();
        }
        ec.setConfiguration(config);
        return ec;
    }

}
