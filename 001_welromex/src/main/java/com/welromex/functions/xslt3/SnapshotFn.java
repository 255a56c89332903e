package com.welromex.functions.xslt3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;

/**
 * Implements the XSLT 3.0 function snapshot($node?), which returns a deep copy of the node
 * (the context item if the argument is omitted) held in a copy of its ancestors: each ancestor
 * is copied with its name, attributes and namespaces, but without its other children. The result
 * is the copy of the node itself, so that its ancestors remain reachable from it.
 */

public class SnapshotFn extends CopyOfFn {

    public Item evaluateItem(XPathContext context) throws XPathException {
        // An empty argument gives the empty sequence.
        NodeInfo node = (NodeInfo)argument[0].evaluateItem(context);
        if (node == null) {
            return null;
        }
        if (node.getParent() == null) {
            // no ancestors: the snapshot is a plain copy
            return deepCopy(argument[0], context);
        }

        // the ancestors, outermost first
        List<NodeInfo> ancestors = new ArrayList<NodeInfo>();
        // Inserting at index 0 puts the outermost first: for document D holding a holding b, the
        // ancestors of b are [D, a].
        for (NodeInfo a = node.getParent(); a != null; a = a.getParent()) {
            ancestors.add(0, a);
        }

        TinyBuilder builder = new TinyBuilder();
        // There is no controller when the call is evaluated early, at compile time.
        builder.setPipelineConfiguration(context.getController() == null
                ? context.getConfiguration().makePipelineConfiguration()
                : context.getController().makePipelineConfiguration());
        builder.open();
        for (NodeInfo a : ancestors) {
            if (a.getNodeKind() == Type.DOCUMENT) {
                builder.startDocument(0);
            } else {
                // Ancestors get only their name, type, namespaces and attributes; none of their
                // other children are written.
                builder.startElement(a.getNameCode(), a.getTypeAnnotation(), 0, 0);
                int[] namespaces = a.getDeclaredNamespaces(null);
                for (int ns : namespaces) {
                    // -1 ends the namespace codes, since the returned array may be longer than the
                    // declarations.
                    if (ns == -1) {
                        break;
                    }
                    builder.namespace(ns, 0);
                }
                AxisIterator atts = a.iterateAxis(Axis.ATTRIBUTE);
                while (true) {
                    NodeInfo att = (NodeInfo)atts.next();
                    if (att == null) {
                        break;
                    }
                    builder.attribute(att.getNameCode(), att.getTypeAnnotation(), att.getStringValueCS(), 0, 0);
                }
                // Closes the start tag, so the next ancestor or the node itself becomes the
                // content.
                builder.startContent();
            }
        }
        int kind = node.getNodeKind();
        if (kind != Type.ATTRIBUTE && kind != Type.NAMESPACE) {
            // attributes and namespaces were copied with their parent
            node.copy(builder, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, 0);
        }
        // Ancestors are closed innermost first, the reverse of the order they were opened.
        for (int i = ancestors.size() - 1; i >= 0; i--) {
            if (ancestors.get(i).getNodeKind() == Type.DOCUMENT) {
                builder.endDocument();
            } else {
                builder.endElement();
            }
        }
        builder.close();

        // Each copied ancestor has a single child: descend to the copy of the parent
        NodeInfo copy = builder.getCurrentRoot();
        // The root is the copy of ancestors[0]; size - 1 steps reach the parent copy, e.g. two
        // steps for [D, a, b].
        for (int i = 1; i < ancestors.size(); i++) {
            copy = (NodeInfo)copy.iterateAxis(Axis.CHILD).next();
        }
        // An ordinary node is the parent copy's only child; an attribute or namespace is found on
        // the matching axis by fingerprint.
        byte axis = (kind == Type.ATTRIBUTE ? Axis.ATTRIBUTE : (kind == Type.NAMESPACE ? Axis.NAMESPACE : Axis.CHILD));
        AxisIterator candidates = copy.iterateAxis(axis);
        while (true) {
            NodeInfo c = (NodeInfo)candidates.next();
            if (c == null || axis == Axis.CHILD || c.getFingerprint() == node.getFingerprint()) {
                return c;
            }
        }
    }
}
