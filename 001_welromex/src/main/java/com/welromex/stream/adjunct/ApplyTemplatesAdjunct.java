/*
 * Decides whether an apply-templates instruction can be streamed and, if so, returns a maker for
 * an ApplyTemplatesWatch. It checks both parameter lists, turns the select expression into a
 * streaming pattern, and rejects a pattern that selects outwards. The mode is settled only when
 * the watch is made. checkParams is shared with the apply-imports adjunct.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.ee.OptimizerEE;
import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.ApplyTemplatesWatch;
import com.welromex.stream.watch.EventPushingWatch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.pattern.LocationPathPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

public class ApplyTemplatesAdjunct extends StreamingAdjunct {
	
	@Override
	public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure)
		throws XPathException
	{
		final Mode mode = ((ApplyTemplates)expression).getMode();
		Expression temp = ((ApplyTemplates)expression).getSelectExpression();
		final WithParam[] originalActualParams = ((ApplyTemplates)expression).getActualParams();
		final WithParam[] tunnelParams = ((ApplyTemplates)expression).getTunnelParams();
		final Expression select = temp;
		
		checkParams(originalActualParams);
		checkParams(tunnelParams);
	
		OptimizerEE optimizer = (OptimizerEE)getConfiguration().getOptimizer();
		// A null pattern means the select cannot be streamed, and the method falls through to
		// return null.
		final Pattern selection = optimizer.makeStreamingPattern(select, reasonsForFailure);
	
		if (selection != null) {
			// the selection must be purely downwards
			if (!(selection instanceof LocationPathPattern) || !((LocationPathPattern)selection).selectsOutwards()) {
				
				// Apply templates watchMaker
				return new WatchMaker() {
					public EventPushingWatch makeWatch(WatchManager watchManager, Feed parentFeed, Stack<XPathContext> contextStack) throws XPathException {
						XPathContext xpc = contextStack.peek();
						SequenceReceiver result = xpc.getReceiver();
						// The mode falls back in order: the instruction's own mode, then the
						// context's current mode, then the rule manager's unnamed mode. For
						// example, an instruction with no mode that runs while mode M is current
						// uses M.
						Mode actualMode = mode;
						if (actualMode==null) {
							actualMode = xpc.getCurrentMode();
						}
						if (actualMode==null) {
							actualMode = xpc.getController().getRuleManager().getUnnamedMode();
						}
						ApplyTemplatesWatch watch = new ApplyTemplatesWatch(expression, result, contextStack);
						watch.setParentExpressionFeed(parentFeed);
						watch.setPipelineConfiguration(result.getPipelineConfiguration());
						watch.setMode(actualMode);
						watch.setSelection(selection);
						watch.setWatchManager(watchManager);
						return watch;
					};
					
				};
			} else {
				XPathException err = new XPathException("The select expression cannot be used for a streamable template because it is not a pure downwards selection", expression);
				err.setErrorCode("SXST0064");
				throw err;
			}
		}

		return null;
	}
	
	/**
	 * Stops at the first offending parameter. The consuming check runs first, so a select that
	 * both consumes the stream and returns streamed nodes reports SXST0068. An empty array passes.
	 */
	protected static void checkParams(WithParam[] originalActualParams) throws XPathException {
		for (int i = 0; i < originalActualParams.length; i++) {
			Expression select = originalActualParams[i].getSelectExpression();
			if (ExpressionInverter.consumesStream(select)) {
				XPathException err = new XPathException("In streaming mode, the initializing expression of a template parameter is not allowed to navigate into the subtree rooted at the context node");
				err.setErrorCode("SXST0068");
				err.setLocator(select);
				throw err;
			}
			if (ExpressionInverter.returnsStreamedNode(select)) {
				XPathException err = new XPathException("In streaming mode, a parameter passed to a template must not be bound to a node in the streamed input document");
				err.setErrorCode("SXST0069");
				err.setLocator(select);
				throw err;
			}
		}
	}
	
}
