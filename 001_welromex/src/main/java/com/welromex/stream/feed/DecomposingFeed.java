package com.welromex.stream.feed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * This is a pseudo-implementation of Feed for supporting fallback from streaming to original (decomposing)
 * expressions. This can be used for example with a non-streamable operator applied to output from
 * a streamed operand.
 */

public class DecomposingFeed implements Feed {

    private SequenceReceiver result;

    public DecomposingFeed(SequenceReceiver result) {
        this.result = result;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return result.getPipelineConfiguration();
    }

    /**
     * open and close do nothing, so the wrapped receiver is never opened or closed by this feed;
     * only items are forwarded.
     */
    public void open() throws XPathException {
    }

    public void close() throws XPathException {
    }

    /**
     * Items go straight to the receiver, unchanged.
     */
    public void append(Item item) throws XPathException {
        result.append(item);
    }
}
