package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.SimpleTypeDefinition;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * An attribute declaration in a user-defined schema
 */

public final class AttributeDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration {

    private UserComplexType containingComplexType = null;
    private String defaultValue = null;
    private Value fixedValue = null;
    private boolean global;
    private int nameCode;
    private TypeReference simpleTypeRef = null;
    private NamespaceResolver namespaceResolver;

    /**
     * Create an attribute declaration
     * @param config the configuration
     * @param global indicates whether this is a global declaration or not
     */

    public AttributeDecl(EnterpriseConfiguration config, boolean global) {
        this.global = global;
        setConfiguration(config);
    }

    /**
     * Is this a global declaration?
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the ComplexType to which this AttributeDecl belongs (if any)
     * @param type the containing complexType
     */

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Get the ComplexType to which this AttributeDecl belongs (null if global)
     * @return the containing complexType
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    // Implement the SchemaDeclaration interface

    /**
     * Get the local name of the attribute declaration
     */

    public String getName() {
        // The local name, URI and display name are all looked up from the name pool using the
        // stored name code, so setNameCode must be called before these are used.
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the namespace part of the name of the attribute declaration
     */

    public String getNamespace() {
        return getTargetNamespace();
    }

    /**
     * Get the target namespace of this schema component
     * @return the target namespace
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the lexical QName of the attribute declaration
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
    * Set the namecode of the attribute declaration (corresponding to its NodeName)
    * @param nameCode the namecode

    */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Set the reference to the (simple) type definition of the attribute
     * @param type the simple type definition
     */

    public void setTypeReference(TypeReference type) {
        simpleTypeRef = type;
    }

    /**
     * Get the ID of the attribute
     * @return the ID as defined by getNameCode() & NamePool.FP_MASK
     */

    public int getFingerprint() {
        // Masking with FP_MASK keeps only the fingerprint bits, so the prefix part of the name
        // code is ignored; two declarations differing only in prefix share a fingerprint.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Get the namecode of the attribute declaration (corresponding to its node-name)
     * @return the namecode. Call getNamePool().getDisplayName()
     *     to show it as a lexical QName
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Get the simple type of the attribute.
     * @return the simple type definition
     */

    public SimpleType getSimpleType() throws UnresolvedReferenceException {
        // Throws if the type reference has not been resolved; simpleTypeRef must be set first,
        // either through setTypeReference or setSimpleType.
        return (SimpleType)simpleTypeRef.getTarget();
    }

    /**
     * Get the type of the attribute.
     * @return the type definition (always a simple type)
     */

    public SimpleType getType() throws UnresolvedReferenceException {
        return getSimpleType();
    }

    /**
     * Get the value of the "default" attribute
     * @return the value of the attribute in its lexical XSD form
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the value of the "fixed" attribute, if present
     * @return the value
     */

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
     * Set the simple type of the attribute (may be an undeclared simple type defined locally)
     * @param simpleType the simple type definition
     */

    public void setSimpleType(SimpleType simpleType) {
        // An existing reference, for example one created from a type attribute, is kept and only
        // retargeted, so a named reference is not replaced by an anonymous one.
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(simpleType);
        } else {
            // create an anonymous type reference

            simpleTypeRef = new TypeReference(simpleType.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(simpleType);
        }

    }

    /**
     * Set the default value
     * @param value the default value
     */

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Set the fixed value
     * @param value the fixed value
     */

    public void setFixedValue(Value value) {
        fixedValue = value;
    }

    /**
     * Set the namespace resolver (to be used for resolving any QNames in default and fixed values)
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Make a NodeTest that tests for a node of this name and type
     * @return the constructed node test
     * @throws UnsupportedOperationException: this operation is not
     *     allowed for this class of objects
     */

    public NodeTest makeSchemaNodeTest() {
        // Attribute declarations do not support node tests built from them; callers must not use
        // this method on this class.
        throw new UnsupportedOperationException();
    }

    /**
     * Resolve all QNames used within this AttributeDecl. The only QName resolution required for an AttributeDecl
     * is of a simple type reference.
     * @param compiler the compiler of the document containing the declaration
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // fixup status: 0 = not done, 2 = in progress, 3 = references resolved, 4 = failed
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            // Status 2 is set before resolving the type reference, so a re-entrant fixup call on
            // this declaration sees a nonzero status and skips straight to status 3 instead of
            // recursing.
            SchemaType decl = (SchemaType)PreparedSchema.validateReference(simpleTypeRef, compiler);
            if (decl instanceof UserSchemaComponent) {
                // A referenced user-defined type must itself be fixed up; if that fails, the
                // reference is treated as unresolvable and this declaration fails too.
                boolean b = ((UserSchemaComponent)decl).fixup(compiler);
                if (!b) {
                    decl = null;
                }
            }
            if (decl == null) {
                // there are problems with the simple type reference: we can't recover
                setFixupStatus(4);
                return false;
            }
        }
        // A declaration that earlier failed with status 4 keeps that status and reports failure;
        // any other declaration whose status was already nonzero on entry is marked 3 here and
        // reports success.
        if (getFixupStatus() == 4) {
            return false;
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate this component
     * @param compiler the compiler of the document containing the declaration
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A declaration whose type reference could not be resolved during fixup cannot be
        // validated further, so it is marked failed without reporting another error.
        if (getFixupStatus() == 4) {
            setValidationStatus(4);
            return false;
        }
        boolean result = true;

        SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleTypeRef, compiler);
        if (type.isComplexType()) {
            String err = "The complex type " + type.getDescription() + " cannot be used as the type of an attribute";
            compiler.error(err, this);
            return false;
        }
        SimpleType simpleType = (SimpleType)type;
        // A SimpleTypeDefinition is unwrapped to the type it holds, and the reference is
        // retargeted so later calls to getSimpleType return the unwrapped type.
        if (simpleType instanceof SimpleTypeDefinition) {
            simpleType = ((SimpleTypeDefinition)simpleType).getSimpleType();
            simpleTypeRef.setTarget(simpleType);
        }

        // The unwrapped type can be null when the definition holds no type, so this check must
        // follow the unwrapping step rather than precede it.
        if (simpleType == null) {
            String err = "The type of attribute " + Err.wrap(getDisplayName(), 2) + " has not been specified";
            compiler.error(err, this);
            return false;
        }

        if (simpleType instanceof UserSimpleType) {
            result = ((UserSimpleType)simpleType).validate(compiler);
        }

        // 388 is the fingerprint of xml:id, 560 that of xs:ID
        if (getFingerprint() == 388 &&
                simpleType.getFingerprint() != 560) {
            compiler.error("If the xml:id attribute is used, it must be of type xs:ID", this);
            return false;
        }

        // The check uses the built-in base type, so a user type derived from xs:ID is also barred
        // from having a fixed or default value.
        if (result && (getFixedValue() != null || getDefaultValue() != null) &&
                simpleType.getBuiltInBaseType().getFingerprint() == 560) {
            compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
            return false;
        }

        // The fixed value is converted only when the type itself validated, since conversion
        // relies on a usable type.
        if (result && getFixedValue() != null) {
            result = makeFixedValueTyped(compiler, simpleType);
        }

        if (getDefaultValue() != null) {
            TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
            // The default value is replaced by its whitespace-normalized form before validation,
            // so the stored string is the normalized one; for example, with a collapse action "  a
            // b " becomes "a b".
            setDefaultValue(
                    Whitespace.applyWhitespaceNormalization(simpleType.getWhitespaceAction(th), getDefaultValue()).toString());
            ValidationFailure err = simpleType.validateContent(getDefaultValue(),
                    namespaceResolver, compiler.getConfiguration().getNameChecker());
            if (err != null) {
                compiler.error("Default value " + Err.wrap(getDefaultValue(), 4) +
                        " does not not conform to the attribute's type: " + err.getMessage(), this);
                result = false;
            }
        }
        return result;
    }

    /**
     * Process the fixed value of the attribute declaration, converting it to a Value of the appropriate simple type
     * @param compiler the compiler (used to generate error messages)
     * @param stype the simple type to be given to the fixed value
     * @return true if processing succeeded
     * @throws net.sf.saxon.type.SchemaException if a static error is detected
     */

    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType stype) throws SchemaException  {
	    boolean result = true;
        // The fixed value is first validated as a string in canonical lexical form, so its prior
        // typing does not bypass the facets of the target type.
        CharSequence fixedStringValue = getFixedValue().getCanonicalLexicalRepresentation();
        ValidationFailure err = stype.validateContent(fixedStringValue,
                namespaceResolver, compiler.getConfiguration().getNameChecker());
        if (err != null) {
            String val = Err.wrap(fixedStringValue, 4);
            compiler.error("Fixed value " + val +
                    " does not not conform to the attribute's type: " + err.getMessage(), this);
            result = false;
        }
        if (result) {
            try {
                // convert the fixed value to a value of the attribute's type
                if (stype.isNamespaceSensitive()) {
                	setFixedValue((Value)SequenceExtent.makeSequenceExtent(
                		stype.getTypedValue(getFixedValue().getStringValue(), namespaceResolver,
                				compiler.getConfiguration().getNameChecker())));

                } else if (stype.isAtomicType()) {
                    // Conversion is requested with validation off (false), since validateContent
                    // above has already checked the lexical form.
                    AtomicValue v = (AtomicValue)((AtomicValue)getFixedValue()).convert((AtomicType)stype,
                            false, compiler.getConfiguration().getConversionContext());
                    setFixedValue(v);

                } else if (stype instanceof AnySimpleType) {
                    // For xs:anySimpleType the fixed value is kept as untyped atomic, taken from
                    // its string value.
                    setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));

                } else {
                    // For list or union types the value is re-parsed from its string only when it
                    // is still a single atomic value; otherwise it is left as it is.
                    if (getFixedValue() instanceof AtomicValue) {
                     	setFixedValue((Value)SequenceExtent.makeSequenceExtent(
                     		stype.getTypedValue(getFixedValue().getStringValue(), null,
                     				compiler.getConfiguration().getNameChecker())));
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
     * Test whether a supplied value matches the fixed value of this attribute
     * @param value the supplied value
     * @param resolver the namespace resolver used to interpret the value
     * @return true if the supplied value matches the fixed value
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver) throws ValidationException {
    	// With no fixed value, any supplied value is accepted.
    	if (fixedValue == null) {
            return true;
        }

        Configuration config = getConfiguration();
        // The supplied string is parsed against the attribute's type so that comparison is by
        // typed value: for xs:decimal, "1.0" matches a fixed value of 1.
        SequenceIterator actual = getSimpleType().getTypedValue(value, resolver, config.getNameChecker());
        try {
            // Items are compared in order using codepoint collation for strings, so a list value
            // must match item for item.
            return DeepEqual.deepEquals(fixedValue.iterate(), actual,
                new GenericAtomicComparer(CodepointCollator.getInstance(), config.getConversionContext()),
                            config, 0);
        } catch (XPathException err) {
            throw new AssertionError(err);    // will not happen
        }
    }

    /**
     * Test if this AttributeDecl is the same declaration as another, allowing for the
     * possibility of the same file being read into two different copies of the
     * schema (typically due to an import).
     *
     * @param other the other attribute declaration
     * @return boolean True if the declarations are the same.
     */

    public boolean isSameDeclaration(AttributeDecl other) {
        // Identity is checked first to avoid the name and location comparisons in the common case.
        if (this == other) {
            return true;
        }
        if (getFingerprint() != other.getFingerprint()) {
            return false;
        }
        // Two copies of the same declaration, loaded twice from one file, share name, line, column
        // and system ID; any difference means distinct declarations. getSystemId must not be null
        // here.
        if (getLineNumber() != other.getLineNumber() ||
                getColumnNumber() != other.getColumnNumber() ||
                !getSystemId().equals(other.getSystemId())) {
            return false;
        }
        return true;
    }

    /**
     * Determine whether the attribute is nillable
     * @return always false for an attribute declaration
     */

    public boolean isNillable() {
        return false;
    }

    /**
     * Determine whether the attribute is abstract
     * @return always false for an attribute declaration
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Serialize this component
     * @param serializer the output destination
     * @throws XPathException if a failure occurs
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attribute");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            // The target namespace is written only when non-empty, so an absent attribute means no
            // namespace.
            if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        SimpleType type = getType();
        serializer.emitAttribute("type", serializer.getTypeLink(type));
        serializer.emitAttribute("global", (isGlobal() ? "true" : "false"));
        // A containing type is written only for local declarations; global ones have none.
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType",
                    serializer.getId(getContainingComplexType(), false));
        }
        if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }
        if (getFixedValue() != null) {
            // The fixed value is emitted as a typed value in a child element, preserving the type
            // given to it during validation, whereas the default remains a string attribute.
            serializer.startElement("fixed");
            serializer.emitTypedValue(getFixedValue());
            serializer.endElement();
        }
        serializer.endElement();

    }

}
