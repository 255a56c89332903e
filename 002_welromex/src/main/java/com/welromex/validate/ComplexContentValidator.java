package com.welromex.validate;

import com.welromex.fsa.Edge;
import com.welromex.fsa.FiniteStateMachine;
import com.welromex.fsa.State;
import com.welromex.fsa.SuffixState;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * ComplexContentValidator uses a finite state machine to validate the sequence of child elements of a complex type 
 */

public class ComplexContentValidator extends AttributeValidator {

    UserComplexType type;
    boolean mixed;
    String fixedValue = null;
    String defaultValue = null;
    State state;
    boolean ignoreIgnorable;
    FastStringBuffer buffer;
    boolean foundChildren = false;

    /**
     * Create a Validator to validate content against a specified UserComplexType
     * @throws ValidationException
     */

    public ComplexContentValidator(ElementDecl declaration, UserComplexType type)
    throws ValidationException {
        // Delegating to setSchemaType means a new validator always starts in the type's initial
        // state, with the annotation and attribute group already set.
        setSchemaType(type);
        if (declaration != null) {
            defaultValue = declaration.getDefaultValue();
            try {
                Value fixed = declaration.getFixedValue();
                if (fixed != null) {
                    fixedValue = fixed.getStringValue();
                }
            } catch (XPathException err) {
                // treated as having no fixed value
            }
        }

    }

    /**
     * Set the Pipeline Configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // This flag is only set here, so setPipelineConfiguration must run before characters().
        // Otherwise whitespace in element-only content would always be passed on.
        ignoreIgnorable = (getConfiguration().getStripsWhiteSpace() != Whitespace.NONE);
    }

    /**
     * Set the type against which this is to be validated
     * @param type the schema type
     * @throws ValidationException
     */

    public void setSchemaType(UserComplexType type)
    throws ValidationException {

        this.type = type;
        mixed = type.isMixedContent();

        state = type.getInitialState();

        setAnnotation(type.getFingerprint());

        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    /**
     * Get the type against which this is to be validated
     */

    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Notify the start of an element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {

      if (isInvalid()) {
            // Once this element is invalid, children are passed on with annotation 572 and no
            // state change, so only the first error is reported against the content model.
            nextReceiver.startElement(nameCode, 572, locationId, properties);
            return;
        }

        PipelineConfiguration pipe = getPipelineConfiguration();

        NamePool pool = getNamePool();
        // Any child element breaks a fixed value, because a fixed value implies text-only content.
        // The error is reported and processing continues.
        if (fixedValue!=null) {
            String message = 
                    "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT)
                            + " cannot appear here, because the containing " +
                            getContainingElementName() +
                            " element has fixed content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            reportValidationError(ve, true, locationId);
        }
        // This is set even when the child is later rejected. A rejected child therefore still
        // stops the default value from being applied in endElement.
        foundChildren = true;

        // Check that the child element is allowed here, and if so identify its type
        // annotation and update the current state

        // Find the first transition for this element name. In the case of an "all" content model,
        // this may not be the relevant transition.
        int fingerprint = nameCode & NamePool.FP_MASK;
        // Only the first matching edge is taken. For an "all" content model this need not be the
        // relevant one, so the edge itself may refuse in makeTransition.
        Edge edge = state.getTransition(fingerprint, getConfiguration());

        if (edge==null) {
            // no transition for the current element - maybe an open content wildcard?
            // We allow this if (a) it matches the open content wildcard, and (b) either
            // we're dealing with interleaved open content, or we've reached a final state

            FiniteStateMachine machine = type.getFiniteStateMachine();
            Wildcard openContentWildcard = machine.getOpenContentWildcard();
            if (openContentWildcard != null &&
                    openContentWildcard.matches(fingerprint, true, getConfiguration())) {
                // With interleaved open content the state is left unchanged, so elements that
                // follow are still matched against the content model as if the wildcard element
                // were absent.
                if (machine.isOpenContentInterleaved()) {
                    // OK. no more to do
                    int annotation = processWildcardTerm(openContentWildcard, nameCode, locationId);
                    super.startElement(nameCode, annotation, locationId, properties);
                    return;
                } else if (state.isFinalState()) {
                    // The next state is a Suffix State, in which any number of elements will be accepted,
                    // but where only the suffix wildcard is allowed
                    state = SuffixState.getInstance();
                    int annotation = processWildcardTerm(openContentWildcard, nameCode, locationId);
                    super.startElement(nameCode, annotation, locationId, properties);
                    return;
                }
            }

            // Shallow validation of an extensible type cannot reject a child in a final state,
            // because a derived type may allow it. The state is left unchanged and no error is
            // reported.
            if (pipe.isShallowValidation() && state.isFinalState()
                    && type.iterateExtensionTypes().hasNext()) {
                // In shallow validation of an extended type, the content model may be extended
                // so we can't reject the child element as invalid.
                childValidator = new AnyTypeValidator();
                super.startElement(nameCode, 572, locationId, properties);
                return;
            }

            // No transition accepted the child element.

            CharSequence sb = state.listAllowedElements();
            String message;
            if (state instanceof SuffixState) {
                message = "The content model does not allow element " +
                        Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                        " to appear after an element that matches the suffix open content wildcard. ";
            } else {
                message = "The content model does not allow element " +
                        Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                        " to appear here" +
                        (openContentWildcard == null ? "" : " (it does not match the open content wildcard)") +
                        ". " + sb.toString();
            }
            // A containing element of -1 means no element name is known, so the prefix is omitted.
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, locationId);

            // After a rejected child the state is not advanced. Following siblings are checked
            // against the same state, which may produce further errors.
            nextReceiver.startElement(nameCode, 572, locationId, properties);
            return;
        }

        // transition to new state

        try {
            // If makeTransition throws, state keeps its previous value and the error is reported
            // with this element's name added as a prefix.
            state = edge.makeTransition(state);
        } catch (ValidationException e) {
            String message = e.getMessage();
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setSourceLocator(e.getLocator());
            ve.setConstraintReference(e.getConstraintSchemaPart(), e.getConstraintName(), e.getConstraintClauseNumber());
            reportValidationError(ve, true, locationId);
            childValidator = new SkipValidator();
        }

        // Construct a validator for the contents

        Term term = edge.getTerm();

        int annotation;

        // Shallow validation checks only this level. Children get an AnyTypeValidator and
        // annotation 572 whatever the matched term says.
        if (pipe.isShallowValidation()) {
            childValidator = new AnyTypeValidator();
            annotation = 572;
        } else if (term instanceof ElementDecl) {

            ElementDecl decl = (ElementDecl)term;
            try {
                childValidator = makeValidator(decl,
                                               nameCode,
                                               locationId,
                                               startTagBuffer,
                                               xsiType,
                                               0,
                                               pipe,
                                               getUnderlyingReceiver());
            } catch (ValidationException e) {
                String message = e.getMessage();
                if (getContainingElement() != -1) {
                    message = "In content of " + getContainingElementName() + ": " + message;
                }
                ValidationException ve = new ValidationException(message);
                ve.setSourceLocator(e.getLocator());
                ve.setConstraintReference(e.getConstraintSchemaPart(), e.getConstraintName(), e.getConstraintClauseNumber());
                reportValidationError(ve, true, locationId);
                childValidator = new SkipValidator();
            }
            // The containing element is recorded by the declaration's fingerprint rather than the
            // instance's name code, so messages name the declared element.
            childValidator.setContainingElement(decl.getFingerprint(), locationId);
            annotation = childValidator.getAnnotation();
        } else {
            // A term that is not an ElementDecl is assumed to be a Wildcard. Any other Term
            // subtype would fail this cast.
            Wildcard card = (Wildcard)term;
            annotation = processWildcardTerm(card, nameCode, locationId);
        }

        super.startElement(nameCode, annotation, locationId, properties);
    }

    protected ContentValidator getChildValidator() {

        // An invalid parent gives every child an AnyTypeValidator, matching the annotation used in
        // startElement.
        if (isInvalid()) {
            // it might have been reported as invalid, but the recovery action is the same as xs:anyType
            return new AnyTypeValidator();
        }
        return childValidator;
    }


    /**
     * Handle character data
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // Text may arrive in several calls, so it is collected in one buffer and compared with a
        // fixed or default value at endElement. The text is forwarded straight away.
        if (mixed) {
            // collect the text so it can be checked against a fixed or default value
            if (buffer==null) {
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
            nextReceiver.characters(chars, locationId, properties);
        } else if (Whitespace.isWhite(chars)) {
            // it's all whitespace: which is always allowed.
            if (!ignoreIgnorable) {
                nextReceiver.characters(chars, locationId, properties);
            }
            // otherwise, throw away ignorable whitespace
        } else {
            // Non-whitespace text in element-only content is reported and never forwarded.
            String message = "The content model for " + getContainingElementName() +
                    " does not allow character content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.3");
            reportValidationError(ve, true, locationId);
        }
    }

    public void endElement() throws XPathException {

        // The fixed-value check runs before the default check. A nil element with a fixed value
        // returns early, skipping the completeness check.
        if (fixedValue != null) {
            if (isNil()) {
                String message = "Element " + getContainingElementName() +
                        " has a fixed value so it must not be nil";
                ValidationException ve = new ValidationException(message);
                reportValidationError(ve, true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;
            }
            if (buffer == null || buffer.length() == 0) {
                // Empty content takes the fixed value, injected through characters(). When the
                // type is mixed this also fills the buffer.
                characters(fixedValue, 0, 0);
            } else if (!buffer.toString().equals(fixedValue)) {
                String message = "The content of " + getContainingElementName() +
                        " differs from the fixed value defined in the schema. Fixed value is " +
                        Err.wrap(fixedValue, Err.VALUE) +
                        ", actual value is " +
                        Err.wrap(buffer, Err.VALUE);
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }

        if (defaultValue != null) {
            // apply default value if there is no content
            if (!foundChildren && (buffer == null || buffer.length() == 0)) {
                characters(defaultValue, 0, 0);
            }
        }
        // Nil elements and elements already reported invalid are exempt from the "incomplete"
        // error, which avoids a second report.
        if (!state.isFinalState() && !isNil() && !isInvalid()) {
            String message = "The content of " +
                    getContainingElementName() + " is incomplete. " +
                    state.listAllowedElements();
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, getContainingElementLocationId());
        }
        nextReceiver.endElement();
    }

}
