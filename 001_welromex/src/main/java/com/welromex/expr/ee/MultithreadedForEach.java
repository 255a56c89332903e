package com.welromex.expr.ee;

import com.welromex.stream.Conduit;
import com.welromex.stream.ManualIterator;
import com.welromex.stream.SequenceExchanger;

import java.util.LinkedList;
import java.util.Queue;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public class MultithreadedForEach extends ForEach {
	
	/**
     * Create the expression
     * @param select expression selecting the items to be mapped
     * @param action expression to be evaluated for each item
     * @param containsTailCall not passed on; the superclass is always told there is no tail call
     * @param threads   the number of threads
     */

    public MultithreadedForEach(Expression select, Expression action, boolean containsTailCall, int threads) {
    	// The tail-call argument is ignored and false is always passed. The thread count is passed
    	// through to the superclass.
    	super(select, action, false, threads);
    }
    
    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
    	return new MultithreadedForEach(select.copy(), action.copy(), containsTailCall, threads);
    }
    
    /**
     * Determine the preferred way to evaluate the expression: this instruction prefers
     * to be evaluated in push mode
     *
     * @return the preferred implementation method
     * @see net.sf.saxon.expr.Expression#PROCESS_METHOD
     */

    public int getImplementationMethod() {
        return Expression.PROCESS_METHOD;
    }
    
    private SequenceIterator mapOneItem(XPathContext context) throws XPathException {
        Conduit conduit = new Conduit();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setHostLanguage(getContainer().getHostLanguage());
        SequenceExchanger.EvaluationThread eval =
                new SequenceExchanger.EvaluationThread(action, pipe, context, conduit);
        SequenceExchanger.Consumer consumer = new SequenceExchanger.Consumer(conduit, eval);
        Thread thread = new Thread(eval);
        thread.start();
        return consumer;
    }
    
    /**
     * Removes the oldest queued result iterator and copies all of its items to out. An empty queue
     * does nothing.
     */
    private void getResultsForOneItem(Queue<SequenceIterator> queue, SequenceReceiver out) throws XPathException {
    	Item result;
    	SequenceIterator itemIter = queue.poll();
    	if (itemIter != null) { 
    		while ((result = itemIter.next()) != null)
    			out.append(result);
    	}
    }   
    
	@Override
	public TailCall processLeavingTail(XPathContext context) throws XPathException {
		LastPositionFinder positionFinder;
		final SequenceReceiver out = context.getReceiver();
		final XPathContextMajor majorContext = context.newContext();		
		// Threads evaluating action ask for last() through this shared finder, so the calls are
		// synchronized.
		positionFinder = new LastPositionFinder() {
			public synchronized int getLastPosition() throws XPathException {
				return majorContext.getLast();
			}
		};

		SequenceIterator iter = select.iterate(context);
		majorContext.setCurrentIterator(iter);
		Queue<SequenceIterator> queue = new LinkedList<SequenceIterator>();
		Item item;
		while ((item = iter.next()) != null) {
			// Each item gets its own thread context, whose ManualIterator is fixed at that item
			// and its position. This stays true while iter advances.
			XPathContext threadContext = XPathContextMajor.newThreadContext(majorContext);
			ManualIterator manualIterator = new ManualIterator(item, iter.position());
			manualIterator.setLastPositionFinder(positionFinder);
			threadContext.setCurrentIterator(manualIterator);
			SequenceIterator itemIter = mapOneItem(threadContext);
			queue.add(itemIter);
			// Draining starts once more than threads items are queued, so at most threads + 1
			// result iterators are outstanding. Output order matches input order.
			if (queue.size() > threads) {
				// Copy the oldest item's results straight to out, in input order
				getResultsForOneItem(queue, out);
			}
		}
    	// Whatever results are still queued are drained in input order.
    	while (!queue.isEmpty()) {
    		getResultsForOneItem(queue, out);
    	}			
		// Returns null, as no tail call is passed back to the caller.
		return null;
	}

	@Override
	public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Pull evaluation iterates over select in a minor context, and each item is mapped on its
        // own thread.
        XPathContextMinor minorContext = context.newMinorContext();
        minorContext.setCurrentIterator(select.iterate(context));
		return new MultithreadedContextMappingIterator(action, minorContext, threads);
	}

    protected void explainThreads(ExpressionPresenter out) {
        out.emitAttribute("threads", threads+"");
    }
}
