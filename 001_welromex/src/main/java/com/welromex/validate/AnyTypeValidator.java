package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * AnyTypeValidator is the validator for an element whose required type is xs:anyType. This
 * is totally unconstrained except in the case where there is a fixed value: in that case
 * it will only allow a single text node child whose value corresponds to the fixed value.
 */

public class AnyTypeValidator extends LaxValidator {

    String fixedValue = null;
    String defaultValue = null;
    boolean foundChildren = false;
    FastStringBuffer buffer;


    public AnyTypeValidator() {
    }

    /**
     * Create an AnyTypeValidator to handle schema-valid and schema-invalid elements
     * whose required type is xs:anyType.
     * @param elementDecl the element declaration against which the element is validated
     */

    public AnyTypeValidator(ElementDecl elementDecl) {
        if (elementDecl != null) {
            Value fixed = elementDecl.getFixedValue();
            if (fixed != null) {
                fixedValue = ((AtomicValue)fixed).getStringValue();
            }
            defaultValue = elementDecl.getDefaultValue();
        }
    }

    /**
     * Start of an element.
     *
     * @param nameCode      the name of the element.
     * @param typeCode      the type annotation of the element.
     * @param locationId    if store line numbers in tree
     * @param properties    additional properties of the element
     * @throws net.sf.saxon.trans.XPathException
     *          if the element is not valid in this context
     */

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        if (isInvalid()) {
            // Once this element is invalid, a child element is passed on with the xs:anyType
            // annotation and its content is skipped.
            childValidator = new SkipValidator();
            nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }
        NamePool pool = getConfiguration().getNamePool();
        // A fixed value allows only text content, so any child element breaks cvc-elt 5.2.2.1. It
        // is still passed on after reporting.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                     " cannot appear here, because the containing " + getContainingElementName() + " element has fixed content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            reportValidationError(ve, true, locationId, 1);
        }
        // Records that a child element exists, so that a default value is not inserted at end tag.
        foundChildren = true;
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Character data. For a validated element, we are only interested in it if there is
     * a fixed or default value to check.
     */

    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Text is collected only when there is a value to compare or supply. Otherwise buffer
        // stays null.
        if (fixedValue != null || defaultValue != null) {
            if (buffer == null) {
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * End of an element (a non-empty element or one with element or attribute-only content).
     * For this validator, we only need the value if we have to check it against a
     * default or fixed value. We also need to know that there is at least one child.
     */

    @Override
    public void endElement() throws XPathException {
        if (fixedValue != null) {
            if (buffer == null  || buffer.length() == 0) {
                // Empty content takes the fixed value, which is written as text through this same
                // method and so also flows downstream.
                characters(fixedValue, 0, 0);
            } else {
                // check the fixed value is present in the instance
                if (!buffer.toString().equals(fixedValue)) {
                    String message = "The content of " + getContainingElementName() +
                            " differs from the fixed value defined in the schema. Fixed value is " +
                            Err.wrap(fixedValue, Err.VALUE) + ", actual value is " + Err.wrap(buffer, Err.VALUE);
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId(), 1);
                }
            }
        }
        // A default is supplied only when there are no child elements and no text. If a fixed
        // value was already supplied above, the buffer is no longer empty, so the default is not
        // added as well.
        if (defaultValue != null && !foundChildren && !isNil()) {
            if (buffer == null || buffer.length() == 0) {
                characters(defaultValue, 0, 0);
            }
        }
        super.endElement();
    }

}
