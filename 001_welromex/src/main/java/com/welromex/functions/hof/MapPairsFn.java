package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;

/**
 * Implements the XPath 3.0 function map-pairs($f, $seq1, $seq2), which applies the function $f to
 * the first item of each sequence, then to the second items, and so on, and returns the
 * concatenation of the results. Items left over in the longer sequence are ignored.
 */

public class MapPairsFn extends SystemFunction {

    public SequenceIterator iterate(final XPathContext context) throws XPathException {
        final FunctionItem f = (FunctionItem)argument[0].evaluateItem(context);
        final SequenceIterator seq1 = argument[1].iterate(context);
        final SequenceIterator seq2 = argument[2].iterate(context);
        return new SequenceIterator() {
            private SequenceIterator results = null;
            private Item current = null;
            private int position = 0;

            public Item next() throws XPathException {
                // The loop continues past pairs whose result is empty, so next() returns null only
                // when the inputs run out.
                while (true) {
                    if (results != null) {
                        Item item = results.next();
                        if (item != null) {
                            position++;
                            return current = item;
                        }
                    }
                    Item a = seq1.next();
                    // The second sequence is read only after the first yields an item. If the
                    // second runs out first, the item already taken from the first is dropped.
                    Item b = (a == null ? null : seq2.next());
                    if (b == null) {
                        current = null;
                        // Once the end is reached, current() is null and position() is -1.
                        position = -1;
                        return null;
                    }
                    results = f.invoke(new SequenceIterator[]{
                            SingletonIterator.makeIterator(a), SingletonIterator.makeIterator(b)}, context);
                }
            }

            public Item current() {
                return current;
            }

            public int position() {
                return position;
            }

            public void close() {
                seq1.close();
                seq2.close();
            }

            // This starts again from the arguments, so the function is invoked again for every
            // pair.
            public SequenceIterator getAnother() throws XPathException {
                return MapPairsFn.this.iterate(context);
            }

            public int getProperties() {
                return 0;
            }
        };
    }
}
