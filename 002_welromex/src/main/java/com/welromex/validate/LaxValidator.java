package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserAtomicType;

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
* LaxValidator is used for lax validation: it looks up declarations for child elements
* and attributes in the schema, and delegates checking of each child element to a
* ContentValidator made for that element
*/

public class LaxValidator extends ContentValidator {

    ContentValidator childValidator;        // The validator being used to check children

    /**
     * There is no schema type for lax validation
     * @return null
     */

    @Override
    public SchemaType getSchemaType() {
        return null;
    }

    /**
    * Start a child element.
    */

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        // The declaration may be null when the schema does not declare this name; makeValidator
        // receives it as given.
        ElementDecl decl = (ElementDecl)(getConfiguration().getElementDeclaration(nameCode & 0xfffff));

        // make a ContentValidator for the new element

        try {
            childValidator = makeValidator(
                    decl, nameCode, locationId,
                    startTagBuffer, xsiType, 2, getPipelineConfiguration(), getUnderlyingReceiver());
        } catch (ValidationException e) {
            String message = e.getMessage();
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(e);
            // The message is prefixed with the containing element's name so the error points at
            // its context.
            reportValidationError(ve, true, locationId);
        }
        // Under xsi:nil any child element is an error, reported after the child validator is
        // built.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }
        // The child is annotated with its validator's type instead of the incoming type code.
        typeCode = childValidator.getAnnotation();
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Get the content validator that is validating the children of the current element
     */

    @Override
    public ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
    * Check attribute: Lax validation for the attribute causes its name to be looked
    * up in the schema; if no declaration for the attribute can be found, the attribute
    * is simply not validated. If a declaration is found, then the attribute's value
    * is validated against the declared type and annotated with that type.
    */

    @Override
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
        throws XPathException {

        int fingerprint = nameCode & 0xfffff;
        // 642 is the xsi:nil attribute name.
        if (fingerprint == 642) {    // xsi:nil
            // Nillability 2 means nil is forbidden; nil is set only when it is 1 (nillable).
            if (getNillability()==2) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                reportValidationError(ve, true, locationId);
            }
        	String trimmed = Whitespace.trim(value);
        	// Only the lexical forms "true" and "1" count, after trimming whitespace.
        	if (getNillability() == NIL_ALLOWED && (trimmed.equals("true") || trimmed.equals("1"))) {
        		nil = true;
        	}
        }

        SimpleType type;  // The type to be used for validation
        // Default annotation for attributes with no declaration or with an invalid value.
        int annotation = 631;     // The type to annotate the attribute, in internal form
        AttributeDecl decl = (AttributeDecl)(getConfiguration().getAttributeDeclaration(fingerprint));
        if (decl != null) {
            type = decl.getSimpleType();
            ValidationFailure err = type.validateContent(
                                value, getNamespaceResolver(), getConfiguration().getNameChecker());
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                reportValidationError(err.makeException(), false, locationId);
            } else {
                // use the shared instance of the value for user-defined atomic types
                if (type instanceof UserAtomicType) {
                    // For user atomic types the value is replaced by the type's shared instance
                    // before the fixed-value test.
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }
                annotation = type.getFingerprint();


                // A fixed value is tested only after the value has passed its type check.
                if (!decl.testFixedValue(value, getNamespaceResolver())) {
                    Value fixed = decl.getFixedValue();
                    String message = "The actual value " + Err.wrap(value, 4) + " of attribute " +
                                     Err.wrap(getNamePool().getDisplayName(nameCode), 2) +
                                     " does not match the required fixed value " +
                                     (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), 4) : "");
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    reportValidationError(ve, false, locationId);
                }
            }
        }
        super.attribute(nameCode, annotation, value, locationId, properties);
    }

    /**
    * Evaluate characters. Since there is no type information, validation simply
    * involves rejecting character data if xsi:nil is true
    */

    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace-only text is still allowed inside a nilled element.
        if (nil && !Whitespace.isWhite(chars)) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }
        super.characters(chars, locationId, properties);
    }

}
