/*
 * Maps each item of a base sequence through an action expression, starting each item's evaluation
 * on its own thread and delivering the results in input order. The constructor reads up to
 * `threads` items ahead and queues one consumer iterator per item. next() drains the consumer at
 * the head of the queue. Each time it takes a consumer off the queue, it reads one more base item,
 * if any, and starts that item's evaluation. Every evaluation sees a fixed current item and
 * position, while last() is answered by the original context through one shared synchronized
 * finder.
 */
package com.welromex.expr.ee;

import com.welromex.stream.Conduit;
import com.welromex.stream.ManualIterator;
import com.welromex.stream.SequenceExchanger;

import java.util.LinkedList;
import java.util.Queue;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public final class MultithreadedContextMappingIterator implements SequenceIterator {
    private SequenceIterator base;
    private Expression action;
    private XPathContextMinor context;
    private SequenceIterator stepIterator = null;
    private Item current = null;
    private int position = 0;
    private int threads;
    /**
     * Shared by every item evaluation; its synchronized method forwards last() to the minor
     * context.
     */
    private LastPositionFinder lastPositionFinder;
    /**
     * Holds one consumer per started base item, in base order.
     */
    private Queue<SequenceIterator> queue;

    public MultithreadedContextMappingIterator(Expression action,
                                               XPathContextMinor context,
                                               int threads) throws XPathException {
        base = context.getCurrentIterator();
        this.action = action;
        this.context = context;
        this.threads = threads;
        lastPositionFinder = new LastPositionFinder() {
            public synchronized int getLastPosition() throws XPathException {
                return context.getLast();
            }
        };
        queue = new LinkedList<SequenceIterator>();

        // Read ahead the first 'threads' number of items from the base iterator

        int n = 0;
        // Stops early if the base runs out, so fewer items may be queued. With threads at zero or
        // less nothing is queued, and next() returns null at once.
        while (n++ < threads) {
            Item item = base.next();
            if (item == null) {
                return;
            }
            // Must follow base.next(), because mapOneItem reads the item that the context's
            // current iterator, which is base, is now on.
            SequenceIterator itemResult = mapOneItem(context);
            queue.add(itemResult);
        }

    }

    public Item next() throws XPathException {
        Item nextItem;
        while (true) {
            if (stepIterator != null) {
                nextItem = stepIterator.next();
                if (nextItem != null) {
                    break;
                } else {
                    // An exhausted consumer is dropped so that the next queued one is polled.
                    stepIterator = null;
                }
            }

            // retrieve the first value to be processed from the queue

            stepIterator = queue.poll();
            if (stepIterator == null) {
                current = null;
                // A position of -1 marks the end of the sequence.
                position = -1;
                return null;
            }

            // retrieve the next item from the base iterator, in parallel

            if (base.current() != null) {
                // One evaluation is started for each consumer taken off the queue, so the queue
                // never grows past its initial read-ahead size.
                Item item = base.next();
                if (item != null) {
                    SequenceIterator itemResult = mapOneItem(context);
                    queue.add(itemResult);
                }
            }

            // An item whose result is empty loops on to the next queued consumer.
            nextItem = stepIterator.next();
            if (nextItem != null) {
                break;
            } else {
                stepIterator = null;
            }
        }
        current = nextItem;
        // Counts output items, not base items.
        position++;
        return nextItem;
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    /**
     * Consumers for items already started but not yet read are closed before the base.
     */
    public void close() {
        if (stepIterator != null) {
            stepIterator.close();
            stepIterator = null;
        }
        SequenceIterator queued;
        while ((queued = queue.poll()) != null) {
            queued.close();
        }
        base.close();
    }

    public SequenceIterator getAnother() throws XPathException {
        // Call getAnother() on the base iterator before we start processing any items on it
        SequenceIterator newBase = base.getAnother();

        // create a saved context for the iterate() call
        XPathContextMinor newContext = context.newMinorContext();
        // The copy restarts from the beginning of a fresh base and launches its own read-ahead
        // threads.
        newContext.setCurrentIterator(newBase);
        newContext.setOrigin(context.getOrigin());
        return new MultithreadedContextMappingIterator(action, newContext, threads);
    }

    /**
     * No properties are claimed, so callers cannot use a last-position finder on this iterator.
     */
    public int getProperties() {
        return 0;
    }

    private SequenceIterator mapOneItem(XPathContextMinor context) throws XPathException {
        XPathContext threadContext = XPathContextMajor.newThreadContext(context);
        SequenceIterator base = context.getCurrentIterator();
        // Fixes this evaluation's current item and position at the values the base holds now, so
        // the base can advance while the thread runs.
        ManualIterator manualIterator = new ManualIterator(base.current(), base.position());
        manualIterator.setLastPositionFinder(lastPositionFinder);
        threadContext.setCurrentIterator(manualIterator);
        Conduit conduit = new Conduit();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setHostLanguage(action.getContainer().getHostLanguage());
        SequenceExchanger.EvaluationThread eval =
                new SequenceExchanger.EvaluationThread(action, pipe, threadContext, conduit);
        SequenceExchanger.Consumer consumer = new SequenceExchanger.Consumer(conduit, eval);
        Thread thread = new Thread(eval);
        // The action starts running before the consumer is read, which lets later items run while
        // earlier results are consumed.
        thread.start();
        return consumer;
    }
}
