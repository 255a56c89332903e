package com.welromex.validate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.number.AbstractNumberer;
import net.sf.saxon.number.Numberer_en;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
* IdValidator performs checking of ID/IDREF constraints. ID, IDREF and IDREFS values
 * are recognized from the type annotations of elements and attributes, including
 * user-defined types derived from xs:ID, xs:IDREF and xs:IDREFS.
*/


public class IdValidator extends ProxyReceiver {

    /**
     * Supplies the error-code slot that reportValidationError writes into.
     */
    private ConstraintChecker constraintChecker; // used for handling error reports etc

    /**
     * Every ID must be unique across the whole document; a repeat raises a cvc-id 2 error.
     */
    private HashSet idValues = new HashSet(100);          // set containing all ID values, as strings
    /**
     * A forward reference is kept until a matching ID appears; whatever remains at close is an
     * error.
     */
    private HashSet unresolvedRefs = new HashSet(100);    // set containing all unresolved IDREF values, as strings

    /**
     * Code 560, 561 or 562 while collecting ID-typed element content, otherwise -1.
     */
    private int currentElementType = -1;
    private FastStringBuffer buffer = new FastStringBuffer(64);
    private IntToIntMap typeCache = new IntToIntHashMap(20);

    private long textLocationId = 0L;

    public IdValidator() {
        typeCache = new IntToIntHashMap(20);
        // -1 marks a user type not yet classified; all real classifications are positive codes.
        typeCache.setDefaultValue(-1);        // indicates "not yet classified"
    }

    /**
     * Set the underlying constraint checker
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
    * Notify the start of an element
    */

    @Override
    public void startElement (int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        int typeClass = classifyType(typeCode);
        // Only ID, IDREF and IDREFS elements have their text gathered.
        if (typeClass == 560 ||
                typeClass == 561 ||
                typeClass == 562) {
            currentElementType = typeClass;
            buffer.setLength(0);
        } else {
            currentElementType = -1;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
    * Notify character data
    */

    @Override
    public void characters (CharSequence chars, int locationId, int properties)
    throws XPathException {
    	// Text is buffered only when the current element is ID-typed; the event is always passed
    	// on.
    	if (currentElementType > 0) {
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        textLocationId = locationId;
    }

    /**
    * Notify the end of the element
    */

    @Override
    public void endElement() throws XPathException {
        if (currentElementType > 0) {
            checkValue(currentElementType, buffer, textLocationId);
        }
        // Reset so that an extra endElement does not check the same buffer twice.
        currentElementType = -1;    // protect against dud calls
        nextReceiver.endElement();
    }

    /**
    * Notify an attribute.
    */

    @Override
    public void attribute (int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
        // Every attribute is checked; classifyType decides whether its type is ID-related.
        checkValue(typeCode, value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * Classify the type annotation of a node. Fingerprints below 1023 other than xs:ID, xs:IDREF
     * and xs:IDREFS are taken to be other built-in types. User-defined types are classified
     * according to their base type, and the result is cached.
     * @param fingerprint the fingerprint of the type annotation
     * @return
     *                  560 (xs:ID) if this is an ID type
     *                  561 (xs:IDREF) if this is an IDREF type
     *                  562 (xs:IDREFS) if this is an IDREFS type
     *                  630 (xs:anyAtomicType) for all other types
     */

    private int classifyType(int fingerprint) {
        switch(fingerprint) {
            case 560:
            case 561:
            case 562:
                return fingerprint;
            default:
                // Built-in codes below 1023 other than the three ID types are never ID-related.
                if (fingerprint < 1023) {
                    return 630;
                } else {
                    int value = typeCache.get(fingerprint);
                    if (value == -1) {
                        SchemaType st = getConfiguration().getSchemaType(fingerprint);
                        // Recursion walks up the base-type chain until it reaches a built-in code,
                        // so a user type derived from xs:IDREF classifies as 561.
                        int fp = (st==null ? 630 :
                                    classifyType(st.getBaseType().getFingerprint()));
                        // Cached so that each user type is resolved only once.
                        typeCache.put(fingerprint, fp);
                        return fp;
                    } else {
                        return value;
                    }
                }
        }
    }

    /**
     * Check an ID, IDREF, or IDREFS value
     * @param typeCode the fingerprint of the type
     * @param value the string value of the element or attribute
     * @param locationId location of the element in source document, for use in error messages
     * @throws ValidationException if the schema-validity assessment is invalid (can occur if there
     * is a duplicate ID).
     */

    private void checkValue(int typeCode, CharSequence value, long locationId) throws XPathException {
        // The mask keeps the low 20 bits of the annotation before classification.
        int code = classifyType(typeCode & 0xfffff);
        if (code == 560) {
            String id = Whitespace.trimWhitespace(value).toString();
            if (idValues.contains(id)) {
                ValidationException ve = new ValidationException("ID value '" + id + "' is not unique");
                int hostLanguage = getPipelineConfiguration().getHostLanguage();
                if (hostLanguage == 50) {
                    ve.setErrorCode("XTTE1555");
                } else if (hostLanguage == 51) {
                    ve.setErrorCode("XQDY0027");
                }
                ve.setConstraintReference(1, "cvc-id", "2");
                reportValidationError(ve, locationId);
                throw ve;
            } else {
                idValues.add(id);
                // An ID that appears after its reference resolves that pending reference.
                unresolvedRefs.remove(id);
            }
        } else if (code == 561) {
            String id = Whitespace.trimWhitespace(value).toString();
            if (!idValues.contains(id)) {
                unresolvedRefs.add(id);
            }
        } else if (code == 562) {
            String ids = value.toString();
            // IDREFS is a whitespace-separated list; empty tokens are skipped, so an empty value
            // adds nothing.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = (String)tok.nextToken();
                if (!idValues.contains(id)) {
                    unresolvedRefs.add(id);
                }
            }
        }
    }

    /**
    * Notify the end of the document
    */

    @Override
    public void close() throws XPathException {
        // Unresolved references are detected only here, at end of document; the next receiver is
        // not closed if any remain.
        if (!unresolvedRefs.isEmpty()) {
            int count = unresolvedRefs.size();
            String howMany;
            String value;
            if (count == 1) {
                howMany = " is one";
                value = "value";
            } else {
                AbstractNumberer numberer = new Numberer_en();
                howMany = " are " + numberer.toWords(count, 1);
                value = "values";
            }
            StringBuffer err = new StringBuffer("There" + howMany + " IDREF " +
                                            value + " with no corresponding ID");
            // The listing stops after ten; for example, 25 unresolved values print a count of
            // twenty-five plus ten names.
            if (count > 10) {
                err.append(". First ten:");
            } else {
                err.append(':');
            }

            int i = 0;
            // HashSet order is unspecified, so which ten values are listed is arbitrary.
            for (Iterator iter=unresolvedRefs.iterator(); iter.hasNext();) {
                String id = (String)iter.next();
                err.append("\n    ");
                err.append(id);
                if (++i >= 10) break;
            }

            ValidationException ve = new ValidationException(err.toString());
                        int hostLanguage = getPipelineConfiguration().getHostLanguage();
                        if (hostLanguage == 50) {
                            ve.setErrorCode("XTTE1555");
                        } else if (hostLanguage == 51) {
                            ve.setErrorCode("XQDY0027");
                        }
            ve.setConstraintReference(1, "cvc-id", "1");
            reportValidationError(ve, 0L);
            throw ve;
        }
        nextReceiver.close();
    }

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }

    /**
     * Report a validation error
     * @param err the exception to be reported
     * @param locationId location in the source document
     * @throws ValidationException if the error listener rejects the error
     */

    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        int language = pipe.getHostLanguage();
        StructuredQName errorCode = null;
        // Host language 50 maps to XTTE1555 and 51 to XQDY0027; any other value gets the generic
        // schema code.
        if (language == 50) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XTTE1555");
        } else if (language == 51) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XQDY0027");
        } else {    // XML Schema
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XSD99999");
        }
        constraintChecker.setErrorCode(errorCode);

        SaxonLocator locator = ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);

        ErrorListener listener = pipe.getErrorListener();
        // Falls back to the configuration's listener when the pipeline has none.
        if (listener == null) listener = pipe.getConfiguration().getErrorListener();
        try {
            listener.fatalError(err);
            err.setHasBeenReported(true);
        } catch (TransformerException e) {
            // Marked as reported on both paths, so callers do not report it again.
            err.setHasBeenReported(true);
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            } else if (e.getException() instanceof ValidationException) {
                // A wrapped ValidationException is unwrapped so callers see the original error.
                throw (ValidationException)e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
    }

}
