package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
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
 * The XSD-compiled representation of an attribute use - within a complex type definition
 */

public final class AttributeUse extends SimpleComponentReference implements UserSchemaComponent {

    /**
     * Defaults to the OPTIONAL code. The values must match the OPTIONAL, PROHIBITED and REQUIRED
     * constants below, since every switch and test compares against them.
     */
    private short useFlag = 3;                  // 3 = optional, 4 = prohibited, 5 = required
    private Value fixedValue = null;
    private String defaultValue = null;
    private NamespaceResolver namespaceResolver;
    /**
     * This is a three-state flag. Only 0 and 1 override the declaration; any other value makes
     * isInheritable() defer to the referenced attribute declaration.
     */
    private int inheritable = -1;       // -1 = not defined; 0 - disabled; 1 - enabled
        
    public static final short OPTIONAL = 3;
    public static final short PROHIBITED = 4;
    public static final short REQUIRED = 5;

    public AttributeUse(EnterpriseConfiguration config) {
        setConfiguration(config);
        // Symbol space code used when resolving this reference.
        symbolSpace = SymbolSpace.ATTRIBUTE;
    }

    public AttributeDecl getAttributeDeclaration() throws UnresolvedReferenceException{
        return (AttributeDecl)getTarget();
    }

    /**
     * Get the display name of the attribute
     *
     * @return a string holding the display name
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(getFingerprint());
    }

    /**
     * Get the use property: "required", "optional", or "prohibited"
     *
     * @return the value of the use property
     */

    public String getUse() {
        switch(useFlag) {
            case PROHIBITED:    return "prohibited";
            case REQUIRED:      return "required";
            case OPTIONAL:      return "optional";
        }
        // A flag outside the three known codes is reported as "optional", the same fallback
        // getCardinality() uses.
        return "optional";
    }

    /**
     * Get the same information as the use property, but as a cardinality
     *
     * @return a code representing the cardinality information in the same way
     *         as particles (StaticProperty.ALLOWS_ZERO_OR_ONE etc)
     */

    public int getCardinality() {
        switch (useFlag) {
            case PROHIBITED:    return StaticProperty.EMPTY;
            case REQUIRED:      return StaticProperty.EXACTLY_ONE;
        }
        // Any flag that is not prohibited or required, including an unknown value, gets the
        // optional cardinality.
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
        // optional (the default): zero or one
    }

    /**
     * Get the specified default value, if any
     *
     * @return the string containing the default value. Null if no default
     *         value has been specified.
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the default value, with fallback to the attribute declaration if no default value
     * was provided at the attribute Use level
     */

    public String getUnderlyingDefaultValue() {
		// A default set on this use takes precedence. The declaration is consulted only when this
		// use sets none.
		if (defaultValue == null) {
            AttributeDecl ad = (AttributeDecl)getTarget();
			if (ad != null) {
				return ad.getDefaultValue();
			} else {
				return null;
			}
		} else {
			return defaultValue;
		}
	}

    /**
     * Get the fixed value, if any
     *
     * @return the value of the fixed attribute, if specified. Null if the
     *         attribute has not been given a fixed value
     */

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
     * Get the fixed value, with fallback to the attribute declaration if no fixed value
     * was provided at the attribute Use level
     */

    public Value getUnderlyingFixedValue() {
		// A fixed value set on this use takes precedence. The declaration is consulted only when
		// this use sets none.
		if (fixedValue == null) {
            AttributeDecl ad = (AttributeDecl)getTarget();
			if (ad != null) {
				return ad.getFixedValue();
			} else {
				return null;
			}
		} else {
			return fixedValue;
		}
	}

    /**
     * This operation is invoked to save a namespace resolver for use with the fixedValue,
     * if the value has namespace-sensitive content
     *
     * @param namespaceResolver The namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
        this.namespaceResolver = namespaceResolver;
    }

    /**
     * Determine if the value of the attribute matches the fixed value
     *
     * @param value the lexical value of the attribute
     * @param resolver the namespace resolver (in case the value is namespace-sensitive)
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver)
    throws ValidationException {
        // The use-level fixed value wins. If neither the use nor the declaration has a fixed
        // value, any value is accepted.
        AttributeDecl ad = (AttributeDecl) getTarget();
        Value fix = fixedValue;
        if (fixedValue==null) {
            fix = ad.getFixedValue();
            if (fix == null) {
                return true;
            }
        }
        Configuration config = getConfiguration();
        // The lexical value is typed using the declaration's simple type and the caller's
        // resolver, so namespace-sensitive values are compared as typed values rather than by
        // their prefixes.
        SequenceIterator c1 = ad.getSimpleType().getTypedValue(
                value, resolver, config.getConversionRules() );
        // Codepoint collation is used, so string items must match codepoint for codepoint.
        try {
            return DeepEqual.deepEquals(
                    fix.iterate(),
                    c1,
                    new GenericAtomicComparer(
                            CodepointCollator.getInstance(),
                            config.getConversionContext()),
                    config, 0);
        } catch (XPathException err) {
            // An XPathException from the comparison is not expected here. It is rethrown
            // unchecked, so callers only see a ValidationException, and only from the typing step.
            throw new AssertionError(err);
        }

    }

    /**
     * Determine if the attribute is optional, that is, whether use is "optional" (or the default
     * value prevailed, "optional" is taken to be the implied value).
     *
     * @return true if the use attribute is "optional".
     */

    public boolean isOptional() {
        return useFlag == OPTIONAL;
    }

    /**
     * Determine whether the attribute is prohibited
     *
     * @return true if the attribute use is "prohibited".
     */

    public boolean isProhibited() {
        return useFlag == PROHIBITED;
    }

    /**
     * Determine whether use="required"
     *
     * @return true if use="required" was specified.
     */

    public boolean isRequired() {
        return useFlag == REQUIRED;
    }



    /**
     * This method is used only while the schema is being constructed
     *
     * @param value the value of the use flag
     */

    public void setUse(short value) {
        useFlag = value;
    }

    /**
     * This method is used only while the schema is being constructed
     *
     * @param value the default value of the attribute
     */

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * This method is used only while the schema is being constructed
     *
     * @param value the fixed value of the attribute
     */

    public void setFixedValue(Value value) {
        fixedValue = value;
    }

    /**
     * This method is used only while the schema is being constructed. It tells whether the
     * attributeUse indicates that the attribute is inheritable.
     * @param inheritable 1 if the inheritable attribute is "true", 0 if it is "false", -1 if not specified
     */

    public void setInheritable(int inheritable) {
        this.inheritable = inheritable;
    }

    /**
     * Ask whether the attribute is inheritable. Defaults to the same value as the attribute declaration
     * @return true if the attribute is inheritable (either in this use, or in the referenced attribute
     * declaration)
     */

    public boolean isInheritable() {
        // An explicit 0 or 1 on the use overrides the declaration. Anything else (normally -1)
        // defers to it.
        switch (inheritable) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                AttributeDecl declaration = (AttributeDecl) getTarget();
                return declaration.isInheritable();
        }
    }

    /**
     * Do fixup (resolve references)
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        PreparedSchema.validateReference(this, compiler);
        // Status 3 is recorded once the reference has been checked. This method always returns
        // true.
        setValidationStatus(3);
        return true;
    }

    /**
     * Check contents for validity
     *
     * @throws net.sf.saxon.type.SchemaException if invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Resolution must happen first. An unresolved reference returns false without reporting an
        // error here.
        tryToResolve(compiler);
        if (!isResolved()) {
            return false;
        }
        AttributeDecl declaration = (AttributeDecl) getTarget();

        // check that the attribute declaration is itself ok.
        boolean result = declaration.validate(compiler);
        if (!result) return false;

        SimpleType stype = declaration.getType();
        EnterpriseConfiguration config = (EnterpriseConfiguration)compiler.getConfiguration();
        // result is always true at this point. The xs:ID restriction applies only under XSD 1.0.
        if (result && compiler.getLanguageVersion() == Configuration.XSD10) {

            // under XSD 1.0, an attribute whose type is xs:ID (or derived from it) must have
            // no default value or fixed value constraint.

            if (getFixedValue() != null || getDefaultValue() != null) {
                if (stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                    compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
                    result = false;
                    return result;
                }
            }

        }

        // convert the fixed value to the attribute's type
        if (getFixedValue() != null) {
            // The fixed value is converted to the attribute's type before the later comparison, so
            // that comparison sees typed values.
            result = makeFixedValueTyped(compiler, stype);
        }

        // check the default value conforms to the attribute type specified

        if (getDefaultValue() != null) {
            // The default is whitespace-normalized according to the type, and the stored default
            // is replaced. Later validation, comparison and serialization all see the normalized
            // form.
            setDefaultValue(Whitespace.applyWhitespaceNormalization(
                    stype.getWhitespaceAction(), getDefaultValue()).toString());
            ValidationFailure err = stype.validateContent(
                        getDefaultValue(), namespaceResolver, config.getConversionRules());
            if (err != null) {
                compiler.error("Default value " + Err.wrap(getDefaultValue(), Err.VALUE) +
                        " does not not conform to the attribute's type: " + err.getMessage(), this);
                result = false;
            }
        }

        // The cross-checks against the declaration run only if every earlier step succeeded.
        if (result) {
            Value fixedVal = declaration.getFixedValue();
            if (fixedVal != null) {
                if (getDefaultValue() != null) {
                    String err = "An attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            " cannot have a default value if the attribute declaration has a fixed value";
                    compiler.error(err, this);
                    return false;
                }

                // fixed values must be the same
                Value thisFixedValue = getFixedValue();
                if (thisFixedValue != null) {
                    // Schema-comparable forms are compared, so two fixed values are tested as
                    // typed values rather than as strings.
                    if (!thisFixedValue.getSchemaComparable().equals(fixedVal.getSchemaComparable())) {
                        String err = "The attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE)
                                + " and the corresponding declaration have different fixed values";
                        compiler.error(err, this);
                        return false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * This checks the canonical lexical form against the type and then replaces the stored fixed
     * value with a value of that type. It returns false after reporting an error; in that case the
     * value is left unchanged.
     */
    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType stype)
    throws SchemaException {
        boolean result = true;
        EnterpriseConfiguration config = getConfiguration();
        ConversionRules rules = config.getConversionRules();
        ValidationFailure err = stype.validateContent(
                    getFixedValue().getCanonicalLexicalRepresentation(),
                    namespaceResolver,
                    rules);
        if (err != null) {
            String val = Err.wrap(getFixedValue().getCanonicalLexicalRepresentation(), Err.VALUE);
            compiler.error("Fixed value " + val + " does not not conform to the attribute's type: " + err.getMessage(), this);
            result = false;
        }

        // replace the fixed value by a value of the attribute's type
        if (result) {
            try {
                // Namespace-sensitive types need the saved resolver to bind prefixes, so the value
                // is retyped from its string form.
                if (stype.isNamespaceSensitive()) {
                    setFixedValue((Value)SequenceExtent.makeSequenceExtent(
                            stype.getTypedValue(
                                getFixedValue().getStringValue(),
                                namespaceResolver,
                                rules)));
                } else if (stype.isAtomicType()) {
                    // For an atomic type, the existing value is converted directly rather than
                    // re-parsed.
                    AtomicValue fv =
                            ((AtomicValue)getFixedValue()).convert(
                                        (AtomicType)stype,
                                        false,
                                        rules).asAtomic();
                    setFixedValue(fv);
                } else if (stype instanceof AnySimpleType) {
                    // For xs:anySimpleType, the value is kept as untyped atomic.
                    setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                } else {
                    // list and union types
                    if (getFixedValue() instanceof AtomicValue) {
                        setFixedValue((Value)SequenceExtent.makeSequenceExtent(
                            stype.getTypedValue(
                                getFixedValue().getStringValue(), null, rules)));
                    }
                }
            } catch (XPathException e) {
                compiler.error(e.getMessage(), this);
                result = false;
            }
        }
        return result;
    }



    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Prohibited uses produce no output at all.
        if (!isProhibited()) {
            String id;
            serializer.startElement("attributeUse");
            serializer.emitAttribute("required", (isRequired() ? "true" : "false"));
            // The emitted flag is the resolved value, including fallback to the declaration.
            serializer.emitAttribute("inheritable", (isInheritable() ? "true" : "false"));

            id = serializer.getId(getAttributeDeclaration(), false);
            serializer.emitAttribute("ref", id);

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
