package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.expr.sort.IntSet;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
* A SchemaElementTest represents a schema-element() test within a pattern. It matches
* an element whose name is that of the head element declaration or of any member of its
* substitution group, and whose type annotation matches the type of the corresponding
* element declaration.
*/

public class SchemaElementTest extends NodeTest implements SchemaNodeTest {

    private Configuration config;  // the Saxon configuration
    private ElementDecl head;
    private IntHashMap<ElementDecl> group;

    /**
     * Indexes the substitution group by fingerprint so that each match costs one hash lookup
     * rather than a scan of the group.
     */
    public SchemaElementTest(ElementDecl element) {
        config = element.getConfiguration();
        head = element;
        // The group members are expected to include the head, since matching and
        // getRequiredNodeNames rely only on this map.
        Set<ElementDecl> subsGroup = element.getSubstitutionGroupMembers();
        group = new IntHashMap<ElementDecl>(subsGroup.size());
        Iterator<ElementDecl> iter = subsGroup.iterator();
        while (iter.hasNext()) {
            ElementDecl decl = iter.next();
            group.put(decl.getFingerprint(), decl);
        }
    }

    public ElementDecl getElementDeclaration() {
        return head;
    }
    /**
     * Test whether this NodeTest matches a given Node. This method is commonly used
     * when the node kind is one for which no name is available; but it can also be
     * used for nodes like elements and attributes where a name is available.
     * @param nodeKind The type of the node to be matched
     * @param fingerprint identifies the expanded name of the node to be matched;
     * the value is ignored if the node type does not have a name
     * @param annotation The actual content type of the node
     * @return true if the node matches the NodeTest, false otherwise
     */

    public boolean matches(int nodeKind, int fingerprint, int annotation) {
        if (nodeKind != Type.ELEMENT) return false;
        // Each member is checked against its own declared type, not the head's type.
        ElementDecl decl = group.get(fingerprint&NamePool.FP_MASK);
        return decl != null &&
                matchesAnnotation(config, decl.getType(), annotation);
    }

    public boolean matches(TinyTree doc, int nodeNr) {
        if (doc.getNodeKind(nodeNr) != Type.ELEMENT) return false;
        ElementDecl decl = group.get(doc.getNameCode(nodeNr)&NamePool.FP_MASK);
        // A nilled element matches only if the declaration of the name it actually has is
        // nillable. The three-argument form cannot see nilled status and skips this check.
        return decl != null &&
                (!doc.isNilled(nodeNr) || decl.isNillable()) &&
                matchesAnnotation(config, decl.getType(), doc.getTypeAnnotation(nodeNr));
    }

    public boolean matches(NodeInfo node) {
        if (node.getNodeKind() != Type.ELEMENT) return false;
        ElementDecl decl = group.get(node.getFingerprint()&NamePool.FP_MASK);
        return decl != null &&
                (!node.isNilled() || decl.isNillable()) &&
                matchesAnnotation(config, decl.getType(), node.getTypeAnnotation());
    }

    /**
     * Determine whether a node matches a given type annotation.
     * @param config the Saxon Configuration
     * @param required the type we need
    * @param annotation the actual type annotation of the node
    * @return true if the type annotation matches the required type using the derivation
    * rules for the type
     */

    public static boolean matchesAnnotation(Configuration config, SchemaType required, int annotation) {

        // if the required type is xs:anyType, then any annotation is OK

        int requiredType = required.getFingerprint();
        if (requiredType == StandardNames.XS_ANY_TYPE) {
            return true;
        }

        // if there is no annotation, use the default annotation

        if (annotation == -1) {
            annotation = StandardNames.XS_UNTYPED;
        }

        // if the annotation is the required type itself, a simple comparison will suffice

        if (annotation == requiredType) {
            return true;
        }

        // otherwise walk up the chain of base types of the annotation

        SchemaType actual = config.getSchemaType(annotation);
        if (actual != null) {
            do {
                if (actual==required) {
                    return true;
                }
                actual = actual.getBaseType();
            } while (actual != null);
        }

     return false;
    }

    /**
     * Get the default priority to use if this NodeTest appears as a UnionPattern
     * @return the default priority for the pattern
     */

    public final double getDefaultPriority() {
        return 0.25;
    }

    /**
     * Get the types of nodes to which this pattern applies. Used for optimisation.
     * For a node test, this is Type.ELEMENT
     * @return the nodetype
     */

    public int getPrimitiveType() {
        return Type.ELEMENT;
    }

    /**
     * Get the types of nodes to which this pattern applies. Used for optimisation.
     * For a node test, this is Type.ELEMENT
     * @return a mask with bits corresponding to type codes
     */

    public int getNodeKindMask() {
        return 1<<Type.ELEMENT;
    }

    /**
     * Get the set of fingerprints for names that this node test might possibly match.
     */

    public IntSet getRequiredNodeNames() {
        // Every fingerprint in the substitution group; callers can use this to pre-filter names.
        return group.keySet();
    }

    public SchemaType getContentType() {
        return head.getType();
    }

    public int getHeadFingerprint() {
        return head.getFingerprint();
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(head);
    }

    /**
     * Get a string representation of this node test
     * @return the string representation in the form schema-element(name)
     * The returned representation is designed to meet two requirements: (a) that it be
     * meaningful to the user (b) that two NodeTests are treated as equal if they have
     * the same string representation
     * (note: used in exception and trace messages)
     */

    public String toString() {
        return "schema-element(" + head.getDisplayName() + ')';
    }

    public String toString(NamePool pool) {
        return toString();
    }

    /**
     * Consistent with equals, which compares head declarations by identity.
     */
    public int hashCode() {
        return head.getFingerprint();
    }

    public boolean equals(Object other) {
        return other instanceof SchemaElementTest &&
                ((SchemaElementTest)other).head == head;   // we are comparing pointers to the schema component
    }

}
