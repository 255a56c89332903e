/*
 * Adapts any SequenceReceiver to the SequenceWriter interface by appending each written item to
 * it, with all namespaces of nodes kept.
 */
package com.welromex.stream;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;


public class SequenceTransmitter extends SequenceWriter {

    SequenceReceiver sequenceReceiver;

    public SequenceTransmitter(SequenceReceiver out) {
        this.sequenceReceiver = out;
    }


    public void write(Item item) throws XPathException {
        sequenceReceiver.append(item, 0, NodeInfo.ALL_NAMESPACES);
    }

}
