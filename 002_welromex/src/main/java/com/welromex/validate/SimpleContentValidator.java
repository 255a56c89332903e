package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A Simple Content Validator checks an element node that is required to have a simple type.
 * Child elements are reported as validation errors; the character content is checked
 * against the simple type, taking account of any fixed or default value.
 * <p/>
 * <p>The validator also handles simple content in a complex type; in this case it performs
 * attribute validation. The component is constructed using a Type object, which defines
 * whether the containing element has simple or complex type</p>
 */

public class SimpleContentValidator extends AttributeValidator {

    private SchemaType schemaType;
    private SimpleType simpleType;
    private Value fixedValue;   // null -> no fixed value
    private CharSequence fixedValueLexicalRepresentation;
    private Comparable fixedValueComparable;
    private String defaultValue;
    private boolean needToValidateConstraint;

    /**
     * Create a simple content validator. If a type object is supplied, then this component
     * is used to validate simple content within a complex element
     *
     * @param decl the element declaration (which may have a fixed or default value). May be null.
     * @param type the Type to be used; may be a SimpleType or a ComplexType with simple content
     */

    public SimpleContentValidator(ElementDecl decl, SchemaType type) throws ValidationException {
        fixedValue = null;
        fixedValueLexicalRepresentation = null;
        fixedValueComparable = null;
        defaultValue = null;
        setSchemaType(type);
        if (decl != null) {
            defaultValue = decl.getDefaultValue();
            fixedValue = decl.getFixedValue();
            if (fixedValue != null) {
                fixedValueLexicalRepresentation = decl.getFixedValueLexicalRepresentation();
                fixedValueComparable = decl.getFixedValueComparable();
            }
            // 1 = nillable, 2 = not nillable
            setNillability(decl.isNillable() ? 1 : 2);
            // The constraint must be re-checked only when the type in use differs from the
            // declaration's own type. Note that setSchemaType above sets the flag to true, and
            // this line then overrides it.
            needToValidateConstraint = type != decl.getType();
        } else {
            needToValidateConstraint = false;
        }
    }

    /**
     * Get the schema type for the element being validated
     */

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Given a type, set the simple content type, This will be a simple content type itself,
     * but could be a complex content type with simple content. As a side-effect, this sets the
     * variable simpleType, a Type which is definitely a simple type.
     *
     * @param type the type to be used; this may be a SimpleType, or it may be a complex type with simple
     *             content
     */

    public void setSchemaType(SchemaType type) throws ValidationException {
        this.schemaType = type;
        if (type.isSimpleType()) {
            simpleType = (SimpleType) type;
        } else {
            UserComplexType ctype = (UserComplexType) type;
            simpleType = ctype.getSimpleContentType();
            setAttributeGroup(ctype.getCombinedAttributeGroup());
        }
        // The element is annotated with the underlying simple type even when the type is complex
        // with simple content.
        setAnnotation(simpleType.getFingerprint());
        needToValidateConstraint = true;
    }

    /**
     * Accumulates all character data of the element, so that the value is validated once at
     * endElement.
     */
    private FastStringBuffer buffer = new FastStringBuffer(64);

    /**
     * Method called when a child element is found. Child elements are not allowed in simple
     * content, so this is reported as a validation error.
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if the error is not recoverable
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        String message = "Invalid child element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                ", " + getContainingElementName() + " must have simple content";
        ValidationException ve = new ValidationException(message);
        ve.setConstraintReference(1, "cvc-type", "3.1.2");
        reportValidationError(ve, true, locationId);
        // 572 is the type code of xs:anyType
        super.startElement(nameCode, 572, locationId, properties);
    }

    /**
     * Get the ContentValidator that will be used to validate the content of the child
     * elements. In this case any content is accepted
     */

    protected ContentValidator getChildValidator() {
        return new AnyTypeValidator();
    }


    /**
     * Method called by the parent ComplexContentValidator when it finds character data. This is passed
     * down to the child component for further handling.
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if the character data is malformed
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        buffer.append(chars);
        if (getNillability() == 1) {
            // element is nillable: mark the text accordingly
            properties |= 0x200;
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * Method called by the parent ComplexContentValidator when it finds an end tag
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if the value doesn't validate, or if other constraints are not satisfied.
     */

    public void endElement() throws XPathException {
        if (getPipelineConfiguration().isShallowValidation()) {
            super.endElement();
            return;
        }
        // A nil element with no fixed value skips all content checks.
        if (isNil()) {
            // if xsi:nil="true" on an element, it's invalid if the element has a fixed value
            if (fixedValue != null) {
                String message = "Element " + getContainingElementName() + " has a fixed value so it must not be nil";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        } else if (defaultValue != null && buffer.length() == 0) {
            if (needToValidateConstraint) {
                ValidationFailure err = simpleType.validateContent(defaultValue, getNamespaceResolver(),
                        getConfiguration().getNameChecker());
                if (err != null) {
                    String message = "The default value " + Err.wrap(defaultValue, Err.VALUE) + " for " +
                            getContainingElementName() + " does not match the type " + simpleType.getDescription() +
                            ": " + err.getMessage();
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(ve, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
            }
            // This is the non-empty default, so the buffer is no longer empty when
            // super.endElement runs.
            characters(defaultValue, 0, 0);
        } else if (fixedValue != null) {
            if (buffer.length() == 0) {
                if (needToValidateConstraint) {
                    ValidationFailure err = simpleType.validateContent(fixedValueLexicalRepresentation,
                            getNamespaceResolver(), getConfiguration().getNameChecker());
                    if (err != null) {
                        String message = "The fixed value " + Err.wrap(fixedValueLexicalRepresentation, Err.VALUE) + " for " +
                                getContainingElementName() + " does not match the type " + simpleType.getDescription() +
                                ": " + err.getMessage();
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                        reportValidationError(ve, true, getContainingElementLocationId());
                        super.endElement();
                        return;
                    }
                }
                characters(fixedValue.getCanonicalLexicalRepresentation(), 0, 0);
            } else {
                // A non-empty value is compared with the fixed value in value space, not
                // lexically, so for example "01" matches a fixed integer value of 1.
                ValidationFailure err = simpleType.validateContent(
                        buffer, getNamespaceResolver(), getConfiguration().getNameChecker());
                if (err != null) {
                    String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                            " does not match the required simple type. " + err.getMessage();
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(ve, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
                Value actual = (Value) SequenceExtent.makeSequenceExtent(simpleType.getTypedValue(buffer, getNamespaceResolver(),
                        getConfiguration().getNameChecker()));
                if (!actual.getSchemaComparable().equals(fixedValueComparable)) {
                    String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                            " does not match the fixed value " + Err.wrap(fixedValueLexicalRepresentation, Err.VALUE);
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        } else {
            // With no default or fixed value, the accumulated text, which may be empty, is
            // validated against the simple type.
            ValidationFailure err = simpleType.validateContent(
                    buffer, getNamespaceResolver(), getConfiguration().getNameChecker());
            if (err != null) {
                String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                        " does not match the required simple type. " + err.getMessage();
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        }
        super.endElement();
    }

}
