package com.welromex.stream;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;

/**
 * An iterator whose current item and position are set by hand rather than by reading a
 * sequence. It serves as the current iterator of a context whose focus is driven from outside,
 * for example by nodes arriving from a stream or by items handed to separate threads.
 */
public class ManualIterator implements UnfailingIterator, LastPositionFinder {

    private Item item;
    private int position;
    private LastPositionFinder lastPositionFinder;

    /**
     * Create an iterator with no current item, at position 0
     */
    public ManualIterator() {
        item = null;
        // Position 0 means there is no current item. The first incrementPosition() makes it 1.
        position = 0;
    }

    /**
     * Create an iterator positioned at a given item
     * @param item the current item
     * @param position the position of the item, starting at 1
     */
    public ManualIterator(Item item, int position) {
        this.item = item;
        this.position = position;
    }

    public void setContextItem(Item item) {
        this.item = item;
    }

    /**
     * The item and position are advanced separately. The caller must call setContextItem() and
     * incrementPosition() together to keep them in step.
     */
    public void incrementPosition() {
        position++;
    }

    /**
     * Supply the means of finding the size of the sequence, for last()
     * @param finder the object that knows the last position
     */
    public void setLastPositionFinder(LastPositionFinder finder) {
        this.lastPositionFinder = finder;
    }

    /**
     * The items are supplied from outside, so there is never a next item to read.
     */
    public Item next() {
        // Anything that pulls with next() sees an empty sequence, and the current item and
        // position stay as they were.
        return null;
    }

    public Item current() {
        return item;
    }

    public int position() {
        return position;
    }

    public void close() {
    }

    public SequenceIterator getAnother() {
        // The copy shares the last-position finder but holds its own item and position. Later
        // changes to one do not affect the other.
        ManualIterator another = new ManualIterator(item, position);
        another.setLastPositionFinder(lastPositionFinder);
        return another;
    }

    public int getProperties() {
        // This property is always reported, even with no finder set. In that case last() fails
        // with SXST0067.
        return SequenceIterator.LAST_POSITION_FINDER;
    }

    public int getLastPosition() throws XPathException {
        if (lastPositionFinder == null) {
            XPathException err = new XPathException("The size of the sequence is not known, so last() cannot be used");
            err.setErrorCode("SXST0067");
            throw err;
        }
        return lastPositionFinder.getLastPosition();
    }
}
