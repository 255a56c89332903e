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
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * This is the content validator for a complex type with &lt;xs:all&gt; content
 */

public class AllElementValidator extends AttributeValidator {

    private UserComplexType type;
    private AllModelGroup allGroup;
    boolean mixed;
    boolean empty = true;
    boolean emptiable;
    int[] counters;
    boolean ignoreIgnorable;
    boolean inOpenSuffix;

    /**
     * Constructor
     * @param type  the type whose content model must be checked. Note this must be a user-defined type
     * @throws net.sf.saxon.type.ValidationException
     */

    protected AllElementValidator(UserComplexType type)
    throws ValidationException {
        try {
            this.type = type;
            mixed = type.isMixedContent();
            setAnnotation(type.getFingerprint());
            setAttributeGroup(type.getCombinedAttributeGroup());

            ModelGroupParticle allParticle = type.getAllCompositor();
            if (allParticle == null) {
                throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
            }
            allGroup = (AllModelGroup)allParticle.getGroup();
            emptiable = allParticle.isEmptiable();
            counters = new int[allGroup.getMinima().length];
        } catch (UnresolvedReferenceException err) {
            throw new ValidationException(err);
        }
    }

    /**
     * Set the pipeline configuration
     *
     * @param pipe the pipeline configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Whitespace in element-only content is passed on only when the configuration does not
        // strip whitespace.
        ignoreIgnorable = getConfiguration().getStripsWhiteSpace() != 0;
    }

    /**
     * Get the schema type
     */

    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Process the start of a child element, checking it against the xs:all group,
     * its wildcards and any open content wildcard
     *
     * @throws net.sf.saxon.trans.XPathException if validation fails
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        int annotation = -1;
        int key = nameCode&NamePool.FP_MASK;
        Configuration config = getConfiguration();
        NamePool pool = config.getNamePool();

        empty = false;
        IntToIntMap counterMap = allGroup.getCounterMap();
        int counter = counterMap.get(key);
        // An element missing from the counter map has no particle of its own in the group, so it
        // can only be accepted by a wildcard or by open content.
        boolean foundElementParticle = (counter != counterMap.getDefaultValue());
        boolean exhausted = !foundElementParticle;
        if (foundElementParticle) {
            // Counts this occurrence. A counter already set to Integer.MIN_VALUE stays negative,
            // so the element never counts as exhausted again.
            int count = ++ counters[counter];
            int max = allGroup.getMaxima()[counter];
            // A maximum of -1 means unbounded, so the element is never exhausted.
            exhausted = (max != -1) && (count > max);
        }
        if (exhausted) {
            // we've either found more occurrences than allowed, or an element that wasn't allowed at all

            // It might be allowed under a wildcard?
            List<ElementWildcard> wildcards = allGroup.getWildcards();
            int wildcardIndex = 0;
            for (ElementWildcard wildcard : wildcards) {
                if (wildcard.getWildcard().matches(nameCode&NamePool.FP_MASK, true, config)) {
                    // Once an element has matched suffix open content, every later child element
                    // is reported.
                    if (inOpenSuffix) {
                        reportNotAllowedInSuffix(nameCode, locationId);
                    }
                    // The first counters slots belong to the wildcards, in list order, and the
                    // element particle counters come after them. That is why endElement starts its
                    // particle check at wildcards.size().
                    int wildcardCount = ++counters[wildcardIndex];
                    int wmax = wildcard.getMaxOccurs();
                    if (wmax != -1 && wildcardCount > wmax) {
                        reportExcess(pool, nameCode, locationId, wmax);
                        // A negative count suppresses any further excess reports for this
                        // wildcard, and the minimum check in endElement skips it too.
                        counters[wildcardIndex] = Integer.MIN_VALUE;
                    }
                    annotation = processWildcardTerm(wildcard.getWildcard(), nameCode, locationId);
                    break;
                } else {
                    wildcardIndex++;
                }
            }

            if (annotation == -1) {
                Wildcard openWildcard = type.getOpenContentWildcard();
                if (openWildcard != null && openWildcard.matches(nameCode&NamePool.FP_MASK, true, config)) {
                    annotation = processWildcardTerm(openWildcard, nameCode, locationId);
                    // open content mode 3 is "suffix"
                    inOpenSuffix = type.getOpenContentMode() == 3;
                }
            }

            if (annotation == -1) {
                if (foundElementParticle) {
                    reportExcess(pool, nameCode, locationId, allGroup.getMaxima()[counter]);
                    // A negative counter also makes endElement skip the minOccurs check for this
                    // particle.
                    counters[counter] = Integer.MIN_VALUE;
                                // Setting the counter negative will suppress further complaints.
                } else {
                    // (Cover the easy cases first)
                    String reason = "";
                    // A reason for the failed match is given only when there is exactly one
                    // wildcard, where it is clear which one applies.
                    if (wildcards.size() == 1) {
                        Iterator it = wildcards.iterator();
                        ElementWildcard wildcard = (ElementWildcard)it.next();
                        reason = ". " + wildcard.getWildcard().reasonForNonMatch(nameCode&NamePool.FP_MASK, true, config);
                    }
                    reportNotAllowed(pool, nameCode, locationId, reason);
                }
                // After an error, the child is validated as anything and annotated 572, so that
                // processing can continue.
                childValidator = new AnyTypeValidator();
                annotation = 572;
            }
        } else {
            if (inOpenSuffix) {
                reportNotAllowedInSuffix(nameCode, locationId);
            }
            // the declaration found is the one that applies, unless the user asked for shallow validation
            if (getPipelineConfiguration().isShallowValidation()) {
                childValidator = new AnyTypeValidator();
                annotation = 572;
            } else {
                ElementDecl contextDeterminedDeclaration = (ElementDecl)allGroup.getDeclarationMap().get(key);
                try {
                    childValidator = makeValidator(
                            contextDeterminedDeclaration, nameCode, locationId, startTagBuffer,
                            xsiType, 0, getPipelineConfiguration(), getUnderlyingReceiver());
                    childValidator.setContainingElement(nameCode&NamePool.FP_MASK, locationId);
                } catch (ValidationException err) {
                    // If no validator can be built, the error is reported and the child's content
                    // is then accepted without checks.
                    reportValidationError(err, true, locationId);
                    childValidator = new AnyTypeValidator();
                }
                annotation = childValidator.getAnnotation();
            }
        }
        super.startElement(nameCode, annotation, locationId, properties);
    }

    /**
     * Report element found that is allowed more times than maxOccurs.
     */

    private void reportExcess(NamePool pool, int nameCode, int locationId, int maxAllowed)
    throws XPathException {
        ValidationException ve = new ValidationException("Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                                " exceeds limits defined in xs:all group: maxOccurs is " + maxAllowed);
        ve.setConstraintReference(1, "cvc-model-group", "1");
        reportValidationError(ve, true, locationId);
    }

    /**
     * Report element found that is not allowed at all
     */

    private void reportNotAllowed(NamePool pool, int nameCode, int locationId, String reason)
    throws XPathException {
        ValidationException ve = new ValidationException("Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                                " is not allowed in the content of the xs:all group" + reason);
        ve.setConstraintReference(1, "cvc-complex-content", "1");
        reportValidationError(ve, true, locationId);
    }

    /**
     * Report element found in open content suffix after an element that matched open content
     */

    private void reportNotAllowedInSuffix(int nameCode, int locationId)
    throws XPathException {
        ValidationException ve = new ValidationException("Element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                                " cannot appear in the content of the xs:all group after an element that matches open content with mode=suffix");
        ve.setConstraintReference(1, "cvc-complex-content", "2");
        reportValidationError(ve, true, locationId);
    }


    /**
     * Get the child content validator. If this validator is invalid, a validator
     * accepting any content is returned.
     * @return the child validator for the current element
     */
    protected ContentValidator getChildValidator() {
        if (isInvalid()) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }

    /**
   * Receive notification of character data. Checks that character data is allowed here.
   * This method is also called to deliver ignorable whitespace.
   *
   * @param chars      The characters
   * @throws net.sf.saxon.trans.XPathException
   *          if character content is not allowed
   */


    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (mixed) {
            nextReceiver.characters(chars, locationId, properties);
            // Text in mixed content is not part of the xs:all group, so it does not make the
            // group's content non-empty.
        } else {
            // Whitespace in element-only content is allowed, but it does not make the element
            // non-empty.
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                ValidationException ve = new ValidationException("The content model for the type " + type.getDescription() + " does not allow character content");
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                reportValidationError(ve, true, locationId);
            }
        }
    }

    /**
     * Notify the end of the element. At this point the minOccurs constraints of the group's
     * elements and wildcards are checked. Then delegate to the next receiver.
     * @throws net.sf.saxon.trans.XPathException if a required element is missing
     */

    public void endElement() throws XPathException {

        // verify that all is well

        if (!empty || !emptiable) {
            if (!isNil()) {

                // verify that minima are satisfied

                List<ElementWildcard> wildcards = allGroup.getWildcards();
                int[] minima = allGroup.getMinima();
                for (int i=wildcards.size(); i<counters.length; i++) {
                    int found = counters[i];
                    // A negative count means an excess has already been reported for this
                    // particle.
                    if (found < minima[i] && found >= 0) {
                        String name = getConfiguration().getNamePool().getDisplayName(allGroup.getNameCodes()[i]);
                        String container;
                        // A value of -1 means the containing element is not known, so the message
                        // names the declaring element or the type instead.
                        if (getContainingElement() == -1) {
                            // the containing element is not known
                            if (type.isAnonymousType()) {
                                int nc = type.getContainingDeclarationName();
                                container = "element " + getNamePool().getDisplayName(nc);
                            } else {
                                container = "element of type " + type.getDescription();
                            }
                        } else {
                            container = getContainingElementName();
                        }
                        String msg = "In content of " + container + ": " + "element "
                                + Err.wrap(name, Err.ELEMENT) + (found == 0 ? " is not present" :
                                " has " + found + " occurrence" + (found==1 ? "" : "s") + " but minOccurs is " + allGroup.getMinima()[i]);
                        ValidationException ve = new ValidationException(msg);
                        ve.setConstraintReference(1, "cvc-model-group", "3");
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }

                // The wildcard counters fill the leading slots of the counters array, in list
                // order.
                int index = 0;
                for (ElementWildcard wildcard : wildcards) {
                    int found = counters[index++];
                    int min = wildcard.getMinOccurs();
                    if (found < min && found >= 0) {
                        String msg = "In content of " + Err.wrap(getNamePool().getDisplayName(getContainingElement()), Err.ELEMENT) +
                                  ": " + (found==0 ? "No" : "Only " + found) + " child element" + (found==1 ? "" : "s") +
                                  " found to match element wildcard with minOccurs=" + min;
                        ValidationException ve = new ValidationException(msg);
                        ve.setConstraintReference(1, "cvc-model-group", "3");
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }
            }
        }
        nextReceiver.endElement();
    }

}
