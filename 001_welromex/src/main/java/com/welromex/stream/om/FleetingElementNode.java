package com.welromex.stream.om;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A streamed element node: it knows its attributes and the namespaces declared on its start tag,
 * which arrive with the start tag, but not its content.
 */
public class FleetingElementNode extends FleetingNode {

    private AttributeCollection attributes;
    private int[] namespaces;

    /**
     * Create a fleeting element node
     * @param config the configuration
     * @param nameCode the element name
     * @param typeAnnotation the type annotation from the startElement event
     * @param parent the parent node, null if the element has none
     * @param attributes the attributes of the element, null if not known; the collection must not
     * be changed afterwards
     * @param namespaces the namespace codes declared on the element, null if none
     */
    public FleetingElementNode(Configuration config, int nameCode, int typeAnnotation, FleetingNode parent,
                               AttributeCollection attributes, int[] namespaces) {
        // The value is null: an element's string value can only be supplied later through
        // setStringValue.
        super(config, Type.ELEMENT, nameCode, typeAnnotation, null, parent);
        this.attributes = attributes;
        this.namespaces = namespaces;
    }

    protected void addAttributes(List<NodeInfo> list) {
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                // New attribute nodes are built on every call. Two iterations give distinct
                // objects, which isSameNodeInfo treats as different nodes, and none of them gets a
                // sequence number, so compareOrder ranks them all equal.
                list.add(new FleetingNode(getConfiguration(), Type.ATTRIBUTE, attributes.getNameCode(i),
                        attributes.getTypeAnnotation(i), attributes.getValue(i), this));
            }
        }
    }

    public String getAttributeValue(int fingerprint) {
        // Null when the attributes are not known.
        return attributes == null ? null : attributes.getValueByFingerprint(fingerprint);
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        // The buffer is ignored and the held array itself is returned; with no declarations this
        // gives an empty array, where FleetingNode returns null.
        return namespaces == null ? new int[0] : namespaces;
    }
}
