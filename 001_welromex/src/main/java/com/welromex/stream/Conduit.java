package com.welromex.stream;

import java.util.LinkedList;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A bounded, thread-safe channel carrying a sequence of items from a producer thread to a
 * consumer. The producer writes items and then calls finish() (after signalProducerError() if it
 * failed); the consumer reads items until read() returns null, and may close() the conduit early,
 * after which writes are discarded.
 */
public class Conduit {

    /**
     * At most 256 items are held, so a producer running ahead of a slow consumer blocks instead of
     * growing the queue without limit.
     */
    private static final int CAPACITY = 256;

    private final LinkedList<Item> queue = new LinkedList<Item>();
    private boolean finished = false;
    private boolean closed = false;
    private XPathException error = null;

    /**
     * Write an item, waiting while the conduit is full. Nothing is written once the conduit is
     * closed.
     * @param item the item
     * @throws XPathException if the producer is interrupted while waiting
     */
    public synchronized void write(Item item) throws XPathException {
        // The condition is rechecked after every wake-up, because notifyAll wakes readers as well
        // as writers. close() ends the wait so a blocked producer can return.
        while (queue.size() >= CAPACITY && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new XPathException(e);
            }
        }
        if (!closed) {
            queue.addLast(item);
            // Both sides wait on the same monitor, so notifyAll is needed. A single notify could
            // wake another writer instead of the reader.
            notifyAll();
        }
    }

    /**
     * Read the next item, waiting until one is available
     * @return the next item, or null at the end of the sequence or once the conduit is closed
     * @throws XPathException the error signalled by the producer, once the items written before
     * it have been read
     */
    public synchronized Item read() throws XPathException {
        while (queue.isEmpty() && !finished && error == null && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new XPathException(e);
            }
        }
        if (!queue.isEmpty()) {
            Item item = queue.removeFirst();
            notifyAll();
            return item;
        }
        // After close() a pending error is not thrown, and the reader sees null, as at the end of
        // the sequence.
        if (error != null && !closed) {
            XPathException e = error;
            // The error is cleared so it is thrown only once. A later read then waits until
            // finish() is called.
            error = null;
            throw e;
        }
        return null;
    }

    /**
     * Mark the end of the sequence
     */
    public synchronized void finish() {
        finished = true;
        notifyAll();
    }

    /**
     * Record an error in the producer; it is thrown to the reader after the items already written
     * @param err the error
     */
    public synchronized void signalProducerError(XPathException err) {
        error = err;
        notifyAll();
    }

    /**
     * Close the conduit from the reading side: pending items are discarded, and the producer is
     * released from any wait
     */
    public synchronized void close() {
        closed = true;
        // Discarding the items makes the next read return null at once, and makes room for a
        // waiting writer.
        queue.clear();
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }
}
