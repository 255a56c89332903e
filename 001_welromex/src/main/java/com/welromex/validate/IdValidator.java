package com.welromex.validate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class sits in a validation pipeline and does ID/IDREF checking of elements and
 * attributes, based on their type annotations.
 */
public class IdValidator extends ProxyReceiver {

    private ConstraintChecker constraintChecker;

    // Full text node content is gathered in this buffer
    private FastStringBuffer buffer;

    // text nodes have a location. This is saved here.
    private long textLocationId;

    // Maps type annotations to IdValueCheckers
    private IntHashMap<IdValueChecker> checkerMap;

    /**
     * Placeholder checker for types that have no ID or IDREF semantics; checking a value with it
     * does nothing.
     */
    private static class NonIdChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
        }

    }

    /**
     * One shared instance is cached in checkerMap for every non-ID type, so startElement can
     * compare by identity to recognise the no-op case.
     */
    private static NonIdChecker SINGLETON_NON_ID_CHECKER = new NonIdChecker();

    // stack holding values of xs:ID attributes by element depth; it is used to
    // detect whether a duplicate ID value occurs on the same element as the earlier one.
    private Set<String>[] stack = new HashSet[20];
    /**
     * Number of elements currently open; the entry at stack[level - 1] holds the IDs seen on the
     * innermost open element.
     */
    private int level = 0;

    // set of all id values used in the document
    private HashSet<String> idValues = new HashSet<String>(100);

    // set containing IDREF values used in the document for which the corresponding ID
    // value has not yet been encountered
    private HashSet<String> unresolvedRefs = new HashSet<String>(100);

    /**
     * Non-null only while the current element has ID-bearing simple content; text is buffered only
     * in that case.
     */
    private IdValueChecker currentElementChecker = null;


    /**
     * Constructor
     */

    public IdValidator() {
        buffer = new FastStringBuffer(64);
        checkerMap = new IntHashMap<IdValueChecker>(10);
    }

    /**
     * Set the constraint checker
     *
     * @param checker the constraint checker
     */

    public void setConstraintChecker(/*@NotNull*/ ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Notify the start of an element
     *
     * @param nameCode     identifies the element name
     * @param typeCode     Integer identifying the element's type annotation.
     * @param locationId an integer which can be interpreted using a LocationProvider
     *                     object to return the full location information
     * @param properties properties of the element node
     * @throws XPathException if an error is reported
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Checkers are cached under the full type code, but allocateChecker is given only the
        // fingerprint part.
        currentElementChecker = checkerMap.get(typeCode);
        if (currentElementChecker == null) {
            currentElementChecker = allocateChecker(typeCode & NamePool.FP_MASK);
            checkerMap.put(typeCode, currentElementChecker);
        }
        // The shared no-op checker is mapped back to null, which lets characters() skip buffering
        // text for ordinary elements.
        if (currentElementChecker == SINGLETON_NON_ID_CHECKER) {
            currentElementChecker = null;
        }

        // Doubles the per-depth array when nesting passes its size, for example growing from 20 to
        // 40 slots at depth 20.
        if (stack.length <= level) {
            Set<String>[] grown = new HashSet[stack.length * 2];
            System.arraycopy(stack, 0, grown, 0, stack.length);
            stack = grown;
        }

        // Sets are reused from earlier siblings at the same depth, so they must be cleared;
        // otherwise a sibling's IDs would look like IDs on this element.
        if (stack[level] == null) {
            stack[level] = new HashSet<String>(4);
        } else {
            stack[level].clear();
        }

        // This is incremented only after the slot is prepared, so attribute IDs for this element
        // are recorded at stack[level - 1].
        level++;
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Handle a text node
     *
     * @param chars      The characters
     * @param locationId the locationId of this text node
     * @param properties properties
     * @throws XPathException
     *          for example if the content is invalid
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (currentElementChecker != null) {
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        // Only the location of the last text chunk is kept, so errors in element content are
        // reported at that position.
        textLocationId = locationId;
    }

    /**
     * End of element
     */

    public void endElement() throws XPathException {
        // The level is reduced before the content check, so an ID held in element content is
        // attributed to the parent's slot. An element ID at the top level therefore sees level 0.
        level--;
        if (currentElementChecker != null) {
            currentElementChecker.checkValue(buffer, textLocationId);
        }
        // The buffer is cleared on every end tag, including for elements with no checker, so text
        // never carries over to the next element.
        buffer.setLength(0);
        // After an end tag the parent does not resume buffering, so text that follows a child
        // element is not collected for the parent.
        currentElementChecker = null;
        nextReceiver.endElement();
    }


    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before any children.
     * Namespaces and attributes may be intermingled.
     *
     * @param nameCode   The name of the attribute, as held in the name pool
     * @param typeCode   The type annotation of the attribute
     * @param value      the string value of the attribute
     * @param locationId    location of the attribute
     * @param properties Bit-fields of properties used to signal certain special conditions
     * @throws XPathException
     */

    public void attribute(int nameCode, int typeCode, /*@NotNull*/ CharSequence value, int locationId, int properties)
            throws XPathException {
        IdValueChecker checker = checkerMap.get(typeCode);
        if (checker == null) {
            checker = allocateChecker(typeCode & NamePool.FP_MASK);
            checkerMap.put(typeCode, checker);
        }
        // The check runs before forwarding, so a duplicate ID is reported before downstream
        // receivers see the attribute.
        checker.checkValue(value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * Allocate an appropriate IDChecker for the data type annotation
     *
     * @param fingerprint the annotation
     * @return the allocated IDChecker
     */

    /*@NotNull*/
    private IdValueChecker allocateChecker(int fingerprint) {
        // Built-in ID types are matched by fixed fingerprint; all other built-in names below 1023
        // carry no ID semantics.
        switch (fingerprint) {
            case StandardNames.XS_ID:
                return new SimpleIdChecker();
            case StandardNames.XS_IDREF:
                return new SimpleIdrefChecker();
            case StandardNames.XS_IDREFS:
                return new IdrefListChecker();
            default:
                // other standard (built-in) names
                if (fingerprint < 1023) {
                    return SINGLETON_NON_ID_CHECKER;
                }
                Configuration config = getConfiguration();
                TypeHierarchy th = config.getTypeHierarchy();
                SchemaType stype = config.getSchemaType(fingerprint);
                // Complex types are checked through their simple content type; those without
                // simple content get the no-op checker.
                if (stype.isComplexType()) {
                    if (!((ComplexType) stype).isSimpleContent()) {
                        return SINGLETON_NON_ID_CHECKER;
                    }
                    stype = ((ComplexType) stype).getSimpleContentType();
                }
                SimpleType type = (SimpleType) stype;
                if (type.isAtomicType()) {
                    if (type.isIdType()) {
                        return new SimpleIdChecker();
                    } else if (type.isIdRefType()) {
                        return new SimpleIdrefChecker();
                    } else {
                        return SINGLETON_NON_ID_CHECKER;
                    }
                } else if (type.isListType()) {
                    SimpleType componentType = ((ListType) type).getItemType();
                    if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.ID)) {
                        return new IdListChecker();
                    } else if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.IDREF)) {
                        return new IdrefListChecker();
                    } else if (type.isIdType() || type.isIdRefType()) {
                        return new UnionChecker(type);
                    } else {
                        return SINGLETON_NON_ID_CHECKER;
                    }
                } else if (type.isIdType() || type.isIdRefType()) {
                    return new UnionChecker(type);
                } else {
                    return SINGLETON_NON_ID_CHECKER;
                }

        }
    }

    /**
     * Interface for checking the value of an ID or IDREF attribute
     */

    private interface IdValueChecker {

        /**
         * Check an attribute, including maintaining a list of all ID value used, and
         * a list of unresolved IDREF values used
         *
         * @param value      the value to be checked
         * @param locationId the locationId of the text node containing the value
         * @throws XPathException
         *          if the supplied value is invalid
         */

        void checkValue(CharSequence value, long locationId) throws XPathException;
    }

    /**
     * Checker of a simple ID attribute
     */

    private class SimpleIdChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            // An xs:ID value is whitespace-collapsed, so surrounding whitespace is trimmed before
            // comparing it.
            String id = Whitespace.trimWhitespace(value).toString();
            processId(id, locationId);
        }
    }

    /**
     * Checker of a simple IDREF attribute
     */

    private class SimpleIdrefChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            String id = Whitespace.trimWhitespace(value).toString();
            // An IDREF is left unresolved only if its ID has not been seen yet; processId removes
            // entries when a later ID matches.
            if (!idValues.contains(id)) {
                unresolvedRefs.add(id);
            }
        }
    }

    /**
     * Checker of an IDS-type attribute
     */

    private class IdListChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            String ids = value.toString();
            // The tokenizer treats runs of whitespace as one separator, so an empty or
            // all-whitespace value yields no IDs.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                processId(id, locationId);
            }
        }
    }

    /**
     * Checker of an IDREFS-type attribute
     */

    private class IdrefListChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            String ids = value.toString();
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                if (!idValues.contains(id)) {
                    unresolvedRefs.add(id);
                }
            }
        }
    }

    /**
     * Checker of an ID or IDREF attribute defined as part of a union type
     */

    private class UnionChecker implements IdValueChecker {
        private SimpleType type;

        public UnionChecker(SimpleType type) {
            this.type = type;
        }

        public void checkValue(CharSequence value, long locationId) throws XPathException {
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            // The value is parsed against the full type, and the label of each resulting item
            // decides whether it counts as an ID or an IDREF.
            SequenceIterator iter = type.getTypedValue(value, DummyNamespaceResolver.getInstance(), config.getConversionRules());
            while (true) {
                AtomicValue val = (AtomicValue)iter.next();
                if (val == null) {
                    return;
                }
                AtomicType itemType = val.getTypeLabel();
                if (th.isSubType(itemType, BuiltInAtomicType.ID)) {
                    processId(val.getStringValue(), locationId);
                } else if (th.isSubType(itemType, BuiltInAtomicType.IDREF)) {
                    String idref = val.getStringValue();
                    if (!idValues.contains(idref)) {
                        unresolvedRefs.add(idref);
                    }
                }
            }
        }
    }

    /**
     * Process an ID once it has been validated, checking for duplicates
     */

    private void processId(String id, long locationId) throws XPathException {
        // An ID found with no open element has no parent inside the validated tree, which is an
        // error.
        if (level == 0) {
            ValidationException ve = new ValidationException(
                    "An element of type xs:ID must have a parent element within the tree being validated");

            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-id", "2");
            reportValidationError(ve, locationId);
            throw ve;
        }

        // A value seen before is an error unless XSD 1.1 is in force and the earlier use was on
        // this same element.
        if (idValues.contains(id)) {
            Set<String> idsForElement = stack[level - 1];
            // XSD 1.0 (version 10) never allows a duplicate
            if (getConfiguration().getXsdVersion() == Configuration.XSD10 ||
                    !idsForElement.contains(id)) {

                ValidationException ve = new ValidationException("ID value '" + id + "' is not unique");
                int hostLanguage = getPipelineConfiguration().getHostLanguage();
                if (hostLanguage == Configuration.XSLT) {
                    ve.setErrorCode("XTTE1555");
                } else if (hostLanguage == Configuration.XQUERY) {
                    ve.setErrorCode("XQDY0027");
                }
                ve.setConstraintReference(1, "cvc-id", "2");
                reportValidationError(ve, locationId);
                throw ve;
            }
        } else {
            // Only new values are recorded on the current element's slot, so same-element repeats
            // under 1.1 are tolerated.
            idValues.add(id);
            if (level >= 1) {
                stack[level - 1].add(id);
            }
        }
        // Any IDREF that appeared before this ID is now resolved.
        unresolvedRefs.remove(id);

    }

    /**
     * Method to be overridden when an error occurs
     *
     * @param err        the validation exception
     * @param locationId the location of the error
     * @throws net.sf.saxon.type.ValidationException
     *          if the standard handling throws an exception
     */

    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        int language = pipe.getHostLanguage();
        StructuredQName errorCode;
        if (language == Configuration.XSLT) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XTTE1555");
        } else if (language == Configuration.XQUERY) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XQDY0027");
        } else {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XSD99999");
        }
        // The error code is stored on the constraint checker, so setConstraintChecker must have
        // been called before any error is reported.
        constraintChecker.setErrorCode(errorCode);
        SaxonLocator locator = ValidatingFilter.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        try {
            listener.fatalError(err);
            // The error is marked as reported whether or not the listener throws, so later
            // handlers do not report it again.
            err.setHasBeenReported(true);
        } catch (TransformerException e) {
            err.setHasBeenReported(true);
            // If the listener throws, the outcome is always a ValidationException, unwrapped where
            // possible.
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
    }

    /**
     * Close the output, and check all IDREF values have been matched to a corresponding ID
     */

    public void close() throws XPathException {
        // IDREFs still unresolved at end of document have no matching ID anywhere in it.
        if (!unresolvedRefs.isEmpty()) {
            int count = unresolvedRefs.size();
            String icount;
            String and;
            if (count == 1) {
                icount = " is one";
                and = "value";
            } else {
                Numberer_en num = new Numberer_en();
                num.setTensUnitsSeparatorCardinal("-");
                // The count is written in words, for example 23 becomes "twenty-three".
                icount = " are " + num.toWords(count, 1);
                and = "values";
            }
            StringBuffer err = new StringBuffer("There" +
                    icount + " IDREF " +
                    and + " with no corresponding ID");
            if (count > 10) {
                err.append(". First ten:");
            } else {
                err.append(':');
            }
            int i = 0;
            Iterator iter = unresolvedRefs.iterator();
            while (iter.hasNext()) {
                String id = (String)iter.next();
                err.append("\n    ");
                err.append(id);
                // At most ten values are listed; the loop stops after the tenth is appended.
                if (++i > 9) {
                    break;
                }
            }
            ValidationException ve = new ValidationException(err.toString());
            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-id", "1");
            // Location 0 is passed because the error belongs to the whole document rather than to
            // one node.
            reportValidationError(ve, 0L);
            throw ve;
        }
        nextReceiver.close();
    }

    /**
     * On the push side, we need to handle type annotations
     */

    public boolean usesTypeAnnotations() {
        return true;
    }

}
