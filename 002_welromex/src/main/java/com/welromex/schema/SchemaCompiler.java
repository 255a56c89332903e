package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.XSDSchema;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ISchemaCompiler;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.ValidationException;

/**
 * Compiles schema documents for one configuration, keeping per-episode state: the schema under
 * construction, documents read or being read, recorded errors and identity constraints waiting for
 * type checking.
 */
public class SchemaCompiler implements ISchemaCompiler {

    private EnterpriseConfiguration config;
    /**
     * Non-null only while a document is being validated, or across the whole episode when
     * validation is deferred, in which case it accumulates the merged components.
     */
    private PreparedSchema preparedSchema;
    private int[] occurrenceLimits;
    private SchemaURIResolver schemaURIResolver;
    private ErrorListener listener;

	private HashMap<IdentityConstraint, SchemaType> identityConstraintsAwaitingTypeChecking = null;
	    // for each identity constraint, contains the type of the context item. This won't
	    // necessarilly be available when the IC itself is fixed up, depending on the order in which references
	    // are resolved.

    private int errorCount = 0;

    private int xsdlVersion = Configuration.XSD10;
    private boolean deferValidation;
    /**
     * Keyed by system ID plus "##" plus target namespace, so the same document read for two
     * different target namespaces is cached twice.
     */
    private HashMap<String, XSDSchema> documentsAlreadyRead = new HashMap<String, XSDSchema>(10);
    /**
     * System IDs whose reading has started but not finished; markAsRead removes the entry.
     */
    private HashSet<String> documentsBeingRead = new HashSet<String>(10);

    private PipelineConfiguration pipelineConfiguration;

    public SchemaCompiler (EnterpriseConfiguration config) {
        this.config = config;
        // Copied at construction, so later changes to the configuration's listener, resolver or
        // limits do not reach this compiler.
        listener = config.getErrorListener();
        schemaURIResolver = config.getSchemaURIResolver();
        occurrenceLimits = config.getOccurrenceLimits();
    }

    /**
     * Get the Saxon configuration object
     */

    public EnterpriseConfiguration getConfiguration () {
       return config;
    }

    /**
     * Get the name pool used for compiling expressions
     */

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Set the language version to be used treatment of schema constructs.
     * Supported language versions are currently <code>Configuration.XSD10</code> and
     * <code>Configuration.XSD11</code>
     * @param version the version of XML Schema to be used
     */

    public void setLanguageVersion(int version) {
        xsdlVersion = version;
    }

    /**
     * Get the language version used for treatment of schema constructs.
     * @return the version of XML Schema in use
     */

    public int getLanguageVersion() {
        return xsdlVersion;
    }

    /**
     * Say whether validation is to be deferred (for use when compiling schemas in packages)
     * @param defer true if schema validation is not to be run now.
     */

    public void setDeferredValidationMode(boolean defer) {
        this.deferValidation = defer;
    }

    /**
     * Ask whether schema validation for schema components is to be deferred
     * @return true if validation (of the prepared schema) is deferred, false if validation is to be performed now
     */

    public boolean isDeferredValidationMode(){
        return deferValidation;
    }

    /**
     * Notify the prepared schema
     * @param schema the prepared schema under construction
     */

    public void setPreparedSchema(PreparedSchema schema) {
        this.preparedSchema = schema;
    }

    /**
     * Get the prepared schema, if under construction
     * @return the prepared schema object
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    public ErrorListener getErrorListener() {
        // Created lazily, so this getter never returns null.
        if (listener == null) {
            listener = new StandardErrorListener();
        }
        return listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Get a count of the number of errors recorded (because they are treated as recoverable)
     * during processing of this schema
     * @return the error count
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Set the occurrence limits to a lower value than the default maximum range.
     * @param minimum the minimum value to be used
     * @param maximum the maximum value to be used
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // Rejects minimum below 1 and maximum not greater than minimum; for example (1, 1) throws
        // even though the message only mentions max<min.
        if (minimum >= 1 && minimum < maximum) {
            occurrenceLimits = new int[]{minimum, maximum};
        } else {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
    }

    /**
     * Get the minimum and maximum values allowed for minOccurs / maxOccurs
     * @return an array of two integers: the minOccurs limit, and the maxOccurs limit
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    public void setBeingRead(String systemId) {
        documentsBeingRead.add(systemId);
    }

    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    public void markAsRead(String systemId, XSDSchema schema) {
        documentsBeingRead.remove(systemId);
        // The key must be built the same way as in getExistingSchemaDocument, or cached documents
        // are never found again.
        documentsAlreadyRead.put(systemId + "##" + schema.getTargetNamespace(), schema);
    }

    public XSDSchema getExistingSchemaDocument(String systemId, String targetNamespace) {
        return documentsAlreadyRead.get(systemId + "##" + targetNamespace);
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
    }

    /**
     * Get the SchemaURIResolver used during this compilation episode
     * @return the schema URI resolver to be used
     */

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
     * Add a schema document to the compiled schema.
     *
     * @param schemaSource a Source object representing a schema document in standard external format
     */

    public void addSchemaSource(Source schemaSource) throws SchemaException {
        addSchemaSource(schemaSource, getErrorListener());
    }

    /**
     * Add a schema document to the compiled schema.
     *
     * @param schemaSource a Source object representing a schema document in standard external format
     * @param errorListener The Error Listener to be used. May be null to use the Error Listener of this compiler
     */

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {
        // create a (throwaway) pipeline configuration for parsing & processing the construct
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // A null listener falls back to this compiler's own listener.
        pipe.setErrorListener((errorListener == null ? getErrorListener() : errorListener));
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

    private String processSchemaDocument(SchemaDocument schemadoc, String schemaLocation, String expected)
    throws SchemaException {

        String targetNamespace = schemadoc.getTargetNamespace();
        // An empty expected namespace is treated like null here, so it matches any target
        // namespace.
        if (expected != null &&
                expected.length() > 0 &&
                !expected.equals(targetNamespace)) {
            throw new SchemaException("Schema " +
                    (schemaLocation==null ? "" : "at location " + schemaLocation + " ") +
                    "has target namespace \"" + targetNamespace +
                    "\" but requested namespace was \"" + expected + '\"');
        }
        PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
        // In deferred mode components are only merged into the accumulated schema; compile() must
        // be called later to validate them.
        if (deferValidation) {
            retainSchemaComponents(ps);
        } else {
            // validate() reads and clears preparedSchema, so it is set first and reset to null
            // afterwards.
            preparedSchema = ps;
            validate(schemadoc);
            preparedSchema = null;
        }
        return targetNamespace;
    }

    /**
     * Method used when deferValidation=true, to add the prepared schema for one schema document to an accumulated
     * schema which will be removed from the compiler at the end of the compilation episode.
     * @param ps the prepared schema for one schema document
     * @throws SchemaException
     */

    private void retainSchemaComponents(PreparedSchema ps) throws SchemaException {
        if (preparedSchema == null) {
            preparedSchema = ps;
        } else {
            preparedSchema = PreparedSchema.merge(preparedSchema, ps);
        }
    }

    /**
     * Read and analyse a list of schema documents given a list of possible locations. This is called when an xsd:include element is
     * processed and at least one of the locations of the schema document has not already been loaded.
     * <p>The schema documents that can be loaded are merged into a single schema.</p>
     * @param pipe the pipeline configuration to be used (basically, tells us where errors are to be reported)
     * @param baseURI the base URI of the schema document containing the reference
     * @param schemaLocations the URI references used on the xsd:include construct to identify the location of the schema document
     * @param expected the expected target namespace of the referenced schema document (may be null if not known)
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection schemaLocations, String expected) 
    throws SchemaException {
        // Copies the locations into an array; every element must be a String or the cast fails.
        String[] locations = new String[schemaLocations.size()];
        int loc = 0;
        Iterator iter = schemaLocations.iterator();
        while(iter.hasNext()) {
            locations[loc++] = (String)iter.next();
        }
        Source[] sources = SchemaReader.getSources(baseURI, locations, pipe, expected);

        // No reachable location is not an error for xsd:include.
        if (sources.length == 0) {
            // no source could be found at any location: silently do nothing.
            return;
        }

        boolean success = false;
        SchemaException lastException = null;
        PreparedSchema mergedSchema = null;

        for (int i=0; i<sources.length; i++) {
            try {
                Source source = sources[i];
                SchemaDocument schemadoc =
                        SchemaReader.read(source, this, pipe, null);
                // Set once any document parses, even if its namespace check then fails, so a
                // namespace error is still reported through lastException.
                success = true;

                PreparedSchema ps = schemadoc.getXSDSchema().getSchema();

                // The schema is merged before the namespace check, so a mismatching document still
                // contributes to mergedSchema, though the method then throws.
                if (mergedSchema == null) {
                    mergedSchema = ps;
                } else {
                    mergedSchema = PreparedSchema.merge(mergedSchema, ps);
                }

                String targetNamespace = schemadoc.getTargetNamespace();
                // Unlike processSchemaDocument, an empty expected string is compared literally
                // here.
                if (expected != null &&
                        !expected.equals(targetNamespace)) {
                    throw new SchemaException("Schema at " + locations[i] +
                        " has target namespace \"" + targetNamespace +
                        "\" but requested namespace was \"" + expected + '\"');
                }

            } catch (SchemaException e) {
                // An I/O failure at one location is only a warning so that the other locations can
                // still be tried; any other error is remembered and rethrown after the loop.
                if (e.getException() instanceof IOException) {
                    // this condition is treated as non-fatal, and we try another location
                    try {
                        pipe.getErrorListener().warning(e);
                    } catch (TransformerException e2) {
                        // A listener that turns the warning into an exception stops the whole
                        // read.
                        throw (e2 instanceof SchemaException ? (SchemaException)e2
                                                       : new SchemaException(e2));
                    }
                } else {
                    lastException = e;
                }
            }
        }

        // Only the last non-I/O error is thrown; earlier ones are dropped.
        if (lastException != null) {
            throw lastException;
        }
        if (!success) {
            throw new SchemaException("No valid schema was found");
        }

        if (deferValidation) {
            retainSchemaComponents(mergedSchema);
        } else {
            // now validate all the components, for real
            boolean valid;
            try {
                preparedSchema = mergedSchema;
                valid = mergedSchema.validate(this);
            } catch (ValidationException err) {
                // error() normally reports the failure and then rethrows it; if the listener returns
                // normally, the schema is still rejected below.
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
     * Read an inline schema. This is called when an xsl:import-schema element is encountered without a @schema-location attribute.
     * @param root a NodeInfo representing the root element of the inline schema document
     * @param expected the expected target namespace of the referenced schema document (may be null if not known)
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
        throws SchemaException {

        ErrorListener listener = (errorListener == null ? getErrorListener() : errorListener);
        // The chosen listener becomes this compiler's listener for all later calls, not just this
        // read.
        setErrorListener(listener);
        // create a (throwaway) pipeline configuration for parsing & processing the construct
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(listener);
        SchemaDocument schemadoc = SchemaReader.read(root, this, pipe, null);
        return processSchemaDocument(schemadoc, null, expected);
    }

    /**
     * Complete the compilation of the schema by validating all the schema components.
     * @throws SchemaException if the schema fails to compile
     */

    public void compile() throws SchemaException {
        boolean valid;
        try {
            // Throws NullPointerException if no prepared schema has been set, for example when
            // deferred mode never merged anything.
            valid = preparedSchema.validate(this);
        } catch (ValidationException err) {
            // error() normally throws; the valid=false assignment only takes effect if the
            // listener's fatalError returns normally.
            error(err.getMessage(), err.getLocator());
            valid = false;
        }
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
    }

    /**
     * Validate a schema document as a whole.
     * This is called for the root document of a schema, whether accessed directly or indirectly
     * via xsd:include or xsd:import.
     *
     * @param doc The schema document to be checked
     */

    public PreparedSchema validate(SchemaDocument doc) throws SchemaException {

        XSDSchema schemaRoot = doc.getXSDSchema();

        preparedSchema = schemaRoot.getSchema();
        int errors = schemaRoot.getErrorCount();
        // Errors recorded while reading are reported as a count, and component validation is
        // skipped.
        if (errors > 0) {
            String msg = (errors == 1 ? "One error was" : errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }

        compile();
        PreparedSchema ps = preparedSchema;
        // Cleared so the next document starts without leftover state.
        preparedSchema = null;
        return ps;
    }

    /**
     * Report a fatal schema error
     *
     * @param message The error message text
     * @param locator The location of the error
     */


    public void error(String message, SourceLocator locator) throws SchemaException {
        ErrorListener errorListener = getErrorListener();
        SchemaException exception = new SchemaException(message, locator);
        // getErrorListener never returns null, so this fallback is not reached through that path.
        if (errorListener == null) {
            errorListener = config.getErrorListener();
        }
        // Counted before the listener is notified, so the count includes errors whose reporting
        // throws.
        errorCount++;
        try {
            errorListener.fatalError(exception);
        } catch (TransformerException err) {
            if (err instanceof SchemaException) {
                throw (SchemaException)err;
            } else {
                throw new SchemaException(err);
            }
        }

    }

    /**
     * Report a warning condition found while processing the schema
     *
     * @param message The error message text
     * @param locator The location of the error
     */

    public void warning(String message, SourceLocator locator) {
        SchemaException exception = new SchemaException(message, locator);
        try {
            // An exception thrown by the listener for a warning is discarded; warnings never stop
            // compilation.
            getErrorListener().warning(exception);
        } catch (TransformerException err) {
        }
    }


    /**
     * Add an identity constraint to the list of constraints to be type-checked on completion of the compile-time
     * checking phase
     * @param constraint the identity constraint, the type of whose selector etc must be checked
     * @param contextItemType the type of the items in the node-set against which the selector is to be matched
     */

    public void addPendingTypeCheck(IdentityConstraint constraint, SchemaType contextItemType) {
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking = new HashMap<IdentityConstraint, SchemaType>(20);
        }
        // A second registration for the same constraint replaces the earlier context type.
        identityConstraintsAwaitingTypeChecking.put(constraint, contextItemType);
    }

    /**
     * Do the type-checking of identity constraints at the end of loading of all the schema documents.
     * <p>The purpose of this is to check the types of XPath selector and field expressions, which are defined
     * to take as context a node whose type is known.</p>
     */

    public void typeCheckIdentityConstraints() {
        if (identityConstraintsAwaitingTypeChecking != null) {
            for (Iterator iter=identityConstraintsAwaitingTypeChecking.keySet().iterator(); iter.hasNext();) {
                IdentityConstraint constraint = (IdentityConstraint)iter.next();
                SchemaType contextItemType = (SchemaType)identityConstraintsAwaitingTypeChecking.get(constraint);
                constraint.typeCheck(this, contextItemType);
            }
            // Cleared after checking so a repeated call does not type-check the same constraints
            // twice.
            identityConstraintsAwaitingTypeChecking = null;        
        }
    }


}
