package com.welromex.stream;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * A Watch is associated with a Selection and is notified of elements in the streamed
 * document; for a watched element it supplies a Receiver to which the element's subtree
 * is sent.
 */

public interface Watch {

    /**
     * Get the Selection associated with the watch
     *
     * @return the associated Selection
     */

    Selection getSelection();
    
    /**
     * Set the pipeline configuration at some point before activate() is called
     * @param pipe the pipeline configuration
     */

    void setPipelineConfiguration(PipelineConfiguration pipe);

    /**
     * Set a namespace resolver to be used for resolving namespace prefixes
     * @param res the namespace resolver
     */

    void setNamespaceResolver(NamespaceResolver res);

    /**
     * Set the depth of the origin node of the watch
     */

    void setOriginDepth(int depth);

    /**
     * Returns the depth previously given to setOriginDepth.
     */
    int getOriginDepth();

    /**
     * Signal the start of a new element, and tell whether it is watched.
     * @param depth the node depth at the start of the element
     * @return null if the element is not watched; otherwise a Receiver that will receive
     * the subtree of the element as a sequence of events.
     */     
    
    Receiver activate(int depth, int type) throws ValidationException;

    /**
     * Signal the end of a watched element.
     * @param depth the node depth at the start of the element
     */
    
    void deactivate(int depth) throws XPathException;

    /**
     * Release any resources associated with the watch
     */

    void close() throws XPathException;

}
