package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.SchemaCompiler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.DecimalValue;

/**
 * Filter for schema documents that processes schema versioning control attributes.
 * This is used to delete elements excluded by versioning controls prior to schema
 * document processing.
 *
 * - it applies the minVersion, maxVersion, typeAvailable, typeUnavailable,
 *   facetAvailable and facetUnavailable controls
 * - it does element exclusion
 * - it also checks for and signals errors in the way the control attributes are
 *   written (for example an invalid decimal value for @vc:minVersion)
 * - comments and processing instructions are discarded
 */
public class VersionControlFilter extends ProxyReceiver {

    private StartTagBuffer startTag;
    private SchemaCompiler compiler;

    /**
     * Name code of the vc:minVersion attribute (a decimal value)
     */
    private int minVersionCode;
    /**
     * Name code of the vc:maxVersion attribute (a decimal value)
     */
    private int maxVersionCode;
    /**
     * Name code of the vc:typeAvailable attribute (a list of QNames)
     */
    private int typeAvailableCode;
    /**
     * Name code of the vc:typeUnavailable attribute (a list of QNames)
     */
    private int typeUnavailableCode;
    /**
     * Name code of the vc:facetAvailable attribute (a list of QNames)
     */
    private int facetAvailableCode;
    /**
     * Name code of the vc:facetUnavailable attribute (a list of QNames)
     */
    private int facetUnavailableCode;


    /**
     * Depth in a subtree that has been skipped. Zero means we are not in a skipped subtree.
     */
    private int depthOfHole = 0;

    /**
     * Flag set when the xs:schema element itself has been excluded. The element is kept,
     * but all its content is dropped.
     */
    private boolean emptySchemaElement = false;

    /**
     * Boolean to indicate that an error was found in a versioning control attribute:
     * this is reported at the end of the document, even though the element has been
     * deleted or retained in the filtered result
     */

    private boolean foundErrors;

    /**
     * The name checker used to validate the QNames in the control attributes
     */
    private NameChecker nameChecker;


    /**
     * The XSD version in use (1.0 or 1.1), against which minVersion and maxVersion are tested
     */
    private DecimalValue thisVersion;
    private boolean isXSD11;

    /**
     * Construct a VersionControlFilter.
     *
     * @param startTag the start tag buffer supplying the attributes of the current element
     * @param compiler the compiler that is compiling this schema document
     */

    public VersionControlFilter(StartTagBuffer startTag,
                                SchemaCompiler compiler) {
        this.startTag = startTag;
        this.compiler = compiler;
        int xsdVersion = compiler.getLanguageVersion();
        // thisVersion is 1.0 only for XSD10; any other language version is treated as 1.1.
        this.thisVersion = new DecimalValue(new BigDecimal(xsdVersion == Configuration.XSD10 ? "1.0" : "1.1"));
        isXSD11 = (xsdVersion == Configuration.XSD11);
    }

    /**
     * Allocate the names of the control attributes when the stream is opened
     */

    @Override
    public void open() throws XPathException {
        // The codes must be allocated before any startElement, since startElement compares
        // attribute fingerprints against them.
        NamePool pool = getNamePool();
        minVersionCode = pool.allocate("", "http://www.w3.org/2007/XMLSchema-versioning", "minVersion");
        maxVersionCode = pool.allocate("", "http://www.w3.org/2007/XMLSchema-versioning", "maxVersion");
        typeAvailableCode = pool.allocate("", "http://www.w3.org/2007/XMLSchema-versioning", "typeAvailable");
        typeUnavailableCode = pool.allocate("", "http://www.w3.org/2007/XMLSchema-versioning", "typeUnavailable");
        facetAvailableCode = pool.allocate("", "http://www.w3.org/2007/XMLSchema-versioning", "facetAvailable");
        facetUnavailableCode = pool.allocate("", "http://www.w3.org/2007/XMLSchema-versioning", "facetUnavailable");
        nameChecker = getConfiguration().getNameChecker();
        nextReceiver.open();
    }

    /**
     * Notify the start of an element. This method deletes elements that are excluded
     * by their versioning control attributes.
     *
     * @param nameCode   the name of the element being notified
     * @param typeCode   the type annotation of the element
     * @param location   identifies the location of the element
     * @param properties bit-signalled properties of the element
     * @throws net.sf.saxon.trans.XPathException
     *          if a failure occurs
     */

    @Override
    public void startElement(int nameCode, int typeCode, int location, int properties)
            throws XPathException {
        // Once the xs:schema element has been excluded, every later start tag is counted as part
        // of the hole, so only the matching end tags are consumed and the schema element's own end
        // tag still passes through.
        if (emptySchemaElement) {
            depthOfHole++;
            return;
        }


        if (depthOfHole == 0) {

            boolean ignore = false;
            AttributeCollection atts = startTag.getAllAttributes();
            int numberOfAttributes = atts.getLength();

            nextAttribute:
            for (int attIndex = 0; attIndex < numberOfAttributes; attIndex++) {
                // Attributes outside the versioning namespace are not controls and are passed on
                // unchanged through attribute().
                if (!"http://www.w3.org/2007/XMLSchema-versioning".equals(atts.getURI(attIndex))) {
                    continue;
                }

                // The mask keeps only the fingerprint bits of the name code, dropping any prefix
                // information, so the comparison with the codes allocated in open() ignores the
                // prefix used in the document.
                int attFingerprint = atts.getNameCode(attIndex) & 0xfffff;
                try {

                    if (attFingerprint == minVersionCode) {
                        DecimalValue dv = parseDecimalValue(atts.getValue(attIndex));
                        // minVersion
                        if (thisVersion.compareTo(dv) < 0) {
                            ignore = true;
                            break;
                        }
                    } else if (attFingerprint == maxVersionCode) {
                        DecimalValue dv = parseDecimalValue(atts.getValue(attIndex));
                        // maxVersion
                        if (thisVersion.compareTo(dv) >= 0) {
                            ignore = true;
                            break;
                        }
                    } else if (attFingerprint == typeAvailableCode) {
                        // A single unknown type is enough to exclude the element, so the labelled
                        // break leaves the attribute loop at once; an empty list excludes nothing.
                        Set<StructuredQName> typesAvailable = parseListOfQNames(atts.getValue(attIndex), nameChecker, startTag);
                        for (StructuredQName name : typesAvailable) {
                            if (!isAutomaticallyKnownTypeName(name)) {
                                ignore = true;
                                break nextAttribute;
                            }
                        }
                    } else if (attFingerprint == typeUnavailableCode) {
                        // An empty list leaves allKnown true, so typeUnavailable="" always
                        // excludes the element.
                        Set<StructuredQName> typesUnavailable = parseListOfQNames(atts.getValue(attIndex), nameChecker, startTag);
                        // exclude the element only if every listed type is known
                        boolean allKnown = true;
                        for (StructuredQName name : typesUnavailable) {
                            if (!isAutomaticallyKnownTypeName(name)) {
                                allKnown = false;
                                break;
                            }
                        }
                        if (allKnown) {
                            ignore = true;
                            break;
                        }
                    } else if (attFingerprint == facetAvailableCode) {
                        Set<StructuredQName> facetsAvailable = parseListOfQNames(atts.getValue(attIndex), nameChecker, startTag);
                        for (StructuredQName name : facetsAvailable) {
                            if (!isKnownFacetName(name)) {
                                ignore = true;
                                break nextAttribute;
                            }
                        }
                    } else if (attFingerprint == facetUnavailableCode) {
                        // As with typeUnavailable, an empty list excludes the element.
                        Set<StructuredQName> facetsUnavailable = parseListOfQNames(atts.getValue(attIndex), nameChecker, startTag);
                        // exclude the element only if every listed facet is known
                        boolean allKnown = true;
                        for (StructuredQName name : facetsUnavailable) {
                            if (!isKnownFacetName(name)) {
                                allKnown = false;
                                break;
                            }
                        }
                        if (allKnown) {
                            ignore = true;
                            break;
                        }
                    } else {
                        // Unknown names in the versioning namespace produce only a warning; the
                        // element is still considered for the other controls.
                        ExpressionLocation loc = new ExpressionLocation(getPipelineConfiguration().getLocationProvider(), location);
                        compiler.warning("Unrecognized attribute name " + atts.getQName(attIndex), loc);
                    }

                } catch (XPathException e) {
                    // A malformed value is reported but does not stop filtering; the element's
                    // fate depends on the remaining controls, and the failure is rethrown once the
                    // whole document has been seen, in endDocument().
                    ExpressionLocation loc = new ExpressionLocation(getPipelineConfiguration().getLocationProvider(), location);
                    try {
                        compiler.error("Invalid value for attribute " +atts.getQName(attIndex) +  ": " + e.getMessage(), loc);
                        // Set whether error() returns normally or the compiler throws a
                        // SchemaException.
                        foundErrors = true;
                    } catch (SchemaException ignored) {
                        foundErrors = true;
                    }
                }
            }
            if (ignore) {
                // A match on 615 marks the xs:schema element, which must still be emitted so the
                // result is a well-formed schema document, just without content.
                int fingerprint = nameCode & 0xfffff;
                if (fingerprint == 615) {
                    // The xs:schema element itself is kept, but all of its content is dropped
                    emptySchemaElement = true;
                } else {
                    // Setting the depth to 1 covers this element; endElement() decrements it back
                    // to zero at its matching end tag.
                    depthOfHole = 1;
                    return;
                }
            }
            nextReceiver.startElement(nameCode, typeCode, location, properties);
        } else {
            // Inside a hole, nested start tags only deepen the count so the end tags balance.
            depthOfHole++;
        }
    }

    /**
     * Notify a namespace, unless it is within a deleted subtree.
     *
     * @param namespaceBinding the namespace being notified
     * @param properties       bit-significant properties of the namespace binding
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void namespace(int namespaceBinding, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.namespace(namespaceBinding, properties);
        }
    }

    /**
     * Notify an attribute, unless it is within a deleted subtree.
     *
     * @param nameCode   The name of the attribute, as held in the name pool.
     * @param typeCode   the type annotation of the attribute
     * @param value      The value of the attribute
     * @param locationId identifier identifying the location of the attribute, which can be used by the recipient
     * @param properties bit-signalled properties of the attribute
     * @throws net.sf.saxon.trans.XPathException
     *                        if an error occurs.
     */

    @Override
    public void attribute(int nameCode, int typeCode, /*@NotNull*/ CharSequence value, int locationId, int properties)
            throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    /**
     * Notify the start of the content of an element, unless it is within a deleted subtree.
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void startContent() throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.startContent();
        }
    }

    /**
     * Notify the end of an element
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void endElement() throws XPathException {
        if (depthOfHole > 0) {
            depthOfHole--;
        } else {
            nextReceiver.endElement();
        }
    }

    /**
     * Produce text content, unless it is within a deleted subtree.
     *
     * @param locationId identifies the location of the text
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void characters(/*@NotNull*/ CharSequence chars, int locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    /**
     * Discard a processing instruction
     */

    @Override
    public void processingInstruction(String target, /*@NotNull*/ CharSequence data, int locationId, int properties) {
        // no-op
    }


    /**
     * Discard a comment
     */

    @Override
    public void comment(/*@NotNull*/ CharSequence chars, int locationId, int properties) throws XPathException {
        // no-op
    }

    /**
     * End of the document to be filtered.
     * If there were any errors in the versioning attributes, throw an exception
     */

    @Override
    public void endDocument() throws XPathException {
        // The end of the document is passed on first, so errors surface only after the whole
        // stream has been filtered.
        super.endDocument();
        if (foundErrors) {
            throw new XPathException("One or more errors were found in the content of schema versioning attributes");
        }
    }

    // This is used for minVersion and maxVersion
    private DecimalValue parseDecimalValue(String value) throws ValidationException {
        // The second argument enables validation, so malformed decimals raise a
        // ValidationException caught by the caller as an XPathException.
        return (DecimalValue) DecimalValue.makeDecimalValue(value, true).asAtomic();
    }

    // This is used for typeAvailable, typeUnavailable, facetAvailable, facetUnavailable
    private Set<StructuredQName> parseListOfQNames(String value, NameChecker checker, NamespaceResolver resolver)
            throws XPathException {

        Set<StructuredQName> result = new HashSet<StructuredQName>(4);

        // Splits on XML whitespace; runs of separators yield no empty tokens, and duplicates
        // collapse in the set.
        final StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        // this tokenizer doesn't treat the delimiter as a token
        while (tokenizer.hasMoreTokens()) {
            final String tok = tokenizer.nextToken();

            // Resolve the lexical QName against the in-scope namespaces
            StructuredQName val = StructuredQName.fromLexicalQName(tok, true, checker, resolver);
            result.add(val);
        }
        return result;
    }

    private boolean isKnownFacetName(StructuredQName facetName) {
        String localName = facetName.getLocalName();
        return "http://www.w3.org/2001/XMLSchema".equals(facetName.getNamespaceURI()) &&
                Facet.isFacetName(localName) &&
                (isXSD11 || !(localName.equals("assert")));
    }

    /**
     * A type is known only if it has a standard fingerprint and that fingerprint maps to a
     * built-in type.
     */
    private boolean isAutomaticallyKnownTypeName(StructuredQName typeName) {
        int fingerprint = StandardNames.getFingerprint(typeName.getNamespaceURI(), typeName.getLocalName());
        // the built-in type with fingerprint 575 is only known under XSD 1.1
        return fingerprint != -1 && BuiltInType.getSchemaType(fingerprint) !=null && (isXSD11 || !(fingerprint == 575));
    }


}
