package com.welromex.config;

import com.welromex.extra.OptimizerEE;
import com.welromex.extra.StaticQueryContextEE;
import com.welromex.ptree.PTreeURIResolver;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelLoader;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserDefinedType;
import com.welromex.schema.UserSimpleType;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.StandardSchemaResolver;
import com.welromex.stream.Projector;
import com.welromex.stream.StreamingDespatcher;
import com.welromex.update.PendingUpdateListImpl;
import com.welromex.validate.ConstraintChecker;
import com.welromex.validate.ContentValidator;
import com.welromex.validate.DocumentValidator;
import com.welromex.validate.IdValidator;
import com.welromex.validate.IgnorableWhitespaceStripper;
import com.welromex.validate.SkipValidator;
import com.welromex.validate.ValidationStack;
import com.welromex.validate.XSIAttributeHandler;
import com.welromex.xsltextn.SaxonElementFactoryEE;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.DummyNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * Enterprise Edition Configuration
 */

public final class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * Union of every schema component loaded; transient, so it is not kept when the configuration
     * is serialized.
     */
    private transient PreparedSchema superSchema;

    /**
     * Map from namespace to one of the values NOT_PROCESSED (1), IMPORTED (2), DECLARED (3)
     * or SEALED (4). If there is no entry in the map for a namespace, it is assumed to have the status
     * NOT_PROCESSED
     */

    private HashMap<String, Integer> namespaceStatus;

    private SchemaURIResolver standardSchemaResolver;

    /**
     * Two entries, minimum then maximum, as checked by setOccurrenceLimits; the default is 100 and
     * 250.
     */
    private int[] occurrenceLimits;

    /**
     * Create the Configuration object
     */

    public EnterpriseConfiguration() {
        superSchema = new PreparedSchema(this);
        namespaceStatus = new HashMap<String, Integer>();
        standardSchemaResolver = new StandardSchemaResolver(this);
        occurrenceLimits = new int[]{100, 250};
        setMultiThreading(true);
    }

    /**
     * Get the edition code corresponding to this configuration (for example, "EE" or "PE")
     *
     * @return the product code
     */

    public String getEditionCode() {
        return "EE";
    }

    /**
     * Set a configuration property.
     * @param property the name of the configuration property
     * @param value the value of the configuration property
     */

    public void setConfigurationProperty(String property, Object value) {
        // This value is read as the text of a license key, one line at a time.
        if (property.equals("http://welromex.com/oem-data")) {
            supplyLicenseKey(new BufferedReader(new StringReader((String)value)));
        } else if (property.equals("http://saxon.sf.net/feature/occurrenceLimits")) {
             if (!(value instanceof String)) {
                 throw new IllegalArgumentException(
                         "http://saxon.sf.net/feature/occurrenceLimits must be a String");
             }
            String val = (String)value;
            int comma = val.indexOf(',');
            // A comma at position 0 or absent gives an error here; "100,250" gives comma 3, min
            // 100 and max 250. Non-numeric parts make parseInt throw NumberFormatException.
            if (comma < 1) {
                throw new IllegalArgumentException(
                        "Value of http://saxon.sf.net/feature/occurrenceLimits"
                                + "must be two integers, comma-separated");
            }
            int min = Integer.parseInt(val.substring(0, comma));
            int max = Integer.parseInt(val.substring(comma+1));
            setOccurrenceLimits(min, max);
        } else {
            super.setConfigurationProperty(property, value);
        }
    }

    public Object getConfigurationProperty(String property) {
        if (property.equals("http://saxon.sf.net/feature/occurrenceLimits")) {
            // Returned in the same "min,max" text form that setConfigurationProperty accepts.
            return occurrenceLimits[0] + "," + occurrenceLimits[1];
        } else {
            return super.getConfigurationProperty(property);
        }
    }

    /**
     * Make a copy of this configuration
     */

    public Configuration copy() {
        EnterpriseConfiguration c = new EnterpriseConfiguration();
        copyTo(c);
        return c;
    }

    /**
     * Copy the configuration
     * @param sc the configuration to copy into
     */
    protected void copyTo(Configuration sc) {
        super.copyTo(sc);
        EnterpriseConfiguration c = (EnterpriseConfiguration)sc;
        // The copy shares the same map, schema and array objects, so schema loads or status
        // changes made through either configuration are seen by both.
        c.namespaceStatus = namespaceStatus;
        c.superSchema = superSchema;
        c.occurrenceLimits = occurrenceLimits;
        c.standardSchemaResolver = standardSchemaResolver;
    }

    /**
     * Determine whether a feature is available
     *
     * @param feature the integer constant identifying the feature
     * @return true if the feature is available, false if not
     */

    protected boolean testFeature(int feature) {
        switch (feature) {
            case 1:
                // Features 1 to 3 depend on entries in the license; 4 to 8 are always available in
                // this edition.
                return "yes".equals(getFeature("SAV"));
            case 2:
                return "yes".equals(getFeature("SAT"));
            case 3:
                return "yes".equals(getFeature("SAQ"));
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                throw new IllegalArgumentException("Unknown feature " + feature);
        }
    }


    /**
     * Set a PTreeURIResolver as the URIResolver, allowing parameters to pass through
     * to a URIResolver.
     */
    public void setParameterizedURIResolver() {
        PTreeURIResolver resolver = new PTreeURIResolver();
        setURIResolver(resolver);
    }



    /**
     * Set an object that will be used to resolve URIs used in
     * schema imports.
     *
     * @param resolver An object that implements the SchemaURIResolver interface
     */

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        super.setSchemaURIResolver(resolver);
        // The resolver is bound to this configuration after it is registered.
        resolver.setConfiguration(this);
    }

    /**
     * Get an object used to create schema compiler objects
     * @return the schema compiler, assuming the user has the appropriate license
     * @throws LicenseException if no appropriate license is available
     */
    
    public SchemaCompiler newSchemaCompiler() {
        if (!isLicensedFeature(1)) {
            throw new LicenseException("Operation requires a license for schema-aware processing",
            4);
        }
        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdVersion);
        return compiler;
    }

    /**
     * Set the limits for occurrence constraints (to avoid expansion in exceeding the
     * limits)
     * @param minimum the lower limit: numbers less than or equal to this are
     * not expanded
     * @param maximum the upper limit: numbers greater than this are
     * unbounded
     */
    
    public void setOccurrenceLimits(int minimum, int maximum) {
        // Requires 1 <= minimum < maximum, so equal limits such as "5,5" are rejected.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        // A new array is made, so configurations that shared the old array through copyTo keep the
        // old limits.
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the limits for occurrence constraints
     */

    public int[] getOccurrenceLimits() {
        // The internal array is returned directly; writing into it changes the limits of every
        // configuration sharing it.
        return occurrenceLimits;
    }


    /**
     * Get the SchemaURIResolver for resolving schema location URIs.
     * If no user-written resolver has been specified, return the standard resolver.
     */

    public SchemaURIResolver getSchemaURIResolver() {
        SchemaURIResolver r = super.getSchemaURIResolver();
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    /**
     * Read a schema
     * @param pipe the pipeline to be used to read the source
     * @param baseURI The base URI to be used for resolving the relative URI
     *     in the schemaLocation
     * @param schemaLocation The URI that identifies the requested schema
     * document. Null if no schema document is requested
     * @param expectedTargetNamespace The namespace that the imported schema
     *     document is expected to have. Null if unknown.
     * @return the target namespace of the newly-read schema document
     */
    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expectedTargetNamespace)
    throws SchemaException {
        return newSchemaCompiler().readSchema(pipe, baseURI, schemaLocation, expectedTargetNamespace);
    }

    /**
     * Read and register several schemas.
     *
     * @param pipe                      the PipelineConfiguration (includes the error handler to be used)
     * @param baseURI                   The base URI to be used for resolving the relative URI
     *                                  in the schemaLocation
     * @param schemaLocationCollection  A collection of strings. Each string gives the location (as a URI) of a
     *                                  different schema document to be read.
     * @param expectedTargetNamespace   The namespace that the imported schema
     *                                  document is expected to have.
     * @throws SchemaException if the schema is invalid
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection schemaLocationCollection,
                                    String expectedTargetNamespace) throws SchemaException {
        newSchemaCompiler().readMultipleSchemas(pipe, baseURI, schemaLocationCollection, expectedTargetNamespace);
    }

    /**
     * Read a schema represented in a DOM containing the schema document node.
     * @param root A Saxon DocumentInfo representing the XML document node of
     * the document that contains the schema, which is expected to be a
     * xsd:schema element node in the XML Schema namespace
     * @param expectedTargetNamespace The targetNamespace required for this
     * schema.
     * @param errorListener Callback to be notified of errors found when loading this schema
     * @return the target namespace of the newly-read schema document
     */
    public String readInlineSchema(NodeInfo root, String expectedTargetNamespace, ErrorListener errorListener)
    throws SchemaException {
        return newSchemaCompiler().readInlineSchema(root, expectedTargetNamespace, errorListener);
    }

    /**
     * Add a schema to the Configuration. The schema is supplied in the form of a source document.
     *
     * @param source the schema source document
     * @param errorListener Callback to be notified of errors found when loading the schema;
     * if null, the configuration's error listener is used
     * @throws SchemaException if the schema cannot be read or imported
     */

    public void addSchemaSource(Source source, ErrorListener errorListener) throws SchemaException {
        SchemaCompiler compiler = newSchemaCompiler();
        PipelineConfiguration pipe = makePipelineConfiguration();
        pipe.setErrorListener(errorListener==null ? getErrorListener() : errorListener);
        // The schema is read first and validated afterwards through the same compiler.
        SchemaDocument schemadoc = SchemaReader.read(source, compiler, pipe, null);
        compiler.validate(schemadoc);
    }

    /**
     * Add a new schema definition into the schema cache held in this configuration
     * @param pschema the schema to be added. A single-namespace schema is added only if its
     * namespace is not yet processed or only imported
     * @throws SchemaException if the schema is incorrect
     */

    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {

        if (!isLicensedFeature(1)) {
            throw new LicenseException("Operation requires a license for schema-aware processing",
            4);
        }
        // Adding the super-schema to itself would copy it into itself, so it is ignored.
        if (pschema == superSchema) return;

        // Note that empty namespace IS allowed in a PreparedSchema
        if (pschema instanceof SingleNamespaceSchema) {
            String targetNamespace = ((SingleNamespaceSchema)pschema).getTargetNamespace();
            int status = this.getNamespaceStatus(targetNamespace);
            // not processed (1) or imported (2): mark as declared
            if (status == 1 || status == 2) {
                setNamespaceStatus(targetNamespace, 3);

            } else {
                String message;
                if (targetNamespace.length() == 0) {
                    message = "No-namespace schema ignored, because already present in cache";
                } else {
                    message = "Schema for namespace " +
                            targetNamespace + " ignored, because already present in cache";
                }
                SchemaException err = new SchemaException(message);
                try {
                    getErrorListener().warning(err);
                } catch (TransformerException e) {
                    // the warning is not essential
                }
                return;
            }
        } else {
            // For multi-namespace schemas, every target namespace that is not sealed is marked as declared
            Iterator nsi = pschema.getTargetNamespaces().iterator();
            while (nsi.hasNext()) {
                String ns = (String)nsi.next();
                if (!isSealedNamespace(ns)) {
                    this.setNamespaceStatus(ns, 3);
                }
            }
        }
        
        // Components are merged into the super-schema only after the namespace status has been
        // updated.
        pschema.copyTo(superSchema, newSchemaCompiler());
    }

    /**
     * Add a surrogate definition of a schema to the schema cache, by marking the
     * namespace as imported.
     * @param namespace The URI defining the namespace.
     */

    public synchronized void addSurrogateSchema(String namespace) {

        if (!isLicensedFeature(1)) {
            throw new LicenseException("Operation requires a license for schema-aware processing",
            4);
        }

        setNamespaceStatus(namespace, 2);
    }

    /**
     * Get the status of a namespace in the schema cache
     * @param namespaceuri the namespace URI
     * @return one of 1 (not processed), 2 (imported), 3 (declared) or 4 (sealed)
     */

    public int getNamespaceStatus(String namespaceuri) {
        Integer s = namespaceStatus.get(namespaceuri);
        // A namespace not present in the map counts as not processed (1).
        if (s == null) return 1;
        return s;
    }

    /**
     * Set the status of a namespace in the schema cache
     * @param namespaceuri the namespace URI
     * @param status one of the values 1 (not processed), 2 (imported), 3 (declared) or 4 (sealed)
     */

    public void setNamespaceStatus(String namespaceuri, int status) {
        // Status 1 is stored by removing the entry, so the key set only holds namespaces that have
        // been imported, declared or sealed.
        if (status == 1) {
            namespaceStatus.remove(namespaceuri);
        } else {
            namespaceStatus.put(namespaceuri, new Integer(status));
        }
    }

    /**
     * Test whether a schema for a given target namespace has been imported.
     *
     * @param targetNamespace The target namespace to be tested
     * @return true if a the schema exists and has been imported or included
     */

    public boolean isSchemaAvailable(String targetNamespace) {
        return getNamespaceStatus(targetNamespace) != 1;
    }

    /**
     * Remove a schema from the Configuration
     * @param namespace the URI of the namespace for which the schema is required. The empty
     *                  string represents the "none" namespace.
     */

    public void removeSchema(String namespace) {
        namespaceStatus.remove(namespace);
    }

    /**
     * Get the set of namespaces that have been imported
     *
     * @return a Set. The members of this set are Strings containing the namespace; a
     *         zero-length string represents the non-namespace.
     */

    public Set getImportedNamespaces() {
        // The live key set of the map is returned, so later status changes show through it.
        return namespaceStatus.keySet();
    }

    /**
     * Get the super-schema, a schema containing the union of all schema components
     * loaded into the configuration.
     *
     * @return The requested schema.
     */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Seal a namespace. This means that there can be no further updates to schema declarations
     * for this namespace.
     * @param namespace  the target namespace of the schema. The namespace "http://ns.welromex.com/anonymous-type"
     * cannot be sealed this way
     */

    public void sealNamespace(String namespace) {
        // The anonymous-type namespace can never be sealed and keeps whatever status it has.
        if (!namespace.equals("http://ns.welromex.com/anonymous-type")) {
            setNamespaceStatus(namespace, 4);
        }
    }

    /**
     * Test whether a namespace in the schema cache is sealed.
     * @param namespace the namespace URI
     */

    public boolean isSealedNamespace(String namespace) {
        return getNamespaceStatus(namespace) == 4;
    }

    /**
     * Get a list of all extensions (direct or indirect) of a given type.
     * @param type the type whose extensions are required
     * @return an iterator over the SchemaTypes that are extensions of the given type
     */
    public Iterator getExtensionsOfType(SchemaType type) {
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType)type).iterateExtensionTypes();
        } else {
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint()).iterator();
        }
    }

    /**
     * Import a new schema component into the NamePool and/or schema cache.
     *
     * @param source the schema source document
     */

    public void importComponents(Source source) throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            addSchema(schema);
            // addSchema has already merged this schema unless it was refused as a duplicate; this
            // call merges it again either way, and then every namespace that is not sealed is
            // marked declared.
            schema.copyTo(superSchema, newSchemaCompiler());
            Iterator iter = schema.getTargetNamespaces().iterator();
            while (iter.hasNext()) {
                String ns = (String)iter.next();
                if (!isSealedNamespace(ns)) {
                    setNamespaceStatus(ns, 3);
                }

            }
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Export the NamePool and/or schema components to a representation that can be
     * read back using importComponents().
     *
     * @param out the destination receiver (notionally, a serializer).
     */

    public void exportComponents(Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serialize();
    }

    /**
     * Clear the schema cache. This removes all in-memory information about pre-compiled
     * schema components.
     */

    public void clearSchemaCache() {
        // New objects are made, so a configuration that shared the old cache through copyTo keeps
        // the old contents.
        superSchema = new PreparedSchema(this);
        namespaceStatus = new HashMap<String, Integer>();
    }

    /**
     * Get the schema declaration for a given element name
     *
     * @param fingerprint the fingerprint of the element name
     * @return the element declaration, or null if none has been registered
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Get the schema declaration for a given attribute name
     *
     * @param fingerprint the fingerprint of the attribute name
     * @return the attribute declaration, or null if none has been registered
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get the type with a given name as an integer code
     * @param fingerprint Integer code of the name of the type
     * @return the SchemaType object identifying (a version of) the type
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Fingerprints below 1024 are checked against built-in types first; if none is found, the
        // lookup goes on to the schema cache and then to external object types.
        if (fingerprint < 1024) {
            SchemaType t = BuiltInType.getSchemaType(fingerprint);
            if (t != null) return t;
        }
        SchemaType type = superSchema.getType(fingerprint);
        if (type != null) return type;
        return getExternalObjectType(fingerprint);
    }

    /**
     * Check that a type is validly derived from its base type
     *
     * @param derived derived type
     * @param base    base type
     * @param block   The derivation constraints to be applied
     * @throws SchemaException if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block)
    throws SchemaException {
        if (derived.isSimpleType()) {
            String s = UserSimpleType.isTypeDerivationOK((SimpleType)derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType)derived, base, block);
        }
    }

    /**
     * Get a receiver to check the relevant constraints for the result document,
     * depending on whether the document is to be validated and what kind of validation is needed.
     */

    public Receiver getDocumentValidator(Receiver receiver,
                                         String systemId,
                                         int validationMode,
                                         int stripSpace,
                                         SchemaType schemaType,
                                         int topLevelElementName) {

        if (isUnlicensed()) {
            return receiver;
        }

        Receiver destination = receiver;

        // Bit 0x10000 marks validation of output; only then can the validationWarnings setting let
        // validation errors be recovered from.
        boolean isOutput =  (validationMode & 0x10000) != 0;
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        if (!pipe.isRecoverFromValidationErrors()) {
            pipe.setRecoverFromValidationErrors(isValidationWarnings() && isOutput);
        }

        // Only the low byte holds the mode; with that flag bit set, 0x10001 becomes 1 (strict).
        validationMode = validationMode & 0xff;
        // neither strict (1) nor lax (2) validation, and no type given
        if ((validationMode != 1 &&
                validationMode != 2 &&
                schemaType == null)) {
            // Mode 4 removes type annotations; any other mode without strict, lax or a type leaves
            // the receiver unchanged.
            if (validationMode == 4) {
                SkipValidator a = new SkipValidator();
                a.setUnderlyingReceiver(receiver);
                a.setSystemId(systemId);
                a.setPipelineConfiguration(pipe);
                return a;
            } else {
                return destination;
            }
        }

        // Add a whitespace stripper if required: 3 means use the configuration default,
        // 1 means strip ignorable whitespace.
       if (stripSpace == 3) {
           // 3 is replaced by the configuration default before the test for 1.
           stripSpace = getStripsWhiteSpace();
       }
       if (stripSpace == 1) {
           IgnorableWhitespaceStripper iws = new IgnorableWhitespaceStripper();
           iws.setUnderlyingReceiver(destination);
           iws.setPipelineConfiguration(pipe);
           destination = iws;
       }

        // The pipeline is built from the end backwards: DocumentValidator, StartTagBuffer,
        // XSIAttributeHandler, ValidationStack, ConstraintChecker, IdValidator, optional
        // whitespace stripper, then the original receiver.
        IdValidator idval = new IdValidator();
        idval.setUnderlyingReceiver(destination);
        idval.setPipelineConfiguration(pipe);

        ConstraintChecker checker = new ConstraintChecker();
        checker.setPipelineConfiguration(pipe);
        checker.setUnderlyingReceiver(idval);
        idval.setConstraintChecker(checker);

        ValidationStack val = new ValidationStack(checker, validationMode, schemaType);
        val.setPipelineConfiguration(pipe);
        val.setConstraintChecker(checker);

        if (topLevelElementName != -1) {
            val.setTopLevelElement(topLevelElementName);
        }
        int hostLanguage = pipe.getHostLanguage();
        // The error code depends on the host language (50, 51 or 52) and, for 50, on whether a
        // type or strict mode was requested.
        if (hostLanguage==50) {
            if (schemaType != null) {
            val.setErrorCode("XTTE1540");
            } else if (validationMode == 1) {
                val.setErrorCode("XTTE1510");
            } else {
                val.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage==51) {
            val.setErrorCode("XQDY0027");
        } else if (hostLanguage==52) {
            val.setErrorCode(null);
        }

        StartTagBuffer startTagBuffer = new StartTagBuffer();
        startTagBuffer.setPipelineConfiguration(pipe);
        XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, val);
        startTagBuffer.setUnderlyingReceiver(xsi);
        xsi.setPipelineConfiguration(pipe);
        xsi.setSystemId(systemId);

        DocumentValidator dv = new DocumentValidator();
        dv.setUnderlyingReceiver(startTagBuffer);
        dv.setPipelineConfiguration(pipe);

        LocationCopier copier = new LocationCopier(true);
        // The LocationCopier is set both to receive copy notices and to provide locations for the
        // whole pipeline.
        pipe.setCopyInformee(copier);
        pipe.setLocationProvider(copier);

        return dv;
    }

    /**
     * Get a Receiver to perform schema validation of an element.
     *
     * @param receiver        the next receiver in the output tree
     * @param nameCode        The name code identifying the name of the element being validated
     * @param locationId      Integer identifying the location of this instruction in the stylesheet
     * @param schemaType      the simple or complex schema type of the node, if known. May be null if unknown.
     * @param validationMode  the validation mode to be used
     * @return a Receiver to perform the validation
     * @throws XPathException if no validator can be created for the element
     */

    public SequenceReceiver getElementValidator(SequenceReceiver receiver, int nameCode, int locationId,
                                                SchemaType schemaType, int validationMode)
    throws XPathException {

        if (isUnlicensed()) {
            return receiver;
        }

         PipelineConfiguration pipe = receiver.getPipelineConfiguration();
         // Unlike the document validator, this always replaces the recovery setting, whatever was
         // set before.
         pipe.setRecoverFromValidationErrors(isValidationWarnings());

         // create a validator for the element

         ContentValidator validator = null;
         if (validationMode==8) {
             // validation by type
             validator = ContentValidator.makeValidatorForType(null, schemaType, pipe, receiver);
             validator.setContainingElement(-1, locationId);
         } else if (validationMode == 3) {
             // preserve: no action required
         } else {
             // The low 20 bits of the name code are the fingerprint used to find the declaration.
             ElementDecl decl =
                 (ElementDecl)getElementDeclaration(nameCode & 0xFFFFF);
             try {
                 validator = ContentValidator.makeValidator(
                    decl, nameCode, locationId, null, schemaType, validationMode, pipe, receiver);
             } catch (XPathException e) {
                 // An existing error code is kept; only errors without one get the host-language
                 // code.
                 if (e.getErrorCodeQName() == null) {
                     e.setErrorCode(pipe.getHostLanguage() == 50 ? "XTTE1512" : "XQDY0084");
                 }
                 throw e;
             }
         }

         // Wrap a non-skip validator in a ValidationStack, fed through a StartTagBuffer
         // and an XSIAttributeHandler

         if (validator!=null) {
            if (validator instanceof SkipValidator) {
                // A skip validator is added only when the receiver keeps type annotations;
                // otherwise there is nothing for it to remove.
                if (receiver.usesTypeAnnotations()) {
                    Receiver savedReceiver = receiver;
                    validator.setUnderlyingReceiver(savedReceiver);
                    validator.setPipelineConfiguration(pipe);
                    receiver = validator;
                }
            } else {
                Receiver savedReceiver = receiver;
                ValidationStack vs = new ValidationStack(receiver, 1, null);
                vs.setUnderlyingReceiver(savedReceiver);
                vs.setInitialValidator(validator);
                vs.setPipelineConfiguration(pipe);

                int hostLanguage = pipe.getHostLanguage();
                if (hostLanguage==50) {
                    if (validationMode==8) {
                        vs.setErrorCode("XTTE1540");
                    } else if (validationMode == 1) {
                        vs.setErrorCode("XTTE1510");
                    } else {
                        vs.setErrorCode("XTTE1515");
                    }
                } else if (hostLanguage==51) {
                    vs.setErrorCode("XQDY0027");
                } else if (hostLanguage==52) {
                    vs.setErrorCode(null);
                }

                StartTagBuffer startTagBuffer = new StartTagBuffer();
                startTagBuffer.setPipelineConfiguration(pipe);
                XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, vs);
                startTagBuffer.setUnderlyingReceiver(xsi);
                xsi.setPipelineConfiguration(pipe);
                receiver = startTagBuffer;
            }
         }
         return receiver;
    }

    /**
     * Validate an attribute value. The value has already been checked for lexical validity,
     * and the normalized value is supplied.
     * @param nameCode the name of the attribute as an integer fingerprint
     * @param value the normalized value of the attribute.
     * @param validationMode the validation mode
     * @return the type annotation that results from the validation
     * @throws net.sf.saxon.type.ValidationException
     *          if validation fails
     */
    public int validateAttribute(int nameCode, CharSequence value, int validationMode)
    throws ValidationException {
        // 631 is the fingerprint of xs:untypedAtomic
        if (isUnlicensed()) {
            // Without a license, attributes are not validated and get the untypedAtomic
            // annotation.
            return 631;
        }

        AttributeDecl decl =
                (AttributeDecl)getAttributeDeclaration(nameCode & 0xFFFFF);

        if (decl==null) {
            // A missing declaration is an error only in strict mode (1); other modes return
            // untypedAtomic.
            if (validationMode == 1) {
                ValidationException ve = new ValidationException("No global attribute declaration found for attribute " +
                        getNamePool().getDisplayName(nameCode));
                ve.setErrorCode("XTTE1512");
                throw ve;
            } else {
                return 631;
            }
        }
        SimpleType type = decl.getSimpleType();
        // A parentless attribute has no in-scope namespaces, so namespace-sensitive types are
        // refused before any content check.
        if (type.isNamespaceSensitive()) {
            ValidationException err = new ValidationException(
                    "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setErrorCode("XTTE1545");
            throw err;
        }
        ValidationFailure err =
                type.validateContent(value, DummyNamespaceResolver.getInstance(), getNameChecker());
        if (err != null) {
            throw err.makeException();
        }
        return type.getFingerprint();
    }


    /**
     * Make an AnnotationStripper to remove type annotations
     */

    public Receiver getAnnotationStripper(Receiver destination) {
        SkipValidator sv = new SkipValidator();
        sv.setUnderlyingReceiver(destination);
        sv.setPipelineConfiguration(destination.getPipelineConfiguration());
        return sv;
    }

    /**
     * A PreparedSchema subclass with a single shared instance.
     */

    public static class SurrogateSchema extends PreparedSchema {
        /**
         * Public, mutable static field; the private constructor stops any other instances being
         * created.
         */
        public static SurrogateSchema THE_INSTANCE = new SurrogateSchema();
        private SurrogateSchema() {};
    }

    /**
     * Create a new StaticQueryContext object
     */

    public StaticQueryContext newStaticQueryContext() {
        return new StaticQueryContextEE(this);
    }

    /**
     * Create a new pending update list
     */

    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl(this);
    }

    public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot pathMap) {
        // Without feature 3, projection is left to the superclass.
        if (!isLicensedFeature(3)) {
            return super.makeDocumentProjector(pathMap);
        } else {
            return new Projector(pathMap);
        }
    }

    /**
     * Make a receiver that performs a streaming transformation in the given mode
     */

    public Receiver makeStreamingTransformer(XPathContext context, Mode mode) {
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        StartTagBuffer stb = new StartTagBuffer();
        stb.setPipelineConfiguration(pipe);
        StreamingDespatcher sd = new StreamingDespatcher(mode, stb, context);
        sd.setPipelineConfiguration(pipe);
        stb.setUnderlyingReceiver(sd);
        return stb;
    }

    /**
     * Get the optimizer. An OptimizerEE is used when licensed and the optimization
     * level is 10; otherwise the superclass optimizer is returned.
     *
     * @return the optimizer
     */
    public Optimizer getOptimizer() {
        // The OptimizerEE is created lazily and cached; if the license or level differs, the
        // superclass optimizer is used.
        if (isLicensedFeature(1) && optimizationLevel == 10) {
            if (optimizer == null) {
                optimizer = new OptimizerEE(this);
            }
            return optimizer;
        }
        return super.getOptimizer();
    }

    /**
     * Declare the Saxon extension element namespace
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementNamespace("http://saxon.sf.net/", SaxonElementFactoryEE.class.getName());
        } catch (XPathException e) {
            // A failure here is turned into an unchecked exception, so callers need no checked
            // handling.
            throw new IllegalStateException(e.getMessage());
        }
    }

}
