package com.welromex.stream.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.NodeArrayIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * A node of a streamed document, as seen by a watch while the document streams past. It knows its
 * name, type, ancestors and (for elements) attributes, but not its children or descendants, which
 * have not been read when the node is notified. Its string value is known for leaf nodes; for an
 * element or document node it is known only once somebody has accumulated it and called
 * {@link #setStringValue}.
 */
public class FleetingNode implements NodeInfo {

    private Configuration config;
    private int nodeKind;
    private int nameCode;
    private int typeAnnotation;
    private boolean nilled;
    private CharSequence stringValue;
    private FleetingNode parent;
    private NamespaceResolver namespaceResolver;
    private long sequenceNumber;
    private long documentNumber;
    private String systemId;
    private int lineNumber = -1;

    /**
     * Create a fleeting node
     * @param config the configuration
     * @param nodeKind the kind of node, for example {@link Type#ATTRIBUTE}
     * @param nameCode the name code, -1 for an unnamed node
     * @param typeAnnotation the type annotation as supplied with the event, -1 if none; the bit
     * {@link NodeInfo#IS_NILLED} marks a nilled element
     * @param value the string value if known, else null
     * @param parent the parent node, null if none
     */
    public FleetingNode(Configuration config, int nodeKind, int nameCode, int typeAnnotation,
                        CharSequence value, FleetingNode parent) {
        this.config = config;
        this.nodeKind = nodeKind;
        this.nameCode = nameCode;
        // The nilled flag travels in the annotation bits and is split off here. -1 is left as it
        // is, because masking it would turn "no annotation" into a real-looking fingerprint.
        if (typeAnnotation != -1) {
            nilled = (typeAnnotation & NodeInfo.IS_NILLED) != 0;
            typeAnnotation &= NamePool.FP_MASK;
        }
        this.typeAnnotation = typeAnnotation;
        this.stringValue = value;
        this.parent = parent;
        // A child copies the document number, resolver and system id of its parent once, at
        // construction; later changes to the parent are not seen.
        if (parent != null) {
            documentNumber = parent.getDocumentNumber();
            namespaceResolver = parent.namespaceResolver;
            systemId = parent.systemId;
        } else {
            // A node made without a parent, such as a leaf seen before any node is open, is a
            // document of its own.
            documentNumber = config.getDocumentNumberAllocator().allocateDocumentNumber();
        }
    }

    /**
     * Set the string value, once it has been accumulated
     * @param value the string value
     */
    public void setStringValue(CharSequence value) {
        // Stored as a String, so later changes to the supplied buffer do not affect the node.
        stringValue = value.toString();
    }

    /**
     * Set the resolver for namespace prefixes in content of namespace-sensitive type
     * @param resolver the namespace resolver
     */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Set the position of the node in document order
     * @param sequenceNumber a number that increases in document order
     */
    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Set the location of the node in the source document
     * @param systemId the system identifier
     * @param lineNumber the line number, -1 if unknown
     */
    public void setLocation(String systemId, int lineNumber) {
        this.systemId = systemId;
        this.lineNumber = lineNumber;
    }

    public int getNodeKind() {
        return nodeKind;
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        // Identity: two FleetingNode objects standing for one source node are different nodes.
        return this == other;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getBaseURI() {
        return systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return -1;
    }

    /**
     * Nodes of one stream are ordered by their sequence numbers, which the watch manager
     * allocates in document order; nodes of different documents by document number.
     */
    public int compareOrder(NodeInfo other) {
        // Within one document the order is that of the sequence numbers; equal numbers give 0, so
        // nodes that never had a number set rank as the same position.
        if (other instanceof FleetingNode && other.getDocumentNumber() == documentNumber) {
            long s = ((FleetingNode) other).sequenceNumber;
            return sequenceNumber < s ? -1 : (sequenceNumber == s ? 0 : +1);
        }
        // A node of another kind that shares this document number compares as 0.
        long d = other.getDocumentNumber();
        return documentNumber < d ? -1 : (documentNumber == d ? 0 : +1);
    }

    public String getStringValue() {
        // A missing string value reads as "", so an element whose value was never set atomizes to
        // an empty untyped value.
        return stringValue == null ? "" : stringValue.toString();
    }

    public CharSequence getStringValueCS() {
        return stringValue == null ? "" : stringValue;
    }

    /**
     * Get the typed value, computed from the string value and the type annotation
     */
    public SequenceIterator getTypedValue() throws XPathException {
        int type = getTypeAnnotation();
        switch (nodeKind) {
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
                return SingletonIterator.makeIterator(new StringValue(getStringValueCS()));
            case Type.TEXT:
            case Type.DOCUMENT:
                return SingletonIterator.makeIterator(new UntypedAtomicValue(getStringValueCS()));
            default:
                // An element or attribute without an annotation has already been mapped to an
                // untyped type; -1 can still come from other kinds.
                if (type == -1 || type == StandardNames.XS_UNTYPED || type == StandardNames.XS_UNTYPED_ATOMIC) {
                    return SingletonIterator.makeIterator(new UntypedAtomicValue(getStringValueCS()));
                }
                SchemaType schemaType = config.getSchemaType(type);
                // Complex types: simple content uses its content type, mixed content gives
                // untypedAtomic, and element-only content has no typed value (FOTY0012).
                if (schemaType instanceof ComplexType) {
                    ComplexType ct = (ComplexType) schemaType;
                    if (ct.isSimpleContent()) {
                        schemaType = ct.getSimpleContentType();
                    } else if (ct.isMixedContent()) {
                        return SingletonIterator.makeIterator(new UntypedAtomicValue(getStringValueCS()));
                    } else {
                        XPathException err = new XPathException(
                                "The typed value of an element with element-only content is undefined");
                        err.setErrorCode("FOTY0012");
                        throw err;
                    }
                }
                // Any other type is cast to SimpleType. The resolver is the one inherited or set
                // on this node and is used for namespace-sensitive content.
                return ((SimpleType) schemaType).getTypedValue(
                        getStringValueCS(), namespaceResolver, config.getConversionRules());
        }
    }

    public Value atomize() throws XPathException {
        return Value.asValue(SequenceExtent.makeSequenceExtent(getTypedValue()));
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getFingerprint() {
        // The mask keeps the fingerprint and drops the prefix bits of the name code.
        return nameCode == -1 ? -1 : nameCode & NamePool.FP_MASK;
    }

    public String getLocalPart() {
        return nameCode == -1 ? "" : getNamePool().getLocalName(nameCode);
    }

    public String getURI() {
        return nameCode == -1 ? "" : getNamePool().getURI(nameCode);
    }

    public String getDisplayName() {
        return nameCode == -1 ? "" : getNamePool().getDisplayName(nameCode);
    }

    public String getPrefix() {
        return nameCode == -1 ? "" : getNamePool().getPrefix(nameCode);
    }

    public Configuration getConfiguration() {
        return config;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * An element or attribute that carries no annotation is untyped (xs:untyped, xs:untypedAtomic)
     */
    public int getTypeAnnotation() {
        if (typeAnnotation == -1) {
            if (nodeKind == Type.ELEMENT) {
                return StandardNames.XS_UNTYPED;
            } else if (nodeKind == Type.ATTRIBUTE) {
                return StandardNames.XS_UNTYPED_ATOMIC;
            }
        }
        return typeAnnotation;
    }

    public NodeInfo getParent() {
        return parent;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    /**
     * Only the axes that stay on the path from the root to this node can be navigated; the
     * children, descendants and siblings of a streamed node are not available.
     */
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        List<NodeInfo> nodes = new ArrayList<NodeInfo>();
        switch (axisNumber) {
            case Axis.SELF:
                nodes.add(this);
                break;
            case Axis.PARENT:
                if (parent != null) {
                    nodes.add(parent);
                }
                break;
            case Axis.ANCESTOR_OR_SELF:
                nodes.add(this);
                // fall through
            case Axis.ANCESTOR:
                // Nearest ancestor first, the direction of a reverse axis.
                for (FleetingNode p = parent; p != null; p = p.parent) {
                    nodes.add(p);
                }
                break;
            case Axis.ATTRIBUTE:
                addAttributes(nodes);
                break;
            case Axis.CHILD:
            case Axis.DESCENDANT:
            case Axis.DESCENDANT_OR_SELF:
                // For elements and document nodes the content is unknown, so the axis throws
                // rather than answering empty. A leaf has no children: child and descendant give
                // nothing, descendant-or-self gives the node itself.
                if (nodeKind == Type.ELEMENT || nodeKind == Type.DOCUMENT) {
                    throw new UnsupportedOperationException(
                            "The " + Axis.axisName[axisNumber] + " axis of a streamed node is not available");
                }
                if (axisNumber == Axis.DESCENDANT_OR_SELF) {
                    nodes.add(this);
                }
                break;
            case Axis.NAMESPACE:
                // Always empty, even for an element that declares namespaces.
                break;
            default:
                // Siblings, following and preceding throw an unchecked exception, not an
                // XPathException.
                throw new UnsupportedOperationException(
                        "The " + Axis.axisName[axisNumber] + " axis of a streamed node is not available");
        }
        List<NodeInfo> selected = new ArrayList<NodeInfo>(nodes.size());
        for (NodeInfo node : nodes) {
            if (nodeTest.matches(node)) {
                selected.add(node);
            }
        }
        return new NodeArrayIterator(selected.toArray(new NodeInfo[selected.size()]));
    }

    /**
     * Add the attribute nodes of this node to a list; only elements have any
     * @param list the list to which the attributes are added
     */
    protected void addAttributes(List<NodeInfo> list) {
    }

    public String getAttributeValue(int fingerprint) {
        return null;
    }

    public NodeInfo getRoot() {
        FleetingNode n = this;
        // The topmost ancestor; for a node made without a parent, the node itself.
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    public DocumentInfo getDocumentRoot() {
        NodeInfo root = getRoot();
        // Null when the topmost ancestor is not a document node, for example when the stream has
        // no startDocument.
        return root instanceof DocumentInfo ? (DocumentInfo) root : null;
    }

    public boolean hasChildNodes() {
        // True for every element and document node, even an empty one, since its content is not
        // known.
        return nodeKind == Type.ELEMENT || nodeKind == Type.DOCUMENT;
    }

    public void generateId(FastStringBuffer buffer) {
        // For example "s3n17" for document number 3 and sequence number 17; nodes with no sequence
        // number set share "n0".
        buffer.append("s");
        buffer.append(Long.toString(documentNumber));
        buffer.append("n");
        buffer.append(Long.toString(sequenceNumber));
    }

    public long getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Copy a leaf node to a receiver. The content of an element or document node has gone past
     * by the time it is notified, so such nodes cannot be copied.
     */
    public void copy(Receiver out, int whichNamespaces, int copyAnnotations) throws XPathException {
        switch (nodeKind) {
            case Type.ATTRIBUTE:
                // With copyAnnotations 0 the type annotation is dropped to xs:untypedAtomic.
                out.attribute(nameCode, copyAnnotations == 0 ? StandardNames.XS_UNTYPED_ATOMIC : getTypeAnnotation(),
                        getStringValueCS(), 0, 0);
                break;
            case Type.TEXT:
                out.characters(getStringValueCS(), 0, 0);
                break;
            case Type.COMMENT:
                out.comment(getStringValueCS(), 0, 0);
                break;
            case Type.PROCESSING_INSTRUCTION:
                // The target of a processing instruction is the local part of its name code.
                out.processingInstruction(getLocalPart(), getStringValueCS(), 0, 0);
                break;
            default:
                XPathException err = new XPathException("Cannot copy a streamed " +
                        Type.displayTypeName(this) + " node: its content is not available");
                err.setErrorCode("SXST0060");
                throw err;
        }
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        // Null rather than an array; only elements override this.
        return null;
    }

    public boolean isId() {
        // The raw annotation is tested, so an unannotated attribute counts as an ID only when it
        // is xml:id.
        return nodeKind == Type.ATTRIBUTE &&
                (getFingerprint() == StandardNames.XML_ID || typeAnnotation == StandardNames.XS_ID);
    }

    public boolean isIdref() {
        return typeAnnotation == StandardNames.XS_IDREF || typeAnnotation == StandardNames.XS_IDREFS;
    }

    public boolean isNilled() {
        return nilled;
    }
}
