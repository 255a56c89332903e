/*
 * Models a type alternative: an XPath condition, kept both compiled and as source text, chosen
 * along with a target type named by a TypeReference. The namespace context, base URI and default
 * element namespace are held so that serialize can write them out with the condition. The setters
 * must be called before use, and setTypeReference must precede fixup, getSchemaType and serialize.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

public class TypeAlternative extends SchemaStructure {

    /**
     * The compiled form of conditionText; serialize emits only the text, never this expression.
     */
    private XPathExpression condition;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;
    private TypeReference typeReference;

    public TypeAlternative(EnterpriseConfiguration config, XPathExpression condition, String conditionText) {
        setConfiguration(config);
        this.condition = condition;
        this.conditionText = conditionText;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    public void setDefaultElementNamespace(String namespace) {
        defaultNamespace = namespace;
    }

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    public void setNamespaceContext(NamespaceResolver context) {
        namespaceContext = context;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String uri) {
        baseURI = uri;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

    /**
     * Casts the reference's target, so it throws an UnresolvedReferenceException if the reference
     * has not been resolved yet.
     */
    public SchemaType getSchemaType() {
        return (SchemaType)typeReference.getTarget();
    }

    /**
     * Resolves the type reference through PreparedSchema.validateReference. If that yields null,
     * it records fixup status 4 and reports failure.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        SchemaType type = (SchemaType)PreparedSchema.validateReference(typeReference, compiler);
        if (type == null) {
            setFixupStatus(4);
            return false;
        }
        // A type that is not a UserSchemaComponent, such as a built-in type, needs no further
        // fixup and succeeds at once. A user type's own fixup result is passed back.
        return !(type instanceof UserSchemaComponent) || ((UserSchemaComponent)type).fixup(compiler);

    }

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("alternativeType");
        out.emitNamespaceContext(getNamespaceContext());
        // A missing condition text is written as "true()", so an alternative without a test always
        // selects its type.
        out.emitAttribute("test", (conditionText == null ? "true()" : conditionText));
        // Needs a resolved reference, because getTarget throws otherwise.
        out.emitAttribute("type", out.getTypeLink((SchemaType)typeReference.getTarget()));
        out.emitAttribute("defaultNamespace", getDefaultElementNamespace());
        out.emitAttribute("xml:base", getBaseURI());
        out.endElement();
    }

}
