/*
 * Validates an element whose content must be text only, either because its type is simple or
 * because it is a complex type with simple content. The constructor and setSchemaType pick the
 * simple type that the text is checked against, and they pick the attribute group for complex
 * types. characters gathers all text into a buffer while passing it on. Any child element is
 * reported and passed on as xs:anyType, and getChildValidator supplies an AnyTypeValidator for it.
 * endElement then checks nil against a fixed value, substitutes a default or fixed value for empty
 * content, or validates the buffered text and compares it with the fixed value. Each path ends
 * with exactly one call to super.endElement.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * This class handles the validation of an element with a complex type that has
 * simple content. It is also used where an element has a simple type.
 */

public class SimpleContentValidator extends AttributeValidator {

    /**
     * May be a complex type; simpleType is the type the buffered text is actually validated
     * against.
     */
    private SchemaType schemaType;
    private SimpleType simpleType;
    /**
     * Non-null only when the declaration has a fixed value. The lexical form and comparable below
     * are read only in that case and stay null otherwise.
     */
    private Value fixedValue = null;
    private CharSequence fixedValueLexicalRepresentation = null;
    private Comparable fixedValueComparable = null;
    private String defaultValue = null;
    /**
     * When true, a default or fixed value is checked against simpleType before it is used.
     */
    private boolean needToValidateConstraint = false;


    public SimpleContentValidator(ElementDecl elem, SchemaType st) throws ValidationException {
        // setSchemaType sets needToValidateConstraint to true, so the assignments below must come
        // after this call to take effect.
        setSchemaType(st);
        if (elem != null) {
            defaultValue = elem.getDefaultValue();
            fixedValue = elem.getFixedValue();
            if (fixedValue != null) {
                fixedValueLexicalRepresentation = elem.getFixedValueLexicalRepresentation();
                fixedValueComparable = elem.getFixedValueComparable();
            }
            // 1 = nillable, 2 = not nillable
            setNillability(elem.isNillable() ? 1 : 2);
            // Default and fixed values are rechecked only when the type being validated is not the
            // declaration's own type.
            needToValidateConstraint = st != elem.getType();
        } else {
            // With no declaration, defaultValue and fixedValue stay null, so endElement never
            // reads this flag.
            needToValidateConstraint = false;
        }
    }

    /**
     * Get the schema type associated with this simple content
     * @return the type, which will always be either a simple type, or a complex type with simple
     * content.
     */

    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }


    public void setSchemaType(SchemaType type) throws ValidationException {
        this.schemaType = type;
        if (type.isSimpleType()) {
            simpleType = (SimpleType) type;
        } else {
            // Any type that is not simple is assumed to be a UserComplexType. Its combined
            // attribute group drives the attribute checks.
            UserComplexType ctype = (UserComplexType)type;
            simpleType = ctype.getSimpleContentType();
            setAttributeGroup((ctype).getCombinedAttributeGroup());
        }
        // The annotation comes from the simple content type's fingerprint, even when the schema
        // type is complex.
        setAnnotation(simpleType.getFingerprint());
        needToValidateConstraint = true;
    }

    /**
     * Accumulates the element's text across all characters calls, so that endElement sees the
     * whole content.
     */
    private FastStringBuffer buffer = new FastStringBuffer(64);

    /**
     * Start of an element
     */

     @Override
     public void startElement(int nameCode, int typeCode, int locationId, int properties)
             throws XPathException {
        // A child element is always an error here, reported with severity 1 and a result-tree
        // comment if configured.
        String message = "Invalid child element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                ", " + getContainingElementName() + " must have simple content";
        ValidationException ve = new ValidationException(message);
        ve.setConstraintReference(1, "cvc-type", "3.1.2");
        reportValidationError(ve, true, locationId, 1);
        // The child is still forwarded, typed as xs:anyType, so that processing of its content can
        // continue.
        super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
    }

    @Override
    protected ContentValidator getChildValidator() {
        return new AnyTypeValidator();
    }

     /**
     * Character data
     */

     @Override
     public void characters(CharSequence chars, int locationId, int properties)
             throws XPathException {
        // Buffering happens before forwarding, so text passed on is also part of what endElement
        // validates.
        buffer.append(chars);
        // Nillability 1 is the nillable case set in the constructor. Only then is the 0x200 bit
        // added to the text's properties.
        if (getNillability()==1) {
            // mark the text as belonging to a nillable element
            properties = properties | 0x200;
        }
        super.characters(chars, locationId, properties);
    }


    /**
    * Notification that an element has ended.
    */

    @Override
    public void endElement() throws XPathException {
        // A nil element is accepted unless a fixed value is declared. The default is never applied
        // to a nil element.
        if (isNil()) {
            if (fixedValue != null) {
                String message = "Element "+ getContainingElementName() + " has a fixed value so it must not be nil";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(ve, true, getContainingElementLocationId(), 1);
                super.endElement();
                return;
            }
        } else if (defaultValue != null && buffer.length() == 0) {
            // validate the default value against the type
            if (needToValidateConstraint) {
                // validateContent returns null on success. A failure ends processing without
                // writing the default.
                ValidationFailure err = simpleType.validateContent(
                            defaultValue, getNamespaceResolver(), getConfiguration().getConversionRules());
                if (err != null) {
                    String message = "The default value " + Err.wrap(defaultValue, Err.VALUE) +
                            " for " + getContainingElementName() +
                            " does not match the type " + simpleType.getDescription() +
                            ": " + err.getMessage();
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(ve, true, getContainingElementLocationId(), 1);
                    super.endElement();
                    return;
                }
            }
            // The default goes through characters, so it is both buffered and sent downstream. For
            // an empty element with default "5", "5" is emitted. Whitespace-only content such as "
            // " has length 1, so the default is not applied.
            characters(defaultValue, 0, 0);

        } else if (fixedValue != null) {
            // Empty content takes the fixed value's canonical lexical form, not the form as
            // written in the schema.
            if (buffer.length() == 0) {
                if (needToValidateConstraint) {
                    // validate the fixed value constraint
                    ValidationFailure err = simpleType.validateContent(
                            fixedValueLexicalRepresentation, getNamespaceResolver(), getConfiguration().getConversionRules());
                    if (err != null) {
                        String message = "The fixed value " + Err.wrap(fixedValueLexicalRepresentation, Err.VALUE) +
                            " for " + getContainingElementName() +
                            " does not match the type " + simpleType.getDescription() +
                            ": " + err.getMessage();
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                        reportValidationError(ve, true, getContainingElementLocationId(), 1);
                        super.endElement();
                        return;
                    }
                }
                // write the fixed value
                characters(fixedValue.getCanonicalLexicalRepresentation(), 0, 0);
            } else {
                // compare the element content with the fixed value
                if (!contentMatchesType()) {
                    super.endElement();
                    return;
                }
                // The text is converted to its typed value, and comparison uses schema
                // comparables. Content that differs lexically but equals the fixed value therefore
                // matches.
                Value actual = (Value)SequenceExtent.makeSequenceExtent(
                        simpleType.getTypedValue(
                            buffer, getNamespaceResolver(), getConfiguration().getConversionRules()));
                if (!(actual.getSchemaComparable().equals(fixedValueComparable))) {
                    String message = "The content "+ Err.wrap(buffer, Err.VALUE) +
                            " of " + getContainingElementName() +
                            " does not match the fixed value " +
                            Err.wrap(fixedValueLexicalRepresentation, Err.VALUE);
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    // No early return here. Control falls through to the final super.endElement.
                    reportValidationError(ve, true, getContainingElementLocationId(), 1);
                }
            }
        } else if (!contentMatchesType()) {
            super.endElement();
            return;
        }
        // Reached on every path that did not return early.
        super.endElement();
    }

    /**
     * Checks the buffered content against the simple type, reporting a validation error if it
     * does not match.
     * @return true if the content matches the type
     */
    private boolean contentMatchesType() throws XPathException {
        // The same check serves elements with and without a fixed value. It reports and returns
        // false when validateContent gives a failure.
        ValidationFailure err = simpleType.validateContent(
                            buffer, getNamespaceResolver(), getConfiguration().getConversionRules());
        if (err != null) {
            String message = "The content " + Err.wrap(buffer, Err.VALUE) +
                    " of " + getContainingElementName() +
                    " does not match the required simple type. " +
                    err.getMessage();
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(2, "cvc-datatype-valid", "1");
            reportValidationError(ve, true, getContainingElementLocationId(), 1);
            return false;
        }
        return true;
    }


}
