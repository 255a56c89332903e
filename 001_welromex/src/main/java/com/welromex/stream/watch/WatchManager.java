package com.welromex.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * This class receives SAX-like events representing a source document, and distributes
 * them to the Receivers of any active watches as well as to the next Receiver in the
 * pipeline.  The WatchManager also acts as a repository for "Watch" objects, which
 * select document nodes as they arrive.
 */

public class WatchManager extends ProxyReceiver implements NamespaceResolver {

    /**
     * Parallel per-element stacks indexed by depth: the element's name code, how many receivers
     * were activated at it, and how many namespace bindings it declared. All three grow together
     * in startElement.
     */
    private int[] elementStack = new int[20];
    private int[] receiverCountStack = new int[20];
    private int[] namespaceCountStack = new int[20];
    protected int elementStackTop = 0;
    /**
     * Flat list of in-scope namespace codes; each element's share is popped in endElement using
     * namespaceCountStack.
     */
    private int[] namespaceStack = new int[20];
    private int namespaceStackTop = 0;
    protected List watchList = new ArrayList(10);
    /**
     * One list per open element of the watches that matched it, popped in endElement to deactivate
     * exactly those watches.
     */
    protected Stack activeWatchStack = new Stack();
    /**
     * Receivers of active watches, oldest first; those opened at the current element sit on top.
     */
    private Stack activeReceiverStack = new Stack();
    private int lastLocationId = 0;

    public static final List EMPTY_WATCH_LIST = Collections.EMPTY_LIST;

    /**
     * Create a WatchManager
     */

    public WatchManager() {
    }

    /**
     * Notify the start of an element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        ValidationException ve = null;
        // Only elementStack's length is checked, so the three depth arrays must always be resized
        // together. Doubling from 20 gives 40, then 80.
        if (elementStackTop + 1 > elementStack.length) {
            int[] newElementStack = new int[elementStackTop * 2];
            System.arraycopy(elementStack, 0, newElementStack, 0, elementStackTop);
            elementStack = newElementStack;
            int[] newReceiverCountStack = new int[elementStackTop * 2];
            System.arraycopy(receiverCountStack, 0, newReceiverCountStack, 0, elementStackTop);
            receiverCountStack = newReceiverCountStack;
            int[] newNamespaceCountStack = new int[elementStackTop * 2];
            System.arraycopy(namespaceCountStack, 0, newNamespaceCountStack, 0, elementStackTop);
            namespaceCountStack = newNamespaceCountStack;
        }
        elementStack[elementStackTop] = nameCode;
        receiverCountStack[elementStackTop] = 0;
        // The element's depth is counted before watches are tested, so matching sees this element
        // on top and notifyWatch can credit it.
        namespaceCountStack[elementStackTop++] = 0;


        // A match is recorded even when activate returns no receiver, so the watch is still
        // deactivated at this element's end.
        List activeWatchList = new ArrayList(0);
        for (int i=0; i<watchList.size(); i++) {
            Watch watch = (Watch)watchList.get(i);
            boolean active = notifyWatch(watch, locationId);
            if (active) {
                activeWatchList.add(watch);
            }
        }
        activeWatchStack.push(activeWatchList);

        // Notify the start of an element to the active receivers.

        int totalReceivers = activeReceiverStack.size();

        // A ValidationException is held rather than thrown, so every receiver and the next
        // receiver still see the start tag; only the last one caught is rethrown.
        for (int i=0; i<totalReceivers; i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            try {
                out.startElement(nameCode, typeCode, locationId, properties);
            } catch (ValidationException err) {
                ve = err;
            }
        }
        // Newly activated receivers get all namespaces currently in scope
        int newReceivers = activeWatchList.size();
        // Receivers pushed at this element occupy the top of the stack. This range assumes each
        // matched watch pushed one receiver; a null from activate narrows it onto older receivers.
        for (int i=totalReceivers-newReceivers; i<totalReceivers; i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            for (int n=0; n<namespaceStackTop; n++) {
                // New receivers missed the namespace events of enclosing elements, so bindings in
                // scope are replayed before this element's own.
                out.namespace(namespaceStack[n], 0);
            }
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        if (ve!=null) throw ve;
        lastLocationId = locationId;
    }

    /**
     * Returns true when the watch matches the current element, whether or not it supplied a
     * receiver.
     */
    private boolean notifyWatch(Watch watch, int locationId) throws XPathException {
        int matchKind = watch.getSelection().matchesElement(elementStack, elementStackTop, watch.getOriginDepth());
        if (matchKind != 0) {
            Receiver out = watch.activate(locationId, matchKind);
            if (out != null) {
                out.open();
                activeReceiverStack.push(out);
                // Counted against the current element so endElement closes this receiver when the
                // element ends.
                receiverCountStack[elementStackTop-1]++;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method defined by the Receiver interface: Notify an attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.attribute(nameCode, typeCode, value, locationId, properties);
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        lastLocationId = locationId;
    }

    /**
     * Method defined by the Receiver interface: Notify a namespace binding
     */

    public void namespace(int namespaceCode, int properties) throws XPathException {
        // Must follow startElement; at depth zero there is no slot and the index is negative.
        namespaceCountStack[elementStackTop-1]++;
        if (namespaceStackTop >= namespaceStack.length) {
            int[] newNamespaceStack = new int[namespaceStackTop * 2];
            System.arraycopy(namespaceStack, 0, newNamespaceStack, 0, namespaceStackTop);
            namespaceStack = newNamespaceStack;
        }
        namespaceStack[namespaceStackTop++] = namespaceCode;

        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.namespace(namespaceCode, properties);
        }
        nextReceiver.namespace(namespaceCode, properties);

    }

    /**
     * Method defined by the Receiver interface: Notify character events
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.characters(chars, locationId, properties);
        }
        nextReceiver.characters(chars, locationId, properties);
        lastLocationId = locationId;

    }

    /**
     * Method defined by the Receiver interface: Notify an end element event
     */

    public void endElement() throws XPathException {

        // Receivers see the end tag before those activated at this element are closed, so each
        // gets a balanced element.
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.endElement();
        }
        elementStackTop--;
        // Drops this element's bindings so later prefix lookups see the parent's scope.
        namespaceStackTop -= namespaceCountStack[elementStackTop];
        int drop = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;
        for (int i=0; i<drop; i++) {
            Receiver out = (Receiver)activeReceiverStack.pop();
            out.close();
        }
        List activeWatchList = (List)activeWatchStack.pop();
        for (int i=0; i<activeWatchList.size(); i++) {
            Watch watch = (Watch)activeWatchList.get(i);
            // Uses the location of the last event seen, since endElement carries none.
            watch.deactivate(lastLocationId);
        }

        for (int i=0; i<watchList.size(); i++) {
            Watch watch = (Watch)watchList.get(i);
            // A watch added at this depth is finished once its origin element closes. i-- offsets
            // the removal so the next watch is not skipped.
            if (watch.getOriginDepth() == elementStackTop) {
                watch.close();
                watchList.remove(i--);
            }
        }
        nextReceiver.endElement();

    }

    /**
     * Method defined by the Receiver interface: Notify a comment event
     */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.comment(chars, locationId, properties);
        }
        nextReceiver.comment(chars, locationId, properties);
    }

    /**
     * Method defined by the Receiver interface: Notify a processing Instruction event
     */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
                throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.processingInstruction(target, data, locationId, properties);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
    }

    /**
     * Method defined by the Receiver interface: Notify the start of the content section
     */

    public void startContent() throws XPathException {
        for (int i=0; i<activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.startContent();
        }
        nextReceiver.startContent();
    }

    /**
     * Request notification of selected nodes
     * @param watch - defines the nodes to be selected, and the receiver to which they will be notified
     */

    public void addWatch(Watch watch) {
        watchList.add(watch);
        watch.setPipelineConfiguration(getPipelineConfiguration());
        watch.setNamespaceResolver(this);
        // The current depth becomes the origin; the watch is closed when depth drops back to it.
        watch.setOriginDepth(elementStackTop);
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
