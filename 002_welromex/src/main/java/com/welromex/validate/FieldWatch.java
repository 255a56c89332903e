package com.welromex.validate;

import com.welromex.stream.Selection;
import com.welromex.stream.Watch;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * Watch for one field of an identity constraint; each activation creates a new FieldChecker that
 * writes into the same row and column.
 */
public class FieldWatch implements Watch {

    private Selection selection;
    /**
     * Stored for the stream machinery; it is not read anywhere in this class.
     */
    private int originDepth;
    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;

    private SelectorWatch parentWatch;
    private Value[] currentRow;
    private int column;


    public FieldWatch(SelectorWatch parentWatch, Selection selection, Value[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
    }

    /**
     * Get the compiled selection expression
     */
    public Selection getSelection() {
        return selection;
    }

    /**
     * Set the pipeline configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
      * Supply the namespace resolver. This is available from the receiver pipeline,
      * which is not fully constructed immediately after the constructor is called.
      * @param resolver the namespace resolver
      */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }


    /**
     * Set the depth of the start element event that caused the constraint checker to be
     * created
     */

    public void setOriginDepth(int depth) {
        this.originDepth = depth;
    }

    /**
     * Get the depth of the element that triggered this watch
     */

    public int getOriginDepth() {
        return originDepth;
    }

    /**
     * Called when a watch is activated. Returns a receiver to which the node event stream
     * representing the selected nodes is sent.
     */

    public Receiver activate(int locationId, int matchKind) throws ValidationException {
        // A new checker per activation, so collection state never carries over between matched
        // elements.
        FieldChecker checker = new FieldChecker(parentWatch, selection, currentRow, column);
        // Must be set before events arrive, because the checker looks up schema types through the
        // configuration.
        checker.setPipelineConfiguration(pipe);
        // Both the pipeline and resolver are set separately, so they must be in place before
        // activate is called.
        checker.setNamespaceResolver(namespaceResolver);
        return checker;

    }

    /**
     * Nothing to release: each checker reports its own value when its element ends.
     */
    public void deactivate(int locationId) throws ValidationException {

    }

    public void close() {

    }

}
