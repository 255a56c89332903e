/*
 * Validates the attributes of an element against a set of declared attribute uses and an optional
 * attribute wildcard, while passing every attribute, namespace and content event on to
 * nextReceiver. setAttributeGroup must run before the attribute events: it fills the declaration
 * map, the counter map and the found array that attribute marks and startContent reads. When
 * startContent arrives, the class reports missing required attributes and emits default or fixed
 * values for absent ones. An xsi:nil attribute sets the nil flag, which startElement and
 * characters then check. processWildcardTerm picks and stores a childValidator for an element that
 * matched a wildcard in the content model.
 */
package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Abstract superclass for validators of elements that allow attributes
 */

public abstract class AttributeValidator extends ContentValidator {

    /**
     * Keyed by attribute fingerprint. It stays null until setAttributeGroup gets a non-null group,
     * and while it is null both attribute and startContent skip all declared-attribute handling.
     */
    private IntHashMap<AttributeUse> declaredAttributes;       // the declared attributes of the containing element, including inherited ones
    /**
     * Gives each declared fingerprint a slot index in found. For an absent key, get returns
     * getDefaultValue(), which attribute tests before it indexes found.
     */
    private IntToIntMap attributeCounterMap;    // maps the fingerprint of the attributes to their index-number within the counter array
    /**
     * A flag is set in attribute when a declared attribute is seen, and read in startContent to
     * decide which attributes are missing.
     */
    private boolean[] found;                    // indicates whether each possible attribute has been found
    /**
     * When this is null, an attribute with no usable declaration is accepted only if it is one of
     * the implicitly allowed schema-instance attributes.
     */
    private AttributeWildcard attributeWildcard = null;     // the attribute wildcard (if there is one)
    /**
     * Counts only attributes whose declared type has the ID built-in base.
     */
    private int idAttributes = 0;   // temporary count of ID attributes present on the element
    /**
     * Set by processWildcardTerm for an element matched by a wildcard term, so callers can read it
     * after that method returns.
     */
    ContentValidator childValidator;

    /**
     * Set the attribute group, containing the attribute declarations. The attribute group includes the inherited
     * attribute declarations.
     * <p/>
     *
     * @param attributeGroup the declarations and uses of the attributes
     * @throws ValidationException if a reference to a component needs to be resolved and the component
     *                             is not found
     */

    public void setAttributeGroup(AttributeGroupDecl attributeGroup) throws ValidationException {
        // getAttributeWildcard may fail to resolve a reference, and that failure is rethrown below
        // as a ValidationException.
        try {
            // A null group leaves every field unchanged, so with the initial nulls the element has
            // no declared attributes and no wildcard.
            if (attributeGroup != null) {
                attributeWildcard = attributeGroup.getAttributeWildcard(null);
                declaredAttributes = attributeGroup.getDeclaredAttributes();
                attributeCounterMap = attributeGroup.getCounterMap();
                // One flag per counter-map entry, so every index the map hands out has a slot.
                found = new boolean[attributeCounterMap.size()];
            }
        } catch (UnresolvedReferenceException e) {
            throw new ValidationException(e);
        }
    }

    /**
     * Notify an attribute. This is notified after startElement, and before startContent, for each
     * attribute present (including namespace attributes)
     */

    @Override
    public void attribute(int nameCode, int typeCode, CharSequence value,
                          int locationId, int properties) throws XPathException {

        // The mask keeps the low 20 bits of the name code, the fingerprint used as the map key.
        // For example, 0x00300123 masks to 0x00123.
        final int fingerprint = nameCode & 0xfffff;
        // Stays as the supplied type code unless a declared type validates the value, at which
        // point it becomes that type's fingerprint.
        int annotation = typeCode;

        // The actions we need on an attribute are:
        // (a) to check that it is permitted - whether the attribute wildcard allows it or not.
        // (b) to find an attribute declaration if one is available

        final AttributeUse use =
                (declaredAttributes == null ? null : declaredAttributes.get(fingerprint));
        // Stays null when the attribute is undeclared and either the wildcard skips it or no
        // global declaration exists. In that case the value is not checked.
        AttributeDecl decl = null;

        // A prohibited use is treated like an undeclared attribute, so only the implicit xsi
        // allowance or the wildcard can admit it.
        if (use == null || use.isProhibited()) {

            boolean implicitlyAllowed = false;
            // The URI is needed only to recognise attributes in the schema-instance namespace.
            String uri = getNamePool().getURI(nameCode);

            // allow the xsi: attributes to appear

            if (uri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
                // Four fingerprints in this namespace bypass the wildcard. Of these, only the
                // xsi:nil case runs extra checks.
                if (fingerprint == 641) {
                    implicitlyAllowed = true;
                } else if (fingerprint == 642) {
                    // xsi:nil
                    if (getNillability() == 2) {
                        String message = "The element is not nillable, so xsi:nil must not be present";
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-elt", "3.1");
                        this.reportValidationError(ve, true, locationId);
                    }
                    // The value is trimmed, so " true " also counts. Any other value, such as
                    // "false" or "0", leaves nil unchanged.
                    String b = Whitespace.trim(value.toString());
                    if (getNillability() == NIL_ALLOWED && (b.equals("true") || b.equals("1"))) {
                        nil = true;
                    }
                    implicitlyAllowed = true;
                } else if (fingerprint == 643) {
                    implicitlyAllowed = true;
                } else if (fingerprint == 644) {
                    implicitlyAllowed = true;
                }
            }

            // An attribute that is undeclared and not implicitly allowed must match the wildcard,
            // or else an error is reported.
            if (!implicitlyAllowed) {

                if (attributeWildcard != null) {
                    // A non-match is reported with the wildcard's own explanation. The code then
                    // goes on to the processContents lookup below anyway.
                    if (!attributeWildcard.getWildcard().matches(fingerprint, false, getConfiguration())) {

                        String reason = attributeWildcard.getWildcard().reasonForNonMatch(fingerprint, false, getConfiguration());
                        String message =
                                "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                        " is not allowed on " + getContainingElementName() + ". " + reason;

                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                        this.reportValidationError(ve, false, locationId);
                    }

                    // This runs whether or not the wildcard matched, so a declaration may still be
                    // found and applied to the value.
                    final String process = attributeWildcard.getWildcard().getProcessContents();
                    if (!process.equals("skip")) {
                        // Looks up a global attribute declaration by fingerprint. Under "lax", a
                        // missing declaration is silent and the value is passed on unvalidated.
                        decl = (AttributeDecl) getConfiguration().getAttributeDeclaration(nameCode & 0xFFFFF);
                        if (decl == null && process.equals("strict")) {
                            String message =
                                    "The <xs:anyAttribute> that matches attribute " + Err.wrap(
                                            getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                            " requires strict validation, but no attribute declaration is available";
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-wildcard", "2");
                            this.reportValidationError(ve, false, locationId);
                        }
                        // otherwise there is no attribute type information available for lax validation
                    }
                } else {
                    // With no wildcard, an undeclared attribute is reported with the second
                    // argument true, unlike the wildcard mismatch above.
                    String message =
                            "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                    " is not allowed on " + getContainingElementName();
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "3");
                    this.reportValidationError(ve, true, locationId);
                }
            }
        } else {
            // For a declared use, the target declaration supplies the simple type used for
            // validation below.
            decl = (AttributeDecl) use.getTarget();

            // Mark that the attribute has been found, for later defaulting
            int counter = attributeCounterMap.get(fingerprint);
            // This guard skips marking when the fingerprint has no counter slot, so the map's
            // default value never indexes found.
            if (counter != attributeCounterMap.getDefaultValue()) {
                found[counter] = true;
            }
        }

        if (decl != null) {
            SimpleType type = decl.getSimpleType();

            // Count occurrences of ID attributes
            if (type.getBuiltInBaseType().getFingerprint() == 560) {
                // The error is raised only when the count reaches exactly 2, so a third or later
                // ID attribute adds no further report.
                idAttributes++;
                if (idAttributes == 2) {
                    String message = "Element has more than one ID attribute";
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "5");
                    this.reportValidationError(ve, false, locationId);
                }
            }

            // Validate the value

            ValidationFailure err = type.validateContent(value, getNamespaceResolver(),
                    getConfiguration().getNameChecker());
            // For an invalid value, the message is prefixed with element/@attribute. The
            // annotation keeps the supplied type code, and the fixed-value test is skipped.
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                this.reportValidationError(
                        err.makeException("Validating " + getNamePool().getDisplayName(getContainingElement())
                                + "/@" + getNamePool().getDisplayName(nameCode)
                                + ": "), false, locationId);
            } else {
                if (type instanceof UserAtomicType) {
                    // For a user atomic type, the forwarded value is replaced with the type's
                    // shared instance for that string.
                    value = ((UserAtomicType) type).getSharedInstance(value.toString());
                }
                annotation = type.getFingerprint();

                // If there is a fixed value constraint, check that the supplied value matches the fixed value

                boolean matchesFixed;
                // An attribute matched through a declared use is tested against the use's fixed
                // value. One admitted by the wildcard is tested against the global declaration's.
                if (use != null) {
                    matchesFixed = use.testFixedValue(value, getNamespaceResolver());
                } else {
                    matchesFixed = decl.testFixedValue(value, getNamespaceResolver());
                }
                if (!matchesFixed) {
                    String s;
                    Value fixed;
                    if (use != null) {
                        fixed = use.getUnderlyingFixedValue();

                    } else {
                        fixed = decl.getFixedValue();
                    }
                    // A fixed value that is not atomic leaves the message without a quoted value.
                    s = fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "";

                    String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                            " of attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                            " does not match the required fixed value " +
                            s;
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    this.reportValidationError(ve, false, locationId);
                }
            }

        }

        // Every attribute is forwarded, including invalid and undeclared ones. Only the annotation
        // and possibly the value object differ from what was received.
        nextReceiver.attribute(nameCode, annotation, value, locationId, properties);
    }


    /**
     * Notify the start of an element.
     */

    @Override
    public void startElement(int nameCode, int typeCode,
                             int locationId, int properties) throws XPathException {
        // idAttributes is reset here, in startElement, not in startContent.
        idAttributes = 0;          // reset the count of ID attributes
        // nil was set by an xsi:nil attribute, and with it set any child element is reported.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            this.reportValidationError(ve, true, locationId);
        }
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Notify the end of the attributes and the start of content. Take this
     * opportunity to fix up any default or fixed values for absent attributes
     */

    @Override
    public final void startContent() throws XPathException {
        final PipelineConfiguration pipe = getPipelineConfiguration();
        // Under shallow validation, neither missing-attribute checks, defaulting nor
        // pending-message comments happen.
        if (pipe.isShallowValidation()) {
            nextReceiver.startContent();
            return;
        }

        // supply fixed and default values where necessary
        if (declaredAttributes != null) {
            // Walks every declared key, and uses found to tell which of them were absent from the
            // start tag.
            IntIterator iter2 = declaredAttributes.keyIterator();
            while (iter2.hasNext()) {
                int key = iter2.next();
                int counter = attributeCounterMap.get(key);
                if (!found[counter]) {
                    // attribute is missing
                    AttributeUse use = declaredAttributes.get(key);
                    // A missing required attribute is reported at the element's location, because
                    // there is no attribute location to use.
                    if (use.isRequired()) {
                        String name = getNamePool().getDisplayName(key);
                        String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE)
                                + " is missing";
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "4");
                        this.reportValidationError(ve, true, getContainingElementLocationId());
                    } else if (pipe.isExpandAttributeDefaults()) {
                        // A default value is preferred. The fixed value is used only when no
                        // default exists, and if neither exists nothing is added.
                        String value = use.getUnderlyingDefaultValue();
                        if (value == null) {
                            Value fixed = use.getUnderlyingFixedValue();
                            value = (fixed == null ? null : fixed.getStringValue());
                        }
                        if (value != null) {
                            // A namespace-sensitive default is checked against this element's
                            // in-scope namespaces, since a prefix in the default may not be bound
                            // here.
                            if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                // check the value is valid in this namespace context
                                ValidationFailure err = use.getAttributeDeclaration().getSimpleType().validateContent(value,
                                        getNamespaceResolver(), getConfiguration().getNameChecker());
                                if (err != null) {
                                    String message = "The namespace-sensitive default value is invalid in the namespace context where it is being used";
                                    ValidationException ve = new ValidationException(message);
                                    this.reportValidationError(ve, true, getContainingElementLocationId());
                                }
                            }
                            // Create a namespace node if necessary and fix up the namecode
                            NamePool pool = getNamePool();
                            String uri = pool.getURI(key);
                            // An attribute in no namespace keeps its name code. A namespaced one
                            // needs a prefix bound to its URI on this element.
                            if (uri.length() != 0) {
                                NamespaceResolver resolver = getNamespaceResolver();
                                Iterator<String> iter = resolver.iteratePrefixes();
                                String prefix = null;
                                while (iter.hasNext()) {
                                    String p = iter.next();
                                    // The empty prefix is skipped because an unprefixed attribute
                                    // is in no namespace, so it cannot carry this URI.
                                    if (p.length() != 0) {
                                        if (uri.equals(resolver.getURIForPrefix(p, false))) {
                                            prefix = p;
                                            break;
                                        }
                                    }
                                }
                                // If no bound prefix fits, the code starts from the pool's prefix
                                // or a suggested one and appends "1" until the prefix is unbound
                                // or bound to the same URI. For example, "ns" bound elsewhere
                                // becomes "ns1", then "ns11". The new binding is then sent as a
                                // namespace event.
                                if (prefix == null) {
                                    prefix = pool.getPrefix(key);
                                    if (prefix.length() == 0) {
                                        prefix = pool.suggestPrefixForURI(uri);
                                    }
                                    while (true) {
                                        String u = getNamespaceResolver().getURIForPrefix(prefix, false);
                                        if (u == null || u.equals(uri)) {
                                            break;
                                        }
                                        prefix = prefix + "1";
                                    }
                                    int nscode = pool.allocateNamespaceCode(prefix, uri);
                                    nextReceiver.namespace(nscode, 0);
                                }
                                // The name code is reallocated with the chosen prefix, so the
                                // emitted attribute matches the namespace that was declared.
                                key = pool.allocate(prefix, uri,
                                        pool.getLocalName(key));
                            }

                            // we do no more validation, on the assumption that the supplied default is schema-valid
                            nextReceiver.attribute(key,
                                    use.getAttributeDeclaration().getSimpleType().getFingerprint(),
                                    value, 0, 8);

                        }
                    }
                }
            }
        }

        // Forwarded only after any defaulted attributes and namespaces, since those must all come
        // before content.
        nextReceiver.startContent();

        // Pending messages are written as comments right after startContent, so they appear as the
        // first children of the invalid element.
        if (isInvalid()) {
            if (pendingMessages != null) {
                for (int m = 0; m < pendingMessages.size(); m++) {
                    nextReceiver.comment(pendingMessages.get(m), 0, 0);
                }
            }
        }
    }


    /**
     * Notify a character event, representing a chunk of character data within element content. This event
     * is notified even if the region of text is all whitespace.
     */

    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace-only text is still allowed under xsi:nil. Only non-white characters are
        // reported.
        if (nil) {
            if (!Whitespace.isWhite(chars)) {
                String message = "No character content is allowed when xsi:nil is true";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.1");
                this.reportValidationError(ve, true, locationId);
            }
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Process a wildcard term in a content model
     *
     * @param card       the wildcard term in the schema
     * @param nameCode   the element name
     * @param locationId location of the contruct being validated
     * @return the annotation (type code) identified for the content
     * @throws XPathException if validation fails
     */

    protected int processWildcardTerm(Wildcard card, int nameCode, int locationId) throws XPathException {
        // Each branch below sets both annotation and childValidator, except the strict early
        // return, which sets neither.
        int annotation;
        final int fingerprint = nameCode & 0xfffff;
        Configuration config = getConfiguration();
        final PipelineConfiguration pipe = getPipelineConfiguration();
        NamePool pool = getNamePool();
        // The wildcard's processContents string selects the strict, lax or skip path.
        String mode = card.getProcessContents();
        if (mode.equals("strict")) {
            // Looks up a global element declaration by fingerprint.
            ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fingerprint);
            if (decl == null) {
                // When there is neither a declaration nor an xsi:type, the method returns at once,
                // leaving childValidator untouched and skipping the context-determined type check.
                if (xsiType == null) {
                    // element is not declared; report an error
                    String message = "No element declaration found for element " +
                            Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT);
                    // The "In content of" prefix is added only when a containing element is set.
                    if (getContainingElement() != -1) {
                        message = "In content of " + getContainingElementName() + ": " + message;
                    }
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-wildcard", "2");
                    this.reportValidationError(ve, true, locationId);
                    return 572;
                } else {
                    // use the xsi:type attribute to identify a type; if that type is invalid, so be it
                    childValidator = makeValidator(null, nameCode, locationId, startTagBuffer,
                            xsiType, 0, pipe, getUnderlyingReceiver());
                }
            } else {
                try {
                    childValidator = makeValidator(decl, nameCode, locationId, startTagBuffer,
                            xsiType, 0, pipe, getUnderlyingReceiver());
                } catch (ValidationException e) {
                    reportValidationError(e, true, locationId);
                    // If building the validator fails, the error is reported and a SkipValidator
                    // takes over, wired to the same receiver so events still flow.
                    childValidator = new SkipValidator();
                    childValidator.setUnderlyingReceiver(getUnderlyingReceiver());
                }
            }
            // The child validator's containing element is the wildcard-matched element itself.
            childValidator.setContainingElement(fingerprint, locationId);
            annotation = childValidator.getAnnotation();
        } else if (mode.equals("lax")) {
            ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fingerprint);
            if (decl == null) {
                if (xsiType != null) {
                    childValidator = makeValidator(null, nameCode, locationId, startTagBuffer, xsiType,
                            0, pipe, getUnderlyingReceiver());
                    annotation = childValidator.getAnnotation();
                } else {
                    // With no declaration and no xsi:type under lax, a LaxValidator is configured
                    // by hand with the pipeline, the containing element and the receiver.
                    childValidator = new LaxValidator();
                    childValidator.setPipelineConfiguration(getPipelineConfiguration());
                    childValidator.setContainingElement(fingerprint, locationId);
                    childValidator.setUnderlyingReceiver(getUnderlyingReceiver());
                    annotation = 572;
                }
            } else {
                try {
                    childValidator = makeValidator(decl, nameCode, locationId, startTagBuffer,
                            xsiType, 0, pipe, getUnderlyingReceiver());
                } catch (ValidationException e) {
                    // The failure is re-reported with the containing-element prefix when there is
                    // one, and keeps the original constraint reference.
                    String message = e.getMessage();
                    if (getContainingElement() != -1) {
                        message = "In content of " + getContainingElementName() + ": " + message;
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(e);
                        this.reportValidationError(ve, true, locationId);
                    } else {
                        this.reportValidationError(e, true, locationId);
                    }
                    childValidator = new SkipValidator();
                }
                childValidator.setContainingElement(fingerprint, locationId);
                annotation = childValidator.getAnnotation();
            }
        } else {
            // no validation requested
            annotation = 572;
            // Under skip, no declaration is consulted at all.
            childValidator = new SkipValidator();
        }

        // check the context-determined type, if applicable

        if (!(childValidator instanceof SkipValidator)) {
            // The cast requires this validator's schema type to be a UserComplexType.
            UserComplexType containingType = (UserComplexType) getSchemaType();
            if (containingType.getLanguageVersion() == Configuration.XSD10) {
                // context-determined types are XSD 1.1 only
            } else {
                SchemaType contextDeterminedType = containingType.getContextDeterminedTypeForElement(fingerprint);
                SchemaType governingType = childValidator.getSchemaType();

                // The check runs only when both types are known. The governing type must be
                // validly derived from the context-determined type, or else an error is reported.
                if (contextDeterminedType != null && governingType != null) {
                    try {
                        config.checkTypeDerivationIsOK(governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        String message = "The governing type (" + governingType.getDescription() +
                                ") of the " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                                " element which matches against a wildcard is not substitutable for the " +
                                "context-determined type of the element particle named " +
                                pool.getDisplayName(nameCode) + " within the content model of type " +
                                containingType.getDescription() +
                                ". " + err.getMessage();
                        ValidationException verr = new ValidationException(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        reportValidationError(verr, true, locationId);
                    }
                }
            }
        }

        return annotation;
    }

}
