package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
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
* This class represents an attribute use: that is, a reference to an Attribute,
* from a ComplexTypeDef, with added properties such as use (required or optional) and default
* */

public final class AttributeUse extends SimpleComponentReference implements UserSchemaComponent {

    /**
     * A use whose flag was never set counts as optional.
     */
    private short useFlag = OPTIONAL;
    private Value fixedValue = null;
    private String defaultValue = null;

    // The namespace context of the attribute use, used when checking the
    // fixed and default values against the attribute's type

    private NamespaceResolver namespaceResolver;
    
    /**
     * getUse reports any flag other than PROHIBITED and REQUIRED as "optional", while isOptional
     * is true only for exactly OPTIONAL.
     */
    public static final short OPTIONAL = 0x3;
    public static final short PROHIBITED = 0x4;
    public static final short REQUIRED = 0x5;

    public AttributeUse(EnterpriseConfiguration config) {
        setConfiguration(config);
        symbolSpace = 802;
    }

    public AttributeDecl getAttributeDeclaration() throws UnresolvedReferenceException {
        return (AttributeDecl)getTarget();
    }

    /**
     * Get the display name of the attribute use
     * @return the qualified name of the attribute
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(getFingerprint());
    }

    /**
     * Get the use property (optional, required, or prohibited)
     *
     */

    public String getUse() {
        switch (useFlag) {
            case PROHIBITED:
                return "prohibited";
            case REQUIRED:
                return "required";
            default:
                return "optional";
        }
    }

    /**
     * Get the default value if any
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the default value, or the default value of the attribute
     * declaration if no default value was specified in the attribute use
     * @return the default value; returns null if there is none
     */

    public String getUnderlyingDefaultValue() {
        // A default on the use takes precedence over one on the declaration; null is returned when
        // neither has one.
        if (defaultValue == null) {
            AttributeDecl declaration = (AttributeDecl)getTarget();
            if (declaration != null) {
                return declaration.getDefaultValue();
            } else {
                return null;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Get the fixed value of this attributeUse if any.
     * @return the fixed value if specified, null otherwise
     */

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
     * Get the fixed value, or the fixed value of the attribute
     * declaration if no fixed value was specified in the attribute use.
     * @return the fixed value; returns null if there is none
     */

    public Value getUnderlyingFixedValue() {
        if (fixedValue == null) {
            AttributeDecl declaration = (AttributeDecl)getTarget();
            if (declaration != null) {
                return declaration.getFixedValue();
            } else {
                return null;
            }
        } else {
            return fixedValue;
        }
    }

    /**
     * Save the namespace resolver, remembering the namespace context in force
     * at this AttributeUse.
     * @param resolver the namespace resolver in force at this AttributeUse
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Test whether the attribute value is correct according to the fixed value constraint. Note that there
     * are two fixed value constraints that can apply: on the attribute use and on the attribute declaration; we
     * only need to test against one, because (a) the values must be consistent, and (b) for built-in types
     * the attributeUse might not refer to the attributeDeclaration at all.
     * @param value the lexical form of the attribute value
     * @param resolver the namespace resolver used to interpret the value
     * @return true if the value is equal to the fixed value, false otherwise
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver) throws
            ValidationException {
            AttributeDecl decl = (AttributeDecl)getTarget();
            // The use's own fixed value is preferred over the declaration's; when neither has one,
            // any value passes.
            Value fix = fixedValue;
            if (fixedValue == null) {
                fix = decl.getFixedValue();
                if (fix == null) {
                    return true;         // no fixed value has been set
                }
            }
            Configuration config = getConfiguration();
            // The lexical value is typed with the declaration's simple type and compared item by
            // item against the fixed value, using codepoint collation for strings, so for a list
            // type each token is compared in order.
            SequenceIterator actual = decl.getSimpleType().getTypedValue(value, resolver,
                    config.getNameChecker());
            try {
                return DeepEqual.deepEquals(
                    fix.iterate(), actual,
                    new GenericAtomicComparer(CodepointCollator.getInstance(), config.getConversionContext()),
                    config,
                    0);
            } catch (XPathException err) {
                // An XPathException from the comparison is not expected here and is rethrown as an
                // AssertionError rather than as a ValidationException.
                throw new AssertionError(err);
            }
        }


    /**
     * Determine whether the use property is optional. This is true if no use property
     * has been assigned
     * @return true if the use property is optional
     */

    public boolean isOptional() {
        return (useFlag==OPTIONAL);
    }

    /**
     * Determine whether the use property is prohibited
     * @return true if the use property is prohibited
     */

    public boolean isProhibited() {
        return (useFlag==PROHIBITED);
    }

    /**
     * Determine whether the use property is required
     * @return true if the use property is required
     */

    public boolean isRequired() {
        return (useFlag==REQUIRED);
    }

    /**
     * Set the use property
     * @param value the code of the selected "use" property
     */

    public void setUse(short value) {
        useFlag = value;
    }

    /**
     * Set the default value
     */

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Set the fixed value
     */

    public void setFixedValue(Value value) {
        fixedValue = value;
    }

    /**
     * Set fixup status of the attribute use. We don't actually do any fixup, we just test that the
     * reference is resolvable.
     * @return false if non-recoverable errors are found
     * @param compiler the schemaCompiler in use
     * @throws net.sf.saxon.type.SchemaException if the reference can't be resolved
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Only resolvability is checked; nothing else is prepared at fixup time.
        PreparedSchema.validateReference(this, compiler);
        setValidationStatus(3);
        return true;   
    }

    /**
     * Set validation status of the attribute use
     * @return false if non-recoverable errors are found
     * @param compiler the schemaCompiler in use
     * @throws SchemaException if the reference can't be resolved
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // An unresolved reference ends validation with false before the declaration is examined.
        tryToResolve(compiler);
        if (!isResolved()) {
            return false;
        }

        // 3.4.6 Schema component constraint: Attribute Use Correct
        AttributeDecl declaration = (AttributeDecl)getTarget();
        boolean result = declaration.validate(compiler);
        if (!result) {
            return false;
        }

        SimpleType stype = declaration.getType();
        EnterpriseConfiguration config = compiler.getConfiguration();

        if (getFixedValue() != null) {
            // Test that the fixed value can be converted to the correct type
            result = makeFixedValueTyped(compiler, stype);
        }
        if (getDefaultValue() != null) {
            TypeHierarchy th = config.getTypeHierarchy();
            // The default is whitespace-normalized by the type's rule and stored back before it is
            // checked. For an integer type, "  5 " is stored as "5", and a repeated validate
            // leaves it unchanged.
            setDefaultValue(
                    Whitespace.applyWhitespaceNormalization(
                            stype.getWhitespaceAction(th), getDefaultValue()).toString());
            ValidationFailure err = stype.validateContent(getDefaultValue(), namespaceResolver,
                    config.getNameChecker());
            if (err != null) {
                compiler.error("Default value " + Err.wrap(getDefaultValue(), 4) +
                        " does not not conform to the attribute's type: " + err.getMessage(), this);
                result = false;
            }
        }

        // Consistency with the declaration is checked only after the use's own values have passed
        // their type checks.
        if (result) {

            // Check that this use is consistent with any fixed value on the declaration
            Value fixedVal = declaration.getFixedValue();
            if (fixedVal != null) {
                if (getDefaultValue() != null) {
                    String err = "An attribute reference " + Err.wrap(getDisplayName(), 2) +
                            " cannot have a default value if the attribute declaration has a fixed value";
                    compiler.error(err, this);
                    return false;
                }
                Value thisFixedValue = getFixedValue();
                // Fixed values are compared as schema values rather than strings, so for a decimal
                // type 1.0 and 1 agree.
                if (thisFixedValue != null && !thisFixedValue.getSchemaComparable().equals(fixedVal.getSchemaComparable())) {
                    String err = "The attribute reference " + Err.wrap(getDisplayName(), 2) +
                            " and the corresponding declaration have different fixed values";
                    compiler.error(err, this);
                    return false;
                }
            }
        }

        return result;
    }

    /**
     * Convert the fixed value to the correct typed form.
     * If there is an error, return false.
     * If the attribute type is xs:anySimpleType, the value becomes an untyped atomic value.
     * @param compiler the schema-compiler
     * @param stype the simple type of the attribute
     * @return true if no error is found, false otherwise.
     * @throws net.sf.saxon.type.SchemaException if there is a schema error.
     */
    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType stype)
            throws SchemaException {
        boolean result = true;
        EnterpriseConfiguration config = getConfiguration();
        // The canonical lexical form is validated first, so a bad fixed value is reported as a
        // schema error before any conversion is attempted.
        ValidationFailure err = stype.validateContent(
                getFixedValue().getCanonicalLexicalRepresentation(), namespaceResolver,
                 config.getNameChecker());
        if (err != null) {
            String val = Err.wrap(getFixedValue().getCanonicalLexicalRepresentation(), 4);
            compiler.error("Fixed value " + val + " does not not conform to the attribute's type: " +
                    err.getMessage(), this);
            result = false;
        }
        if (result){
            try {
                // If we can convert it to a typed value, do so; otherwise keep the untyped value
                // (or a string value)
                if (stype.isNamespaceSensitive()) {
                    setFixedValue((Value)SequenceExtent.makeSequenceExtent(stype.getTypedValue(
                            getFixedValue().getStringValue(), namespaceResolver, compiler.getConfiguration().getNameChecker())));
                } else if (stype.isAtomicType()) {
                    // The cast assumes the fixed value is already atomic whenever the type is
                    // atomic.
                    AtomicValue fv =
                            ((AtomicValue) getFixedValue()).convert(
                                    (AtomicType)stype,
                                    false,
                                    config.getConversionContext()).asAtomic();
                    setFixedValue(fv);
                } else if (stype instanceof AnySimpleType) {
                    // set it to untypedAtomic
                    setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                } else if (getFixedValue() instanceof AtomicValue) {
                    // List or union type: compute the typed value from the string value
                    setFixedValue((Value)SequenceExtent.makeSequenceExtent(stype.getTypedValue(
                            getFixedValue().getStringValue(), null, config.getNameChecker())));
                }
            } catch (XPathException e) {
                compiler.error(e.getMessage(), this);
                result = false;
            }
        }
        return result;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // A prohibited use produces no output at all.
        if (!isProhibited()) {
            serializer.startElement("attributeUse");
            serializer.emitAttribute("required", isRequired() ? "true" : "false");
            serializer.emitAttribute("ref", serializer.getId(getAttributeDeclaration(), false));
            // The default is written as its normalized string, while the fixed value is written as
            // a typed child element.
            if (getDefaultValue() != null) {
                serializer.emitAttribute("default", getDefaultValue());
            }
            if (getFixedValue() != null) {
                serializer.startElement("fixed");
                serializer.emitTypedValue(getFixedValue());
                serializer.endElement();
            }
            serializer.endElement();
        }
    }
 }
