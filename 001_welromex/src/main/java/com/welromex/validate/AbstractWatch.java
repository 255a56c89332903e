package com.welromex.validate;

import com.welromex.stream.om.FleetingNode;
import com.welromex.stream.watch.Watch;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * An abstract implementation of the
 * Watch interface, providing no-op methods and simple accessors for some of the fields.
 */
public abstract class AbstractWatch implements Watch {

    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;
    private Pattern selection;

    /**
     * We keep an owning fleeting element, resulting from {@link #setAnchorNode}
     */
    private FleetingNode anchor;

    /**
     * Save the pattern for the select
     * @param pattern pattern to be matched for selection
     */
    public final void setSelection(Pattern pattern) {
        // A null pattern means the watch has no intrinsic selection of its own.
        selection = pattern;
    }

    /**
     * Get the pattern for the selection
     * @return the pattern used for selection (null if no intrinsic selection defined)
     */
    public final Pattern getSelection() {
        return selection;
    }

    /**
     * Save the pipeline configuration for reuse
     * @param pipelineConfiguration Provides access to the configuration
     */
    public final void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        // Stored without copying and returned as-is by getPipelineConfiguration. Subclasses may
        // override the getter but not this setter.
        this.pipe = pipelineConfiguration;
    }

    /**
     * Get the pipeline configuration - return what was set.
     * @return the pipeline configuration from last time one was set
     */
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Entry point only, set the namespace resolver
     * @param resolver the given namespaceResolver.
     */
    public final void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Access to the name space resolver
     * @return the NamespaceResolver saved for this watch
     */
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * {@inheritDoc}
     */
    public void open() throws XPathException {
        // No-op implementation
    }

    /**
     * {@inheritDoc}
     */
    public void notifySelectedLeafNode(FleetingNode fleeting, int locationId) throws XPathException {
        // No-op implementation
    }

    /**
     * Save the corresponding fleeting element
     * @param anchor the node anchoring this watch
     */
    public void setAnchorNode(FleetingNode anchor) {
        // Holds the reference as given. A fleeting node is tied to the streamed event that created
        // it, so this is the owning element the watch is anchored to.
        this.anchor = anchor;
    }

    /**
     * Get the anchor node, which is a fleeting element.
     * @return the fleeting anchor node
     */
    public FleetingNode getAnchorNode() {
        return anchor;
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws XPathException {
        // No-op implementation
    }

}
