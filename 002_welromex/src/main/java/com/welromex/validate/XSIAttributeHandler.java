/*
 * Reads the xsi attributes of each start tag before passing the event down the pipeline, typically
 * to a ValidationStack. Schema location attributes are handled first so that loaded types and
 * elements are available. Then xsi:type and xsi:nil are handled, with problems collected in a list
 * that is reused for each element. The nilled flag, the buffer and that list are handed to a
 * downstream ValidationStack just before the event is forwarded. The namespaces already seen and
 * the last schema document read per namespace are tracked, so late schema locations are reported
 * and the same document is not loaded twice.
 */
package com.welromex.validate;

import com.welromex.config.EnterpriseConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * XSIAttributeHandler is a filter that sits in the pipeline, above the ValidationStack.
 * Its responsibility is to process the
 * xsi:schemaLocation, xsi:noNamespaceSchemaLocation, xsi:nil, and xsi:type attributes
 * on an element node
 */

public class XSIAttributeHandler extends ValidatingFilter {
    
    /**
     * Holds the current start tag. Attributes are read from it by fingerprint, and it resolves
     * prefixes in the xsi:type QName.
     */
    private StartTagBuffer startTagBuffer;
    /**
     * Namespace URIs of elements and attributes already forwarded, with "" for no namespace.
     */
    private HashSet<String> namespacesEncountered;
    /**
     * Last absolute schema location read per target namespace; the no-namespace entry uses the key
     * "".
     */
    private HashMap<String, URI> schemaDocumentsRead;
    private boolean useXsiSchemaLocation = true;
    /**
     * Cleared at each startElement and handed to the ValidationStack by reference, so its contents
     * are valid only for the current element.
     */
    private List<ValidationException> xsiValidationErrors = new ArrayList<ValidationException>(4);

    /**
     * Create an XSI attribute handler
     * @param buffer the buffer containing the start tag and attributes
     * @param out the next filter in the pipeline, typically a ValidationStack
     */

    public XSIAttributeHandler(StartTagBuffer buffer, ValidationStack out) {
        startTagBuffer = buffer;
        namespacesEncountered = new HashSet<String>(10);
        schemaDocumentsRead = new HashMap<String, URI>(10);
        setUnderlyingReceiver(out);
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // The parse options decide whether schema location attributes are acted on at all.
        useXsiSchemaLocation = pipe.getParseOptions().isUseXsiSchemaLocation();
    }

    public void startElement (int nameCode, int typeCode, int locationId, int properties) throws XPathException {

        String value;
        boolean nilled = false;
        xsiValidationErrors.clear();

        if (startTagBuffer.hasAttributes()) {

            // process the xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes.
            // These must be handled before the xsi:nil and xsi:type attributes, because the
            // types and elements to which those attributes refer must be available.

            if (useXsiSchemaLocation) {
                value = startTagBuffer.getAttribute(644);   // xsi:noNamespaceSchemaLocation
                if (value != null) {
                    processXsiNoNamespaceSchemaLocation(locationId, value);
                }

                value = startTagBuffer.getAttribute(643);   // xsi:schemaLocation
                if (value != null) {
                    processXsiSchemaLocation(value, locationId);
                }
            }

            // process the xsi:type and xsi:nil attributes

            value = startTagBuffer.getAttribute(641);   // xsi:type
            if (value != null) {
                processXsiType(value);
            }

            value = startTagBuffer.getAttribute(642);   // xsi:nil
            if (value != null) {
                nilled = processXsiNil(value);
            }
        }

        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack)nextReceiver).setStartTagBuffer(startTagBuffer);
            ((ValidationStack)nextReceiver).setIsNilled(nilled);
            ((ValidationStack)nextReceiver).setXsiValidationErrors(xsiValidationErrors);
        }
        // The element's namespace is recorded only after its own schema location attributes are
        // processed, so an element may name the schema for its own namespace without error.
        namespacesEncountered.add(getNamePool().getURI(nameCode));
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    private void processXsiSchemaLocation(String value, int locationId) throws XPathException {
        // The list is read as namespace/location pairs. Example: "urn:a a.xsd urn:b b.xsd" loads
        // a.xsd for urn:a and b.xsd for urn:b.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        String targetNS = null;
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS == null) {
                targetNS = tok;
            } else {
                // a schema document already read for this namespace is not loaded again
                boolean ignore;
                try {
                    // The location is resolved against the system id. A repeat of the same
                    // absolute URI is skipped, and the map always holds the latest one. If the URI
                    // cannot be parsed, the document is treated as new and loaded.
                    URI abs = ResolveURI.makeAbsolute(tok, getSystemId());
                    ignore = abs.equals(schemaDocumentsRead.get(targetNS));
                    schemaDocumentsRead.put(targetNS, abs);
                } catch (URISyntaxException err) {
                    ignore = false;
                }
                if (!ignore) {
                    // A namespace already used in the instance is reported, but its schema is
                    // still loaded.
                    if (namespacesEncountered.contains(targetNS)) {
                        String message = "xsi:schemaLocation namespace " + Err.wrap(targetNS) +
                                " has already appeared earlier in the instance document";
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "schema-loc", "4");
                        reportValidationError(ve, false, locationId);
                    }
                    loadSchema(tok, targetNS);
                }
                targetNS = null;
            }
        }
        // Example: "urn:a a.xsd urn:b" leaves urn:b unpaired here.
        if (targetNS != null) {
            // there was an odd number of items in the list
            String message = "xsi:schemaLocation must contain an even number of URIs";
            ValidationException ve = new ValidationException(message);
            reportValidationError(ve, false, locationId);
        }

        // seal the namespaces named in the attribute

        tokenizer = new StringTokenizer(value, " \t\n\r", false);
        targetNS = null;
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS == null) {
                targetNS = tok;
            } else {
                getConfiguration().sealNamespace(targetNS);
                targetNS = null;
            }
        }
    }

    private void processXsiNoNamespaceSchemaLocation(int locationId, String value) throws XPathException {
        // a schema document already read for the no-namespace is not loaded again
        boolean ignore;
        try {
            // The same rules as a schemaLocation pair apply, with "" as the namespace key.
            URI abs = ResolveURI.makeAbsolute(value, getSystemId());
            ignore = abs.equals(schemaDocumentsRead.get(""));
            schemaDocumentsRead.put("", abs);
        } catch (URISyntaxException err) {
            ignore = false;
        }
        if (!ignore) {
            if (namespacesEncountered.contains("")) {
                String message = "xsi:noNamespaceSchemaLocation cannot appear after the first " +
                        "no-namespace element or attribute";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "schema-loc", "4");
                reportValidationError(ve, false, locationId);
            }
            loadSchema(value, "");
        }
    }

    private boolean processXsiNil(String value) throws XPathException {
        // The text is parsed as an xs:boolean. Text that does not parse records an error and
        // counts as not nilled.
        ConversionResult result = StringValue.convertStringToBuiltInType(
                value, BuiltInAtomicType.BOOLEAN, Name10Checker.getInstance());
        if (result instanceof ValidationFailure) {
            String message = "The value of xsi:nil must be a boolean";
            ValidationException ve = new ValidationException(message);
            xsiValidationErrors.add(ve);
        }
        return result == BooleanValue.TRUE;
    }

    private void processXsiType(String value) throws XPathException {
        Configuration config = getConfiguration();
        try {
            // The lexical QName is resolved with the start tag's namespaces, and the mask keeps
            // only the fingerprint used to look up the type.
            int fingerprint = config.getNamePool().allocateLexicalQName(
                    value, true, startTagBuffer, config.getNameChecker()) & 0xfffff;
            SchemaType type = config.getSchemaType(fingerprint);
            // An unknown type or an abstract complex type is recorded as an error. Only an
            // acceptable type is passed to a downstream ValidationStack.
            if (type == null) {
                String message = "Unknown type " + Err.wrap(value) + " specified in xsi:type attribute";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "4.2");
                xsiValidationErrors.add(ve);
            } else if (type instanceof ComplexType && ((ComplexType)type).isAbstract()) {
                String message = "Type " + Err.wrap(value) + " specified in xsi:type attribute is abstract";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-type", "2");
                xsiValidationErrors.add(ve);
            } else if (getUnderlyingReceiver() instanceof ValidationStack) {
                ((ValidationStack)getUnderlyingReceiver()).setXSIType(type);
            }
        } catch (XPathException de) {
            // A QName that cannot be resolved is recorded as an error rather than thrown.
            String message = "Invalid QName " + Err.wrap(value) +
                    " specified in xsi:type attribute: " + de.getMessage();
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "4.1");
            xsiValidationErrors.add(ve);
        }
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
        // For the four xsi attribute fingerprints the incoming type code is replaced. Every
        // attribute's namespace is recorded, with "" when the bits above 20 are zero.
        int fp = nameCode & 0xfffff;
        if (fp == 643) {            // xsi:schemaLocation
            typeCode = 645;
        } else if (fp == 644) {     // xsi:noNamespaceSchemaLocation
            typeCode = 529;
        } else if (fp == 641) {     // xsi:type
            typeCode = 530;
        } else if (fp == 642) {     // xsi:nil
            typeCode = 514;
        }
        if ((nameCode >> 20) != 0) {
            namespacesEncountered.add( getNamePool().getURI(nameCode) );
        } else {
            namespacesEncountered.add("");
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void endDocument() throws XPathException {
        // The end of document is forwarded before this filter reports its own invalidity.
        super.endDocument();
        reportIfInvalid();
    }


    private void loadSchema(String value, String targetNS) throws XPathException {
        int status = ((EnterpriseConfiguration)getConfiguration()).getNamespaceStatus(targetNS);
        // A schema is read only for namespace status 1 or 2; any other status skips loading.
        if (status == 1 || status == 2) {
            String href = Whitespace.trim(value);
            String base = getSystemId();
            PipelineConfiguration pipe = null;
            try {
                // The schema is read through a copy of the pipeline configuration.
                pipe = new PipelineConfiguration(getPipelineConfiguration());
                EnterpriseConfiguration config = (EnterpriseConfiguration)pipe.getConfiguration();
                config.readSchema(pipe, base, href, targetNS);
            } catch (SchemaException e) {
                try {
                    // A schema failure becomes two warnings and validation goes on. Only an
                    // exception thrown by the error listener propagates.
                    pipe.getErrorListener().warning(e);
                    pipe.getErrorListener().warning(
                            new SchemaException("Validation will continue without the schema at " + value));
                } catch (TransformerException e2) {
                    // the error listener has thrown an exception
                    throw XPathException.makeXPathException(e2);
                }
            }
        }
    }

}
