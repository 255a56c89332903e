package com.welromex.schema.sdoc;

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
 * Filter in the input pipeline that looks for version control attributes and suppresses elements
 * that are not relevant to the current implementation.
 */

public class VersionControlFilter extends ProxyReceiver {

    private StartTagBuffer startTag;
    private SchemaCompiler compiler;
    private int minVersionCode;
    private int maxVersionCode;
    private int typeAvailableCode;
    private int typeUnavailableCode;
    private int facetAvailableCode;
    private int facetUnavailableCode;
    /**
     * Zero means the current element is being passed through. A positive value is the nesting
     * depth inside a suppressed element, and every event is dropped until it returns to zero.
     */
    private int depthOfHole = 0;          // counts the number of elements from the top of the rejected
                                        // target element to the one currently being read
    private boolean emptySchemaElement = false;
    private NameChecker nameChecker;
    private DecimalValue thisVersion;
    private boolean isXSD11;
    private boolean foundErrors;



    /**
     * Create a VersionControlFilter
     * @param startTag on an input pipeline, the StartTagBuffer that is used to provide random access
     * to the attributes of the start tag, while also streaming the start tag to the next stage of the pipeline
     * @param compiler the SchemaCompiler, used to report warnings and handle any errors in the version
     * control attributes
     */

    public VersionControlFilter(StartTagBuffer startTag, SchemaCompiler compiler) {
        this.startTag = startTag;
        this.compiler = compiler;
        int xsdVersion = compiler.getLanguageVersion();
        thisVersion = new DecimalValue(new BigDecimal(xsdVersion == Configuration.XSD10 ? "1.0" : "1.1"));
        isXSD11 = (xsdVersion == Configuration.XSD11);
    }

    /**
     * The versioning attribute names are allocated here, before any start tag is processed,
     * because startElement compares fingerprints against these codes.
     */
    public void open() throws XPathException {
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

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {

        // Once the schema element has been emptied, every descendant start tag only deepens the
        // hole. Its matching endElement call then undoes that increment, so the schema element's
        // own end tag still reaches the next receiver.
        if (emptySchemaElement) {
            depthOfHole++;
            return;
        }

        if (depthOfHole == 0) {
            boolean ignore = false;
            AttributeCollection atts = startTag.getAllAttributes();
            int numberOfAttributes = atts.getLength();
            attributeLoop:
            for (int attIndex=0; attIndex<numberOfAttributes; attIndex++) {
                if ("http://www.w3.org/2007/XMLSchema-versioning".equals(atts.getURI(attIndex))) {
                    // The mask keeps the fingerprint part of the name code, so it can be compared
                    // with the codes allocated in open().
                    int fp = atts.getNameCode(attIndex) & NamePool.FP_MASK;
                    try {
                        if (fp == minVersionCode) {
                            DecimalValue dv = parseDecimalValue(atts.getValue(attIndex));
                            // The minVersion bound is inclusive. The element is rejected only when
                            // this version is below minVersion.
                            if (thisVersion.compareTo(dv) < 0) {
                                ignore = true;
                                break;
                            }
                        } else if (fp == maxVersionCode) {
                            DecimalValue dv = parseDecimalValue(atts.getValue(attIndex));
                            // The maxVersion bound is exclusive. The element is kept only when
                            // this version is strictly less than maxVersion, so maxVersion="1.1"
                            // rejects an XSD 1.1 processor.
                            if (!(thisVersion.compareTo(dv) < 0)) {
                                ignore = true;
                                break;
                            }
                        } else if (fp == typeAvailableCode) {
                            Set<StructuredQName> typesAvailable = parseListOfQNames(atts.getValue(attIndex), nameChecker, startTag);
                            // With typeAvailable, one unknown type is enough to suppress the
                            // element.
                            for (StructuredQName name : typesAvailable) {
                                if (!isAutomaticallyKnownTypeName(name)) {
                                    ignore = true;
                                    break attributeLoop;
                                }
                            }
                        } else if (fp == typeUnavailableCode) {
                            Set<StructuredQName> typesUnavailable = parseListOfQNames(atts.getValue(attIndex), nameChecker, startTag);
                            // With typeUnavailable, the element is suppressed only if every listed
                            // type is known. An unknown name leaves the element to be judged by
                            // its remaining attributes.
                            ignore = true;
                            for (StructuredQName name : typesUnavailable) {
                                if (!isAutomaticallyKnownTypeName(name)) {
                                    ignore = false;
                                    break;
                                }
                            }
                            if (ignore) {
                                break;
                            }
                        } else if (fp == facetAvailableCode) {
                            Set<StructuredQName> facetsAvailable = parseListOfQNames(atts.getValue(attIndex), nameChecker, startTag);
                            for (StructuredQName name : facetsAvailable) {
                                if (!isKnownFacetName(name)) {
                                    ignore = true;
                                    break attributeLoop;
                                }
                            }
                        } else if (fp == facetUnavailableCode) {
                            Set<StructuredQName> facetsUnavailable = parseListOfQNames(atts.getValue(attIndex), nameChecker, startTag);
                            // This follows the same all-known rule as typeUnavailable, applied to
                            // facet names.
                            ignore = true;
                            for (StructuredQName name : facetsUnavailable) {
                                if (!isKnownFacetName(name)) {
                                    ignore = false;
                                    break;
                                }
                            }
                            if (ignore) {
                                break;
                            }
                        } else {
                            ExpressionLocation loc =
                                    new ExpressionLocation(getPipelineConfiguration().getLocationProvider(), locationId);
                            compiler.warning("Unrecognized attribute name " + atts.getQName(attIndex), loc);
                        }
                    } catch (XPathException e) {
                        ExpressionLocation loc =
                                new ExpressionLocation(getPipelineConfiguration().getLocationProvider(), locationId);
                        try {
                            compiler.error("Invalid value for attribute " + atts.getQName(attIndex) + ": " + e.getMessage(), loc);
                            foundErrors = true;
                        } catch (SchemaException ignored) {
                            foundErrors = true;
                        }
                    }
                }
            }
            if (ignore) {
                int fp = nameCode & NamePool.FP_MASK;
                // Only the root schema element is kept when its versioning attributes reject it,
                // so the output is still a document, but an empty one. Any other rejected element
                // is dropped along with its whole subtree.
                if (fp == StandardNames.XS_SCHEMA) {
                    // Special case: if this is schema element at the root, then it's empty now.
                    // Suppression of the contents of the element will be mediated by subsequent
                    // calls on content writing methods because emptySchemaElement=true
                    emptySchemaElement = true;
                } else  {
                    // not the root of the document, suppress contents of this element by setting the
                    // depthOfHole variable
                    depthOfHole = 1;
                    return;
                }
            }

            // pass start element call down the pipeline
            nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        } else {
            depthOfHole++;
        }
    }

    /**
     * Filter namespace events.
     */

    public void namespace(int namespaceCode, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.namespace(namespaceCode, properties);
        }
    }

    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before any
     * children. Namespaces and attributes may be intermingled. Unlike startElement this method
     * is not protected, so can be called directly from outside the class, but it should only
     * be called after startElement and before any children are written.
     *
     * @param nameCode   The name of the attribute, as held in the name pool
     * @param typeCode   The type annotation of the attribute, as held in the name pool.
     * @param value      The string value of the attribute
     * @param locationId Identifies the location of the attribute
     * @param properties Bit-significant properties (for example IS_ID or IS_IDREF)
     * @throws net.sf.saxon.trans.XPathException
     *          downstream errors
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    public void startContent() throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.startContent();
        }
    }

    public void endElement() throws XPathException {
        // Ends inside a hole only unwind the depth. An end tag is forwarded only when it matches a
        // forwarded start tag.
        if (depthOfHole > 0) {
            depthOfHole--;
        } else {
            nextReceiver.endElement();
        }
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    /**
     * Processing instructions are dropped whether or not the filter is inside a hole.
     */
    public void processingInstruction(String target, CharSequence data, int locationId, int properties) {
        // no action: processing instructions are discarded
    }

    /**
     * Discard comments
     */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        // no action: comments are discarded
    }

    /**
     * Notify the end of the document
     */

    public void endDocument() throws XPathException {
        // The rest of the pipeline is closed first, and only then is the deferred error about
        // versioning attributes reported.
        super.endDocument();
        if (foundErrors) {
            throw new XPathException("One or more errors were found in the content of schema versioning attributes");
        }
    }

    private DecimalValue parseDecimalValue(String value) throws ValidationException {
        return (DecimalValue)DecimalValue.makeDecimalValue(value, true).asAtomic();
    }

    private Set<StructuredQName> parseListOfQNames(String value, NameChecker checker, NamespaceResolver resolver) throws XPathException {
        Set<StructuredQName> result = new HashSet<StructuredQName>(4);
        // Tokens are split on XML whitespace, and duplicate names collapse because the result is a
        // set. An empty or all-whitespace value gives an empty set.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        while(tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            StructuredQName val = StructuredQName.fromLexicalQName(tok, true, checker, resolver);
            result.add(val);
        }
        return result;
    }

    /**
     * Test whether a QName is a known facet name
     *
     * @param name the QName of the facet
     * @return true if this is one of the facet names defined in the XSD version in use
     */

    private boolean isKnownFacetName(StructuredQName name) {
        String localName = name.getLocalName();
        // A facet name must be in the XML Schema namespace and be defined for the XSD version in
        // use.
        return ("http://www.w3.org/2001/XMLSchema".equals(name.getNamespaceURI()) &&
                Facet.isFacetName(localName, isXSD11 ? Configuration.XSD11 : Configuration.XSD10));
    }

    /**
     * Test whether a type is a type that is known automatically. This is the case for any built-in type,
     * except `xs:error` when XSD 1.1 is not enabled
     *
     * @param name the name of the type whose availability is being tested
     * @return true if this type is known by default
     */

    private boolean isAutomaticallyKnownTypeName(StructuredQName name) {
        int fp = StandardNames.getFingerprint(name.getNamespaceURI(), name.getLocalName());
        // A name counts as known when it has a standard fingerprint that maps to a built-in schema
        // type. xs:error is excluded unless XSD 1.1 is enabled.
        return fp != -1 && BuiltInType.getSchemaType(fp) != null && !(!isXSD11 && fp == StandardNames.XS_ERROR);
    }

}
