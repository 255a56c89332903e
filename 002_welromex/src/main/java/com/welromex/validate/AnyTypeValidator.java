package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * This complex type validator implements the built-in type xs:anyType, which accepts any content without validation,
 * except that a fixed or default value from the element declaration is applied.
 */

public class AnyTypeValidator extends LaxValidator {

    String fixedValue = null;
    String defaultValue = null;
    boolean foundChildren = false;
    FastStringBuffer buffer;

    /**
     * Constructor
     */

    public AnyTypeValidator() {
    }

    /**
     * Constructor for use when the element declaration may define a fixed or default value
     *
     * @param elementDecl the element declaration, or null if not known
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
     * Process the start of a child element, which is not allowed if the content is fixed
     *
     * @throws net.sf.saxon.trans.XPathException if validation fails
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // After an earlier error, descendants are passed through without validation and annotated
        // 572.
        if (isInvalid()) {
            childValidator = new SkipValidator();
            nextReceiver.startElement(nameCode, 572, locationId, properties);
            return;
        }

        NamePool pool = getConfiguration().getNamePool();
        // An element with a fixed value may hold text only. The child is still passed on after the
        // report, so that processing can continue.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                                  " cannot appear here, because the containing " + getContainingElementName() +
                                  " element has fixed content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            reportValidationError(ve, true, locationId);
        }

        foundChildren = true;
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Receive character data, saving it if the element has a fixed or default value
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Text is collected only when it will be compared with a fixed value or tested for
        // emptiness.
        if (fixedValue != null || defaultValue != null) {
            if (buffer == null) {
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * Check that the fixed value requirements have been met, and supply the fixed or default
     * value if the element is empty. Then pass the final event on to the next receiver
     */

    public void endElement() throws XPathException {
        if (fixedValue != null) {
            // An empty element receives the fixed value as its content. Because of this, the
            // comparison against the fixed value below runs only when there is real text.
            if (buffer == null || buffer.length() == 0) {
                // Going through characters() records the supplied value in the buffer before it is
                // passed on.
                characters(fixedValue, 0, 0);
            } else {
                // The fixed value is compared as exact characters, with no whitespace
                // normalization.
                if (!buffer.toString().equals(fixedValue)) {
                    String message = "The content of " + getContainingElementName()
                            + " differs from the fixed value defined in the schema. Fixed value is "
                            + Err.wrap(fixedValue, Err.VALUE)
                            + ", actual value is "
                            + Err.wrap(buffer, Err.VALUE);
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // The default value is supplied only when the element had no child elements and no text.
        if (defaultValue != null && !foundChildren && !isNil() && (buffer == null || buffer.length() == 0)) {
            characters(defaultValue, 0, 0);
        }
        super.endElement();
    }
}
