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
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.expr.sort.IntToIntMap;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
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
* Abstract class for validators that handle attributes, handling the common processing of
* attributes. As well as this there is logic for handling the EXPAND_ATTRIBUTE_DEFAULTS option:
 * this requires that default values of attributes should be expanded into an element when it
 * is constructed.
*/

public abstract class AttributeValidator extends ContentValidator {

    /**
     * This is null until setAttributeGroup receives a non-null group; attributeCounterMap and
     * found are set in the same step, so one null check covers all three.
     */
    private IntHashMap<AttributeUse> declaredAttributes;
    // a map from attribute fingerprint to AttributeUse

    private IntToIntMap attributeCounterMap; // a map from attribute fingerprint to an integer in the range [0..N-1]
    /**
     * Indexed by the counter from attributeCounterMap, so its length equals the map's size; it is
     * set in attribute() and read in startContent() to find declared attributes that never
     * appeared.
     */
    private boolean[] found;  // an array containing one boolean for each declared attribute, indicating whether that attribute has been found

    private AttributeWildcard attributeWildcard = null;
    /**
     * Counts attributes whose type is based on xs:ID; a second one is an error only under XSD 1.0.
     */
    private int idAttributes = 0;

    ContentValidator childValidator;
    /**
     * This is set only when the attribute had a declaration, so after an undeclared attribute it
     * still holds the type of an earlier one.
     */
    SimpleType latestAttributeType = null;


    /**
     * Set the attribute group, (which defines the attributes that are allowed during validation)
     * @param attributeGroup the set of declared attributes that apply to the element to be validated
     * @throws ValidationException if an error occurs
     */
    public void setAttributeGroup(AttributeGroupDecl attributeGroup) throws ValidationException {

        // An unresolved reference in the group is rethrown as a ValidationException, so callers
        // handle a single exception type. A null group changes no fields.
        try {
            if (attributeGroup != null) {
                attributeWildcard = attributeGroup.getAttributeWildcard(null);
                declaredAttributes = attributeGroup.getDeclaredAttributes();
                attributeCounterMap = attributeGroup.getCounterMap();
                // All flags start false, so no declared attribute counts as found yet.
                found = new boolean[attributeCounterMap.size()];
            }
        } catch (UnresolvedReferenceException e) {
            throw new ValidationException(e);
        }
    }

    /**
    * Receive notification of an attribute: validate it and pass it on
    */

    @Override
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {

        // first check that the attribute is declared in the schema

        int fingerprint = nameCode & NamePool.FP_MASK;

        // This stays as the incoming type code unless the value validates against a declaration,
        // so undeclared or invalid attributes keep their original annotation.
        int annotation = typeCode;

        // find if the attribute is declared in this content model
        AttributeUse use = (declaredAttributes == null ? null : (AttributeUse)declaredAttributes.get(fingerprint));

        // find the attribute declaration if there is one
        AttributeDecl decl = null;
        // A prohibited use is handled like an undeclared attribute: it is accepted only as one of
        // the xsi attributes or through the wildcard.
        if (use==null || use.isProhibited()) {
            // no validation against a specific attribute declaration is required
            boolean implicitlyAllowed = false;

            // allow xsi:type, xsi:nil etc to be present and to pass unchecked
            String uri = getNamePool().getURI(nameCode);
            // These xsi attributes are accepted whatever the wildcard allows, and they are never
            // checked against a declaration, so they get no type annotation.
            if (uri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
                if (fingerprint == StandardNames.XSI_TYPE) {
                    // xsi:type
                    implicitlyAllowed = true;
                } else if (fingerprint == StandardNames.XSI_NIL) {
                    // xsi:nil
                    if (getNillability() == 2) {
                        String message = "The element is not nillable, so xsi:nil must not be present";
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-elt", "3.1");
                        reportValidationError(ve, true, locationId, 1);
                    }
                    // Surrounding whitespace is ignored, so " true " and "1" both set nil, but
                    // only when declared nillable; any other value leaves nil unchanged.
                    String trimmed = Whitespace.trim(value.toString());
                    if (getNillability() == NIL_ALLOWED && (trimmed.equals("true") || trimmed.equals("1"))) {
                        nil = true;  // says that the value xsi:nil="true" has been seen
                    }
                    // xsi:nil is accepted here even after the nillability error, so it is never
                    // checked against the wildcard.
                    implicitlyAllowed = true;
                } else if (fingerprint == StandardNames.XSI_SCHEMA_LOCATION) {
                    // xsi:schemaLocation
                    implicitlyAllowed = true;
                } else if (fingerprint == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
                    // xsi:noNamespaceSchemaLocation
                    implicitlyAllowed = true;
                }
            }

            // check whether any other attribute is allowed
            if (!implicitlyAllowed) {
                // If reportValidationError returns after a wildcard mismatch, processing goes on
                // to the processContents check, so one attribute can produce two errors.
                if (attributeWildcard != null) {
                    // There is a wildcard. But is it a permissive wildcard?
                    if (!attributeWildcard.getWildcard().matches(fingerprint, false, getConfiguration(), null)) {
                        String reason = attributeWildcard.getWildcard().reasonForNonMatch(fingerprint, false, getConfiguration());
                        String message = "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                          " is not allowed on " + getContainingElementName() + ". " + reason;
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                        reportValidationError(ve, false, locationId, 1);
                    }

                    // Find out what to do with the attribute
                    String process = attributeWildcard.getWildcard().getProcessContents();

                    // Check it against a global attribute declaration if required

                    if (!process.equals("skip")) {
                        // if there is a global attribute declaration for the attribute name, use it
                        decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(nameCode & NamePool.FP_MASK);
                        // With lax processing, a missing global declaration is not an error: decl
                        // stays null and the value is passed on without validation.
                        if (decl==null && process.equals("strict")) {
                            // strict processing requires a global attribute declaration
                            String message = "The <xs:anyAttribute> that matches attribute " +
                                Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                " requires strict validation, but no attribute declaration is available";
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-wildcard", "2");
                            reportValidationError(ve, false, locationId, 1);
                        }
                    }
                } else {
                    // no wildcard
                    // Look for a declared attribute with the same local name in a different namespace,
                    // to improve the error message.

                    String possibleNamespaceMessage = "";
                    // Only the first declared attribute with the same local name is mentioned, and
                    // the map's iteration order decides which one that is.
                    if (declaredAttributes != null) {
                        Iterator<AttributeUse> attributeUses = declaredAttributes.valueIterator();
                        while (attributeUses.hasNext()) {
                            AttributeUse declaredUse = attributeUses.next();
                            if (getNamePool().getLocalName(declaredUse.getFingerprint()).
                                    equals(getNamePool().getLocalName(fingerprint))) {
                                String ns = getNamePool().getURI(declaredUse.getFingerprint());
                                if (ns.length() == 0) {
                                    possibleNamespaceMessage = " (it would be allowed in no namespace)";
                                } else {
                                    possibleNamespaceMessage = " (it would be allowed in namespace " + ns + ")";
                                }
                                break;
                            }
                        }
                    }

                    // Otherwise report the error
                    String message = "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                            " is not allowed on " + getContainingElementName() + possibleNamespaceMessage;
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "3");
                    reportValidationError(ve, true, locationId, 1);
                }
            }
        } else {
            // else there is a matching AttributeUse (and possibly a matching AttributeDecl)
            // validate the value against the attribute type
            decl = (AttributeDecl)use.getTarget();
            // The map's default value marks a fingerprint that has no slot; such an attribute is
            // accepted but not recorded in found.
            int counter = attributeCounterMap.get(fingerprint);
            if (counter != attributeCounterMap.getDefaultValue()) {
                found[counter] = true;
            }
        }

        if (decl != null) {
            // validate the attribute value against the type
            SimpleType type = decl.getSimpleType();
            latestAttributeType = type;

            if (type.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                idAttributes++;
                // The test is == 2 rather than >= 2, so a third or later ID attribute does not
                // repeat the error.
                if (idAttributes == 2 && getConfiguration().getXsdVersion()==Configuration.XSD10) {
                    String message = "Element has more than one ID attribute";
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "5");
                    reportValidationError(ve, false, locationId, 1);
                }
            }
            ValidationFailure err = type.validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                reportValidationError(err.makeException(
                        "Validating " + getNamePool().getDisplayName(getContainingElement()) +
                        "/@" + getNamePool().getDisplayName(nameCode) + ": "),
                        false, locationId, 1);
            } else {
                // When the value is valid and the type is a user atomic type, the shared instance
                // replaces the value, and from here on it is what is tested against the fixed
                // value, recorded as inheritable and passed on.
                if (type instanceof UserAtomicType) {
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }
                annotation = type.getFingerprint();
                boolean matchesFixed;
                // A local attribute use carries its own fixed constraint; the global declaration's
                // fixed value is used only for attributes matched by the wildcard, which have no
                // use.
                if (use != null) {
                    matchesFixed = use.testFixedValue(value, getNamespaceResolver());
                } else {
                    matchesFixed = decl.testFixedValue(value, getNamespaceResolver());
                }

                if (!matchesFixed) {
                    Value fixed;
                    if (use != null) {
                        fixed = use.getUnderlyingFixedValue();
                    } else {
                        fixed = decl.getFixedValue();
                    }
                    // If the fixed value is not a single atomic value, the message ends without
                    // showing it.
                    String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                            " of attribute " +
                            Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                            " does not match the required fixed value " +
                            (fixed instanceof AtomicValue ?
                                Err.wrap(fixed.getStringValue(), Err.VALUE) :
                                "");
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    reportValidationError(ve, false, locationId, 1);
                }
            }
        }

        // Handle inheritable attributes.

        if (use != null && use.isInheritable() || (use==null && decl!=null && decl.isInheritable())) {
            // Inheritable status comes from the use when there is one, otherwise from the global
            // declaration; the notification is made whether or not the value was valid.
            getStartTagBuffer().notifyInheritableAttribute(
                nameCode, value.toString(), locationId, properties);
        }

    	// now output the attribute.

        nextReceiver.attribute(nameCode, annotation, value, locationId, properties);

    }

    public SimpleType getMostRecentAttributeType() {
        return latestAttributeType;
    }

    /**
    * Receive notification of the start of a child element.
    * @throws XPathException
    */

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        idAttributes = 0;
        // nil was set while this element's attributes were read, so any child element is then an
        // error.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId, 2);
        }
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Receive notification of the start of the content of an element.
     * At this point any missing attributes that have a default/fixed value
     * are added to the start tag buffer - or fail validation if the attribute
     * is missing and required.
     * @throws net.sf.saxon.trans.XPathException
     */

	@Override
	public final void startContent() throws XPathException {
        // This method is final, so no subclass can skip the pass over missing required and
        // defaulted attributes that must run before the content starts.
        final PipelineConfiguration pipe = getPipelineConfiguration();

        if (declaredAttributes != null) {
            IntIterator keyIterator = declaredAttributes.keyIterator();
            while (keyIterator.hasNext()) {
                int key = keyIterator.next();
                int counter = attributeCounterMap.get(key);
                if (!found[counter]) {
                    AttributeUse use = (AttributeUse)declaredAttributes.get(key);
                    // The required check comes first, so a required attribute that also has a
                    // default is still reported as missing rather than filled in.
                    if (use.isRequired()) {
                        String name = getNamePool().getClarkName(key);
                        String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) + " is missing";
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "4");
                        reportValidationError(ve, true, getContainingElementLocationId(), 1);
                    } else {
                        // See if a default value was specified for the attribute
                        // When "expand attribute defaults" is in effect, the actual value of the attribute will be inserted
                        if (pipe.isExpandAttributeDefaults()) {
                            // A default value takes precedence over a fixed value; when there is
                            // neither, nothing is added.
                            String value = use.getUnderlyingDefaultValue();
                            if (value==null) {
                                Value fixed = use.getUnderlyingFixedValue();
                                value = (fixed == null ? null : fixed.getStringValue());
                            }

                            if (value != null) {
                                // The default was written in the schema's context;
                                // namespace-sensitive types such as xs:QName must be checked again
                                // against the prefixes in scope on this element.
                                if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                    // Check that the default value is valid in the namespace context of the element
                                    ValidationFailure err = use.getAttributeDeclaration().getSimpleType().
                                            validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
                                    if (err != null) {
                                        String message = "The namespace-sensitive default value is invalid in the namespace context where it is being used";
                                        ValidationException ve = new ValidationException(message);
                                        reportValidationError(ve, true, getContainingElementLocationId(), 1);
                                    }
                                }

                                // handle the case where the prefix mapping is not in-scope:
                                // find or invent a prefix and declare it if necessary.
                                NamePool pool = getNamePool();
                                String uri = pool.getURI(key);
                                if (uri.length() != 0) {
                                    NamespaceResolver resolver = getNamespaceResolver();
                                    Iterator<String> iter = resolver.iteratePrefixes();
                                    String prefix = null;
                                    while (iter.hasNext()) {
                                        String candidate = iter.next();
                                        // The empty prefix is passed over because an unprefixed
                                        // attribute name is always in no namespace, so a default
                                        // namespace binding cannot be used for it.
                                        if (candidate.length() != 0) {
                                            if (uri.equals(resolver.getURIForPrefix(candidate, false))) {
                                                prefix = candidate;
                                                break;
                                            }
                                        }
                                    }
                                    if (prefix == null) {
                                        prefix = pool.getPrefix(key);
                                        if (prefix.length() == 0) {
                                            prefix = pool.suggestPrefixForURI(uri);
                                        }
                                        // Appends "1" until the prefix is unbound or already bound
                                        // to this URI; for example, if "p" is taken the next tries
                                        // are "p1", then "p11".
                                        while (true) {
                                            String existingUri = getNamespaceResolver().getURIForPrefix(prefix, false);
                                            if (existingUri == null || existingUri.equals(uri)) {
                                               break;
                                            }
                                            prefix = prefix + "1";
                                        }
                                        int nscode = pool.allocateNamespaceCode(prefix, uri);
                                        nextReceiver.namespace(nscode, 0);
                                    }
                                    // The name is reallocated so the emitted attribute carries the
                                    // chosen prefix; its URI and local name stay the same.
                                    key = pool.allocate(prefix, uri, pool.getLocalName(key));
                                }

                                // The added attribute is annotated with its declared type;
                                // validateContent is run on it only when the type is
                                // namespace-sensitive.
                                nextReceiver.attribute(key,
                                        use.getAttributeDeclaration().getSimpleType().getFingerprint(),
                                        value,
                                        0,
                                        8);
                            }
                        }
                    }
                }
            }
        }

        // Defaulted attributes and their namespace bindings have to be sent before this call,
        // because no attributes can follow startContent.
        nextReceiver.startContent();

        // Pending messages are written as comments at the start of the content, and only when the
        // element has been found invalid.
        if (isInvalid() && pendingMessages != null) {
            for (int m=0; m<pendingMessages.size(); m++) {
                nextReceiver.comment(pendingMessages.get(m), 0, 0);
            }
        }
    }


    /**
    * Receive notification of character content.
    */

    @Override
    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // Whitespace-only text is still allowed inside an element with xsi:nil true.
        if (nil && !Whitespace.isWhite(chars)) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId, 1);
        }
        // Send the data to the next event
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Process a particle term that is represented by a wildcard (xs:any)
     * @param card the wildcard to be processed
     * @param nameCode the name of the child element or attribute within the document
     * @param locationId the location of the node in the source, if this can be available
     * @return an integer annotation to be placed on the validated element
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    protected int processWildcardTerm(Wildcard card, int nameCode, int locationId) throws XPathException {

        // Returns the annotation for the matched child and, on every path except the strict
        // failure without xsi:type, sets childValidator for it.
        int fingerprint = nameCode & NamePool.FP_MASK;
        Configuration config = getConfiguration();
        PipelineConfiguration pipe = getPipelineConfiguration();
        NamePool pool = getNamePool();
        int annotation;
        String mode = card.getProcessContents();
        if (mode.equals("strict")) {
            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
            if (decl == null) {
                // Under strict processing, an xsi:type can stand in for a missing element
                // declaration.
                if (xsiType == null) {
                    String message = "No element declaration found for element " +
                            Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT);
                    if (getContainingElement() != -1) {
                        message = "In content of " + getContainingElementName() + ": " + message;
                    }
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-wildcard", "2");
                    reportValidationError(ve, true, locationId, 2);
                    return StandardNames.XS_ANY_TYPE;
                } else {
                    childValidator = makeValidator(null, nameCode, locationId, getStartTagBuffer(), xsiType,
                            Validation.DEFAULT, pipe, getUnderlyingReceiver());
                }
            } else {
                // If no validator can be built from the declaration, the error is reported and the
                // content is skipped, so it gives no further errors.
                try {
                    childValidator = makeValidator(decl, nameCode, locationId, getStartTagBuffer(), xsiType,
                            Validation.DEFAULT, pipe, getUnderlyingReceiver());
                } catch (ValidationException e) {
                    // report the failure and skip validation of the element's content
                    reportValidationError(e, true, locationId, 2);
                    childValidator = new SkipValidator();
                    childValidator.setUnderlyingReceiver(getUnderlyingReceiver());
                }
            }

            childValidator.setContainingElement(fingerprint, locationId);
            annotation = childValidator.getAnnotation();

        } else if (mode.equals("lax")) {
            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
            if (decl == null) {
                if (xsiType != null) {
                    childValidator = makeValidator(null, nameCode, locationId, getStartTagBuffer(), xsiType,
                            Validation.DEFAULT, pipe, getUnderlyingReceiver());
                    annotation = childValidator.getAnnotation();
                } else {
                    // Under lax processing with neither a declaration nor xsi:type, the element
                    // gets a LaxValidator and the xs:anyType annotation.
                    childValidator = new LaxValidator();
                    childValidator.setPipelineConfiguration(getPipelineConfiguration());
                    childValidator.setContainingElement(fingerprint, locationId);
                    childValidator.setUnderlyingReceiver(getUnderlyingReceiver());
                    annotation = StandardNames.XS_ANY_TYPE;
                }
            } else {
                try {
                    childValidator = makeValidator(decl, nameCode, locationId, getStartTagBuffer(), xsiType,
                            Validation.DEFAULT, pipe, getUnderlyingReceiver());
                } catch (ValidationException e) {
                    String message = e.getMessage();
                    // The message is prefixed with the containing element's name only when
                    // getContainingElement() is not -1.
                    if (getContainingElement() != -1) {
                        message = "In content of " + getContainingElementName() + ": " + message;
                    	ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(e);
                        reportValidationError(ve, true, locationId, 2);
                    } else {
                        reportValidationError(e, true, locationId, 2);
                    }
                    // use a skip validator to cut out cascading errors
                    childValidator = new SkipValidator();
                }
                childValidator.setContainingElement(fingerprint, locationId);

                annotation = childValidator.getAnnotation();
            }
        } else {
            // processContents="skip"
            annotation = StandardNames.XS_ANY_TYPE;
            childValidator = new SkipValidator();
        }

        // A skipped element has no governing type to compare, so the substitutability check is
        // left out.
        if (!(childValidator instanceof SkipValidator)) {
            // If the containing type is XSD 1.1 and uses a context-determined type for the element,
            // check that the governing element type is substitutable for it
            UserComplexType containingType = (UserComplexType)getSchemaType();
            // Context-determined types are checked only for types whose language version is not
            // XSD 1.0.
            if (containingType.getLanguageVersion()!=Configuration.XSD10) {
                SchemaType contextDeterminedType = containingType.getContextDeterminedTypeForElement(fingerprint);
                SchemaType governingType = childValidator.getSchemaType();
                if (contextDeterminedType != null && governingType != null) {
                    try {
                        config.checkTypeDerivationIsOK(governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        String message = "The governing type (" + governingType.getDescription() + ") of the " +
                                Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                                " element which matches against a wildcard is not substitutable" +
                                " for the context-determined type of the element particle named " +
                                pool.getDisplayName(nameCode) +
                                " within the content model of type " +
                                containingType.getDescription() + ". " +
                                err.getMessage();
                        ValidationException verr = new ValidationException(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        reportValidationError(verr, true, locationId, 2);
                    }
                }
            }
        }
        return annotation;
    }

}
