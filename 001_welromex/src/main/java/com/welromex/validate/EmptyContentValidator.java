package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
* Validator for elements with an empty complex content model.
* Text nodes are allowed only if the type has mixed content.
*/


public class EmptyContentValidator extends AttributeValidator {

    /**
     * Fixed once from the type's mixed flag; when false, any character data is reported as a
     * cvc-complex-type 2.1 error.
     */
    private boolean allowTextNodes;
    /**
     * Null until the first buffered text arrives, and reset to null by each child element, so null
     * and an empty buffer both count as no content in endElement.
     */
    private FastStringBuffer buffer;

    private SchemaType schemaType;
    private int locationId;

    /**
     * Constructor
     * @param type type to be validated
     * @throws net.sf.saxon.type.ValidationException if the validator cannot be set up
     */

    public EmptyContentValidator(UserComplexType type) throws ValidationException {
        // Kept so getSchemaType can return the type this validator was built for.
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
    * Factory method to get a ContentValidator for a child element
    * @return a new ContentValidator for the child element
    */

    public ContentValidator getChildValidator() {
        // Any child element has already been reported as invalid in startElement, so its contents
        // get no further checking here.
        return new AnyTypeValidator();
    }

    /**
    * Notify the start of an element. (MUST be called for every element).
    * Caveat: this method does not receive a nodeKind parameter, so it does not
    * know whether it's an element or document node.
    * @param nameCode  the name of the element
    * @param typeCode  the type name of the element
    * @param locationId the location of the element
    * @param properties bit-significant properties of the element node
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Saved for endElement, which reports the xsi:nil and fixed-value clash at the location of
        // the last child element, not the containing element.
        this.locationId = locationId;
        String message =
                                    "Invalid child element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                                    ", " + getContainingElementName() +
                                    " has an empty content model";
        ValidationException ve = new ValidationException(message);
        ve.setConstraintReference(1, "cvc-complex-type", "2.1");
        // The error is reported and then startElement carries on, so the child element still goes
        // downstream.
        reportValidationError(ve, true, locationId, 1);
        // Text gathered before the child is dropped, so the fixed or default check in endElement
        // sees only text that comes after the last child element.
        buffer = null;

        // the child element is passed on with type annotation xs:anyType
        super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
    }

    /**
    * Registers the characters of the element.
     * @param chars the characters of the element
     * @param locationId the location id of the indicating the provenance of this event
     * @param properties properties of the text node, passed on unchanged
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (allowTextNodes) {
            ElementDecl decl = getElementDeclaration();
            // Text is buffered only when endElement has a fixed or default value to check it
            // against.
            if (decl != null && (decl.getFixedValue() !=null || decl.getDefaultValue() != null)) {
                // Need to buffer the characters to check them against a fixed or default value
                if (buffer == null) {
                    // The first text chunk's length is used as the starting capacity; later chunks
                    // extend the buffer.
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }
        } else {
            String message =
                                        "Character data is not allowed: " +
                                        getContainingElementName() +
                                        " has an empty content model";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.1");
            reportValidationError(ve, true, locationId, 1);
        }
        // Checked for every text event, even where the earlier branch has already reported an
        // error for it.
        if (isNil()) {
            String message =
                                        "Character data is not allowed when xsi:nil='true'";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId, 1);
        }
        // Text is passed downstream whether or not it was valid.
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
    * Notify the end of an element.
    */

    public void endElement() throws XPathException {
        if (isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl!=null && decl.getFixedValue() !=null) {
                String message =
                                            "An element with xsi:nil='true' must not have a fixed value";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                reportValidationError(ve, true, locationId, 1);
            }
        }

        if (allowTextNodes) {

            ElementDecl decl = getElementDeclaration();
            if (decl != null) {
                String defaultValue = decl.getDefaultValue();
                CharSequence fixedValue = decl.getFixedValueLexicalRepresentation();

                // An empty buffer gets the default value. This uses characters, so the default
                // also goes downstream and is buffered again.
                if (defaultValue != null && !isNil() && (buffer == null || buffer.length() == 0)) {
                    // Location and properties are 0 because the default value comes from the
                    // declaration, not from the source.
                    characters(defaultValue, 0, 0);
                } else if (fixedValue != null) {
                    if (buffer != null && buffer.length() != 0) {
                        // Plain string comparison with no whitespace handling, so for example " a"
                        // does not match the fixed value "a".
                        if (!buffer.toString().equals(fixedValue)) {
                            String message =
                                                        "The content " + Err.wrap(buffer, Err.VALUE) + " of " +
                                                        getContainingElementName() +
                                                        " does not match the fixed value " +
                                                        Err.wrap(fixedValue, Err.VALUE);
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                            reportValidationError(ve, true, getContainingElementLocationId(), 1);
                        }
                    } else {
                        // Empty content takes on the fixed value, the same way it takes on a
                        // default.
                        characters(fixedValue, 0, 0);
                    }
                }
            }
        }
        // Called last so that any default or fixed text is sent before the end tag goes
        // downstream.
        super.endElement();
    }

}
