package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.InvertedExpression;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ForEachFeed;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.EventPushingWatch;
import com.welromex.stream.watch.ForEachComposingWatch;
import com.welromex.stream.watch.ForEachWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * ForEachAdjunct extends StreamingAdjunct to provide streaming execution of the Saxon optimized ForEach expression
 */
public class ForEachAdjunct extends StreamingAdjunct {

    /**
     * Get a WatchMaker that creates a ForEachWatch to intervene in the streamed event flow
     * @param expr the Saxon optimizated ForEach expression
     * @param reasonsForFailure returned list of reasons why the action could not be streamed
     * @return watch that manages the for-each action on behalf of its parent
     * @throws XPathException
     */
    public WatchMaker getWatchMaker(Expression expr, List<String> reasonsForFailure) throws XPathException {
        // The select and action are read once here and captured by the makers below, so every
        // watch made later shares them.
        final Expression select = ((ForEach)expr).getSelectExpression();
        final Expression action = ((ForEach)expr).getActionExpression();
        final Configuration config = getConfiguration();
        // There are two routes. If the body reads the streamed input, the body is inverted and a
        // ForEachWatch drives it. Otherwise a ForEachComposingWatch needs only the selection
        // pattern.
        if (ExpressionInverter.consumesStream(action)) {
            // makeStreamingPattern gives null when select cannot become a pattern, and its reasons
            // are added to reasonsForFailure.
            Pattern selection = ((OptimizerEE) config.getOptimizer()).makeStreamingPattern(select, reasonsForFailure);
            if (selection == null) {
                XPathException err = new XPathException("In a streamable for-each, if the body reads the streamed input then the select expression must select nodes from the streamed input");
                err.setErrorCode("SXST0070");
                err.setLocator(expr);
                throw err;
            }
            // This check comes after the pattern check, so a select with no pattern is reported as
            // SXST0070 and never as SXST0071.
            if (ExpressionInverter.isUpwardsExpression(select)) {
                XPathException err = new XPathException("In a streamable for-each, it is not permissible to navigate to an ancestor of the context node and then down to its descendants");
                err.setErrorCode("SXST0071");
                err.setLocator(expr);
                throw err;
            }
            try {
                final ExpressionInverter inverter = new ExpressionInverter(config);
                // If inversion throws, the catch below records the message and the method returns
                // null instead of failing.
                final InvertedExpression body = inverter.invertExpression(action);
                if (selection == null) {
                    return null;
                }
                return new WatchMaker() {
                    public EventPushingWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                        // The result receiver comes from the context on top of the stack when the
                        // watch is made, not when the maker is built.
                        SequenceReceiver result = contextStack.peek().getReceiver();
                        // Under an item feed (such as string-join) the items of the body go to
                        // that feed rather than to the receiver.
                        if (out instanceof ItemFeed) {
                            result = new SequenceWriter() {
                                public void write(Item item) throws XPathException {
                                    out.append(item);
                                }
                            };
                            result.setPipelineConfiguration(contextStack.peek().getReceiver().getPipelineConfiguration());
                        }
                        ForEachWatch watch = new ForEachWatch(expr, result, contextStack);
                        watch.setSelection(selection);
                        watch.setParentExpressionFeed(out);
                        watch.setPipelineConfiguration(result.getPipelineConfiguration());
                        watch.setWatchManager(watchManager);
                        watch.setBody(body);
                        return watch;
                    }
                };
            } catch (XPathException err) {
                // After this, control falls through to the final return null.
                reasonsForFailure.add(err.getMessage());
            }
        } else {
            // On this route a null pattern is not an error. The reasons are recorded and null is
            // returned.
            Pattern selection = ((OptimizerEE) config.getOptimizer()).makeStreamingPattern(select, reasonsForFailure);
            if (selection != null) {
                return new WatchMaker() {
                    public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                        ForEachComposingWatch watch = new ForEachComposingWatch((ForEach) expr, out, contextStack);
                        watch.setSelection(selection);
                        return watch;
                    }
                };
            }
        }
        return null;
    }

    /**
     * Get a FeedMaker that will create a ForEachFeed to manage the execution of the ForEach instruction
     * @param expr the Saxon optimized ForEach expression
     * @param arg not used
     * @return feed maker to make a feed to manage the corresponding feed for this expression
     * @throws XPathException
     */
    public FeedMaker getFeedMaker(Expression expr, int arg) throws XPathException {
        final ForEach f = (ForEach)expr;
        // last() needs the length of the sequence, which a stream does not know in advance, so a
        // body that depends on it fails here with SXST0067.
        if ((f.getActionExpression().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            XPathException err = new XPathException("Cannot use last() in the body of xsl:for-each when processing streamed input");
            err.setErrorCode("SXST0067");
            err.setLocator(f);
            throw err;
        }

        // arg is ignored, and each call makes a new ForEachFeed over the whole instruction.
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new ForEachFeed(expr, out, contextStack);
            }
        };
    }

}
