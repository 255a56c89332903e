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
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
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
 * This class is part of a schema-validating pipeline: it handles attributes in the
 * XML Schema instance namespace, and passes all attributes on to the next receiver in the
 * sequence.
 * <p>The attributes in the XML Schema instance namespace are instructions to the validator
 * whether or not to validate, and if so how to do it. This class processes
 * xsi:type, xsi:schemaLocation, xsi:noNamespaceSchemaLocation, and xsi:nil, in each
 * case passing any errors to the ValidationStack that will perform validation of the
 * element to which the xsi:xxx attribute is attached.</p>
 * <p>The class assumes that the StartTagBufferEE filter is present, running in buffering
 * mode (the buffered attributes are used to get the xsi:xxx attribute values).</p>
 */


public class XSIAttributeHandler extends ValidatingFilter {

    private boolean useXsiSchemaLocation;
    private StartTagBufferEE startTagBuffer;
    /**
     * Holds the namespace URIs of every element and attribute name seen so far, with "" for no
     * namespace.
     */
    private HashSet<String> namespacesEncountered;
    /**
     * Maps each target namespace, or "" for none, to the absolute URI of the schema document last
     * loaded for it.
     */
    private HashMap<String, URI> schemaDocumentsRead;
    /**
     * The same list object is given to ValidationStack. It is cleared at each start tag, so it
     * holds only the current element's errors.
     */
    private List<ValidationException> xsiValidationErrors;

    /**
     * Create a schema validator for attributes
     * @param startTagBuffer the StartTagBufferEE holding the buffered attributes
     * @param out the ValidationStack that performs other validation on the same document
     */

    public XSIAttributeHandler(StartTagBufferEE startTagBuffer, ValidationStack out) {
        this.useXsiSchemaLocation = true;
        xsiValidationErrors = new ArrayList<ValidationException>(4);
        this.startTagBuffer = startTagBuffer;
        namespacesEncountered = new HashSet<String>(10);
        schemaDocumentsRead = new HashMap<String, URI>(10);
        setUnderlyingReceiver(out);
    }

    /**
     * Set the pipeline configuration
     * @param pipe  the PipelineConfiguration; mostly notable for providing access to the Configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        useXsiSchemaLocation = pipe.getParseOptions().isUseXsiSchemaLocation();
    }

    /**
     * Handle an element start event. Any xsi: attributes are processed (the attributes follow in separate
     * calls to the attribute() method). We assume that the StartTagBufferEE holds the currently unprocessed
     * buffered attributes.
     * @param nameCode The name code of the element being notified.
     * @param typeCode The type annotation of the element.
     * @param locationId the locationId in the source document
     * @param properties Bit-significant properties of the element node. If there are no relevant
     *     properties, zero is supplied.
     *
     */

    public void startElement (int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        boolean nilled = false;
        xsiValidationErrors.clear();
        if (startTagBuffer.hasAttributes()) {
            // The schema location attributes are handled before xsi:type, so a type from a newly
            // loaded schema can be found.
            if (useXsiSchemaLocation) {
                String value = startTagBuffer.getAttribute(StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION);
                if (value!=null) {
                    processXsiNoNamespaceSchemaLocation(locationId, value);
                }

                value = startTagBuffer.getAttribute(StandardNames.XSI_SCHEMA_LOCATION);
                if (value!=null) {
                    processXsiSchemaLocation(value, locationId);
                }
            }

            // xsi:type and xsi:nil are processed even when xsi: schema locations are ignored.
            String value = startTagBuffer.getAttribute(StandardNames.XSI_TYPE);
            if (value!=null) {
                processXsiType(value);
            }

            value = startTagBuffer.getAttribute(StandardNames.XSI_NIL);
            if (value!=null) {
                nilled = processXsiNil(value);
            }
        }

        // If the next receiver in the pipeline is a ValidationStack, it will need the
        // results gathered by this filter.

        if (nextReceiver instanceof ValidationStack) {
            ValidationStack vs = (ValidationStack)nextReceiver;
            vs.setStartTagBuffer(startTagBuffer);
            vs.setIsNilled(nilled);
            vs.setXsiValidationErrors(xsiValidationErrors);
        }

        // The element's namespace is recorded only after its own location attributes are
        // processed, so a schemaLocation on the first element of a namespace is not reported as
        // late.
        namespacesEncountered.add(getNamePool().getURI(nameCode));
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Process the xsi:schemaLocation attribute, if present.
     * <p>Schema documents for each namespace/location pair are loaded unless the same document has
     * already been read for that namespace; afterwards the namespaces involved are sealed.</p>
     * @param value: the value of the xsi:schemaLocation attribute
    */

    private void processXsiSchemaLocation(String value, int locationId) throws XPathException {

        // Tokens alternate between namespace and location. A null targetNS means the next token is
        // a namespace.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        String targetNS = null;
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS==null) {
                targetNS = tok;
            } else {
                // check whether we have already loaded a schema document for this combination of namespace and URI
                boolean ignore;
                try {
                    URI abs = ResolveURI.makeAbsolute(tok, getSystemId());
                    // A location that resolves to the same absolute URI as the one last loaded for
                    // this namespace is skipped, and the map is then updated. A URI that cannot be
                    // parsed is never skipped.
                    ignore = abs.equals(schemaDocumentsRead.get(targetNS));
                    schemaDocumentsRead.put(targetNS, abs);
                } catch (URISyntaxException err) {
                    ignore = false;
                }
                if (!ignore) {

                    // check that the namespace has not already been used in the instance document
                    if (namespacesEncountered.contains(targetNS) && getConfiguration().getXsdVersion() != Configuration.XSD11) {
                        String message = "xsi:schemaLocation namespace " +
                                Err.wrap(targetNS) +
                                " has already appeared earlier in the instance document";
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "schema-loc", "4");
                        reportValidationError(ve, false, locationId, 1);
                    }

                    loadSchema(tok, targetNS);
                }
                targetNS = null;
            }
        }
        
        // A non-null targetNS here is a namespace left without a location.
        if(targetNS != null) {
            String message = "xsi:schemaLocation must contain an even number of URIs";
            ValidationException ve = new ValidationException(message);
            reportValidationError(ve, false, locationId, 1);
        }

        // Having read the schema documents, we now seal the namespaces involved

        tokenizer = new StringTokenizer(value, " \t\n\r", false);
        targetNS = null;
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS==null) {
                targetNS = tok;
            } else {
                getConfiguration().sealNamespace(targetNS);
                targetNS = null;
            }
        }


    }

    /**
     * Process the xsi:noNamespaceSchemaLocation attribute, if present.
     * <p>For details see the comments on the equivalent xsi:schemaLocation method</p>
     * @param value: the URI of the schema location
    */

    private void processXsiNoNamespaceSchemaLocation(int locationId, String value) throws XPathException {
        boolean ignore;
        try {
            URI abs = ResolveURI.makeAbsolute(value, getSystemId());
            // The no-namespace schema is tracked under the key "".
            ignore = abs.equals(schemaDocumentsRead.get(""));
            schemaDocumentsRead.put("", abs);
        } catch (URISyntaxException err) {
            ignore = false;
        }

        if (!ignore) {

            // check that no no-namespace element or attribute has been encountered yet
            if (namespacesEncountered.contains("")) {
                String message = "xsi:noNamespaceSchemaLocation cannot appear after " +
                                        "the first no-namespace element or attribute";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "schema-loc", "4");
                reportValidationError(ve, false, locationId, 1);
            }
            loadSchema(value, "");
        }
    }

    /**
     * Process the xsi:nil attribute, if present.
     * @param  value the value of the attribute
     * @return true if the current element is to be nilled
     */

    private boolean processXsiNil(String value) throws XPathException {

        ConversionResult result = StringValue.convertStringToBuiltInType(
                value,
                BuiltInAtomicType.BOOLEAN,
                getConfiguration().getConversionRules()
        );

        // An invalid value is recorded as an error and the element is not nilled. Only a value
        // that converts to true, such as "true" or "1", nils it.
        if (result instanceof ValidationFailure) {
            String message = "The value of xsi:nil must be a boolean";
            ValidationException ve = new ValidationException(message);
            xsiValidationErrors.add(ve);
        }
        return (result == BooleanValue.TRUE);

    }

    /**
     * Process the xsi:type attribute, if present
     * @param value the value of the attribute
     * @throws XPathException
     */

    private void processXsiType(String value) throws XPathException {
        Configuration config = getConfiguration();

        // get the type, as a name
        int fingerprint;
        try {
            // The prefix is resolved through the buffered start tag's namespaces. A failure is
            // recorded as an error rather than thrown.
            fingerprint = config.getNamePool().allocateLexicalQName(
                value, true, startTagBuffer, config.getNameChecker());
        } catch (XPathException de) {
            String message = "Invalid QName " + Err.wrap(value) +
                    " specified in xsi:type attribute: " + de.getMessage();
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference( 1, "cvc-elt", "4.1");
            xsiValidationErrors.add(ve);
            return;
        }

        // look up the type name in the schema
        SchemaType type = config.getSchemaType(fingerprint & NamePool.FP_MASK);
        // Unknown or abstract types are recorded as errors. Only an accepted type is passed on.
        if (type==null) {
            String message = "Unknown type " +  Err.wrap(value) +
                    " specified in xsi:type attribute";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference( 1, "cvc-elt", "4.2");
            xsiValidationErrors.add(ve);
        } else if (type instanceof ComplexType && ((ComplexType)type).isAbstract()) {
            String message = "Type " +  Err.wrap(value) +
                    " specified in xsi:type attribute is abstract";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference( 1, "cvc-type", "2");
            xsiValidationErrors.add(ve);
        } else {
            // pass the value on to the ValidationStack for the current element.
            if (getUnderlyingReceiver() instanceof ValidationStack) {
                ((ValidationStack)getUnderlyingReceiver()).setXSIType(type);
            }
        }
    }

    /**
     * Handler for attribute events. This handler sets the type annotation of attributes in the
     * XML Schema instance namespace, records the namespace of the attribute, and passes the
     * attribute on to the next receiver.
     * @param nameCode the name of the attribute
     * @param locationId the location of the attribute
     * @param properties the properties of the attribute
     * @throws XPathException
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
        throws XPathException {

        // Change the type annotation according to the type of the attribute.

        int fp = nameCode & NamePool.FP_MASK;
        // xsi: attributes always get a fixed type annotation, whatever typeCode was supplied.
        if (fp == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
            typeCode = StandardNames.XS_ANY_URI;
        } else if (fp == StandardNames.XSI_SCHEMA_LOCATION) {
            typeCode = StandardNames.XSI_SCHEMA_LOCATION_TYPE;
        } else if (fp == StandardNames.XSI_TYPE) {
            typeCode = StandardNames.XS_QNAME;
        } else if (fp == StandardNames.XSI_NIL) {
            typeCode = StandardNames.XS_BOOLEAN;
        }

        // When any bits above the low 20 are set, the namespace comes from the name pool.
        // Otherwise the name counts as no namespace.
        if (nameCode >> 20 != 0) {
            namespacesEncountered.add(getNamePool().getURI(nameCode));
        } else {
            namespacesEncountered.add("");
        }

        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
    * Notify the end of the document
    */

    public void endDocument() throws XPathException {
        super.endDocument();
        reportIfInvalid();
    }

    private void loadSchema(String value, String targetNS) throws XPathException {
        int status = ((EnterpriseConfiguration)getConfiguration()).getNamespaceStatus(targetNS);
        // The schema is read only when the namespace status is 1 or 2. Otherwise the request is
        // ignored without any message.
        if (status != 1 && status != 2) {
            return;
        }
        String href = Whitespace.trim(value);
        String base = getSystemId();
        PipelineConfiguration pipe = null;
        try {
            // A copy of the pipeline configuration is used for reading the schema.
            pipe = new PipelineConfiguration(getPipelineConfiguration());
            EnterpriseConfiguration config = (EnterpriseConfiguration)pipe.getConfiguration();
            config.readSchema(pipe, base, href, targetNS);
        } catch (SchemaException e) {
            try {
                pipe.getErrorListener().warning(e);
                pipe.getErrorListener().warning(
                        new SchemaException(
                                "Validation will continue without the schema at " + value));

            } catch (TransformerException e1) {
                throw XPathException.makeXPathException(e1);
            }
        }
    }
}
