package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserAtomicType;

import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * The LaxValidator class is a Validator for use where the processContents
 * attribute has the value "lax".
 */

public class LaxValidator extends ContentValidator {

    ContentValidator childValidator;

    /**
     * Get the schema type, if any.
     *
     * @return null: there is no required type for the element
     */

    /*@Nullable*/
    public SchemaType getSchemaType() {
        return null;
    }

    /**
     * startElement. Allocates a validator for the child element, based on any
     * global declaration of the element name.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Lax processing uses a global element declaration if one exists; otherwise the
        // declaration is null.
        ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(nameCode & NamePool.FP_MASK);
        try {
            childValidator = makeValidator(
                    decl, nameCode, locationId, getStartTagBuffer(), xsiType, Validation.LAX, getPipelineConfiguration(), getUnderlyingReceiver());
        } catch (ValidationException e) {
            String message = e.getMessage();
            // The message is prefixed with the containing element's name only when there is one,
            // that is when the value is not -1.
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(e);
            reportValidationError(ve, true, locationId, 1);
        }
        // Under xsi:nil any child element is an error.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId, 1);
        }
        // The child's type annotation overrides the incoming typeCode.
        typeCode = childValidator.getAnnotation();
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    public ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Process an attribute node
     *
     * @param nameCode   identifies the name pool entry
     * @param typeCode   identifies the type annotation
     * @param value    the string value
     * @param locationId location of the attribute
     * @param properties        bit fields holding attribute properties
     * @exception net.sf.saxon.trans.XPathException
     *                   if the attribute is not permitted here
     */

    public void attribute(int nameCode, int typeCode, /*@NotNull*/ CharSequence value, int locationId, int properties) throws XPathException {
        int fingerprint = nameCode & NamePool.FP_MASK;
        if (fingerprint == StandardNames.XSI_NIL) {
            // A nillability of 2 means xsi:nil is forbidden on this element.
            if (getNillability() == 2) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                reportValidationError(ve, true, locationId, 1);
            }
            String trimmed = Whitespace.trim(value);
            // Only the lexical forms true and 1, after trimming, turn nil on, and only if the
            // element is declared nillable.
            if (getNillability() == NIL_ALLOWED && (trimmed.equals("true") || trimmed.equals("1"))) {
                nil = true;
            }
        }
        // This default annotation stays in place when there is no global attribute declaration or
        // the value is invalid.
        int annotation = StandardNames.XS_UNTYPED_ATOMIC;
        AttributeDecl decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(fingerprint);
        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            ValidationFailure err = type.validateContent(
                    value, getNamespaceResolver(), getConfiguration().getConversionRules());
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                reportValidationError(err.makeException(), false, locationId, 1);
            } else {
                if (type instanceof UserAtomicType) {
                    // get a shared instance of this type; this has the sole purpose of reducing the number of instances
                    // of user type annotations in the document.
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }
                // The declared type's fingerprint becomes the annotation only when the value is
                // valid.
                annotation = type.getFingerprint();
                // The fixed-value check runs only after the content has validated.
                if (!decl.testFixedValue(value, getNamespaceResolver())) {
                    Value fixed = decl.getFixedValue();
                    String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                            " of attribute " +
                            Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                            " does not match the required fixed value " +
                            (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    reportValidationError(ve, false, locationId, 1);
                }
            }
        }
        super.attribute(nameCode, annotation, value, locationId, properties);
    }

    /**
     * Handle a text node. Checks that no character content appears when xsi:nil is true.
     *
     * @param chars   the text value
     * @param locationId location of the text node in the source
     * @param properties
     *                properties
     * @exception net.sf.saxon.trans.XPathException
     *                   if the text is not acceptable according to the rules
     *                   of this validator
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        if (nil && !Whitespace.isWhite(chars)) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId, 1);
        }
        super.characters(chars, locationId, properties);
    }
}
