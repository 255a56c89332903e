/*
 * Passes items on to a wrapped writer only when a filter expression, evaluated with the item as
 * context item, has a true effective boolean value.
 */
package com.welromex.stream;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;

public class SequenceFilter extends SequenceWriter {
    private SequenceWriter writer;
    private XPathContext context;
    private Expression filter;

    public SequenceFilter(SequenceWriter out, XPathContext context, Expression filter) {
        this.writer = out;
        this.context = context;
        this.filter = filter;
    }


    public void write(Item item) throws XPathException {
        XPathContext newContext = context.newContext();
        SequenceIterator iter = SingletonIterator.makeIterator(item);
        // Advancing once makes the iterator's current item, used as the context item, this item
        // rather than none.
        iter.next();
        newContext.setCurrentIterator(iter);
        if (filter.effectiveBooleanValue(newContext)) {
            writer.write(item);
        }
    }


}
