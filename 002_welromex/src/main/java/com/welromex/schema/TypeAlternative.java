package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A type-alternative is a single alternative for calculating the type of a schema-defined element
 * in XSD 1.1
 */

public class TypeAlternative extends SchemaStructure {

    /**
     * Null marks the default alternative, used when no other alternative matches.
     */
    private XPathExpression condition;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;
    private TypeReference typeReference;
     /**
     * This construct is not mentioned in the schema for schemas, so it is not parsed using the schemaElementFactory
     *
     * @param config the configuration at the root of the schema model tree
     * @param condition The XPath expression used as the conditional part of the alternative; null to represent an
     * alternative that acts as the default type when no other alternatives match
     * @param text The XPath expression as a string
     */

    public TypeAlternative(EnterpriseConfiguration config, XPathExpression condition, String text) {
        setConfiguration(config);
        this.condition = condition;
        this.conditionText = text;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    public void setDefaultElementNamespace(String namespace) {
        this.defaultNamespace = namespace;
    }

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Set the type reference
     */

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    /**
     * Get the type reference
     *
     * @return the type reference
     */

    public TypeReference getTypeReference() {
        return typeReference;
    }

    /**
     * Get the SchemaType for a referenced type
     *
     * @return the schema type, or null if not resolved
     */

    public SchemaType getSchemaType() {
        // Throws NullPointerException if no type reference has been set.
        return (SchemaType)typeReference.getTarget();
    }

    /**
     * Fixup type references.
     *
     * @return boolean true if all constraints were satisfied.
     * @exception SchemaException when other fatal errors occur.
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        final SchemaType type = (SchemaType)PreparedSchema.validateReference(
                typeReference, compiler);

        if (type == null) {
            // Status 4 is recorded when the reference cannot be resolved; false tells the caller
            // fixup is incomplete.
            setFixupStatus(4);
            return false;
        }

        if (type instanceof UserSchemaComponent) {
            // A user-defined target is fixed up too, so the alternative only succeeds once its
            // type does.
            return ((UserSchemaComponent)type).fixup(compiler);
        } else {
            return true;
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("alternativeType");
        serializer.emitNamespaceContext(getNamespaceContext());
        serializer.emitAttribute("test", getConditionText());
        serializer.emitAttribute("type", serializer.getTypeLink((SchemaType)typeReference.getTarget()));
        // Emitted after the namespace declarations and test, all before the element is closed,
        // because emitAttribute throws once the start tag has ended.
        serializer.emitAttribute("defaultNamespace", getDefaultElementNamespace());
        serializer.emitAttribute("xml:base", getBaseURI());
        serializer.endElement();
    }
}
