/*
 * Tests whether a node matches a schema-attribute() test built from one attribute declaration.
 * Each of the three matches overloads checks three things: the node is an attribute, its name code
 * masked with FP_MASK equals the declaration's fingerprint, and
 * SchemaElementTest.matchesAnnotation accepts its type annotation. That helper accepts xs:anyType,
 * the exact type, or a type reached by walking up the annotation's base types. Unlike the element
 * test, there is no substitution group and no nilled check.
 */
package com.welromex.validate;

import com.welromex.schema.AttributeDecl;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.IntSet;
import net.sf.saxon.expr.sort.IntSingletonSet;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * Implement the AttributeTest object that corresponds to a SchemaAttributeDecl
 */
public class SchemaAttributeTest extends NodeTest implements SchemaNodeTest
{

    private Configuration config;
    private AttributeDecl declaration;

    public SchemaAttributeTest(AttributeDecl element) {
        // The configuration is kept so that matchesAnnotation can resolve the node's annotation
        // fingerprint to a SchemaType.
        config = element.getConfiguration();
        declaration = element;
    }

    public boolean matches(int type, int nameCode, int annotation) {
        // Masking keeps only the fingerprint bits of the name code, so it can be compared with the
        // declaration's fingerprint.
        return type == Type.ATTRIBUTE &&
                (nameCode&NamePool.FP_MASK) == declaration.getFingerprint() &&
                SchemaElementTest.matchesAnnotation(config, declaration.getType(), annotation);
    }

    public boolean matches(TinyTree doc, int nodeNr) {
        return doc.getNodeKind(nodeNr) == Type.ATTRIBUTE &&
            (doc.getNameCode(nodeNr)&NamePool.FP_MASK) == declaration.getFingerprint() &&
            SchemaElementTest.matchesAnnotation(config, declaration.getType(), doc.getTypeAnnotation(nodeNr));
    }

    public boolean matches(NodeInfo node) {
        return node.getNodeKind() == Type.ATTRIBUTE &&
            (node.getNameCode()&NamePool.FP_MASK) == declaration.getFingerprint() &&
            SchemaElementTest.matchesAnnotation(config, declaration.getType(), node.getTypeAnnotation());
    }

    /**
     * Fixed at 0.25, like the element test: the priority does not depend on the declaration.
     */
    public final double getDefaultPriority() {
        return 0.25;
    }

    public int getPrimitiveType() {
        return Type.ATTRIBUTE;
    }

    public int getNodeKindMask() {
        // Only the bit at position Type.ATTRIBUTE is set, so callers can skip every other node
        // kind.
        return (1<<Type.ATTRIBUTE);
    }

    public IntSet getRequiredNodeNames() {
        // Exactly one name can match, because only the declaration's own fingerprint is checked.
        return new IntSingletonSet(declaration.getFingerprint());
    }

    public SchemaType getContentType() {
        return declaration.getType();
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(declaration);
    }

    public String toString() {
        return "schema-attribute(" + declaration.getDisplayName() + ')';
    }

    public String toString(NamePool pool) {
        return toString();
    }

    public int hashCode() {
        // This agrees with equals, because equal tests share one declaration object and therefore
        // one fingerprint.
        return declaration.getFingerprint();
    }

    public boolean equals(Object other) {
        return other instanceof SchemaAttributeTest &&
                ((SchemaAttributeTest)other).declaration == declaration;
                // assumes that compatible tests have the same declaration object
    }

}
