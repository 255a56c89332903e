package com.welromex.config;

import com.welromex.expr.IndexedValue;
import com.welromex.expr.ee.OptimizerEE;
import com.welromex.expr.ee.StaticQueryContextEE;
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
import com.welromex.schema.sdoc.FnNamespaceSchema;
import com.welromex.schema.sdoc.SchemaDocument;
import com.welromex.schema.sdoc.SchemaReader;
import com.welromex.schema.sdoc.XMLNamespaceSchema;
import com.welromex.stream.Projector;
import com.welromex.stream.watch.ApplyTemplatesWatch;
import com.welromex.stream.watch.WatchManager;
import com.welromex.update.PendingUpdateListImpl;
import com.welromex.update.UpdateParser;
import com.welromex.validate.ConstraintChecker;
import com.welromex.validate.ContentValidator;
import com.welromex.validate.DocumentValidator;
import com.welromex.validate.EntityValidator;
import com.welromex.validate.IdValidator;
import com.welromex.validate.IgnorableWhitespaceStripper;
import com.welromex.validate.SkipValidator;
import com.welromex.validate.StartTagBufferEE;
import com.welromex.validate.ValidationStack;
import com.welromex.validate.XSIAttributeHandler;
import com.welromex.xsltextn.SaxonElementFactoryEE;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * The EnterpriseConfiguration object holds configuration information for the
 * Enterprise Edition of the processor, adding schema processing, validation,
 * XQuery update, document projection, streaming and optimization support.
 */

public final class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * The single super-schema held by this configuration object. This contains all
     * the schema information available from all the namespaces at this
     * configuration. The "transient" annotation means that this information
     * doesn't need to be persisted.
     */

    private transient PreparedSchema superSchema = new PreparedSchema(this);

    /**
     * Map of statuses of the namespaces currently loaded into this configuration
     */

    private HashMap<String,Integer> namespaceStatus = new HashMap<String,Integer>();

    /**
     * The current implementation of the SchemaURIResolver interface, used
     * for resolving URIs of schema modules to physical schema documents.
     * Only used to satisfy the getSchemaURIResolver() method.
     */

    private SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);


    /**
     * The limits imposed on the number of occurrences of a particular element in a particular group
     */

    private int[] occurrenceLimits = {100, 250};

    /**
     * The licensed featured currently enabled
     */

    private int licensedFeatures = 120;

    /**
      * Create a configuration
      */

     public EnterpriseConfiguration() {
         super();
         // Enterprise Edition replaces the dynamic loader and turns on multi-threading by default.
         setDynamicLoader(new DynamicLoaderEE());
         setMultiThreading(true);
     }

    /**
     * Get the edition code
     * @return "EE" (for Enterprise Edition)
     */

    public String getEditionCode() {
        return "EE";
    }

	/**
	 * Set a configuration property
	 * @param name the property name required
	 * @param value the value of the property
     * @throws IllegalArgumentException if the property value is invalid
	 */

	public void setConfigurationProperty(String name, Object value) {
        // The value must be two comma-separated integers with at least one digit before the comma,
        // for example "50,200". Further range checks happen in setOccurrenceLimits. A non-numeric
        // part throws NumberFormatException.
        if (name.equals("http://saxon.sf.net/feature/occurrenceLimits")) {
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("http://saxon.sf.net/feature/occurrenceLimits must be a String");
            }
            String val = (String)value;
            int comma = val.indexOf(',');
            if (comma < 1) {
                throw new IllegalArgumentException("Value of http://saxon.sf.net/feature/occurrenceLimits must be two integers, comma-separated");
            }
            int min = Integer.parseInt(val.substring(0, comma));
            int max = Integer.parseInt(val.substring(comma+1));
            setOccurrenceLimits(min, max);
        } else {
            super.setConfigurationProperty(name, value);
        }
	}

	/**
	 * Get a configuration property
	 * @param name the property name required
	 * @return the value of the property, or null if unknown
	 */

	public Object getConfigurationProperty(String name) {
        if (name.equals("http://saxon.sf.net/feature/occurrenceLimits")) {
            // The property is read back in the same "min,max" form, so with default limits it
            // returns "100,250".
            return occurrenceLimits[0] + "," + occurrenceLimits[1];
        } else {
            return super.getConfigurationProperty(name);
        }
	}

    /**
     * Set the licensed features available with this configuration.
     */

    protected void setLicensedFeatures() {
        // Each licensed feature sets one bit: SAV sets 1, SAT sets 2 and SAQ sets 4. Bits are only
        // ever added, and the starting value of 120 already has bits 8 through 64 set.
        if ("yes".equals(getFeature("SAV"))) {
            licensedFeatures |= 1;
        }
        if ("yes".equals(getFeature("SAQ"))) {
            licensedFeatures |= 4;
        }
        if ("yes".equals(getFeature("SAT"))) {
            licensedFeatures |= 2;
        }
    }

    /**
     * Test whether any of the given licensed feature bits is enabled
     */

     protected boolean testFeature(int feature) {
         // The test is true if any bit of the argument is set, not all of them, so testFeature(5)
         // succeeds with either bit 1 or bit 4.
         return (licensedFeatures & feature) != 0;
     }

    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("This operation requires a valid Saxon-EE license file");
    }

    /**
     * Set the URIResolver to one that handles parameterized URIs
     */

    public void setParameterizedURIResolver() {
        PTreeURIResolver resolver =
                new PTreeURIResolver();
        setURIResolver(resolver);
    }

    /**
     * Set the SchemaURIResolver. This affects all SchemaCompiler objects created subsequently, but
     * has no effect on those already created
     * @param resolver the SchemaURIResolver
     */

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        super.setSchemaURIResolver(resolver);
        // The resolver is bound to this configuration after it is stored. A null resolver
        // therefore fails here, after the superclass call has already run.
        resolver.setConfiguration(this);
    }

    /**
     * Create a SchemaCompiler object used to load an XML Schema document.
     * @return a SchemaCompiler object that is used to read an XML Schema document.
     * @throws LicenseException
     *          if schema-aware processing is not licensed
     */

    public SchemaCompiler newSchemaCompiler()  {
        // Feature bit 1 is the schema-aware license. Every schema-reading path goes through here,
        // so all of them check the license.
        if (!isLicensedFeature(1)) {
            throw new LicenseException(
                    "Operation requires a license for schema-aware processing", 4);
        }
        SchemaCompiler compiler = new SchemaCompiler(this);
        // Each compiler takes the XSD version current at creation time. Changing the version later
        // does not affect compilers that already exist.
        compiler.setLanguageVersion(xsdVersion);
        return compiler;
    }


    /**
     * Set the limits to be used when constraints are applied to repeatable elements
     * @param minimum the minimum occurrence limit (default 100 if not set)
     * @param maximum the maximum occurrence limit (default 250 if not set)
     * @throws IllegalArgumentException if min is less than 1, or if min is not less than max
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // Minimum must be at least 1 and strictly less than maximum. For example, (100, 100) is
        // rejected. A new array is stored, so arrays returned earlier still hold the old limits.
        if (minimum<1 || minimum>=maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get an array containing the minimum and maximum limits that can be imposed on
     * element occurrence. By default, the minimum and maximum values are 100 and 250.
     */

    public int[] getOccurrenceLimits() {
        // The live array is returned, so a caller writing into it changes the limits without the
        // checks in setOccurrenceLimits.
        return occurrenceLimits;
    }

    /**
     * Get the SchemaURIResolver.
     * @return the SchemaURIResolver if set, or the standard schema resolver otherwise.
     */


    public SchemaURIResolver getSchemaURIResolver() {
        SchemaURIResolver r = super.getSchemaURIResolver();
        if (r==null) {
            // The standard resolver is returned only when none has been set, and it is never
            // stored in the superclass.
            r = standardSchemaResolver;
        }
        return r;
    }


    /**
     * Read a schema and add the contents to this configuration.
     *
     * @param pipe the pipeline configuration
     * @param baseURI the base URI against which the schema location is resolved
     * @param schemaLocation the location of the schema document
     * @param expected the expected target namespace of the schema document, or null if unknown
     * @return the targetNamespace of the resulting schema
     * @throws net.sf.saxon.type.SchemaException
     *          in the event of a schema definition error
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation,
                             String expected)
            throws SchemaException {
        final SchemaCompiler sc = newSchemaCompiler();
        return sc.readSchema(pipe, baseURI, schemaLocation, expected);
    }

    /**
     * Read multiple schemas and add them to this configuration.
     *
     * @param pipe the pipeline configuration
     * @param baseURI the base URI against which the schema locations are resolved
     * @param schemaLocations the locations of the schema documents
     * @param expected the expected target namespace, or null if unknown
     * @throws net.sf.saxon.type.SchemaException
     *          in the event of a schema definition error
     */

    public void readMultipleSchemas(PipelineConfiguration pipe,
                                             String baseURI, Collection schemaLocations, String expected)
            throws SchemaException {
        SchemaCompiler sc = newSchemaCompiler();
        sc.readMultipleSchemas(pipe, baseURI, schemaLocations, expected);
    }

    /**
     * Read a schema defined inline in a row of nodes in a tree
     *
     * @param root the root node of the tree containing the nodes representing
     * an inline xs:schema element
     * @param expected - the expected target namespace of the schema. May be null if
     *                        it is not known, or if unspecified
     * @param errorListener the ErrorListener to be notified of errors
     * @throws net.sf.saxon.type.SchemaException
     *          in the event of a schema definition error
     */

    public String readInlineSchema(NodeInfo root, String expected,
                                   ErrorListener errorListener)
            throws SchemaException {

        SchemaCompiler sc = newSchemaCompiler();
        return sc.readInlineSchema(root, expected, errorListener);
    }

    /**
     * Read a schema supplied as a Source. This method is used to support
     * xsl:import-schema and XQuery "import schema"
     * @param schemaSource the schema document
     * @param errorListener the ErrorListener to use; if null, the configuration's ErrorListener is used
     * @throws net.sf.saxon.type.SchemaException
     */

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener)
            throws SchemaException {
        SchemaCompiler compiler = newSchemaCompiler();
        PipelineConfiguration pipe = makePipelineConfiguration();
        // A null listener falls back to the configuration's listener, so every error has somewhere
        // to go.
        pipe.setErrorListener(errorListener==null ? getErrorListener() : errorListener);
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        compiler.validate(schemadoc);
    }


    /**
     * Add a schema to the configuration.
     *
     * @param pschema The schema (a new PreparedSchema) to be added
     * @throws net.sf.saxon.type.SchemaException
     *          if schema components are incompatible with
     *          components in the current schema
     */

    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {
        if (!isLicensedFeature(1)) {
            throw new LicenseException(
                    "Operation requires a license for schema-aware processing", 4);
        }
        // Adding the super-schema to itself would copy it into itself, so it is ignored.
        if (pschema == superSchema) {
            return;
        }

        // check that it's a real (single-namespace) schema
        if (pschema instanceof SingleNamespaceSchema) {

            // check that the namespace isn't already imported (status 1 = undeclared, 2 = surrogate)
            String targetNamespace = ((SingleNamespaceSchema)pschema).getTargetNamespace();
            final int status = getNamespaceStatus(targetNamespace);
            // Only undeclared namespaces (1) and surrogate namespaces (2) accept a new schema.
            // Imported (3) and sealed (4) namespaces keep their existing components and produce
            // only a warning.
            if (status != 1 && status != 2) {
                String message;
                if (targetNamespace.length() == 0) {
                    message = "No-namespace schema ignored, because already present in cache";
                } else {
                    message = "Schema for namespace " + targetNamespace +
                        " ignored, because already present in cache";
                }
                SchemaException err = new SchemaException(message);
                // The warning is for information only. A listener that rejects it does not change
                // the outcome, which is to ignore the schema.
                try {
                    getErrorListener().warning(err);
                } catch (TransformerException e) {
                    // no action
                }
                return;
            }
            
            // The status is marked as imported before the components are copied. If the copy
            // fails, the namespace still reports as imported.
            setNamespaceStatus(targetNamespace, 3);
        } else {
            // A schema covering several namespaces is merged without the already-present check,
            // and every one of its namespaces that is not sealed is marked imported.
            Iterator nsi = pschema.getTargetNamespaces().iterator();
            while (nsi.hasNext()) {
                String ns = (String)nsi.next();
                if (!isSealedNamespace(ns)) {
                    setNamespaceStatus(ns, 3);
                }
            }
        }
        pschema.copyTo(superSchema, newSchemaCompiler());
    }

    /**
     * Register a "surrogate schema" for a given namespace. This causes schema-aware
     * processing to be performed for elements and attributes in this namespace without 
     * requiring any component definitions.
     * @param namespace the target namespace to be given surrogate schema status.
     */

    public synchronized void addSurrogateSchema(String namespace) {
        if (!isLicensedFeature(1)) {
            throw new LicenseException(
                    "Operation requires a license for schema-aware processing", 4);
        }
        setNamespaceStatus(namespace, 2);
    }

    public void addSchemaForBuiltInNamespace(String namespace) {
        // Only an undeclared namespace is built, so calling this again for the same namespace does
        // nothing.
        if (getNamespaceStatus(namespace) != 1) {
            return;
        }
        if (namespace.equals("http://www.w3.org/XML/1998/namespace")) {
            try {
                addSchema(XMLNamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {
                // The XML namespace schema is built internally, so a schema error here is treated
                // as impossible rather than reported.
                throw new AssertionError(err);
            }
        } else if (namespace.equals("http://www.w3.org/2005/xpath-functions")) {
            FnNamespaceSchema.buildSchema(this);
        } else {
            // Only the XML namespace and the functions namespace are handled as built-in
            // namespaces.
            throw new IllegalArgumentException(namespace);
        }
    }

    /**
     * Get the status of a particular namespace
     * @param namespace The namespace URI
     * @return 1 (undeclared), 2 (surrogate), 3 (imported) or 4 (sealed)
     */

    public int getNamespaceStatus(String namespace) {
        Integer s = namespaceStatus.get(namespace);
        // A namespace missing from the map counts as undeclared (1). This is why setting status 1
        // removes the entry instead of storing it.
        if (s == null) {
            return 1;
        } else {
            return s.intValue();
        } 
    }

    /**
     * Set the status of a particular namespace
     * @param namespace The namespace URI
     * @param status one of the possible namespace statuses: 1 (undeclared), 2 (surrogate),
     * 3 (imported), 4 (sealed)
     */

    public void setNamespaceStatus(String namespace, int status) {
        if (status == 1) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, status);
        }
        
    }

    /**
     * Is a schema for a given namespace available for use?
     * @param targetNamespace the target namespace of the schema
     * @return       true if a schema has been imported for the given namespace
     */

    public boolean isSchemaAvailable(String targetNamespace) {
        return getNamespaceStatus(targetNamespace) != 1;
    }

    /**
     * Remove a schema from the cache
     * @param namespace the namespace of the schema to be removed
     */
    
    public void removeSchema(String namespace) {
        // Only the status entry is removed, so the namespace reads as undeclared again. Components
        // already copied into the super-schema are left in place.
        namespaceStatus.remove(namespace);
    }

    /**
     * Get the imported namespaces
     * @return a Set, the set of namespaces for which schema information
     *         has been imported
     */

    public Set getImportedNamespaces() {
        // The returned set is a live view of the map, and it includes surrogate and sealed
        // namespaces as well as imported ones.
        return namespaceStatus.keySet();
    }

    /**
     * Get the schema containing all components for all namespaces.
     * @return the schema object containing the type information
     */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Seal a namespace to prevent subsequent changes
     * @param namespace the namespace whose status is to be set to sealed.
     */

    public void sealNamespace(String namespace) {
        // The anonymous-type namespace stays open so that anonymous types can still be added after
        // other namespaces are sealed.
        if (!(namespace.equals("http://ns.welromex.com/anonymous-type"))) {
            // The namespace of anonymous types is never sealed
            setNamespaceStatus(namespace, 4);
        }
    }

    /**
     * Test whether a namespace is sealed
     * @param namespace the namespace URI to be tested
     */

    public boolean isSealedNamespace(String namespace) {
        return getNamespaceStatus(namespace) == 4;
    }

    /**
     * Get the extensions of a given schema type
     */

    public Iterator getExtensionsOfType(SchemaType type) {
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType) type).iterateExtensionTypes();
        } else {
            // Built-in types are found in the super-schema by fingerprint, while user-defined
            // types keep their own list of extensions.
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint()).iterator();
        }
    }

    /**
     * Import schema components from a Source object containing a serialized schema component model.
     * @param source the XML representation of the compoments to be imported
     * @throws net.sf.saxon.trans.XPathException if the components cannot be loaded or added
     */

    public void importComponents(Source source) throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            // addSchema already copies and marks multi-namespace schemas, so the copy and status
            // updates that follow repeat that work for the same schema.
            addSchema(schema);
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
     * Export the schema components of this configuration to a Receiver
     * @param out the receiver of the metadata to be exported
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void exportComponents(Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serialize();
    }

    /**
     * Clear the schema component cache, in preparation for compiling a new schema.
     * This has no effect on compiled stylesheets or queries.
     */

    public void clearSchemaCache() {
        // A fresh super-schema and status map are created instead of clearing the existing ones in
        // place. Holders of the old objects, such as compiled stylesheets, keep their view of the
        // previous components.
        superSchema = new PreparedSchema(this);
        namespaceStatus = new HashMap<String,Integer>();
    }

    /**
     * Get an element declaration. This returns a global element declaration
     * registered with this SchemaCache.
     * @param fingerprint the element name
     * @return a description of the element declaration, or null if there
     *         is none
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Get an attribute declaration. This returns a global attribute declaration
     * with this SchemaCache.
     * @param fingerprint the attribute name
     * @return a description of the attribute declaration, or null if there
     *         is none
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get a type.  This returns a type (named or anonymous) registered with this
     * SchemaCache.
     *
     * @param fingerprint The relevant fingerprint identifying the name of the type
     * @return A description of the type, as an instance of the class SchemaType,
     *         or null if there is none.
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Fingerprints below 1024 are reserved for built-in types and are checked first.
        // xs:precisionDecimal is hidden when the XSD version is 10, and unknown built-in numbers
        // fall through to the super-schema.
        if (fingerprint < 1024) {
            // xs:precisionDecimal is not available when XSD 1.0 is in use
            if (fingerprint == StandardNames.XS_PRECISION_DECIMAL &&
                xsdVersion==Configuration.XSD10) {
                return null;
            } else {
                SchemaType t = BuiltInType.getSchemaType(fingerprint);
                if (t != null) {
                    return t;
                }
            }
        }
        SchemaType type = superSchema.getType(fingerprint);
        if (type != null) {
            return type;
        }
        // The external-object type lookup is the last resort after built-in and schema-defined
        // types.
        return getExternalObjectType(fingerprint);
    }


     /**
     * Check whether there is a declared notation with a given name
     * @param uri the namespace URI of the notation name
     * @param local the local part of the notation name
     * @return true if a notation with this name is declared, false if not
     */

    public boolean isDeclaredNotation(String uri, String local) {
        // The notation is looked up by a name allocated with an empty prefix. Allocating adds the
        // name to the name pool if it is not already there.
        return superSchema.getNotation(getNamePool().allocate("", uri, local)) != null;
    }

    /**
     * Check whether a type is validly derived from another type
     * @param derived the derived type
     * @param base the base type
     * @param block the derivation methods that are blocked (in effect, a set of exceptions
     * to the subtype relationship)
     * @throws net.sf.saxon.type.SchemaException if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block)
    throws SchemaException{
        if (derived.isSimpleType()) {
            // For simple types, a non-null string reports the reason derivation failed. Complex
            // types throw directly instead.
            String s = UserSimpleType.isTypeDerivationOK((SimpleType)derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType)derived, base, block);
        }
    }

    /**
     * A surrogate schema, available as a single shared instance.
     */

    public static class SurrogateSchema extends PreparedSchema {
        /**
         * This is a single shared instance, and the private constructor prevents any others from
         * being created.
         */
        public static SurrogateSchema THE_INSTANCE = new SurrogateSchema();
        private SurrogateSchema() {}
    }

    /**
     * Get a Receiver that can be used to feed events to a validating document builder.
     * @param receiver          The start of the pipeline to which events will be sent.
     *                          Typically a DocumentInfo, but this is not required.
     * @param systemId          The document URI. May be null. Needed to resolve any relative URIs
     *                          appearing within the tree.
     * @param validationMode    Indicates whether validation is to be applied, using the schema
     *                          information in the supplied configuration
     * @param stripSpace        Indicates whether whitespace text nodes are to be removed
     * @param schemaType        The type against which the document is to be validated, or null
     * @param topLevelElementName the required name of the top-level element, or -1
     * @return A receiver to which events can be sent, which will direct them to
     *         the given receiver, with validation performed.
     */

    public Receiver getDocumentValidator(Receiver receiver,
                                         String systemId,
                                         int validationMode,
                                         int stripSpace,
                                         SchemaType schemaType,
                                         int topLevelElementName) {
        // Without a license, documents are passed through unvalidated instead of failing.
        if (isUnlicensed()) {
            return receiver;
        }
		// The VALIDATE_OUTPUT bit of validationMode marks validation of result output, and only the
		// low byte carries the mode itself (masked off below). So STRICT | VALIDATE_OUTPUT means
		// output validation in strict mode.
		boolean isOutput = (validationMode & Validation.VALIDATE_OUTPUT) != 0;
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        ParseOptions options = pipe.getParseOptions();
        // An explicit request to continue after validation errors is never cleared here. Otherwise
        // continuing is switched on only when validation warnings are enabled and this is output
        // validation.
        if (!options.isContinueAfterValidationErrors()) {
            options.setContinueAfterValidationErrors(isValidationWarnings() && isOutput);
        }
        validationMode &= Validation.VALIDATION_MODE_MASK;
        // we need a ValidationStack as the next receiver, unless validation is being skipped
        if (validationMode == Validation.STRICT || validationMode == Validation.LAX || schemaType != null) {
            Receiver destination = receiver;
            // add a filter to strip whitespace nodes if required
            if (stripSpace == Whitespace.UNSPECIFIED) {
                stripSpace = getStripsWhiteSpace();
            }
            if (stripSpace == Whitespace.IGNORABLE) {
                IgnorableWhitespaceStripper iws = new IgnorableWhitespaceStripper();
                iws.setUnderlyingReceiver(destination);
                iws.setPipelineConfiguration(pipe);
                destination = iws;
            }
            // The pipeline is built from the far end inward, so events flow as follows:
            // DocumentValidator, StartTagBufferEE, XSIAttributeHandler, ValidationStack,
            // ConstraintChecker, IdValidator, optional EntityValidator, optional whitespace
            // stripper, and finally the receiver. The start-tag buffer is created early because
            // the constraint checker and the xsi handler both read from it.
            StartTagBufferEE startTagBuffer = new StartTagBufferEE();
            startTagBuffer.setPipelineConfiguration(pipe);
            if (options.isCheckEntityReferences()) {
                EntityValidator ent = new EntityValidator();
                ent.setUnderlyingReceiver(destination);
                ent.setPipelineConfiguration(pipe);
                destination = ent;
            }
            IdValidator idval = new IdValidator();
            idval.setUnderlyingReceiver(destination);
            idval.setPipelineConfiguration(pipe);
            ConstraintChecker checker = new ConstraintChecker(startTagBuffer, this);
            checker.setPipelineConfiguration(pipe);
            // The checker and the ID validator each hold a reference to the other. Both links must
            // be set before any events arrive.
            checker.setUnderlyingReceiver(idval);
            idval.setConstraintChecker(checker);
            ValidationStack val = new ValidationStack(checker, validationMode, schemaType);
            val.setPipelineConfiguration(pipe);
            val.setConstraintChecker(checker);
            // A value of -1 means no required name for the top-level element.
            if (topLevelElementName != -1) {
                val.setTopLevelElement(topLevelElementName);
            }

            // Determine which error code is used for a validation failure
            int hostLanguage = pipe.getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                if (schemaType != null) {
                    val.setErrorCode("XTTE1540");
                } else if (validationMode == Validation.STRICT) {
                    val.setErrorCode("XTTE1510");
                } else {
                    val.setErrorCode("XTTE1515");
                }
            } else if (hostLanguage == Configuration.XQUERY) {
                val.setErrorCode("XQDY0027");
            } else if (hostLanguage == Configuration.XML_SCHEMA) {
                val.setErrorCode(null);
            }
            XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, val);
            startTagBuffer.setUnderlyingReceiver(xsi);
            xsi.setPipelineConfiguration(pipe);
            xsi.setSystemId(systemId);
            DocumentValidator dv = new DocumentValidator();
            dv.setUnderlyingReceiver(startTagBuffer);
            dv.setPipelineConfiguration(pipe);
            return dv;

        } else if (validationMode == 4) {
            SkipValidator s = new SkipValidator();
            s.setUnderlyingReceiver(receiver);
            s.setSystemId(systemId);
            s.setPipelineConfiguration(pipe);
            return s;
        } else {
            return receiver;
        }
    }

    /**
     * Get a Receiver to be used for validating a sequence of nodes representing a document-less element.
     * @param receiver The next stage in the pipeline.
     * @param validation The validation mode and type requested
     * @return the Receiver to be used to receive the sequence of events for the document-less element
     */

    public SequenceReceiver getElementValidator(SequenceReceiver receiver,
                                                           int nameCode, int locationId,
                                                           SchemaType schemaType,
                                                           int validation) throws XPathException {
        if (isUnlicensed()) {
            return receiver;
        }
        SequenceReceiver destination = receiver;
        // Mode 4 strips type annotations without validating anything.
        if (validation == 4) {
            SkipValidator skip = new SkipValidator();
            skip.setPipelineConfiguration(receiver.getPipelineConfiguration());
            skip.setUnderlyingReceiver(destination);
            return skip;
        } else {

            PipelineConfiguration pipe = receiver.getPipelineConfiguration();
            // Here recovery depends only on the warnings setting, unlike getDocumentValidator,
            // which also requires output validation.
            pipe.setRecoverFromValidationErrors(isValidationWarnings());

            // insert a buffer to process the startElement and attribute events
            StartTagBufferEE startTagBuffer = new StartTagBufferEE();
            startTagBuffer.setPipelineConfiguration(pipe);
            // insert a constraint checker
            ConstraintChecker checker = new ConstraintChecker(startTagBuffer, this);
            checker.setPipelineConfiguration(pipe);
            checker.setUnderlyingReceiver(destination);
            destination = checker;
            ContentValidator contentValidator = null;
            // BY_TYPE validates against the supplied type without any element declaration. PRESERVE
            // creates no content validator, so only the constraint checker is returned. All other
            // modes look up the global declaration for the element name.
            if (validation == Validation.BY_TYPE) {
                // validating against a custom type
                contentValidator =
                        ContentValidator.makeValidatorForType(null,
                                schemaType, pipe, destination);
                contentValidator.setContainingElement(nameCode & NamePool.FP_MASK, locationId);

            } else if (validation != Validation.PRESERVE) {
                // locate the declaration of the element to be constructed
                ElementDecl decl = (ElementDecl)getElementDeclaration(nameCode & NamePool.FP_MASK);
                try {
                    contentValidator = ContentValidator.makeValidator(decl,
                            nameCode, locationId, null, schemaType,
                            validation, pipe, destination);
                    contentValidator.setStartTagBuffer(startTagBuffer);
                } catch (XPathException e) {
                    // Errors raised while building the validator keep any code they already have.
                    // Only errors without a code receive the host-language default.
                    if (e.getErrorCodeQName()==null) {
                        int hostLanguage = pipe.getHostLanguage();
                        e.setErrorCode(hostLanguage==Configuration.XSLT ? "XTTE1512" : "XQDY0084");
                    }
                    throw e;
                }
            }

            // complete construction of the validator, if a content validator was created
            if (contentValidator != null) {
                // The stack is wired straight to the checker in strict mode with no type. The content
                // validator set below as its initial validator then supplies the actual rules.
                ValidationStack vs = new ValidationStack(destination, Validation.STRICT, null);
                vs.setConstraintChecker(checker);
                vs.setPipelineConfiguration(pipe);
                // Determine which error code is used for a validation failure
                int hostLanguage = pipe.getHostLanguage();
                if (hostLanguage == Configuration.XSLT) {
                    if (validation == Validation.BY_TYPE) {
                        vs.setErrorCode("XTTE1540");
                    } else if (validation == Validation.STRICT) {
                        vs.setErrorCode("XTTE1510");
                    } else {
                        vs.setErrorCode("XTTE1515");
                    }
                } else if (hostLanguage == Configuration.XQUERY) {
                    vs.setErrorCode("XQDY0027");
                } else if (hostLanguage == Configuration.XML_SCHEMA) {
                    vs.setErrorCode(null);
                }

                vs.setInitialValidator(contentValidator);
                XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, vs);
                startTagBuffer.setUnderlyingReceiver(xsi);
                xsi.setPipelineConfiguration(pipe);
                // The caller receives the start-tag buffer, so events pass through the xsi handler
                // and the validation stack before reaching the checker.
                destination = startTagBuffer;
            }

            // When validation is PRESERVE, destination is the constraint checker, which has no start-tag
            // buffer or xsi handler in front of it.
            return destination;
        }
    }

    /**
     * Check an attribute value that's intended to be validated independently of any element tag,
     * to see if it has a valid attribute definition in this Saxon Configuration.
     * @param nameCode the name of the attribute
     * @param value the value of the attribute
     * @param validation the validation mode
     * @return the fingerprint of the declared type of the attribute, or that of xs:untypedAtomic
     * if there is no global declaration and validation is not strict, or if schema processing is unlicensed
     * @throws net.sf.saxon.type.ValidationException
     *          if the attribute is invalid
     */

    public int validateAttribute(int nameCode, CharSequence value, int validation)
            throws ValidationException {
        if (isUnlicensed()) {
            // 631 is the value documented above for xs:untypedAtomic. It is returned whenever
            // schema processing is unlicensed or no declaration applies in a non-strict mode.
            return 631;
        }
        AttributeDecl decl = (AttributeDecl)getAttributeDeclaration(nameCode & NamePool.FP_MASK);
        if (decl == null) {
            // Only strict validation fails on a missing global declaration. Every other mode accepts
            // the attribute as untyped.
            if (validation == Validation.STRICT) {
                ValidationException ve = new ValidationException("No global attribute declaration found for attribute " + getNamePool().getDisplayName(nameCode));
                ve.setErrorCode("XTTE1512");
                throw ve;
            }
            return StandardNames.XS_UNTYPED_ATOMIC;

        } else {
            SimpleType type = decl.getSimpleType();
            // A dummy namespace resolver is used below because a parentless attribute has no
            // in-scope namespaces. For that reason, namespace-sensitive types are rejected before
            // any validation is attempted.
            if (type.isNamespaceSensitive()) {
                ValidationException err = new ValidationException("Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
                err.setErrorCode("XTTE1545");
                throw err;
            }
            ValidationFailure err = type.validateContent(value,
                    DummyNamespaceResolver.getInstance(),
                    getConversionRules());
            if (err != null) {
                ValidationException ve = err.makeException();
                ve.setErrorCode("XTTE1510");
                throw ve;
            }
            return type.getFingerprint();
        }
    }


    /**
     * Get a Receiver that can be used to remove type annotations
     */

    public Receiver getAnnotationStripper(Receiver destination) {
        SkipValidator sv = new SkipValidator();
        sv.setUnderlyingReceiver(destination);
        sv.setPipelineConfiguration(destination.getPipelineConfiguration());
        return sv;
    }

    /**
     * Create a new StaticQueryContext object for this configuration
     * @return the new StaticQueryContext object. The result will always be an instance of
     * {@link StaticQueryContextEE}
     */

    public StaticQueryContext newStaticQueryContext() {
        return new StaticQueryContextEE(this);
    }

    /**
     * Build a Parser for a given query language. Note this interface constructs
     * a parser capable of parsing a complete expression, including query prolog
     *
     * @param updating true if the parser is required to support the XQuery update extensions
     * @param languageVersion the requested language version
     */

    public ExpressionParser newExpressionParser(String language, boolean updating, DecimalValue languageVersion) {
        // The update parser is used only for the XQ language with updating enabled. XQuery
        // versions 1.1 and 3.0 are rejected when updating.
        if ("XQ".equals(language) && updating) {
            if (DecimalValue.THREE.equals(languageVersion) || DecimalValue.ONE_POINT_ONE.equals(languageVersion)) {
                throw new IllegalArgumentException("XQuery updates are not supported with XQuery 3.0");
            }
            return new UpdateParser();
        } else {
            return super.newExpressionParser(language, updating, languageVersion);
        }
    }

    /**
     * Allocate a new PendingUpdateList
     * @return a newly allocated empty PendingUpdateList
     */

    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl(this);
    }

    /**
    * Construct a ProxyReceiver that does run-time projection of the input document
    * according to a supplied path map.
    * @param map the supplied path map
    */

    public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot map) {
        // Projection needs feature bit 4. Without it, the superclass projector is used.
        if (!isLicensedFeature(4)) {
            return super.makeDocumentProjector(map);
        }
        return new Projector(map);
    }

    /**
     * Create a streaming transformer for a stylesheet with streamed input
     * @param context the dynamic context of the transformation
     * @param mode the selected mode
     * @return a receiver which can be used to process a streaming document; the document will
     * be processed against the selected mode
     * @throws XPathException
     */

    public Receiver makeStreamingTransformer(XPathContext context, Mode mode) throws XPathException {
        // The streaming pipeline is: StartTagBuffer, then WatchManager, then Sink. Output reaches
        // the context's receiver only through the watches, and the first watch matches the
        // document node in the given mode.
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        StartTagBuffer stb = new StartTagBuffer();
        stb.setPipelineConfiguration(pipe);
        WatchManager wm = new WatchManager(stb, pipe.getConfiguration());
        wm.setXPathContext(context);
        wm.setPipelineConfiguration(pipe);
        wm.setUnderlyingReceiver(new Sink());
        SequenceReceiver out = context.getReceiver();
        Stack<XPathContext> contextStack = new Stack<XPathContext>();
        contextStack.push(context);
        ApplyTemplatesWatch docWatch = new ApplyTemplatesWatch(null, out, contextStack);
        docWatch.setMode(mode);

        docWatch.setSelection(new NodeTestPattern(NodeKindTest.DOCUMENT));
        docWatch.setWatchManager(wm);
        docWatch.setPipelineConfiguration(pipe);
        wm.addWatch(docWatch);
        stb.setUnderlyingReceiver(wm);
        return stb;
    }


    /**
     * Get the optimizer. If schema-aware processing is licensed and full optimization is
     * requested, an Enterprise Edition optimizer is returned; otherwise the superclass decides.
     * @return an Optimizer
     */

    public Optimizer getOptimizer() {
        // The EE optimizer is created lazily and cached. It is used only when the schema-aware bit
        // is licensed and the optimization level is exactly 10.
        if (isLicensedFeature(1) && optimizationLevel == 10) {
            if (optimizer == null) {
                optimizer = new OptimizerEE(this);
            }
            return optimizer;
        } else {
            return super.getOptimizer();
        }
    }

    /**
    * Factory method to make a Closure, a Value that represents the results of the expression,
    * in unmaterialized form.
    * @param expression the expression to be lazily evaluated to return the value of the Closure
    * @param ref indicates what kind of expression we are creating a closure for
    * @param context The dynamic evaluation context
    * @return a Closure, an IndexedValue, or a MemoClosure, depending on the value of ref
    */

   public Value makeClosure(Expression expression, int ref, XPathContext context)
           throws XPathException {
       // A ref of 1 gives a plain Closure, and 10000 evaluates the expression at once into an
       // indexed value. Any other ref gives a MemoClosure that remembers its items.
       if (ref == 1) {
           return new Closure();
       } else if (ref == 10000) {
           return new IndexedValue(expression.iterate(context));
       } else {
           return new MemoClosure();
       }
   }

    public ValueRepresentation makeSequenceExtent(Expression expression, int ref, XPathContext context)
            throws XPathException {
        // A ref of 10000 builds an indexed value. Every other ref materialises the sequence in
        // full.
        if (ref == 10000) {
            return new IndexedValue(expression.iterate(context));
        } else {
            return SequenceExtent.makeSequenceExtent(expression.iterate(context));
        }
    }

    /**
     * Declare the built-in extension element namespace http://saxon.sf.net/
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementNamespace("http://saxon.sf.net/",
                    SaxonElementFactoryEE.class.getName());
        } catch (XPathException e) {
            // Only the message is kept when the declaration fails, so the original exception's
            // cause and code are lost.
            throw new IllegalStateException(e.getMessage());
        }
    }

}
