package com.welromex.stream.watch;

import com.welromex.validate.Checker;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * Receiver used when computing the string-value of an element node whose string-value is required.
 */
public class StringValueAccumulator extends Checker {

    /**
     * The buffer that accumulates all descendant text nodes. After the element has completed,
     * this buffer is used as the string value of the new element node.
     */
    private FastStringBuffer buffer;

    public StringValueAccumulator(FastStringBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void characters(CharSequence chars, int locationId, int options) throws XPathException {
        // Every character event, at any depth, is appended, giving the concatenated string value
        // of the node.
        buffer.append(chars);
    }
}
