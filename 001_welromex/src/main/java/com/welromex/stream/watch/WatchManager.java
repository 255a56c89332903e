package com.welromex.stream.watch;

import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingElementNode;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;

/**
 * This class receives SAX-like events representing a source document, and distributes
 * them to the Receivers of any active watches as well as to the next Receiver in the
 * pipeline.  The WatchManager also acts as a repository for "Watch" objects, which
 * select document nodes as they arrive: each node is presented to the watches as a
 * fleeting node, and matched against the selection pattern of each watch beneath the
 * watch's anchor node.
 */

public class WatchManager extends ProxyReceiver implements NamespaceResolver {

    /**
     * The buffer that precedes this WatchManager in the pipeline; it holds the attributes and
     * namespaces of the current start tag.
     */
    private StartTagBuffer startTagBuffer;
    /**
     * The dynamic context used when matching the selection patterns.
     */
    private XPathContext context;
    /**
     * The nodes that are open: the document node (if any) and the elements, outermost first.
     */
    private Stack<FleetingNode> nodeStack = new Stack<FleetingNode>();
    private FleetingDocumentNode documentNode;
    private long nodeSequence = 0;
    /**
     * Parallel per-node stacks indexed by depth: how many receivers were activated at the node,
     * and how many namespace bindings it declared.
     */
    private int[] receiverCountStack = new int[20];
    private int[] namespaceCountStack = new int[20];
    /**
     * Flat list of in-scope namespace codes; each element's share is popped in endElement using
     * namespaceCountStack.
     */
    private int[] namespaceStack = new int[20];
    private int namespaceStackTop = 0;
    protected List<Watch> watchList = new ArrayList<Watch>(10);
    /**
     * One list per open node of the watches that selected it, popped when the node ends to
     * deactivate exactly those watches.
     */
    protected Stack<List<Watch>> activeWatchStack = new Stack<List<Watch>>();
    /**
     * Receivers of active watches, oldest first; those opened at the current node sit on top.
     */
    private Stack<Receiver> activeReceiverStack = new Stack<Receiver>();
    private int lastLocationId = 0;

    public static final List EMPTY_WATCH_LIST = Collections.EMPTY_LIST;

    /**
     * Create a WatchManager
     * @param startTagBuffer the start tag buffer that sends its events to this WatchManager; it
     * supplies the attributes of each element as the element starts
     * @param config the configuration
     */

    public WatchManager(StartTagBuffer startTagBuffer, Configuration config) {
        this.startTagBuffer = startTagBuffer;
        documentNode = new FleetingDocumentNode(config);
        documentNode.setNamespaceResolver(this);
    }

    /**
     * Set the dynamic context used for matching the selection patterns of the watches
     * @param context the dynamic context
     */

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    /**
     * Get the document node of the streamed document. It exists before the document starts, so
     * that watches can be anchored at it.
     * @return the document node
     */

    public FleetingNode getDocumentNode() {
        return documentNode;
    }

    /**
     * Hook called at the start of each element, once the element is the current node and before
     * the watches are matched against it; watches added here are anchored at the element.
     */

    protected void addPrearrangedWatches() throws XPathException {
    }

    /**
     * Notify the start of a document node
     */

    public void startDocument(int properties) throws XPathException {
        documentNode.setSystemId(getSystemId());
        pushNode(documentNode);
        notifyWatches(documentNode, lastLocationId);
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.startDocument(properties);
        }
        nextReceiver.startDocument(properties);
    }

    /**
     * Notify the start of an element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        ValidationException ve = null;
        FleetingNode parent = nodeStack.isEmpty() ? null : nodeStack.peek();
        AttributeCollection atts = null;
        int[] namespaces = null;
        if (startTagBuffer != null) {
            // The buffer is reused for the next start tag, so the element keeps a copy.
            AttributeCollection buffered = startTagBuffer.getAllAttributes();
            AttributeCollectionImpl copy = new AttributeCollectionImpl(getConfiguration());
            for (int i=0; i<buffered.getLength(); i++) {
                copy.addAttribute(buffered.getNameCode(i), buffered.getTypeAnnotation(i), buffered.getValue(i),
                        buffered.getLocationId(i), buffered.getProperties(i));
            }
            atts = copy;
            namespaces = startTagBuffer.getLocalNamespaces();
        }
        FleetingElementNode element =
                new FleetingElementNode(getConfiguration(), nameCode, typeCode, parent, atts, namespaces);
        element.setNamespaceResolver(this);
        if (getDocumentLocator() != null) {
            element.setLocation(getDocumentLocator().getSystemId(locationId),
                    getDocumentLocator().getLineNumber(locationId));
        }
        pushNode(element);
        addPrearrangedWatches();
        int newReceivers = notifyWatches(element, locationId);

        // Notify the start of an element to the active receivers.

        int totalReceivers = activeReceiverStack.size();

        // A ValidationException is held rather than thrown, so every receiver and the next
        // receiver still see the start tag; only the last one caught is rethrown.
        for (int i=0; i<totalReceivers; i++) {
            Receiver out = activeReceiverStack.get(i);
            try {
                out.startElement(nameCode, typeCode, locationId, properties);
            } catch (ValidationException err) {
                ve = err;
            }
        }
        // Receivers pushed at this element occupy the top of the stack; they missed the namespace
        // events of enclosing elements, so bindings in scope are replayed before this element's own.
        for (int i=totalReceivers-newReceivers; i<totalReceivers; i++) {
            Receiver out = activeReceiverStack.get(i);
            for (int n=0; n<namespaceStackTop; n++) {
                out.namespace(namespaceStack[n], 0);
            }
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        if (ve!=null) throw ve;
        lastLocationId = locationId;
    }

    /**
     * Make a node the current node, with fresh counts of receivers and namespaces
     */
    private void pushNode(FleetingNode node) {
        node.setSequenceNumber(nodeSequence++);
        int depth = nodeStack.size();
        // Only receiverCountStack's length is checked, so the depth arrays are resized together.
        if (depth + 1 > receiverCountStack.length) {
            int[] newReceiverCountStack = new int[depth * 2];
            System.arraycopy(receiverCountStack, 0, newReceiverCountStack, 0, depth);
            receiverCountStack = newReceiverCountStack;
            int[] newNamespaceCountStack = new int[depth * 2];
            System.arraycopy(namespaceCountStack, 0, newNamespaceCountStack, 0, depth);
            namespaceCountStack = newNamespaceCountStack;
        }
        receiverCountStack[depth] = 0;
        namespaceCountStack[depth] = 0;
        nodeStack.push(node);
    }

    /**
     * Match every watch against a newly started element or document node, and activate those that
     * select it. A match is recorded even when the watch supplies no receiver, so the watch is still
     * told when the node ends. Watches added while this runs are matched too.
     * @return the number of receivers activated at the node
     */
    private int notifyWatches(FleetingNode node, int locationId) throws XPathException {
        List<Watch> activeWatchList = new ArrayList<Watch>(0);
        int receivers = 0;
        for (int i=0; i<watchList.size(); i++) {
            Watch watch = watchList.get(i);
            if (matches(watch, node)) {
                activeWatchList.add(watch);
                Receiver out = watch.startSelectedParentNode(node, locationId);
                if (out != null) {
                    out.open();
                    activeReceiverStack.push(out);
                    // Counted against the current node so that the receiver is closed when the
                    // node ends.
                    receiverCountStack[nodeStack.size()-1]++;
                    receivers++;
                }
            }
        }
        activeWatchStack.push(activeWatchList);
        return receivers;
    }

    /**
     * Notify a leaf node to every watch that selects it
     */
    private void notifyLeaf(FleetingNode node, int locationId) throws XPathException {
        node.setSequenceNumber(nodeSequence++);
        for (int i=0; i<watchList.size(); i++) {
            Watch watch = watchList.get(i);
            if (matches(watch, node)) {
                watch.notifySelectedLeafNode(node, locationId);
            }
        }
    }

    /**
     * Returns true when the selection of the watch matches the node beneath the watch's anchor.
     */
    private boolean matches(Watch watch, FleetingNode node) throws XPathException {
        Pattern selection = watch.getSelection();
        if (selection == null) {
            return false;
        }
        if (context == null) {
            context = new Controller(getConfiguration()).newXPathContext();
        }
        return selection.matchesBeneathAnchor(node, watch.getAnchorNode(), context);
    }

    private FleetingNode getCurrentNode() {
        return nodeStack.isEmpty() ? null : nodeStack.peek();
    }

    /**
     * Method defined by the Receiver interface: Notify an attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.attribute(nameCode, typeCode, value, locationId, properties);
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        lastLocationId = locationId;
        if (!watchList.isEmpty()) {
            notifyLeaf(new FleetingNode(getConfiguration(), Type.ATTRIBUTE, nameCode, typeCode,
                    value.toString(), getCurrentNode()), locationId);
        }
    }

    /**
     * Method defined by the Receiver interface: Notify a namespace binding
     */

    public void namespace(int namespaceCode, int properties) throws XPathException {
        // Must follow startElement; at depth zero there is no slot and the index is negative.
        namespaceCountStack[nodeStack.size()-1]++;
        if (namespaceStackTop >= namespaceStack.length) {
            int[] newNamespaceStack = new int[namespaceStackTop * 2];
            System.arraycopy(namespaceStack, 0, newNamespaceStack, 0, namespaceStackTop);
            namespaceStack = newNamespaceStack;
        }
        namespaceStack[namespaceStackTop++] = namespaceCode;

        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.namespace(namespaceCode, properties);
        }
        nextReceiver.namespace(namespaceCode, properties);

    }

    /**
     * Method defined by the Receiver interface: Notify character events
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.characters(chars, locationId, properties);
        }
        nextReceiver.characters(chars, locationId, properties);
        lastLocationId = locationId;
        if (!watchList.isEmpty()) {
            notifyLeaf(new FleetingNode(getConfiguration(), Type.TEXT, -1, -1,
                    chars.toString(), getCurrentNode()), locationId);
        }
    }

    /**
     * Method defined by the Receiver interface: Notify an end element event
     */

    public void endElement() throws XPathException {

        // Receivers see the end tag before those activated at this element are closed, so each
        // gets a balanced element.
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.endElement();
        }
        endNode();
        nextReceiver.endElement();

    }

    /**
     * Notify the end of a document node
     */

    public void endDocument() throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.endDocument();
        }
        endNode();
        nextReceiver.endDocument();
    }

    /**
     * Finish the current node: close the receivers activated at it, tell the watches that selected
     * it, and close the watches anchored at it. Watches anchored at the node are nested inside the
     * watches that selected it (from an outer anchor, or from the node itself, as for the document
     * node), so they are closed before those are told; a watch anchored at the node that also
     * selected it is told before it is closed.
     */
    private void endNode() throws XPathException {
        int depth = nodeStack.size() - 1;
        FleetingNode node = nodeStack.peek();
        int drop = receiverCountStack[depth];
        receiverCountStack[depth] = 0;
        for (int i=0; i<drop; i++) {
            Receiver out = activeReceiverStack.pop();
            out.close();
        }
        List<Watch> activeWatchList = activeWatchStack.pop();
        // The node itself is finished, and so is any watch that the outermost element's end leaves
        // anchored at a document node that never started.
        boolean last = depth == 0 && node != documentNode;
        for (int i=0; i<watchList.size(); i++) {
            Watch watch = watchList.get(i);
            if ((watch.getAnchorNode() == node || (last && watch.getAnchorNode() == documentNode))
                    && !activeWatchList.contains(watch)) {
                watch.close();
                // i-- offsets the removal so the next watch is not skipped.
                watchList.remove(i--);
            }
        }
        for (int i=0; i<activeWatchList.size(); i++) {
            Watch watch = activeWatchList.get(i);
            if (watch.getAnchorNode() == node || (last && watch.getAnchorNode() == documentNode)) {
                // Uses the location of the last event seen, since the end event carries none.
                watch.endSelectedParentNode(lastLocationId);
            }
        }
        for (int i=0; i<watchList.size(); i++) {
            Watch watch = watchList.get(i);
            if (watch.getAnchorNode() == node || (last && watch.getAnchorNode() == documentNode)) {
                watch.close();
                // i-- offsets the removal so the next watch is not skipped.
                watchList.remove(i--);
            }
        }
        for (int i=0; i<activeWatchList.size(); i++) {
            Watch watch = activeWatchList.get(i);
            if (!(watch.getAnchorNode() == node || (last && watch.getAnchorNode() == documentNode))) {
                watch.endSelectedParentNode(lastLocationId);
            }
        }
        // Drops this element's bindings so later prefix lookups see the parent's scope.
        namespaceStackTop -= namespaceCountStack[depth];
        nodeStack.pop();
    }

    /**
     * Method defined by the Receiver interface: Notify a comment event
     */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.comment(chars, locationId, properties);
        }
        nextReceiver.comment(chars, locationId, properties);
        if (!watchList.isEmpty()) {
            notifyLeaf(new FleetingNode(getConfiguration(), Type.COMMENT, -1, -1,
                    chars.toString(), getCurrentNode()), locationId);
        }
    }

    /**
     * Method defined by the Receiver interface: Notify a processing Instruction event
     */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
                throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.processingInstruction(target, data, locationId, properties);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
        if (!watchList.isEmpty()) {
            int nameCode = getNamePool().allocate("", "", target);
            notifyLeaf(new FleetingNode(getConfiguration(), Type.PROCESSING_INSTRUCTION, nameCode, -1,
                    data.toString(), getCurrentNode()), locationId);
        }
    }

    /**
     * Method defined by the Receiver interface: Notify the start of the content section
     */

    public void startContent() throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = activeReceiverStack.get(i);
            out.startContent();
        }
        nextReceiver.startContent();
    }

    /**
     * Record an unparsed entity on the document node, and pass it on
     */

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        documentNode.setUnparsedEntity(name, systemID, publicID);
        nextReceiver.setUnparsedEntity(name, systemID, publicID);
    }

    /**
     * Request notification of selected nodes. The watch is anchored at the current node (the
     * document node if no node is open) and opened; it is closed when its anchor node ends.
     * @param watch - defines the nodes to be selected, and the receiver to which they will be notified
     */

    public void addWatch(Watch watch) throws XPathException {
        watchList.add(watch);
        if (watch.getPipelineConfiguration() == null) {
            watch.setPipelineConfiguration(getPipelineConfiguration());
        }
        watch.setNamespaceResolver(this);
        FleetingNode current = getCurrentNode();
        watch.setAnchorNode(current == null ? documentNode : current);
        watch.open();
    }

    /**
     * Get the namespace URI corresponding to a given prefix. Return null
     * if the prefix is not in scope.
     * @param prefix the namespace prefix. Maybe "" to represent the default namespace (when used
     * to retrieve the default namespace, an empty string is returned for "no namespace")
     * @param useDefault true if the default namespace is to be used when the
     * prefix is ""
     * @return the uri for this prefix in the current namespace context
     */

    public String getURIForPrefix(String prefix, boolean useDefault) {
        NamePool pool = getNamePool();
        if (!useDefault && prefix.length()==0) {
            return "";
        }
        int prefixCode = pool.getCodeForPrefix(prefix);
        if (prefixCode == -1) {
            return null;
        }
        // Searched innermost first so the nearest declaration wins. Each code holds the prefix in
        // the high 16 bits and the URI in the low 16.
        for (int i=namespaceStackTop-1; i>=0; i--) {
            if ((namespaceStack[i]>>16) == prefixCode) {
                int uriCode = (namespaceStack[i]&0xffff);
                // URI code 0 means an undeclaration: for the default prefix it gives no namespace,
                // otherwise the prefix is out of scope.
                if (uriCode == 0) {
                    if (prefixCode == 0) {
                        return "";    // represents the "no namespace"
                    } else {
                        return null;    // prefix is undeclared
                    }
                } else {
                    return pool.getURIFromURICode((short)uriCode);
                }
            }
        }
        // With no binding found, the default prefix maps to no namespace.
        if (prefixCode==0) {
            return "";
        }
        return null;
    }

    /**
     * Get an iterator over all the prefixes declared in this namespace context and
     * not subsequently undeclared
     */

    public Iterator iteratePrefixes() {
        NamePool pool = getNamePool();

        Set declaredPrefixes = new HashSet(5);
        IntHashSet undeclaredPrefixes = new IntHashSet(5);

        // Innermost first; a prefix seen undeclared first is suppressed in any outer declaration.
        for (int i=namespaceStackTop-1; i>=0; i--) {
             int prefixCode = namespaceStack[i]>>16;
             int uriCode = (namespaceStack[i]&0xffff);
             if (uriCode==0) {
                undeclaredPrefixes.add(prefixCode);
             } else {
                 if (!undeclaredPrefixes.contains(prefixCode)) {
                     declaredPrefixes.add(pool.getPrefixFromNamespaceCode(namespaceStack[i]));
                 }
             }
        }
        return declaredPrefixes.iterator();
    }

    /**
     * Indicate that this Receiver makes use of type annotations
     */

    public boolean usesTypeAnnotations() {
        return true;
    }
}
