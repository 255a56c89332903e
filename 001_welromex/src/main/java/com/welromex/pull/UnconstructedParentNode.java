package com.welromex.pull;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParentNodeConstructor;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.Value;

/**
 * A document or element node whose constructor has been evaluated lazily: the node holds the
 * instruction and a copy of the dynamic context, and the tree is built only when something needs
 * its content. Questions that the instruction can answer without building the tree (the node
 * kind, its name, its parent) are answered directly; everything else is delegated to the node
 * built on first use.
 */

public abstract class UnconstructedParentNode implements NodeInfo {

    /**
     * Constructors that read these parts of the dynamic context are built at once: the position,
     * the size, the current group and the regex groups change as the caller moves on.
     */
    private static final int UNSAVED_DEPENDENCIES =
            StaticProperty.DEPENDS_ON_POSITION | StaticProperty.DEPENDS_ON_LAST |
            StaticProperty.DEPENDS_ON_CURRENT_GROUP | StaticProperty.DEPENDS_ON_REGEX_GROUP |
            StaticProperty.DEPENDS_ON_ASSIGNABLE_GLOBALS;

    protected ParentNodeConstructor instruction;
    protected XPathContext savedContext;
    private NodeInfo node;

    /**
     * Save the instruction and the parts of the dynamic context it needs: the context item and a
     * copy of the local variables, which the caller may overwrite before the node is built.
     *
     * @param instruction the document or element constructor
     * @param context the dynamic context in which the constructor is evaluated
     * @throws XPathException if the node has to be built at once and building it fails
     */

    protected UnconstructedParentNode(ParentNodeConstructor instruction, XPathContext context)
            throws XPathException {
        this.instruction = instruction;
        // When the constructor depends on these parts, the node is built at once with the live
        // context, because they will have moved on by any later build.
        if ((instruction.getDependencies() & UNSAVED_DEPENDENCIES) != 0) {
            // construct reads savedContext, so it has to be set before construct is called.
            savedContext = context;
            node = construct();
            return;
        }
        XPathContextMajor saved = context.newContext();
        StackFrame frame = context.getStackFrame();
        // Copying the slots means later assignments by the caller are not seen. Only the array is
        // copied; the values in it are shared.
        ValueRepresentation[] slots = frame.getStackFrameValues();
        // With no slot values, no stack frame is set on the saved context.
        if (slots != null) {
            ValueRepresentation[] copy = new ValueRepresentation[slots.length];
            System.arraycopy(slots, 0, copy, 0, slots.length);
            saved.setStackFrame(frame.getStackFrameMap(), copy);
        }
        Item contextItem = context.getContextItem();
        if (contextItem == null) {
            saved.setCurrentIterator(null);
        } else {
            // The singleton iterator is advanced once so that its current item is the context
            // item. Position and size never matter, because constructors that read them are built
            // at once.
            SequenceIterator focus = SingletonIterator.makeIterator(contextItem);
            focus.next();
            saved.setCurrentIterator(focus);
        }
        savedContext = saved;
    }

    /**
     * Run the constructor into a new tree and return the node it builds.
     */

    private NodeInfo construct() throws XPathException {
        Controller controller = savedContext.getController();
        Builder builder = controller.makeBuilder();
        builder.setBaseURI(instruction.getBaseURI());
        // A minor context is used so that changing the destination leaves savedContext's receiver
        // untouched; each build gets its own builder.
        XPathContext c2 = savedContext.newMinorContext();
        // The instruction applies its own validation as it writes the node.
        c2.changeOutputDestination(builder, false, Validation.PRESERVE, null);
        SequenceReceiver out = c2.getReceiver();
        // The receiver is opened before the content is written and closed before the root is read
        // from the builder.
        out.open();
        writeNode(out, c2);
        out.close();
        return builder.getCurrentRoot();
    }

    /**
     * Write the node to the destination by running the constructor.
     *
     * @param out the destination, which builds the tree
     * @param context the saved dynamic context, with the destination as its receiver
     * @throws XPathException if the constructor fails
     */

    protected abstract void writeNode(SequenceReceiver out, XPathContext context) throws XPathException;

    /**
     * Get the node built by the constructor, building it now if this has not yet been done.
     *
     * @return the constructed node
     * @throws XPathException (undeclared) if the constructor fails; the error is deferred to the
     * first use of the node's content and reaches the caller's handler of dynamic errors as it is
     */

    protected synchronized NodeInfo getNode() {
        // Synchronized so that two threads cannot build two separate trees, which would give the
        // same node two identities.
        if (node == null) {
            try {
                node = construct();
            } catch (XPathException e) {
                // The checked XPathException passes through this undeclared method unchanged. node
                // stays null, so a later call tries the construction again.
                UnconstructedParentNode.<RuntimeException>rethrow(e);
            }
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable e) throws T {
        // The cast is erased at run time, so it never fails and the original exception is thrown
        // as it is.
        throw (T)e;
    }

    private static NodeInfo unwrap(NodeInfo other) {
        // Compares against the other wrapper's built node, which builds that node too, so both
        // sides are real nodes.
        return other instanceof UnconstructedParentNode ? ((UnconstructedParentNode)other).getNode() : other;
    }

    public Configuration getConfiguration() {
        return savedContext.getConfiguration();
    }

    public NamePool getNamePool() {
        return savedContext.getNamePool();
    }

    /**
     * A newly constructed node has no parent.
     */

    public NodeInfo getParent() {
        // Always null, and never builds the node.
        return null;
    }

    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return getNode().isSameNodeInfo(unwrap(other));
    }

    public boolean equals(Object other) {
        // equals and hashCode both build the node, so putting a wrapper in a hash collection
        // forces construction.
        return other instanceof NodeInfo && isSameNodeInfo((NodeInfo)other);
    }

    public int hashCode() {
        return getNode().hashCode();
    }

    public int compareOrder(NodeInfo other) {
        return getNode().compareOrder(unwrap(other));
    }

    public void generateId(FastStringBuffer buffer) {
        getNode().generateId(buffer);
    }

    public long getDocumentNumber() {
        return getNode().getDocumentNumber();
    }

    public String getSystemId() {
        return getNode().getSystemId();
    }

    public void setSystemId(String systemId) {
        getNode().setSystemId(systemId);
    }

    public String getBaseURI() {
        return getNode().getBaseURI();
    }

    public String getStringValue() {
        return getNode().getStringValue();
    }

    public CharSequence getStringValueCS() {
        return getNode().getStringValueCS();
    }

    public SequenceIterator getTypedValue() throws XPathException {
        return getNode().getTypedValue();
    }

    public Value atomize() throws XPathException {
        return getNode().atomize();
    }

    public int getTypeAnnotation() {
        return getNode().getTypeAnnotation();
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return getNode().iterateAxis(axisNumber);
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        return getNode().iterateAxis(axisNumber, nodeTest);
    }

    public String getAttributeValue(int fingerprint) {
        return getNode().getAttributeValue(fingerprint);
    }

    public NodeInfo getRoot() {
        return getNode().getRoot();
    }

    public DocumentInfo getDocumentRoot() {
        return getNode().getDocumentRoot();
    }

    public boolean hasChildNodes() {
        return getNode().hasChildNodes();
    }

    public void copy(Receiver out, int copyOptions, int locationId) throws XPathException {
        getNode().copy(out, copyOptions, locationId);
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        return getNode().getDeclaredNamespaces(buffer);
    }

    public boolean isId() {
        return getNode().isId();
    }

    public boolean isIdref() {
        return getNode().isIdref();
    }

    public boolean isNilled() {
        return getNode().isNilled();
    }
}
