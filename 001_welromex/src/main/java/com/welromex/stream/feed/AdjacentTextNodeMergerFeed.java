/*
 * Merges runs of adjacent text nodes in a streamed sequence into one text node and drops empty
 * ones. Text content is collected in a buffer and written out as a single parentless text node
 * when a non-text item arrives or the sequence closes. Other items are passed on unchanged and in
 * order. For example, text "a", empty text, text "b" and then an element give the text node "ab"
 * followed by the element.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

public class AdjacentTextNodeMergerFeed extends ItemFeed {

    /**
     * Holds the text of the current run of non-empty text nodes; it is reset to empty after each
     * flush.
     */
    private FastStringBuffer buffer = new FastStringBuffer(100);
    /**
     * True while the buffer holds text that has not yet been written out; an empty text node never
     * sets it.
     */
    boolean prevText = false;

    public AdjacentTextNodeMergerFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void open() throws XPathException {
        super.open();
    }

    public void append(Item item) throws XPathException {
        if (AdjacentTextNodeMerger.isTextNode(item)) {
            CharSequence s = item.getStringValueCS();
            // Zero-length text nodes are skipped entirely, so a sequence made only of empty text
            // nodes produces no text node at all.
            if (s.length() > 0) {
                buffer.append(s);
                prevText = true;
            }
        } else {
            // The pending text run is written out before the non-text item so that document order
            // is kept.
            if (prevText) {
                Orphan o =new Orphan(getPipelineConfiguration().getConfiguration());
                o.setNodeKind(Type.TEXT);
                o.setStringValue(buffer.toString());
                getResult().append(o);
                buffer.setLength(0);
            }
            prevText = false;
            getResult().append(item);
        }
    }

    public void close() throws XPathException {
        // Any text still buffered at the end is flushed before the result is closed, otherwise a
        // trailing run of text would be lost.
        if (prevText) {
            Orphan o =new Orphan(getPipelineConfiguration().getConfiguration());
            o.setNodeKind(Type.TEXT);
            o.setStringValue(buffer.toString());
            getResult().append(o);
            buffer.setLength(0);
        }
        getResult().close();
    }
}
