package com.welromex.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.value.Value;

/**
 * This class provides a Value wrapper for a sequence being searched using an index.
 * It holds one index per distinct index-expression, and a method to find items
 * using the appropriate index for a given index-expression.
 *
 */

public class IndexedValue extends Value {

    // value holds the items of the sequence; end gives the end point in the array
    private Item value[] = null;
    /**
     * end is the number of items. value can be longer than end, and slots from end onward are
     * unused.
     */
    private int end;

    /**
     * Parallel lists: entry i of indexes is the MultiIndex built for entry i of
     * indexedExpressions.
     */
    private List indexedExpressions = new ArrayList(3);
    private List indexes = new ArrayList(3);

    public IndexedValue(SequenceIterator iter) throws XPathException {

        // When this flag is set, the iterator is cast to LastPositionFinder below, so it must
        // implement that interface.
        if ((iter.getProperties() & SequenceIterator.LAST_POSITION_FINDER) == 0) {
            // cannot get the length of the value without reading it
            Item[] array = new Item[20];
            int used = 0;
            while (true) {
                Item item = iter.next();
                if (item == null) {
                    break;
                }
                // The array grows while one slot is still free, to twice the count so far. For
                // example, a 20-slot array becomes 38 slots after 19 items.
                if (used >= array.length - 1) {
                    Item[] resized = new Item[used * 2];
                    System.arraycopy(array, 0, resized, 0, used);
                    array = resized;
                }
                array[used++] = item;
            }
            // release excess memory
            if (array.length - used > 2000) {
                // The array is trimmed only when more than 2000 slots are unused. For example,
                // 2400 items leave a 4610-slot array, which is cut to 2400.
                Item[] resized = new Item[used];
                System.arraycopy(array, 0, resized, 0, used);
                array = resized;
            }
            value = array;
            end = used;
        } else {
            // if we know the length, no need to guess
            end = ((LastPositionFinder)iter).getLastPosition();
            // The array is sized from getLastPosition. The iterator must deliver no more items
            // than that, or the store runs past the end of the array.
            value = new Item[end];
            int i = 0;
            while (true) {
                Item item = iter.next();
                if (item == null) break;
                value[i++] = item;
            }
        }

    }

    /**
     * Return the result of the expression as an iterator
     *
     * @return a SequenceIterator over the expression result.
     */

    /*@NotNull*/
    public SequenceIterator iterate() throws XPathException {
        // Bounded by end rather than the array length, so spare slots are never returned.
        return new ArrayIterator(value, 0, end);
    }

    /**
     * Return the n'th item in a sequence. The first item in the sequence has position 0.
     * This method is potentially much more convenient and more efficient than the general
     * method {@link #iterate}, especially when the value is ultimately backed by a List or array.
     *
     * @return the requested item, counting the first item in the sequence
     *         as number zero. If n is negative or >= the size of the sequence, return null.
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    public Item itemAt(int n) throws XPathException {
        // The bound is end, not value.length, because of the spare slots left by the growth step.
        if (n >= 0 && n < end) {
            return value[n];
        } else {
            return null;
        }
    }

    /**
     * Get length
     */
    public int getLength() throws XPathException {
        return end;
    }

    /**
     * Find items in this IndexedValue using a specified index entry
     *
     * @param use                 expression defining the index
     * @param values              the values to be searched for
     * @param convertUntypedToOther true if untyped atomic values are to be converted to the type of the other operand
     * @param firstOnly           true if only the first item matching each value is returned
     * @param comparer            the AtomicComparer associated with the expression, defining among other things
     *                            the collation and early-evaluation flag
     * @param context             the dynamic evaluation context
     * @return the items in the value that match the values being searched for
     */

    public SequenceIterator findItems(SequenceIterable use, SequenceIterator values,
                                      boolean convertUntypedToOther, boolean firstOnly,
                                      AtomicComparer comparer, XPathContext context)
    throws XPathException {

        MultiIndex index = null;
        for (int i = 0; i < indexedExpressions.size(); i++) {
            SequenceIterable si = (SequenceIterable)indexedExpressions.get(i);
            // A cheap identity test comes first, then equals, so an equal but distinct use
            // expression shares the cached index.
            if (si == use || si.equals(use)) {
                index = (MultiIndex)indexes.get(i);
                break;
            }
        }
        // An index is built lazily on the first search with each distinct use expression and kept
        // for the life of this value.
        if (index == null) {
            // no index for this expression was found in the cache, so build a new one
            index = new MultiIndex(this);
            indexedExpressions.add(use);
            indexes.add(index);
        }

        return index.findItems(use, values, convertUntypedToOther, firstOnly, comparer, context);
    }


}
