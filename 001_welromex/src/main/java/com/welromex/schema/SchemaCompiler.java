package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SchemaDocument;
import com.welromex.schema.sdoc.SchemaReader;
import com.welromex.schema.sdoc.XSDSchema;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ISchemaCompiler;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
 * This class acts as a controller for the process of loading a schema:
 * it maintains information about the schemas that have been read so far.
 */

public class SchemaCompiler implements ISchemaCompiler {

    private EnterpriseConfiguration config;
    private PreparedSchema preparedSchema;
    private int occurrenceLimits[];
    private SchemaURIResolver schemaURIResolver;
    private ErrorListener listener;
    private /*@Nullable*/ HashMap<IdentityConstraintReference, SchemaType> identityConstraintsAwaitingTypeChecking = null;
    private int errorCount = 0;
    private int xsdlVersion = 10;
    private boolean deferValidation;
    private HashMap<String, XSDSchema> documentsAlreadyRead = new HashMap<String, XSDSchema>(10);
    private HashSet<String> documentsBeingRead = new HashSet<String>(10);
    private PipelineConfiguration pipelineConfiguration;

    /**
     * Create a SchemaCompiler
     *
     * @param config the Saxon configuration
     */

    public SchemaCompiler(EnterpriseConfiguration config) {
        this.config = config;
        this.listener = config.getErrorListener();
        this.schemaURIResolver = config.getSchemaURIResolver();
        this.occurrenceLimits = config.getOccurrenceLimits();
    }

    /**
     * Get the configuration
     * @return the Saxon configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Get the NamePool
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return config.getNamePool();
    }


    /**
     * Set the XSD language version to be used to process the schemas being compiled
     *
     * @param version The XSDL version number, e.g. 10 or 11
     */

    public void setLanguageVersion(int version) {
        xsdlVersion = version;
    }

    /**
     * Get the XSD language version that is used to process the schemas being compiled
     *
     * @return int e.g. 10 or 11
     */

    public int getLanguageVersion() {
        return xsdlVersion;
    }

    /**
     * Say whether validation of schemas will be deferred: if so, schema components
     * are retained and merged rather than validated as each schema is read.
     * @param deferred true if validation is to be deferred; false if schemas
     *                 should be validated as soon as they are read
     */

    public void setDeferredValidationMode(boolean deferred) {
        this.deferValidation = deferred;
    }

    /**
     * Ask whether validation of schemas is currently deferred
     * @return true if validation has been deferred until explicitly requested
     */

    public boolean isDeferredValidationMode() {
        return deferValidation;
    }

    /**
     * Set the PreparedSchema that is currently being compiled
     * @param schema the prepared schema
    */

    public void setPreparedSchema(PreparedSchema schema) {
        this.preparedSchema = schema;
    }

    /**
     * Get the PreparedSchema that is currently being compiled
     *
     * @return the PreparedSchema, or null if none
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
     * Get the error listener, creating a standard one if none has been set
     *
     * @return the error listener
     */

    public ErrorListener getErrorListener() {
        if (listener == null) {
            listener = new StandardErrorListener();
            ((StandardErrorListener) listener).setErrorOutput(config.getStandardErrorOutput());
        }
        return listener;
    }

    /**
     * Set the ErrorListener for receiving callbacks for error messages.
     * If none is supplied, a standard ErrorListener is created when first needed.
     *
     * @param listener the error listener to be registered
     */

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Get the number of errors found in the schema compiled so far
     * @return the count of errors
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Set the limits on minOccurs and maxOccurs that will be accepted
     * @param min the lower limit for minOccurs
     * @param max the lower limit for maxOccurs
     * @throws IllegalArgumentException if min is less than 1 or not less than max
     */

    public void setOccurrenceLimits(int min, int max) {
        // Requires 1 <= min < max, e.g. (1, 2) is accepted and (2, 2) is not.
        if (min < 1 || min >= max) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{min, max};
    }

    /**
     * Get the limits on minOccurs and maxOccurs that will be accepted
     * @return the limits for minOccurs and maxOccurs
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Say that a document is about to be read
     *
     * @param systemId the system ID of the document
     */

    public void setBeingRead(String systemId) {
        documentsBeingRead.add(systemId);
    }


    /**
     * Ask whether a document is currently being read
     * @param systemId the system ID of the document
     * @return true if the document has been marked as being read and not yet as read
     */

    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    /**
     * Record a document as having been read, so that it is recognized by subsequent schemaLocation
     * hints
     * @param systemId the system ID that was used to read the schema document
     * @param schema schema document that was read
     */

    public void markAsRead(String systemId, XSDSchema schema) {
        // Clearing the in-progress mark here is what lets isBeingRead distinguish a cycle in
        // includes or imports from a finished document.
        documentsBeingRead.remove(systemId);
        // The key joins location and namespace with "##", so one document read under two target
        // namespaces is recorded twice; lookups must build the key the same way.
        documentsAlreadyRead.put(systemId + "##" + schema.getTargetNamespace(), schema);
    }

    /**
     * See if a document has already been read with a given target namespace
     * @param systemId location of the document
     * @param targetNamespace namespace of the document
     * @return the schema document that was read, if any
     */

    public XSDSchema getExistingSchemaDocument(String systemId, String targetNamespace) {
        return (XSDSchema) documentsAlreadyRead.get(systemId + "##" + targetNamespace);
    }

    /**
     * Get the pipeline configuration
     *
     * @return the PipelineConfiguration, or null if none has been set
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    /**
     * Set the pipeline configuration
     *
     * @param pipelineConfiguration the PipelineConfiguration to be used
     */

    public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
    }

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
     * Add a schema document to the definitions being compiled
     *
     * @param schemaSource A <code>Source</code> object identifying a resource
     *                     containing the schema document to be loaded.
     * @throws SchemaException If an error is encountered while reading or processing the schema
     */

    public void addSchemaSource(Source schemaSource) throws SchemaException {
        addSchemaSource(schemaSource, getErrorListener());
    }

    /**
     * Add a schema document to the definitions being compiled, with a supplied ErrorListener
     *
     * @param schemaSource  A <code>Source</code> object identifying a resource
     *                      containing the schema document to be loaded.
     * @param errorListener the error listener to be used; if null, the compiler's own listener is used
     * @throws SchemaException
     *          If an error is encountered while reading or processing the schema
     */
    public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {

        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(errorListener == null ? getErrorListener() : errorListener);
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, this, pipe, null);
        processSchemaDocument(schemadoc, null, null);
    }

    /**
     * Read and analyse a schema document given its location. This is called when an xsd:import element is
     * encountered.
     * @param pipe the pipeline configuration to be used (basically, tells us where errors are to be reported)
     * @param baseURI the base URI of the schema document containing the reference
     * @param schemaLocation the URI reference used to identify the location of the schema document
     * @param expected the expected target namespace of the referenced schema document (may be null if not known)
     * @return the target namespace of the schema
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {

        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, expected);
        if (source == null)  {
            throw new SchemaException("No schema could be loaded at location " + schemaLocation);
        }
        SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);
        // Passing the location lets a namespace mismatch message say where the document came from.
        return processSchemaDocument(schemadoc, schemaLocation, expected);
    }

    /**
     * Process a schema document that has just been read
     * @param schemadoc the schema document
     * @param schemaLocation the schema location (if known)
     * @param expected the expected target namespace
     * @return the target namespace of the schema
     * @throws SchemaException if a compile time error is reported
     */

    private String processSchemaDocument(SchemaDocument schemadoc, String schemaLocation, String expected) throws SchemaException {
        String targetNamespace = schemadoc.getTargetNamespace();
        // An empty expected namespace is treated like null: no check is made.
        if (expected != null && expected.length() > 0 && !expected.equals(targetNamespace)) {
            throw new SchemaException("Schema " + (
                    schemaLocation == null ? "" : "at location " + schemaLocation + " "
            ) +
                    "has target namespace \"" + targetNamespace +
                    "\" but requested namespace was \"" + expected + '"');
        }

        PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
        // In deferred mode components are merged into the accumulated schema and validated later
        // by compile; otherwise each document is validated at once and preparedSchema is reset
        // afterwards.
        if (deferValidation) {
            retainSchemaComponents(ps);
        } else {
            // validate reads preparedSchema while checking, so it is set for the duration and
            // cleared after, leaving no schema current between calls.
            preparedSchema = ps;
            validate(schemadoc);
            preparedSchema = null;
        }
        // Global parameters are added in both modes, after validation, to the schema of this
        // document.
        Collection<GlobalParam> globalParams = schemadoc.getXSDSchema().getGlobalParams();
        for (GlobalParam param : globalParams) {
            ps.addGlobalParam(param);
        }
        return targetNamespace;
    }

    /**
     * Retain the schema components of a newly read schema
     * @param ps the prepared schema for the newly read schema
     * @throws SchemaException if merging fails
     */

    private void retainSchemaComponents(PreparedSchema ps) throws SchemaException {
        // The first schema retained becomes the base; later ones are merged into it, so the order
        // of reading decides the merge order.
        if (preparedSchema == null) {
            preparedSchema = ps;
        } else {
            preparedSchema = PreparedSchema.merge(preparedSchema, ps);
        }
    }

    /**
     * Read one or more schemas with a given target namespace, merging them into a single schema.
     * Schemas that cannot be read because of an I/O error are reported as warnings.
     * @param pipe the pipeline configuration
     * @param baseURI the base URI to be used for resolving relative URIs in the schemaLocation attributes
     * @param schemaLocations list of schemalocation URIs
     * @param expected the target namespace to be used for the schemas located
     * @throws SchemaException if no schema can be read, or a schema does not use the expected namespace
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection schemaLocations, String expected)
    throws SchemaException {

        // Locations are copied into an array because SchemaReader takes a String array; non-string
        // elements fail the cast.
        String[] locations = new String[schemaLocations.size()];
        int loc = 0;
        for (Iterator iter=schemaLocations.iterator(); iter.hasNext(); ) {
            locations[loc++] = (String)iter.next();
        }
        Source[] sources = SchemaReader.getSources(baseURI, locations, pipe, expected);
        if (sources.length == 0) {
            // No sources found: return quietly
            return;
        }
        boolean success = false;
        SchemaException lastException = null;
        PreparedSchema mergedSchema = null;

        for (int i=0; i<sources.length; i++) {
            try {
                Source source = sources[i];
                SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);
                // Success is recorded as soon as one document is read, even if its namespace then
                // fails the check below.
                success = true;
                PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
                if (mergedSchema == null) {
                    mergedSchema = ps;
                } else {
                    // Documents are merged before their namespace is checked, so a mismatched
                    // document is still in the merged result if processing continues.
                    mergedSchema = PreparedSchema.merge(mergedSchema, ps);
                }
                String targetNamespace = schemadoc.getTargetNamespace();
                if (expected != null && !expected.equals(targetNamespace)) {
                    throw new SchemaException("Schema at " + locations[i] +
                            " has target namespace \"" + targetNamespace +
                            "\" but requested namespace was \"" + expected + '"');
                }
            } catch (SchemaException e) {
                // I/O failures are only warnings so that other locations can still supply the
                // schema; any other failure is kept and rethrown after the loop.
                if (e.getException() instanceof IOException) {
                    try {
                        pipe.getErrorListener().warning(e);
                    } catch (SchemaException err2) {
                        // exception thrown by the error listener: stop processing
                        throw err2;
                    } catch (TransformerException err2) {
                        throw new SchemaException(err2);
                    }
                } else {
                    // Only the last non-I/O failure is rethrown; earlier ones are dropped.
                    lastException = e;
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        // Reached when every source failed with an I/O error.
        if (!success) {
            throw new SchemaException("No valid schema was found");
        }
        if (deferValidation) {
            retainSchemaComponents(mergedSchema);
        } else {
            boolean valid;
            try {
                preparedSchema = mergedSchema;
                valid = mergedSchema.validate(this);
            } catch (ValidationException err) {
                // A validation failure is reported through error, which counts it and may throw if
                // the listener does; if the listener returns, the schema is still rejected below.
                error(err.getMessage(), err.getLocator());
                valid = false;
            } finally {
                preparedSchema = null;
            }
            if (!valid) {
                throw new SchemaException("The schema is invalid");
            }
        }
    }

    /**
     * Read an inline schema document from an instance document
     *
     * @param root a root node (typically a document or element node) containing
     *             an inline schema definition.
     * @param expected the expected target namespace, or null
     * @param errorListener the error listener to be used; if null, the compiler's own listener is used
     * @return the target namespace of the schema
     * @throws SchemaException If an error is encountered while reading or processing the schema
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener) throws SchemaException {

        ErrorListener listener = (errorListener == null ? getErrorListener() : errorListener);
        // The chosen listener becomes the compiler's own, so it stays in effect after this call.
        setErrorListener(listener);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(listener);
        SchemaDocument schemadoc = SchemaReader.read(root, this, pipe, null);
        return processSchemaDocument(schemadoc, null, expected);
    }


    /**
     * Validate the prepared schema currently being compiled.
     *
     * @throws SchemaException if the schema is invalid
     */

    public void compile() throws SchemaException {
        boolean valid = true;
        try {
            // preparedSchema must be set before compile; a null value gives a
            // NullPointerException.
            valid = preparedSchema.validate(this);
        } catch (ValidationException err) {
            // Errors reported here are counted, then turned into a single "schema is invalid"
            // exception.
            error(err.getMessage(), err.getLocator());
            valid = false;
        }
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
    }

    /**
     * Validate a single SchemaDocument
     *
     * @param doc The schema document to be validated
     * @return the validated prepared schema
     * @throws SchemaException if the schema document fails to validate correctly
     */

    public PreparedSchema validate(SchemaDocument doc) throws SchemaException {
        XSDSchema schemaRoot = (XSDSchema) doc.getXSDSchema();
        preparedSchema =  schemaRoot.getSchema();
        int errors = schemaRoot.getErrorCount();
        // Errors already counted while reading the document stop processing before component
        // validation, e.g. 3 gives "3 errors were found while processing the schema".
        if (errors > 0) {
            String msg = errors == 1 ? "One error was" : (errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }
        compile();
        PreparedSchema ps = preparedSchema;
        // The compiler holds no current schema after this; the validated one is handed to the
        // caller.
        preparedSchema = null;
        return ps;
    }

    /**
     * Report schema compile time error.
     *
     * @param message The error message
     * @param locator SAX Source Locator object to provide error location where available,
     *                if null is supplied no location information is available.
     * @throws SchemaException
     *          if the error listener throws an exception
     */

    public void error(String message, SourceLocator locator) throws SchemaException {
        ErrorListener errorListener = getErrorListener();
        SchemaException exception = new SchemaException(message, locator);

        // getErrorListener never returns null, so this fallback is not reached through it.
        if (errorListener == null) {
            errorListener = config.getErrorListener();
        }

        // The count rises before the listener is called, so it includes errors whose report
        // throws.
        errorCount++;

        // Reported to the listener as a fatal error

        try {
            // Every schema error goes to fatalError; the listener decides whether compilation
            // stops by throwing.
            errorListener.fatalError(exception);
        } catch (TransformerException err) {
            if (err instanceof SchemaException) {
                throw (SchemaException) err;
            } else {
                throw new SchemaException(err);
            }
        }
    }

    /**
     * Report constraint violation warning.
     *
     * @param message The warning message
     * @param locator SAX Source Locator object to provide warning location where available,
     *                if null is supplied no location information is available.
     */

    public void warning(String message, SourceLocator locator) {
        SchemaException exception = new SchemaException(message, locator);

        try {
            // Warnings never interrupt compilation: listener exceptions are swallowed.
            getErrorListener().warning(exception);
        } catch (TransformerException err) {
            // Ignore errors thrown by the error listener
        }
    }

    /**
     * Add an identity constraint reference to the set of constraints that need to be
     * type-checked, associated with their context item type
     * @param constraint a reference to an identity constraint
     * @param contextItemType the context item type for the constraint
     */

    public void addPendingTypeCheck(IdentityConstraintReference constraint, SchemaType contextItemType){
        // The map is created on first use, and type checking treats null as nothing pending.
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking = new HashMap<IdentityConstraintReference, SchemaType>(20);
        }
        identityConstraintsAwaitingTypeChecking.put(constraint, contextItemType);
    }

    /**
     * Perform type-checking of identity constraints
     *
     * @throws SchemaException if a type-error is found in any identity constraint
     */

    public void typeCheckIdentityConstraints() throws SchemaException {
        try {
            if (identityConstraintsAwaitingTypeChecking != null) {
                for (Map.Entry<IdentityConstraintReference, SchemaType> e : identityConstraintsAwaitingTypeChecking.entrySet()) {
                    // Each reference is resolved only now, when all identity constraints are
                    // expected to be known.
                    IdentityConstraint constraint = (IdentityConstraint) e.getKey().getTarget();
                    SchemaType contextItemType = e.getValue();
                    constraint.typeCheck(this, contextItemType);
                }
                // The pending set is cleared only when every check passes; after a failure the
                // entries remain.
                identityConstraintsAwaitingTypeChecking = null;
            }
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

}
