package com.welromex.stream.feed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A Feed accepts a sequence of items and feeds them to some destination. It may
 * transform the data along the way.
 */

public interface Feed {

    /**
     * Get the pipeline configuration
     */

    PipelineConfiguration getPipelineConfiguration();

    /**
     * Start of the sequence
     */

    void open() throws XPathException;

    /**
     * Supply the next item of the sequence
     *
     * @param item the item to be appended
     */

    void append(Item item) throws XPathException;


    /**
     * End of the sequence
     */

    void close() throws XPathException;
}
