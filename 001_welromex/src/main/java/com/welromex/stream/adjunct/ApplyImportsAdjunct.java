/*
 * Builds the watch maker for an apply-imports instruction after rejecting parameters that would
 * touch the streamed input. When the watch is made, it is set up from the context on top of the
 * stack: that context's receiver, the receiver's pipeline configuration and the current mode. The
 * parent feed and watch manager are then attached to it.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.ApplyImportsWatch;
import com.welromex.stream.watch.EventPushingWatch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

public class ApplyImportsAdjunct extends StreamingAdjunct {
	
		@Override
		public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure)
			throws XPathException
		{
		WithParam[] originalActualParams = ((ApplyImports)expression).getActualParams();
		WithParam[] tunnelParams = ((ApplyImports)expression).getTunnelParams();
		
		// Both parameter lists are checked before anything is built, so a bad parameter raises
		// SXST0068 or SXST0069 here instead of a watch maker being returned.
		ApplyTemplatesAdjunct.checkParams(originalActualParams);
		ApplyTemplatesAdjunct.checkParams(tunnelParams);
	
		// ApplyImports node watchMaker
		return new WatchMaker() {
			public EventPushingWatch makeWatch(WatchManager watchManager, Feed parentFeed, Stack<XPathContext> contextStack) throws XPathException {
				SequenceReceiver receiver = contextStack.peek().getReceiver();
				// Apply-imports always takes the mode that is current when the watch is made; no
				// mode comes from the instruction.
				Mode actualMode = contextStack.peek().getCurrentMode();
				ApplyImportsWatch applyImportsWatch = new ApplyImportsWatch(expression, receiver, contextStack);
				applyImportsWatch.setPipelineConfiguration(receiver.getPipelineConfiguration());			
				applyImportsWatch.setMode(actualMode);
				applyImportsWatch.setParentExpressionFeed(parentFeed);
				applyImportsWatch.setWatchManager(watchManager);
				return applyImportsWatch;
			}
		};

	}

}
