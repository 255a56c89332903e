package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAttributeTest;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Javabean representing declared properties of an Attribute Declaration.
 *
 * <p/>
 * Not thread safe.
 */
public final class AttributeDecl extends SchemaStructure implements UserSchemaComponent,
        SerializableSchemaComponent, SchemaDeclaration {

    private UserComplexType containingComplexType = null;
    private String defaultValue = null;
    private Value fixedValue = null;
    private boolean global;
    /**
     * Full name code: the low 20 bits hold the fingerprint, and the NamePool resolves both local
     * name and namespace URI from it.
     */
    private int nameCode;
    private TypeReference simpleTypeRef = null;
    private NamespaceResolver namespaceResolver;
    private boolean inheritable;

    public AttributeDecl(EnterpriseConfiguration config, boolean g) {
        global = g;
        setConfiguration(config);
    }

    public final boolean isGlobal() {
        return global;
    }

    /**
     * Set the complex type containing this attribute
     *
     * @param containing the containing complex type
     */
    public final void setContainingComplexType(UserComplexType containing) {
        containingComplexType = containing;
    }

    /**
     * Get the complex type which contains this declaration
     *
     * @return the containing complex type, or null
     */
    public final UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the local name
     *
     * @return the local name as a string
     */
    public final String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the namespace URI part of the name
     *
     * @return the namespace URI
     */
    public final String getNamespace() {
        // An attribute's namespace is the URI in its own name, so this is the same as the target
        // namespace.
        return getTargetNamespace();
    }

    /**
     * Get the target namespace, which is the namespace of the attribute's name
     */

    public final String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the name of the attribute declaration, for diagnostics
     *
     * @return the name in the form "ns:local" or "local", using an arbitrary prefix bound to the namespace in the
     *         name
     */

    public final String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the name code representing the name of this attribute
     *
     * @param name the name code representing the name of this attribute
     */
    public final void setNameCode(int name) {
        nameCode = name;
    }

    /**
     * Save a reference to the type
     */

    public final void setTypeReference(TypeReference simpleTypeRef) {
        this.simpleTypeRef = simpleTypeRef;
    }


    /**
     * Get the fingerprint
     *
     * @return the fingerprint
     */
    public final int getFingerprint() {
        // Keeps only the low 20 bits of the name code; for example, 0x12345678 gives 0x45678.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Get the name code
     *
     * @return the name code
     */
    public final int getNameCode() {
        return nameCode;
    }

    /**
     * Get the simple type
     *
     * @return the simple type definition of the attribute
     */
    public final SimpleType getSimpleType() throws UnresolvedReferenceException {
        return (SimpleType)simpleTypeRef.getTarget();
    }

    public SimpleType getType() throws UnresolvedReferenceException {
        return getSimpleType();
    }

    /**
     * Get the default value
     *
     * @return the default value, or null if not defined
     */
    public final String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the fixed value
     *
     * @return the fixed value, or null if not defined
     */
    public final Value getFixedValue() {
        return fixedValue;
    }


    /**
     * Set the simple type
     *
     * @param simpleType the simple type of the attribute
     */
    public final void setSimpleType(SimpleType simpleType) {
        if (simpleTypeRef != null) {
            // An existing reference is retargeted in place, so holders of that reference see the
            // new type. Otherwise a new reference keyed by the type's fingerprint is created.
            simpleTypeRef.setTarget(simpleType);
        } else {
            simpleTypeRef = new TypeReference(simpleType.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(simpleType);
        }
    }

    /**
     * Set the default value
     *
     * @param value the default value, or null if not defined
     */
    public final void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Set the fixed value
     *
     * @param value the fixed value, or null if not defined
     */
    public final void setFixedValue(Value value) {
        fixedValue = value;
    }

    /**
     * Supply a NamespaceResolver that should be used to resolve QNames in the default or fixed value, if the
     * attribute has a namespace-sensitive type.
     *
     * @param resolver the namespace resolver
     */

    public final void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Make a NodeTest that tests nodes for conformance to this AttributeDecl
     *
     * @return a NodeTest (specifically, a SchemaAttributeTest)
     */

    public NodeTest makeSchemaNodeTest() {
        return new SchemaAttributeTest(this);
    }

    public void setInheritable(boolean inheritable) {
        this.inheritable = inheritable;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    /**
     * Fixup all references to schema components held within this component
     *
     * @param compiler provides access to the schema object, among other things
     * @return true if fixup is complete, false if components used within this component are not yet available
     * @throws net.sf.saxon.type.SchemaException
     *          in the event of a failure
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // fixup status: 0 = unfixed, 2 = fixing, 3 = fixed, 4 = failed
        if (getFixupStatus() == 0) {
            // Status 2 marks fixup as in progress. A re-entrant call while the status is 2 skips
            // resolution and records the declaration as fixed.
            setFixupStatus(2);
            SchemaType decl = (SchemaType)PreparedSchema.validateReference(simpleTypeRef, compiler);
            if (decl instanceof UserSchemaComponent) {
                boolean b = ((UserSchemaComponent)decl).fixup(compiler);
                // A type whose own fixup is incomplete is treated as unresolved, and this
                // declaration is marked failed.
                if (!b) decl = null;
            }
            if (decl == null) {
                setFixupStatus(4);
                return false;
            }
        }
        if (getFixupStatus() == 4) {
            return false;
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate this component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A failed fixup is reported once, through the validation status, with no further errors.
        if (getFixupStatus() == 4) {
            setValidationStatus(4);
            return false;
        }
        boolean result = true;
        SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleTypeRef, compiler);
        if (type.isComplexType()) {
            String err = "The complex type " +
                    type.getDescription() +
                    " cannot be used as the type of an attribute";
            compiler.error(err, this);
            return false;
        }
        SimpleType simpleType = (SimpleType)type;
        // A type still in its schema-document form is replaced by the simple type it defines. The
        // reference is retargeted so that getSimpleType() then returns the compiled type.
        if (simpleType instanceof SimpleTypeDefinition) {
            simpleType = ((SimpleTypeDefinition)simpleType).getSimpleType();
            simpleTypeRef.setTarget(simpleType);
        }
        SimpleType stype = simpleType;
        if (stype == null) {
            String err = "The type of attribute " + Err.wrap(getDisplayName(), 2) +
                    " has not been specified";
            compiler.error(err, this);
            return (result = false);
        }
        // Validate within the simple type
        if (stype instanceof UserSimpleType) {
            result = ((UserSimpleType)stype).validate(compiler) && result;
        }
        if (getFingerprint() == StandardNames.XML_ID && stype.getFingerprint() != StandardNames.XS_ID) {
            compiler.error("If the xml:id attribute is used, it must be of type xs:ID", this);
            return (result = false);
        }
        // Applies only when the language version is 10. Both a fixed and a default value are
        // rejected for types derived from xs:ID.
        if (result && compiler.getLanguageVersion() == Configuration.XSD10 &&
                (getFixedValue() != null || getDefaultValue() != null) &&
                (stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID)) {
            compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
            return (result = false);
        }
        // The fixed value is checked and retyped only if no earlier error was found.
        if (result && getFixedValue() != null) {
            result = makeFixedValueTyped(compiler, stype);
        }
        if (getDefaultValue() != null) {
            ConversionRules rules = compiler.getConfiguration().getConversionRules();
            // The default value is stored in whitespace-normalized form before being checked, so
            // later users of getDefaultValue() see the normalized string.
            setDefaultValue(Whitespace.applyWhitespaceNormalization(
                    stype.getWhitespaceAction(), getDefaultValue()).toString());
            ValidationFailure err = stype.validateContent(getDefaultValue(), namespaceResolver, rules);
            if (err != null) {
                compiler.error("Default value " + Err.wrap(getDefaultValue(), 4) +
                        " does not not conform to the attribute's type: " + err.getMessage(), this);
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks the fixed value's canonical lexical form against the type, then replaces it with a
     * value of that type. Namespace-sensitive types use the declaration's resolver, atomic types
     * are cast, xs:anySimpleType yields untypedAtomic, and other types are retyped only when the
     * current value is atomic. Conversion errors become schema errors.
     */
    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType stype)
            throws SchemaException {
        boolean result = true;
        CharSequence fixedStringValue = getFixedValue().getCanonicalLexicalRepresentation();
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        ValidationFailure err = stype.validateContent(fixedStringValue, namespaceResolver, rules);
        if (err != null) {
            String val = Err.wrap(fixedStringValue, Err.VALUE);
            compiler.error("Fixed value " + val +
                    " does not not conform to the attribute's type: " + err.getMessage(), this);
            result = false;
        }
        if (result) {
            try {
                if (stype.isNamespaceSensitive()) {
                    setFixedValue((Value)SequenceExtent.makeSequenceExtent(
                            stype.getTypedValue(getFixedValue().getStringValue(), namespaceResolver, rules)));
                } else if (stype.isAtomicType()) {
                    AtomicValue v = (AtomicValue)((AtomicValue)getFixedValue()).convert((AtomicType)stype, false, rules);
                    setFixedValue(v);
                } else if (stype instanceof AnySimpleType) {
                    setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                } else {
                    if (getFixedValue() instanceof AtomicValue) {
                        setFixedValue((Value)SequenceExtent.makeSequenceExtent(
                                stype.getTypedValue(getFixedValue().getStringValue(),
                                        null, rules)));
                    }
                }
            } catch (XPathException e) {
                compiler.error(e.getMessage(), this);
                result = false;
            }
        }
        return result;
    }

    /**
     * Test whether this.fixedValue matches a supplied fixed value
     *
     * @param value    the value to be checked
     * @param resolver a NamespaceResolver, used if the values are namespace-sensitive
     * @return true if the supplied value matches the value of this.fixedValue
     * @throws ValidationException if the supplied value is not valid against the attribute's type
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver) throws ValidationException {
        // With no fixed value, any supplied value matches.
        if (fixedValue == null) {
            return true;
        }
        Configuration config = getConfiguration();
        // The supplied string is typed with the attribute's type and compared with the fixed value
        // as typed values, using codepoint collation. For xs:decimal, "1.0" therefore matches a
        // fixed value of 1. An invalid string raises ValidationException here.
        SequenceIterator actual = getSimpleType().getTypedValue(value, resolver,
                config.getConversionRules());
        try {
            return DeepEqual.deepEquals(fixedValue.iterate(), actual,
                    new GenericAtomicComparer(CodepointCollator.getInstance(), config.getConversionContext()),
                    config,
                    0);
        } catch (XPathException err) {
            // this should not occur
            throw new AssertionError(err);
        }
    }


    /**
     * Test whether this schema component is the same as another schema component
     *
     * @param other the other component
     * @return true if this object represents the same declaration component as another
     */

    public boolean isSameDeclaration(AttributeDecl other) {
        // Besides identity, two objects are the same declaration when they share a name and a
        // source location (line, column and system ID). This covers the same declaration read more
        // than once.
        return this == other || getFingerprint() == other.getFingerprint() &&
                getLineNumber() == other.getLineNumber() && getColumnNumber() == other.getColumnNumber()
                && getSystemId().equals(other.getSystemId());
    }

    /**
     * Determine whether this declaration is nillable
     *
     * @return true if it is (for an attribute declaration: never)
     */

    public boolean isNillable() {
        return false;
    }

    /**
     * Determine whether this declaration is abstract
     *
     * @return true if it is (for an attribute declaration: never)
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Serialize this attribute declaration as a complete "attribute" element.
     *
     * @param serializer the serializer to which the schema component should be written
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attribute");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            // An empty target namespace is not written; readers take a missing attribute as no
            // namespace.
            if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        SimpleType type = getType();
        serializer.emitAttribute("type", serializer.getTypeLink(type));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        serializer.emitAttribute("inheritable", isInheritable() ? "true" : "false");
        // The containing type is written only for local declarations, as a link to that type's id.
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }
        if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }
        if (getFixedValue() != null) {
            // The fixed value is written as a typed value in a child element, while the default
            // value is written as a plain string attribute.
            serializer.startElement("fixed");
            serializer.emitTypedValue(getFixedValue());
            serializer.endElement();
        }
        serializer.endElement();
    }
}
