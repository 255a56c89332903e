/*
 * Holds an ordered list of push actions and turns it into a chain of feeds that ends in a watch.
 * getWatch walks the actions from front to back. Each item-feed or event-feed action wraps the
 * feed built so far in a new feed. The first watch action builds its watch on top of that chain
 * and returns it, so no later action is reached. The order set by append and prepend therefore
 * decides which feed sits nearest the input, and explain prints the actions in reverse.
 */
package com.welromex.stream;

import com.welromex.stream.adjunct.StreamingAdjunct;
import com.welromex.stream.feed.DecomposingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.VoidWatchMaker;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * A route is a list of push actions, each referring to an expression. It is turned into a chain
 * of feeds ending in a watch.
 */
public class StreamingRoute {
    private List<PushAction> route;          // list of objects in the route.

    public StreamingRoute(){
        route = new ArrayList<PushAction>();
    }

    /**
     * The copy has its own list, so appending to it leaves this route alone. It holds the same
     * PushAction objects, though, so changing a field of one action shows in both routes.
     */
    public StreamingRoute copy(){
        StreamingRoute nsr = new StreamingRoute();
        for (PushAction pa : route) {
            nsr.route.add(pa);
        }
        return nsr;
    }

    public void append(PushAction action){
        route.add(action);
    }

    /**
     * Index 0 makes this the first action, so getWatch applies it to the starting feed before
     * every action already in the route.
     */
    public void prepend(PushAction action){
        route.add(0, action);
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this route.
     */
    public List<PushAction> getRoute(){
        return this.route;
    }

    /**
     * The chain starts from parentFeed or, when that is null, from a DecomposingFeed on the
     * receiver of the top context, so contextStack must not be empty then. For actions [itemFeed
     * A, eventFeed B, watch C], the result is C's watch over B's feed over A's feed over the start
     * feed.
     */
    public Watch getWatch(WatchManager watchManager, Feed parentFeed, Stack<XPathContext> contextStack) throws XPathException {
        if (parentFeed==null) {
        	parentFeed = new DecomposingFeed(contextStack.peek().getReceiver());
        }
        List<PushAction> route = this.getRoute();
        for (int i=0; i<route.size(); i++) {
            // A pushMethod other than 16, 32 or 8 matches no branch and leaves the chain as it is.
            int pushMethod = route.get(i).pushMethod;
            FeedMaker feedMaker = route.get(i).feedMaker;
            Expression exp = route.get(i).expression;
            if (pushMethod == 16) {
                // item feed
                if (feedMaker == null) {
                	// A feed action with no feed maker makes the route unstreamable; the error has
                	// code SXST0060 and is located at the action's expression.
                	XPathException err = new XPathException("Streaming is not possible for " + exp.getExpressionName() + " expression. (No feedMaker available for item feed)", "SXST0060");
                	err.setLocator(exp);
                	throw err;
                } else {
                    parentFeed = feedMaker.makeItemFeed(watchManager, parentFeed, contextStack);
                }
            } else if (pushMethod == 32) {
                // event feed
                if (feedMaker == null) {
                	XPathException err = new XPathException("Streaming is not possible for " + exp.getExpressionName() + " expression. (No feedMaker available for event feed)", "SXST0060");
                	err.setLocator(exp);
                	throw err;
                } else {
                    parentFeed = feedMaker.makeEventFeed(watchManager, parentFeed, contextStack);
                }
            } else if (pushMethod == 8) {
                WatchMaker watchMaker = route.get(i).watchMaker;
                // A watchMaker ends the route: make the watch over the feeds built so far and return it
                if (watchMaker == null) {
                	XPathException err = new  XPathException("Streaming is not possible for " + exp.getExpressionName() + " expression. (No watchMaker available)", "SXST0060");
                	err.setLocator(exp);
                	throw err;
                } else {
                    return watchMaker.makeWatch(watchManager, parentFeed, contextStack);
                }
            }

        }
        // Reached only when the route holds no watch action, including an empty route.
        return VoidWatchMaker.getInstance().makeWatch(watchManager, parentFeed, contextStack);
    }

    /**
     * This class represents an action in a push route (making a watch, an item feed or an event feed)
     */
    public static class PushAction {
    	public Expression expression;                   // The expression in question
    	public int streamingChildSequence;
    	public StreamingAdjunct adjunct;
        /**
         * Read by getWatch and explain: 8 means watch, 16 item feed, 32 event feed.
         */
        public int pushMethod;
        public Pattern selectionPattern;
        /**
         * feedMaker is read only for 16 and 32, and watchMaker only for 8.
         */
        public FeedMaker feedMaker;
        public WatchMaker watchMaker;
    }
    
    /**
     * Emits one expression child per action, last action first, with the expression name (or
     * *unknown* when it is null) and the push method name.
     */
    public void explain(ExpressionPresenter out) {
       	out.startElement("streamingRoute");
       	List<PushAction> route = this.getRoute();
       	for (int i=route.size()-1; i>=0; i--) {
       		PushAction pa = route.get(i);
       		out.startSubsidiaryElement("expression");
       		out.emitAttribute("name", pa.expression==null ? "*unknown*" : pa.expression.getExpressionName());
       		out.emitAttribute("method", getMethodName(pa.pushMethod));
       		out.endSubsidiaryElement();
       	}
       	out.endElement();
    }

	private String getMethodName(int pushMethod) {
		switch(pushMethod) {
		case 8: return "watch";
		case 16: return "itemFeed";
		case 32: return "eventFeed";
		default: return "" + pushMethod; 
		}
	}
}
