package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
  * ContentValidator used to validate a complex type with empty content
 */

public class EmptyContentValidator extends AttributeValidator
{

    private boolean allowTextNodes;
    private int locationId;
    private FastStringBuffer buffer;
    private SchemaType schemaType;

    /**
     * Create a Validator to validate content against a complex type with "empty" content
     * @param type the complex type to be validated against
     * @throws ValidationException
     */

    public EmptyContentValidator(UserComplexType type)
    throws ValidationException
    {
        schemaType = type;
        setAttributeGroup(type.getCombinedAttributeGroup());
        allowTextNodes = type.isMixedContent();
        setAnnotation(type.getFingerprint());
    }

    /**
     * Get the schema type
     */

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Get the Validator to be used for the children of this element. This method is called only at the
     * start tag of the parent element.
     */

    public ContentValidator getChildValidator() {
        return new AnyTypeValidator();
    }

    /**
     * Handle a startElement event: child elements are not allowed, so report an error and pass the
     * start element event on to the next Receiver in the pipeline
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
        throws XPathException
    {
        // The location of the last child element is stored. endElement uses it for the
        // nil-with-fixed-value error.
        this.locationId = locationId;
        String message = "Invalid child element " +
                Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                ", " + getContainingElementName() +
                " has an empty content model";
        ValidationException ve = new ValidationException(message);
        ve.setConstraintReference(1, "cvc-complex-type", "2.1");
        reportValidationError(ve, true, locationId);

        // The buffer is cleared at each child element, so only text after the last child is
        // compared with a fixed value.
        buffer = null;
        super.startElement(nameCode, 572, locationId, properties);
    }

    /**
     * Handle character data
     */

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException
    {
        if (allowTextNodes) {
            ElementDecl decl = getElementDeclaration();
            // Text is buffered only when a fixed or default value exists to compare it with.
            // Otherwise it is just forwarded.
            if (decl != null && (decl.getFixedValue()!=null || decl.getDefaultValue()!=null)) {
                // This is required only when the text node has a constant value
                if (buffer==null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }
        } else {
            String message = "Character data is not allowed: " +
                getContainingElementName() +
                " has an empty content model";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.1");
            reportValidationError(ve, true, locationId);
        }
        // The nil check is independent of mixed content, so text in a nil element can produce two
        // errors. The text is still forwarded in every case.
        if (isNil()) {
            String message = "Character data is not allowed when xsi:nil='true'";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        if (isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null && decl.getFixedValue() != null) {
                String message = "An element with xsi:nil='true' must not have a fixed value";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                reportValidationError(ve, true, locationId);
            }
        }
        if (allowTextNodes) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null) {
                String defaultValue = decl.getDefaultValue();
                CharSequence fixedValue = decl.getFixedValueLexicalRepresentation();

                // A default takes precedence over a fixed value. The characters() call re-enters
                // this class and appends the value to the buffer.
                if (defaultValue != null && !isNil() && (buffer == null || buffer.length() == 0)) {
                    characters(defaultValue, 0, 0);
                } else if (fixedValue != null) {
                    if (buffer == null || buffer.length() == 0) {
                        characters(fixedValue, 0, 0);
                    } else if (!buffer.toString().equals(fixedValue)) {
                        String message = "The content " +
                            Err.wrap(buffer, Err.VALUE) +
                            " of " + getContainingElementName() +
                            " does not match the fixed value " +
                            Err.wrap(fixedValue, Err.VALUE);
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }
            }
        }
        // super.endElement runs after any default or fixed text is injected, so that text arrives
        // before the end tag.
        super.endElement();
    }

}
