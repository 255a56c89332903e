package com.welromex.stream.watch;

import com.welromex.stream.om.FleetingNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * A Watch is associated with a selection pattern and is notified of the nodes in the streamed
 * document that the pattern selects; for a selected element or document node it may supply a
 * Receiver to which the node's subtree is sent.
 */

public interface Watch {

    /**
     * Get the selection pattern associated with the watch
     *
     * @return the pattern, matched beneath the anchor node; null if the watch selects nothing
     */

    Pattern getSelection();

    /**
     * Set the selection pattern
     * @param pattern the pattern, matched beneath the anchor node
     */

    void setSelection(Pattern pattern);

    /**
     * Set the pipeline configuration at some point before open() is called
     * @param pipe the pipeline configuration
     */

    void setPipelineConfiguration(PipelineConfiguration pipe);

    /**
     * Get the pipeline configuration
     * @return the pipeline configuration last set
     */

    PipelineConfiguration getPipelineConfiguration();

    /**
     * Set a namespace resolver to be used for resolving namespace prefixes
     * @param res the namespace resolver
     */

    void setNamespaceResolver(NamespaceResolver res);

    /**
     * Set the node at which the watch is anchored: the selection is matched beneath this node,
     * and the watch is closed when the anchor node ends
     * @param anchor the anchor node
     */

    void setAnchorNode(FleetingNode anchor);

    /**
     * Returns the node given to setAnchorNode.
     */

    FleetingNode getAnchorNode();

    /**
     * Start the watch; called when the watch is added to the WatchManager
     */

    void open() throws XPathException;

    /**
     * Signal the start of a selected element or document node.
     * @param node the selected node
     * @param locationId the location of the start event
     * @return null if the subtree is not needed; otherwise a Receiver that will receive
     * the subtree of the node as a sequence of events.
     */

    Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException;

    /**
     * Signal the end of a selected element or document node.
     * @param locationId the location of the last event seen
     */

    void endSelectedParentNode(int locationId) throws XPathException;

    /**
     * Signal a selected leaf node (attribute, text, comment, processing instruction)
     * @param node the selected node
     * @param locationId the location of the event
     */

    void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException;

    /**
     * Release any resources associated with the watch
     */

    void close() throws XPathException;

}
