/*
 * Validates the children of an element whose complex type uses an xs:all compositor, where
 * children may come in any order but each has its own occurrence limits. The constructor sizes one
 * counter per group member. startElement maps each child to an element particle, an element
 * wildcard or the open-content wildcard, bumps its counter, and picks the child validator and type
 * annotation. endElement then checks the counters against the minima. Counters for wildcards take
 * the first indexes and element particles follow them, so both loops in endElement depend on that
 * layout of the group's counter map and minima array.
 */
package com.welromex.validate;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.sort.IntToIntMap;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * AllElementValidator is responsible for validating the content of an element in the case
 * where the element has a complex type whose model is xs:all.
 */

public class AllElementValidator extends AttributeValidator {

    /**
     * The complex type being validated; it also gives the open-content wildcard and the names used
     * in error messages.
     */
    private UserComplexType type;
    private AllModelGroup allGroup;
    /**
     * True when text children are passed through without checks, and kept apart from the group's
     * emptiness.
     */
    boolean mixed;
    /**
     * Stays true until the first child element starts; text never clears it.
     */
    boolean empty = true;
    boolean emptiable;
    /**
     * Occurrences seen per group member, indexed by the group's counter map. A slot set to
     * Integer.MIN_VALUE marks a member whose excess was already reported, so its minimum check is
     * skipped.
     */
    int[] counters;
    boolean ignoreIgnorable;
    /**
     * Set once a child matches open content in suffix mode; after that, any child that matches the
     * group or one of its wildcards is reported.
     */
    boolean inOpenSuffix;

    protected AllElementValidator(UserComplexType type) throws ValidationException {
        super();
        try {
            this.type = type;
            mixed = type.isMixedContent();
            setAnnotation(type.getFingerprint());
            setAttributeGroup(type.getCombinedAttributeGroup());
            ModelGroupParticle allParticle = type.getAllCompositor();
            // The constructor is only valid for types that have an xs:all compositor.
            if (allParticle == null) {
                throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
            }
            allGroup = (AllModelGroup)allParticle.getGroup();
            emptiable = allParticle.isEmptiable();
            // One slot per entry in the minima array, covering wildcards and element particles
            // alike.
            counters = new int[allGroup.getMinima().length];
        } catch (UnresolvedReferenceException err) {
            throw new ValidationException(err);
        }
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Whitespace-only text in element-only content is dropped only when the configuration
        // strips whitespace; otherwise it is passed on.
        ignoreIgnorable = getConfiguration().getStripsWhiteSpace() != Whitespace.NONE;
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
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
        int annotation = -1;
        int key = nameCode & NamePool.FP_MASK;
        Configuration config = getConfiguration();
        NamePool pool = config.getNamePool();
        empty = false;

        // See if the element is a member of the group
        IntToIntMap counterMap = allGroup.getCounterMap();
        int counter = counterMap.get(key);
        // The map returns its default value for names outside the group, so a mismatch means the
        // name is a declared member.
        boolean foundElementParticle = (counter != counterMap.getDefaultValue());
        boolean exhausted = !foundElementParticle;

        // If the element is in the group, count the occurrence; -1 means maxOccurs is unbounded
        if (foundElementParticle) {
            int count = ++counters[counter];
            int max = allGroup.getMaxima()[counter];
            // A maxOccurs of -1 never exhausts. With max 1, the second occurrence gives count 2 >
            // 1 and falls through to the wildcards.
            exhausted = (max != -1 && count > max);
        }
        if (exhausted) {
            // See if it matches a wildcard among the allowable children
            List<ElementWildcard> wildcards = allGroup.getWildcards();
            int w = 0;
            // Wildcards are tried in list order, and only the first match is used, so w stays
            // equal to that wildcard's counter index.
            for (ElementWildcard wildcard : wildcards) {
                if (wildcard.getWildcard().matches(nameCode & NamePool.FP_MASK, true, config, type)) {
                    if (inOpenSuffix) {
                        reportNotAllowedInSuffix(nameCode, locationId);
                    }
                    // It matches this wildcard: the first matching one is used
                    int found = ++counters[w];
                    int wmax = wildcard.getMaxOccurs();
                    if (wmax != -1 && found > wmax) {
                        reportExcess(pool, nameCode, locationId, wmax);
                        // Marking the slot stops a repeat excess report. Later matches count up
                        // from a large negative number, which stays under wmax, and the endElement
                        // minimum check also skips the slot.
                        counters[w] = Integer.MIN_VALUE;
                    }
                    annotation = processWildcardTerm(wildcard.getWildcard(), nameCode, locationId);
                    break;
                }
                w++;
            }
            if (annotation == -1) {
                // See if it matches the open content wildcard
                Wildcard openWildcard = type.getOpenContentWildcard();
                if (openWildcard != null) {
                    if (openWildcard.matches(nameCode & NamePool.FP_MASK, true, config, type)) {
                        annotation = processWildcardTerm(openWildcard, nameCode, locationId);
                        // open content mode 3 is "suffix"
                        inOpenSuffix = type.getOpenContentMode() == 3;
                    }
                }
            }
            if (annotation == -1) {
                // Failed to find this element as a child of the complex type
                if (foundElementParticle) {
                    reportExcess(pool, nameCode, locationId, allGroup.getMaxima()[counter]);
                    // Later occurrences of this name count up from Integer.MIN_VALUE, stay under
                    // the maximum and are validated against the declaration with no further excess
                    // report.
                    counters[counter] = Integer.MIN_VALUE;
                } else {
                    String reason = "";
                    // A detailed non-match reason is added only when exactly one wildcard exists.
                    if (wildcards.size() == 1) {
                        Iterator it = wildcards.iterator();
                        ElementWildcard wildcard = (ElementWildcard) it.next();
                        reason = ". " + wildcard.getWildcard().reasonForNonMatch(nameCode & NamePool.FP_MASK, true, config);
                    }
                    reportNotAllowed(pool, nameCode, locationId, reason);
                }
                // An unmatched child is still forwarded, annotated as xs:anyType and validated
                // without constraints.
                childValidator = new AnyTypeValidator();
                annotation = StandardNames.XS_ANY_TYPE;
            }
        } else {
            if (inOpenSuffix) {
                reportNotAllowedInSuffix(nameCode, locationId);
            }
            ElementDecl contextDeterminedDeclaration =
                    (ElementDecl) allGroup.getDeclarationMap().get(key);

            // We have a context-determined element declaration.

            try {
                // The declaration comes from the group's declaration map for this name. Building
                // its validator can fail, for example on the xsi:type in the start tag buffer, and
                // then the child falls back to an unconstrained validator.
                childValidator = makeValidator(contextDeterminedDeclaration, nameCode, locationId,
                                        getStartTagBuffer(), xsiType, Validation.DEFAULT,
                                        getPipelineConfiguration(), getUnderlyingReceiver());
                childValidator.setContainingElement(nameCode & NamePool.FP_MASK, locationId);
            } catch (ValidationException err) {
                reportValidationError(err, true, locationId, 2);
                childValidator = new AnyTypeValidator();
            }
            annotation = childValidator.getAnnotation();
        }
        super.startElement(nameCode, annotation, locationId, properties);
    }

    private void reportExcess(NamePool pool, int nameCode, int locationId, int maxAllowed) throws XPathException {
        ValidationException ve = new ValidationException("Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                        " exceeds limits defined in xs:all group: maxOccurs is " + maxAllowed);
        ve.setConstraintReference(1, "cvc-model-group", "1");
        reportValidationError(ve, true, locationId, 2);
    }

    private void reportNotAllowed(NamePool pool, int nameCode, int locationId, String reason) throws XPathException {
        ValidationException ve = new ValidationException(
                "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                " is not allowed in the content of the xs:all group" + reason);
        ve.setConstraintReference(1, "cvc-complex-content", "1");
        reportValidationError(ve, true, locationId, 2);
    }

    private void reportNotAllowedInSuffix(int nameCode, int locationId) throws XPathException {
        ValidationException ve = new ValidationException(
                "Element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                " cannot appear in the content of the xs:all group after an element that matches open content with mode=suffix");
        ve.setConstraintReference(1, "cvc-complex-content", "2");
        reportValidationError(ve, true, locationId, 2);
    }

    /**
     * Get the child validator.
     *
     * @return the validator for the contents of the element
     */

    @Override
    protected ContentValidator getChildValidator() {
        // Once invalidity is above 1, the stored child validator is bypassed and a fresh
        // unconstrained one is returned.
        if (getInvalidity() > 1) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }

    /**
     * Character data.
     */
    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (mixed) {
            // Text is forwarded unchecked and leaves the empty flag unchanged, so an emptiable
            // group can still pass endElement with text only.
            nextReceiver.characters(chars, locationId, properties);
            // Text in mixed content is not part of the xs:all group, so it does not make the
            // group's content non-empty.
        } else {
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                ValidationException ve =
                        new ValidationException("The content model for the type " + type.getDescription() +
                                              " does not allow character content");
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                // The text is reported and not forwarded.
                reportValidationError(ve, true, locationId, 1);
            }
        }
    }

    /**
     * Check that all the required elements have been present
     * @throws net.sf.saxon.trans.XPathException
     *          if the content of the element does not match the required content model
     */
    @Override
    public void endElement() throws XPathException {
        // The expression groups as (empty && emptiable) || isNil(), so a nilled element skips
        // every minimum check whether or not the group may be empty.
        if (empty && emptiable || isNil()) {
            // element with no content, that's OK.
        } else {
            List<ElementWildcard> wildcards = allGroup.getWildcards();
            int[] minima = allGroup.getMinima();
            // Element particle slots start right after the wildcard slots. The found >= 0 test
            // skips slots already marked after an excess report.
            for (int i = wildcards.size(); i < counters.length; i++) {
                int found = counters[i];
                if (found < minima[i] && found >= 0) {
                    String name = getConfiguration().getNamePool().getDisplayName(allGroup.getNameCodes()[i]);
                    String container;
                    // With no containing element recorded, the message names the anonymous type's
                    // declaring element or, for a named type, the type's description.
                    if (getContainingElement() == -1) {
                        if (type.isAnonymousType()) {
                            int nc = type.getContainingDeclarationName();
                            container = "element " + getNamePool().getDisplayName(nc);
                        } else {
                            container = "element of type " + type.getDescription();
                        }
                    } else {
                        container = getContainingElementName();
                    }
                    // For example, found 1 and minOccurs 2 gives "has 1 occurrence but minOccurs
                    // is 2"; found 0 gives "is not present".
                    String msg =  "In content of " + container + ": " +
                            "element " + Err.wrap(name, Err.ELEMENT) + (found == 0 ? " is not present" :
                            (" has " + found + " occurrence" + (found == 1 ? "" : "s") + " but minOccurs is " +
                             allGroup.getMinima()[i]));
                    ValidationException ve = new ValidationException(msg);
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    reportValidationError(ve, true, getContainingElementLocationId(), 1);
                }
            }

            // Check that if any element wildcards exist, the minOccurs value is reached
            int index = 0;
            // Wildcard counters sit at indexes 0 up to the wildcard count, in the same order
            // startElement used.
            for (ElementWildcard wildcard : wildcards) {
                int found = counters[index++];
                int min = wildcard.getMinOccurs();
                if (found < min && found >= 0) {
                    String msg ="In content of " + Err.wrap(getNamePool().getDisplayName(getContainingElement()), 1) +
                            ": " + (found == 0 ? "No" : "Only " + found) + " child element" +
                            (found == 1 ? "" : "s") + " found to match element wildcard with minOccurs=" + min;
                    ValidationException ve = new ValidationException(msg);
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    reportValidationError(ve, true, getContainingElementLocationId(), 1);
                }
            }
        }
        // The end tag is forwarded whether or not errors were reported above.
        nextReceiver.endElement();
    }

}
