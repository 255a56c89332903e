/*
 * Validates the child elements of an element whose type has element or mixed content by running
 * them through the type's finite state machine, one start tag at a time. setSchemaType fixes the
 * type and starting state. Each child start tag looks up an edge keyed by name fingerprint,
 * advances the state, and builds a child validator from the edge's term, an element declaration or
 * a wildcard, whose annotation goes downstream. Open content wildcards are tried only when no edge
 * matches. Text is buffered only for mixed content, and endElement uses that buffer to check a
 * fixed value, supply a default, and report content that stops in a non-final state.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;
import com.welromex.schema.fsa.Edge;
import com.welromex.schema.fsa.FiniteStateMachine;
import com.welromex.schema.fsa.State;
import com.welromex.schema.fsa.SuffixState;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * This class handles validation of an element whose content is a complex type that permits elements conforming
 * to a content model. Specifically, it checks that the sequence of element events constitutes a word belonging
 * to the regular language defined by the complex type, using a finite state automaton to check.
 */
public class ComplexContentValidator extends AttributeValidator {

    UserComplexType type;
    boolean mixed;
    String fixedValue = null;
    String defaultValue = null;
    /**
     * Current automaton state, starting at the type's initial state and advanced on each accepted
     * child; it is replaced by the suffix state once suffix open content is entered.
     */
    State state;
    /**
     * When true, whitespace-only text in element-only content is dropped instead of forwarded.
     */
    boolean ignoreIgnorable;
    /**
     * Created lazily on the first text in mixed content, so it stays null otherwise; endElement
     * treats null the same as empty.
     */
    FastStringBuffer buffer;
    /**
     * Set by any child start tag that gets past the invalidity check, even one that is then
     * rejected; endElement applies the default value only while this stays false.
     */
    boolean foundChildren = false;

    public ComplexContentValidator(ElementDecl decl, UserComplexType type)
            throws ValidationException {
        // Called first so that the state, annotation and attribute group are ready. If reading the
        // fixed value throws, fixedValue stays null and no fixed-content check is made.
        this.setSchemaType(type);
        if (decl != null) {
            defaultValue = decl.getDefaultValue();
            try {
                Value fixed = decl.getFixedValue();
                if (fixed != null) {
                    fixedValue = fixed.getStringValue();
                }
            } catch (XPathException err) {
                // no action
            }
        }
    }

    /**
     * Set the pipeline configuration.
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // True for any whitespace-stripping mode other than NONE.
        ignoreIgnorable = getConfiguration().getStripsWhiteSpace() != Whitespace.NONE;
    }

    /**
     * Set the complex type that controls validation
     *
     * @param type the complex type
     */

    public void setSchemaType(UserComplexType type) throws ValidationException {
        this.type = type;
        mixed = type.isMixedContent();
        // Calling setSchemaType again therefore restarts matching at the initial state.
        state = type.getInitialState();
        setAnnotation(type.getFingerprint());
        setAttributeGroup(type.getCombinedAttributeGroup());
    }


    /**
     * Get the schema type used for validation.
     */

    public SchemaType getSchemaType() {
        return type;
    }


    /**
     * Notify an element
     *
     * @param nameCode identifies the element name
     * @throws XPathException if a validation error is reported
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {

        // Once invalidity exceeds 1, children pass through annotated as xs:anyType, with no
        // content-model checks and no state change.
        if (getInvalidity() > 1) {
            // if the element is invalid we keep quiet
            nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }

        final PipelineConfiguration pipe = getPipelineConfiguration();
        final NamePool pool = getNamePool();

        // A declared fixed value means the content must be text only, so any child element is
        // reported here, and matching then continues as normal.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT)
                    + " cannot appear here, because the containing " + getContainingElementName()
                    + " element has fixed content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            reportValidationError(ve, true, locationId, 2);
        }

        foundChildren = true;
        // The mask keeps only the name part of the name code, so the transition lookup ignores the
        // prefix.
        int fingerprint = nameCode & NamePool.FP_MASK;

        Edge edge = state.getTransition(fingerprint, type);
        if (edge == null) {

            FiniteStateMachine fsa = type.getFiniteStateMachine();
            Wildcard openContent = fsa.getOpenContentWildcard();
            if (openContent != null && openContent.matches(fingerprint, true, getConfiguration(), type)) {
                // Interleaved open content accepts the element at any point and leaves the state
                // unchanged, so the next child is matched from the same state.
                if (fsa.isOpenContentInterleaved()) {
                    // treat it as if it matched an interleaved wildcard
                    int actualType = processWildcardTerm(openContent, nameCode, locationId);
                    super.startElement(nameCode, actualType, locationId, properties);
                    return;
                }
                // Suffix open content is allowed only once the model could end. After the switch,
                // later children are matched by the suffix state, and those that fail get the
                // message built below.
                if (state.isFinalState()) {
                    // switch to "suffix" model with matching rules for the wildcard
                    state = SuffixState.getInstance();
                    // process the open content wildcard as if explicitly interleaved
                    int actualType = processWildcardTerm(openContent, nameCode, locationId);
                    super.startElement(nameCode, actualType, locationId, properties);
                    return;
                }
            }
            CharSequence allowed = state.listAllowedElements();

            String message;
            if (state instanceof SuffixState) {
                message = "The content model does not allow element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + 
                		" to appear after an element that matches the suffix open content wildcard. ";
            } else {
                message = "The content model does not allow element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + 
                		" to appear here" + (openContent == null ? "" : " (it does not match the open content wildcard)") + ". " + allowed.toString();
            }
            // A value of -1 means the containing element is unknown, so the prefix is omitted.
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, locationId, 2);
            // The element is forwarded as xs:anyType and the state is unchanged, so its next
            // sibling is matched from the same point.
            nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }

        try {
            // makeTransition may reject the step. The message is rewrapped with the containing
            // element's name while keeping the locator and constraint reference. Because the
            // assignment does not happen, the state keeps its old value.
            state = edge.makeTransition(state);
        } catch (ValidationException e) {

            String message = e.getMessage();
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setSourceLocator(e.getLocator());
            ve.setConstraintReference(e.getConstraintSchemaPart(), e.getConstraintName(), e.getConstraintClauseNumber());
            reportValidationError(ve, true, locationId, 2);
            childValidator = new SkipValidator();
        }

        Term term = edge.getTerm();


        int actualType;
        // For a declared element, makeValidator picks the validator from the declaration, the
        // xsi:type and the start tag buffer. That validator's annotation becomes the child's type
        // annotation, including the annotation of the SkipValidator used when creation fails.
        if (term instanceof ElementDecl) {
            ElementDecl decl = (ElementDecl) term;

            try {
                childValidator = makeValidator(decl, nameCode, locationId, getStartTagBuffer(),
                        xsiType, Validation.DEFAULT, pipe, getUnderlyingReceiver());
            } catch (ValidationException e) {

                String message = e.getMessage();
                if (getContainingElement() != -1) {
                    message = "In content of " + getContainingElementName() + ": " + message;
                }
                ValidationException ve = new ValidationException(message);
                ve.setSourceLocator(e.getLocator());
                ve.setConstraintReference(e.getConstraintSchemaPart(), e.getConstraintName(), e.getConstraintClauseNumber());
                reportValidationError(ve, true, locationId, 2);
                childValidator = new SkipValidator();

            }

            // Records the declaration's name so that the child's error messages can name it.
            childValidator.setContainingElement(decl.getFingerprint(), locationId);
            actualType = childValidator.getAnnotation();

        } else {

            // Not an element declaration, so there must be a wildcard to match

            Wildcard wildcard = (Wildcard) term;
            // The wildcard's processing mode decides the annotation through processWildcardTerm.
            actualType = processWildcardTerm(wildcard, nameCode, locationId);
        }

        // The superclass passes the child's element declaration to a ConstraintChecker, if one is
        // next in the pipeline, before forwarding the start tag.
        super.startElement(nameCode, actualType, locationId, properties);
    }

    /**
     * The superclass calls this to find the child's element declaration. While this element is
     * invalid, a fresh AnyTypeValidator is returned instead of the last child validator.
     */
    protected ContentValidator getChildValidator() {
        if (getInvalidity() > 1) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }

    /**
     * For example, "  \n" in element-only content is forwarded unless stripping is on, while "abc"
     * in element-only content is reported and not forwarded.
     */
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (mixed) {
            if (buffer == null) {
                buffer = new FastStringBuffer(chars.length());
            }
            // The buffer gathers every chunk, including text between child elements, so the
            // fixed-value comparison sees the whole content.
            buffer.append(chars);
            nextReceiver.characters(chars, locationId, properties);
        } else if (Whitespace.isWhite(chars)) {
            if (!ignoreIgnorable) {
                nextReceiver.characters(chars, locationId, properties);
            }
        } else {
            String message = "The content model for " + getContainingElementName() + " does not allow character content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.3");
            reportValidationError(ve, true, locationId, 1);
        }
    }

    /**
     * End of the element: we report an error if it is not in a final state
     */

    public void endElement() throws XPathException {

        // Check fixed element content

        if (fixedValue != null) {
            // A nilled element with a fixed value is reported, and the element ends at once
            // without the completeness check.
            if (isNil()) {
                String message = "Element " + getContainingElementName() + " has a fixed value so it must not be nil";
                ValidationException ve = new ValidationException(message);
                reportValidationError(ve, true, getContainingElementLocationId(), 1);
                nextReceiver.endElement();
                return;
            }
            // Empty content takes the fixed value, which is fed through characters so it gets the
            // same mixed or whitespace handling as real text.
            if (buffer == null || buffer.length() == 0) {
                characters(fixedValue, 0, 0);
            } else {
                // The comparison is an exact string match: fixed "a" against content " a" is
                // reported as different.
                if (!buffer.toString().equals(fixedValue)) {
                    String message = "The content of " + getContainingElementName() + " differs from the fixed value defined in the schema. " +
                            "Fixed value is " + Err.wrap(fixedValue, Err.VALUE) +
                            ", actual value is " + Err.wrap(buffer, Err.VALUE);
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId(), 1);
                }
            }
        }

        // The default is applied only when there were no child elements and no buffered text.
        if (defaultValue != null && !foundChildren) {
            if (buffer == null || buffer.length() == 0) {
                characters(defaultValue, 0, 0);
            }
        }
        // Nilled or already invalid elements skip this check. The list shows which elements could
        // still have followed in the current state.
        if (!state.isFinalState() && !isNil() && !isInvalid()) {
            CharSequence list = state.listAllowedElements();
            String message = "The content of " + getContainingElementName() + " is incomplete. " + list;
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, getContainingElementLocationId(), 1);
        }
        nextReceiver.endElement();
    }

}
