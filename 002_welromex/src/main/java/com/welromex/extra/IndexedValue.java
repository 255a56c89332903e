package com.welromex.extra;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.ArrayIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * A Value representing a sequence of Item, which maintains
 * indexes for use in accessing the items if required. An index for a given
 * "use" expression is not built until findItems() is first called with it.
 */
public class IndexedValue extends Value {

    private Item[] value = null;
    private int end;
    /**
     * Parallel lists: the index at position i belongs to the use expression at position i. Entries
     * are only ever appended together, never removed.
     */
    private List indexedExpressions = new ArrayList<SequenceIterable>(3);
    private List indexes = new ArrayList<MultiIndex>(3);

    public IndexedValue(SequenceIterator iter) throws XPathException {
        // property bit 2: the iterator can report its last position
        if ((iter.getProperties() & 2) != 0) {
            // it's a LastPositionFinder, so find the last position right away
            end = ((LastPositionFinder)iter).getLastPosition();
            // The array is sized from the last position reported before iteration. The loop relies
            // on the iterator yielding no more items than that.
            value = new Item[end];
            Item item;
            int i=0;
            while((item = iter.next()) != null) {
                value[i++] = item;
            }
        } else {
            Item[] array = new Item[20];
            int used = 0;
            Item item;
            while ((item = iter.next()) != null) {
                // The array is doubled while one slot is still spare. For example, on the 20th
                // item the 20-slot array is copied into 38 slots.
                if (used >= array.length - 1) {
                    Item[] array2 = new Item[used*2];
                    System.arraycopy(array, 0, array2, 0, used);
                    array = array2;
                }
                array[used++] = item;
            }
            // The array is trimmed only when more than 2000 slots are unused. For example, 20
            // items in a 38-slot array stay untrimmed.
            if (array.length - used > 2000) {
                Item[] array2 = new Item[used];
                System.arraycopy(array, 0, array2, 0, used);
                array = array2;
            }
            value = array;
            end = used;
        }
    }

    /**
     * Process the value as a sequence, returning an iterator over the items in the sequence
     */

    public SequenceIterator iterate() throws XPathException {
        // Slots from end onwards are spare capacity and are never exposed.
        return new ArrayIterator(value, 0, end);
    }

    /**
     * Return the n'th item in the sequence (starting with 0 as the first item)
     * @param n the position of the required item
     * @return the n'th item in the sequence, or null if the position is out of range
     */

    public Item itemAt(int n) throws XPathException {
        if (n < 0 || n >= end) {
            return null;
        }
        return value[n];
    }

    /**
     * Return the number of items in the sequence
     *
     */

    public int getLength() throws XPathException {
        return end;
    }

    /**
     * Find the items matching the supplied values, using (and if necessary creating) the index
     * built for the given "use" expression
     */

    public SequenceIterator findItems(SequenceIterable use, SequenceIterator values,
                                      boolean convertUntypedToOther, boolean firstOnly,
                                      AtomicComparer comparer, XPathContext context) throws XPathException {
        MultiIndex index = null;
        for (int i=0; i<indexedExpressions.size(); i++) {
            SequenceIterable si = (SequenceIterable)indexedExpressions.get(i);
            // Identity is tested before equals as a quick path. Equal use expressions share one
            // index.
            if (si==use || si.equals(use)) {
                index = (MultiIndex)indexes.get(i);
                break;
            }
        }

        // An index is created only the first time an unseen use expression is supplied, and it is
        // kept for the life of this value.
        if (index == null) {
            index = new MultiIndex(this);
            indexedExpressions.add(use);
            indexes.add(index);
        }

        return index.findItems(use, values, convertUntypedToOther, firstOnly, comparer, context);
    }


}
