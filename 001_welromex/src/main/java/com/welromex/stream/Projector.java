/*
 * Filters a stream of document events against a path map, so that only the nodes a query can reach
 * are passed to the next receiver. A stack of path-map node sets tracks, for each open element,
 * which map nodes the path so far has reached. Each element, attribute, text node, comment or
 * processing instruction is forwarded only if an arc from the current set matches it. Once an
 * element matches a target that is atomized or returnable, its whole subtree is copied without
 * further matching. Namespaces declared on dropped elements are buffered and replayed on the next
 * copied descendant, and input and output node counts feed an optional statistics report.
 */
package com.welromex.stream;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;


public class Projector extends ProxyReceiver {

    /**
     * Holds one node set per open element above a bottom entry for the root, so its size is always
     * level plus one. In copy-all mode a placeholder string is pushed instead; it is never cast,
     * because each handler tests copyAllLevel before peeking.
     */
    private Stack pathPositionStack;
    /**
     * One Boolean per open element, recording whether its start tag was forwarded. endElement uses
     * it to keep the output balanced, and startElement uses it to find the nearest copied
     * ancestor.
     */
    private Stack isCopiedStack;
    private int level = 0;
    /**
     * Level of the element whose match started copy-all mode, where deeper events are forwarded
     * without matching. Integer.MAX_VALUE means copy-all mode is off.
     */
    private int copyAllLevel = Integer.MAX_VALUE;
    private int inputNodes = 0;
    private int outputNodes = 0;
    private boolean displayStatistics = false;



    /**
     * Namespace codes declared on elements that were not forwarded, innermost last. nsStackTop is
     * the number of live entries.
     */
    private int[] nsStack = new int[20];
    private int nsStackTop = 0;
    /**
     * Indexed by level minus one: how many nsStack entries each open element added, so that
     * endElement can drop exactly those.
     */
    private int[] nsCountStack = new int[20];


    /**
     * Seeds the position stack with a set holding only the root, which the outermost startElement
     * matches against.
     */
    public Projector(PathMap.PathMapRoot root) {
        pathPositionStack = new Stack();
        isCopiedStack = new Stack();
        Stack stack = pathPositionStack;
        PathMap.PathMapNodeSet nodeSet = new PathMap.PathMapNodeSet(root);
        stack.push(nodeSet);
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Statistics are printed at endDocument only when the configuration has timing enabled.
        displayStatistics = pipe.getConfiguration().isTiming();
    }


    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        level++;
        // Doubles the per-level namespace counts before index level-1 is used; for example, level
        // 21 with 20 slots grows the array to 40.
        if (level > nsCountStack.length) {
            int[] array2 = new int[nsCountStack.length * 2];
            System.arraycopy(nsCountStack, 0, array2, 0, nsCountStack.length);
            nsCountStack = array2;
        }
        inputNodes++;
        boolean elementCopied = false;

        // Inside a copy-all subtree every element is forwarded, and the placeholder keeps
        // pathPositionStack aligned with level.
        if (level > copyAllLevel) {
            super.startElement(nameCode, typeCode, locationId, properties);
            elementCopied = true;
            pathPositionStack.push("dummy");
        } else {

            // The next set holds the targets of every arc whose test matches this element, plus
            // the source node of each descendant-axis arc.
            PathMap.PathMapNodeSet nodeSet = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            PathMap.PathMapNodeSet targetNodes = new PathMap.PathMapNodeSet();

            boolean self = false;
            Iterator pathMapNodes = nodeSet.iterator();
            while (pathMapNodes.hasNext()) {
                PathMap.PathMapNode pathMapNodePointer = (PathMap.PathMapNode) pathMapNodes.next();
                PathMap.PathMapArc[] arcs = pathMapNodePointer.getArcs();
                for (int i = 0; i < arcs.length; i++) {
                    PathMap.PathMapArc a = arcs[i];
                    AxisExpression step = a.getStep();
                    NodeTest test = step.getNodeTest();
                    // Only the fingerprint bits of the name code take part in the test.
                    if (test.matches(Type.ELEMENT, nameCode & NamePool.FP_MASK, typeCode)) {
                        self = true;
                        PathMap.PathMapNode target = a.getTarget();
                        targetNodes.add(target);

                        // A match whose target is atomized or returnable needs the full content,
                        // so everything below is copied. For example, a match at level 3 sets
                        // copyAllLevel to 3, and a child at level 4 then passes the first test
                        // above.
                        if (target.isAtomized() || target.isReturnable()) {
                            copyAllLevel = level;
                        }
                    }


                    // The source node is kept even when this arc did not match, so the descendant
                    // step can still match at any deeper level.
                    if (step.getAxis() == Axis.DESCENDANT) {
                        targetNodes.add(pathMapNodePointer);
                    }
                }
            }
            // Pushed even when empty, so the stack depth stays tied to level and endElement can
            // pop unconditionally.
            pathPositionStack.push(targetNodes);

            if (self) {
                super.startElement(nameCode, typeCode, locationId, properties);
                elementCopied = true;
            }
        }


        if (elementCopied) {
            outputNodes++;

            // Counts the namespaces buffered by uncopied ancestors, walking outward from the
            // parent at index level-2 and stopping at the first copied ancestor, whose
            // declarations already reached the output.
            int notShownCount = 0;
            for (int i = level - 2; i >= 0; i--) {
                if (isCopiedStack.get(i) == Boolean.TRUE) {
                    break;
                }
                notShownCount += nsCountStack[i];
            }

            // Replays those entries, skipping any whose upper 16 bits equal those of a later
            // entry, so only the innermost of two clashing codes is emitted. For example, entries
            // A1, B, A2, where A1 and A2 share their upper bits, emit B and A2.
            for (int i = nsStackTop - notShownCount; i < nsStackTop; i++) {
                boolean ok = true;
                for (int j = i + 1; j < nsStackTop; j++) {
                    if ((nsStack[j] & 0xffff0000) == (nsStack[i] & 0xffff0000)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    super.namespace(nsStack[i], 0);
                }
            }
        }
        // Pushed last, so the ancestor walk above sees only ancestors.
        isCopiedStack.push(elementCopied ? Boolean.TRUE : Boolean.FALSE);


    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        inputNodes++;
        if (level > copyAllLevel) {
            super.attribute(nameCode, typeCode, value, locationId, properties);
            outputNodes++;
        } else if (((Boolean) isCopiedStack.peek()).booleanValue()) {
            PathMap.PathMapNodeSet nodeSet = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator pathMapNodes = nodeSet.iterator();
            while (pathMapNodes.hasNext()) {
                PathMap.PathMapNode pathMapNodePointer = (PathMap.PathMapNode) pathMapNodes.next();
                PathMap.PathMapArc[] arcs = pathMapNodePointer.getArcs();
                for (int i = 0; i < arcs.length; i++) {
                    PathMap.PathMapArc a = arcs[i];
                    AxisExpression step = a.getStep();
                    NodeTest test = step.getNodeTest();
                    if (test.matches(Type.ATTRIBUTE, nameCode & NamePool.FP_MASK, typeCode)) {
                        super.attribute(nameCode, typeCode, value, locationId, properties);
                        outputNodes++;
                        // Returning after the first match forwards an attribute at most once, even
                        // when several arcs accept it.
                        return;
                    }
                }
            }
        }
    }

    public void namespace(int nscode, int properties) throws XPathException {
        // This relies on startElement having pushed an entry. Namespaces of a forwarded element
        // pass straight through, while the others are buffered in nsStack, which grows by
        // doubling.
        if (((Boolean) isCopiedStack.peek()).booleanValue()) {
            super.namespace(nscode, properties);
        } else {
            if (nsStack.length <= nsStackTop) {
                int[] array2 = new int[nsStack.length * 2];
                System.arraycopy(nsStack, 0, array2, 0, nsStackTop);
                nsStack = array2;
            }
            nsStack[nsStackTop++] = nscode;
            // Charged to the current element, so endElement can discard it.
            nsCountStack[level - 1]++;
        }

    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        inputNodes++;
        // Uses >= where the other handlers use >, so text directly inside the element that started
        // copy-all mode is copied too.
        if (level >= copyAllLevel) {
            super.characters(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet nodeSet = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator pathMapNodes = nodeSet.iterator();
            while (pathMapNodes.hasNext()) {
                PathMap.PathMapNode pathMapNodePointer = (PathMap.PathMapNode) pathMapNodes.next();
                PathMap.PathMapArc[] arcs = pathMapNodePointer.getArcs();
                for (int i = 0; i < arcs.length; i++) {
                    PathMap.PathMapArc a = arcs[i];
                    AxisExpression step = a.getStep();
                    NodeTest test = step.getNodeTest();
                    // Text tests carry no name or type, hence -1 for both.
                    if (test.matches(Type.TEXT, -1, -1)) {
                        super.characters(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }

    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        inputNodes++;
        if (level > copyAllLevel) {
            super.comment(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet nodeSet = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator pathMapNodes = nodeSet.iterator();
            while (pathMapNodes.hasNext()) {
                PathMap.PathMapNode pathMapNodePointer = (PathMap.PathMapNode) pathMapNodes.next();
                PathMap.PathMapArc[] arcs = pathMapNodePointer.getArcs();
                for (int i = 0; i < arcs.length; i++) {
                    PathMap.PathMapArc a = arcs[i];
                    AxisExpression step = a.getStep();
                    NodeTest test = step.getNodeTest();
                    if (test.matches(Type.COMMENT, -1, -1)) {
                        super.comment(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        inputNodes++;
        if (level > copyAllLevel) {
            super.processingInstruction(target, data, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet nodeSet = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator pathMapNodes = nodeSet.iterator();
            while (pathMapNodes.hasNext()) {
                PathMap.PathMapNode pathMapNodePointer = (PathMap.PathMapNode) pathMapNodes.next();
                PathMap.PathMapArc[] arcs = pathMapNodePointer.getArcs();
                for (int i = 0; i < arcs.length; i++) {
                    PathMap.PathMapArc a = arcs[i];
                    AxisExpression step = a.getStep();
                    NodeTest test = step.getNodeTest();
                    // The target becomes a name-pool fingerprint with an empty prefix and URI, so
                    // the name test can compare it.
                    int fp = getNamePool().allocate("", "", target);
                    if (test.matches(Type.PROCESSING_INSTRUCTION, fp, -1)) {
                        super.processingInstruction(target, data, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    public void endElement() throws XPathException {
        // End tags are forwarded only when the matching start tag was.
        boolean isCopied = ((Boolean) isCopiedStack.pop()).booleanValue();
        if (isCopied) {
            super.endElement();
        }
        pathPositionStack.pop();
        level--;
        // Leaving the element that set copy-all mode ends it: with copyAllLevel 3, closing that
        // element takes level to 2.
        if (level < copyAllLevel) {
            copyAllLevel = Integer.MAX_VALUE;
        }
        // After the decrement, level indexes the closed element's namespace count, so its buffered
        // declarations are dropped.
        nsStackTop -= nsCountStack[level];
        nsCountStack[level] = 0;
    }

    public void endDocument() throws XPathException {
        if (displayStatistics) {
            outputStatistics(System.err);
        }
        super.endDocument();
    }

    /**
     * Reduction uses integer arithmetic: 200 input nodes and 50 output nodes give 100 - 5000/200 =
     * 75%.
     */
    public void outputStatistics(PrintStream out) {
        out.println("Document projection for " + getSystemId());
        out.println("-- Input nodes " + inputNodes +
                "; output nodes " + outputNodes +
                "; reduction = " + (100 - (100 * outputNodes) / inputNodes) + "%");
    }

}
