package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

/**
 * Element type: xs:schema. This is the outermost element in an XML schema document. It corresponds to
 * two objects in the Schema Object Model: the PreparedSchema, which is the collection of types, elements, attributes
 * etc in the target namespace of the schema document; and the SchemaDocument, which represents the top-level elements
 * in the document itself.
 */


public class XSDSchema extends SchemaElement {

    private SingleNamespaceSchema schema = null;
    private SchemaCompiler compiler;
    private int errorCount = 0;
    private HashMap<StructuredQName, GlobalParam> params = new HashMap<StructuredQName, GlobalParam>();
    /**
     * Set before prepareAttributes() runs. The target-namespace checks there depend on it.
     */
    private SchemaElement referrer;  // include/import/redefine/override element if any


    private String attributeFormDefault = null;
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    private String targetNamespace;
    private boolean isChameleon = false;
    /**
     * Built lazily on the first isImportedNamespace() call and never refreshed afterwards.
     */
    private Set importedNamespaces = null;
    private Wildcard openContentWildcard;
    private String openContentMode;          // "none", "interleave", "suffix"
    private boolean openContentAppliesToEmpty = false;
    /**
     * "##local" is the default and also marks the attribute as absent for the XSD 1.0 check in
     * validate().
     */
    private String xpathDefaultNamespace = "##local";
    /**
     * -1 means no defaultAttributes attribute was given. validate() and
     * getDefaultAttributeGroupReference() rely on this sentinel.
     */
    private int defaultAttributeGroup = -1;
    private AttributeGroupReference defaultAttributeGroupReference = null;
    private Set<String> saxonExtensionEnabled = new HashSet<String>();


    @Override
    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    public Set<String> getAllowedExtensions() {
        return saxonExtensionEnabled;
    }

    /**
     * Set the schema that the document is read into
     * @param schema the prepared schema
     */

    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;
    }

    /**
     * Set the SchemaCompiler that is compiling this PreparedSchema.
     * @param manager The Manager that contains the parse
     */

    public void setSchemaCompiler(SchemaCompiler manager) {
        compiler = manager;
    }

    /**
     * Get the SchemaCompiler that is compiling this PreparedSchema
     * @return the SchemaCompiler object
     */

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Set the xs:include or xs:redefine element that referenced this schema documents, if any
     * @param referrer the included or redefined element (xs:include or xs:redefine)
     */

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    public boolean isChameleon(){
        return isChameleon;
    }


    /**
     * Process the attribute list
     * @throws net.sf.saxon.type.SchemaException if schema is invalid
     */

    public void prepareAttributes() throws SchemaException {
        // Sort out the target namespace

        Configuration config = getDocumentRoot().getConfiguration();
        AttributeCollection atts = getAttributeList();
        String[] allowed =
                {"attributeFormDefault", "blockDefault", "defaultAttributes", "elementFormDefault",
                        "finalDefault", "id", "targetNamespace", "version", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        String nsURI = atts.getValue("", "targetNamespace");
        // An explicit empty targetNamespace is reported and then treated as absent, so this
        // document may still become a chameleon.
        if (nsURI != null && nsURI.length() == 0) {
            error("The zero-length string is not a legal namespace URI");
            nsURI = null;
        }

        if (nsURI != null) {
            // For include and redefine the namespace must match the referrer's. On mismatch,
            // processing of the remaining attributes is abandoned. xs:override is not checked
            // here.
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                String includingNamespace = referrer.getXSDSchema().getTargetNamespace();
                if (!includingNamespace.equals(nsURI)) {
                    error("The target namespace of the included schema must be the same as the " +
                            "target namespace of the including schema");
                    return;
                }
            }
            schema.setTargetNamespace(nsURI);
            ((EnterpriseConfiguration)config).addSurrogateSchema(nsURI);
            targetNamespace = nsURI;
        } else {
            // A document with no target namespace that is reached by include, redefine or override
            // takes the referrer's namespace. For example, including it from a schema for
            // namespace "urn:a" puts its components in "urn:a".
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine || referrer instanceof XSDOverride) {
                targetNamespace = referrer.getXSDSchema().getTargetNamespace();
                isChameleon = true;
            } else {
                targetNamespace = "";
                ((EnterpriseConfiguration)config).addSurrogateSchema("");
            }
            // doesn't need to be added to the schema.
        }

        // saxon:extensions is a whitespace-separated list. Each token is recorded as enabled for
        // this document. The attribute is in the Saxon namespace, so allowAttributes above does
        // not reject it.
        String extensions = atts.getValue(NamespaceConstant.SAXON, "extensions");
        if (extensions != null) {
            StringTokenizer st = new StringTokenizer(extensions);
            while (st.hasMoreTokens()) {
                saxonExtensionEnabled.add(st.nextToken());
            }
        }

        // processId() runs only after the namespace is settled, because the include-mismatch path
        // returns earlier.
        processId();
        String attValue;


        attValue = atts.getValue("", "attributeFormDefault");
        if (attValue != null) {
            // An invalid value is reported and the default is left unset (null).
            if (!attValue.equals("qualified") && !attValue.equals("unqualified")) {
                invalidAttributeValue("attributeFormDefault", attValue, "Must be 'qualified' or 'unqualified'");
            } else {
                setAttributeFormDefault(attValue);
            }
        }

        attValue = atts.getValue("", "defaultAttributes");
        if (attValue != null) {
            try {
                // resolve the QName of the default attribute group
                defaultAttributeGroup = getNameCode(attValue, 3) & NamePool.FP_MASK;
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        attValue = atts.getValue("", "elementFormDefault");
        if (attValue != null) {
            if (!attValue.equals("qualified") && !attValue.equals("unqualified")) {
                invalidAttributeValue("elementFormDefault", attValue, "Must be 'qualified' or 'unqualified'");
            } else {
                setElementFormDefault(attValue);
            }
        }

        attValue = atts.getValue("", "blockDefault");
        if (attValue != null) {
            // bit mask of the derivation methods that may be listed
            int v = parseFinalOrBlock("blockDefault", attValue, 19);
            setBlockDefault(v);
        }

        attValue = atts.getValue("", "finalDefault");
        if (attValue != null) {
            // bit mask of the derivation methods that may be listed
            int v = parseFinalOrBlock("finalDefault", attValue, 15);
            setFinalDefault(v);
        }

        attValue = atts.getValue("", "xpathDefaultNamespace");
        if (attValue != null) {
            this.xpathDefaultNamespace = attValue;
        }

    }

    /**
     * Ask whether a namespace is imported
     * @param uri the namespace URI to be tested
     * @return true if the namespace is imported by this schema document
     */

    public boolean isImportedNamespace(String uri) {
        // Assumes the children are complete when first called. Imports added later would not be
        // seen.
        if (importedNamespaces == null) {
            importedNamespaces = new HashSet(10);
            AxisIterator kids = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo child = (NodeInfo) kids.next();
                if (child == null) {
                    break;
                } else if (child instanceof XSDImport ) {
                    // An import without a namespace contributes its own target namespace value,
                    // which may be null or empty.
                    String targetNamespace = ((XSDImport)child).getTargetNamespace();
                    importedNamespaces.add(targetNamespace);
                }
            }
        }
        return importedNamespaces.contains(uri);
    }

    /**
     * Validate the element: check that it is the outermost element, that XSD 1.1 attributes are
     * only used when XSD 1.1 is enabled, and that the children match the content model.
     *
     * @param compiler The Compiler object
     * @throws net.sf.saxon.type.SchemaException if schema is invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // xs:schema nested inside another element is reported, and its content model is not
        // checked.
        if (getParent().getNodeKind() != Type.DOCUMENT) {
            error(Err.wrap(getDisplayName(), Err.ELEMENT) + " must be the outermost element in a schema document");
            return;
        }

        // Both XSD 1.1 attributes are still recorded under XSD 1.0. Only errors are raised, so
        // validation continues.
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            if (!xpathDefaultNamespace.equals("##local")) {
                error("The xpathDefaultNamespace attribute requires XSD 1.1 to be enabled");
            }
            if (defaultAttributeGroup != -1) {
                error("The defaultAttributes attribute requires XSD 1.1 to be enabled");
            }
        }

        checkContentModel(stateTerms, stateTargets, false);

        // The QName is resolved again here with a different mode argument than in
        // prepareAttributes(). The earlier value is overwritten.
        if (defaultAttributeGroup != -1) {
            String attValue = getAttributeValue("", "defaultAttributes");
            try {
                defaultAttributeGroup = getNameCode(attValue, 0) & NamePool.FP_MASK;
            } catch (SchemaException err) {
                error(err.getMessage());
            }

        }


    }

    /**
     * Validate the children of the element. Any xs:defaultOpenContent child is validated
     * before the other children.
     * @param compiler the schema compiler
     * @throws SchemaException if any error is found
     */

    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {

        // do xs:defaultOpenContent first
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) {
                break;
            } else if (child instanceof XSDDefaultOpenContent) {
                ((XSDDefaultOpenContent)child).validateSubtree(compiler);
            }
        }

        kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) {
                break;
            } else if (child instanceof SchemaElement && !(child instanceof XSDDefaultOpenContent)) {
                ((SchemaElement) child).validateSubtree(compiler);
            }
        }
    }

    /**
     * Get the content model, as a regular expression (or a specification of one)
     */


    private static final int[] state0terms = {
            StandardNames.XS_OVERRIDE,
            StandardNames.XS_IMPORT,
            StandardNames.XS_DEFAULT_OPEN_CONTENT,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_ANNOTATION,
            StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_COMPLEX_TYPE,
            StandardNames.XS_INCLUDE,
            StandardNames.XS_notation,
            StandardNames.XS_ELEMENT,
            StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_GROUP,
            StandardNames.XS_REDEFINE,
    };

    /**
     * Targets match state0terms by position. Includes, imports, redefines, overrides and
     * annotations keep state 2. defaultOpenContent moves to state 3. Any definition moves to state
     * 1, after which no further composition element or defaultOpenContent is allowed.
     */
    private final static int[] state0targets = {
            2, 2, 3, 1, 2,
            1, 1, 2, 1, 1,
            1, 1, 2,
    };

    private final static int[] state1terms = {
            StandardNames.XS_ELEMENT,
            StandardNames.XS_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE,
            StandardNames.XS_notation,
            StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_ANNOTATION,
    };

    /**
     * From state 1 only definitions and annotations may follow. An annotation moves to state 4,
     * which accepts the same set.
     */
    private final static int[] state1targets = {
            1, 1, 1, 1, 1,
            1, 1, 4,
    };

    private final static int[] state2terms = {
            StandardNames.XS_OVERRIDE,
            StandardNames.XS_IMPORT,
            StandardNames.XS_DEFAULT_OPEN_CONTENT,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_ANNOTATION,
            StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_COMPLEX_TYPE,
            StandardNames.XS_INCLUDE,
            StandardNames.XS_notation,
            StandardNames.XS_ELEMENT,
            StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_GROUP,
            StandardNames.XS_REDEFINE,
    };

    /**
     * State 2 is identical to state 0. Both represent the leading
     * include/import/redefine/override/annotation section.
     */
    private final static int[] state2targets = {
            2, 2, 3, 1, 2,
            1, 1, 2, 1, 1,
            1, 1, 2,
    };

    private final static int[] state3terms = {
            StandardNames.XS_ELEMENT,
            StandardNames.XS_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE,
            StandardNames.XS_notation,
            StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_ANNOTATION,
    };

    /**
     * State 3 follows defaultOpenContent. A second defaultOpenContent or any composition element
     * is now rejected. Annotations stay in state 5, which mirrors state 3.
     */
    private final static int[] state3targets = {
            1, 1, 1, 1, 1,
            1, 1, 5,
    };

    private final static int[] state4terms = {
            StandardNames.XS_ELEMENT,
            StandardNames.XS_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE,
            StandardNames.XS_notation,
            StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_ANNOTATION,
    };

    private final static int[] state4targets = {
            1, 1, 1, 1, 1,
            1, 1, 4,
    };

    private final static int[] state5terms = {
            StandardNames.XS_ELEMENT,
            StandardNames.XS_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE,
            StandardNames.XS_notation,
            StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_ANNOTATION,
    };

    private final static int[] state5targets = {
            1, 1, 1, 1, 1,
            1, 1, 5,
    };

    private final static int[][] stateTerms = {
            state0terms, state1terms, state2terms, state3terms,
            state4terms, state5terms,
    };

    private final static int[][] stateTargets = {
            state0targets, state1targets, state2targets, state3targets,
            state4targets, state5targets,
    };

    /**
     * Every state is final, so an xs:schema with no children, or ending at any point, is accepted.
     */
    protected boolean isFinalState(int state) {
        return state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5;
    }

    /**
     * Perform a second phase of validation at the end of the schema document: this collects the
     * top-level components of this schema document, and of the included, imported and redefined
     * schemas, together in the PreparedSchema.
     *
     * @param compiler the XSDCompiler
     * @throws net.sf.saxon.type.SchemaException if the schema document is invalid
     */


    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Components are merged in document order. A duplicate is reported against whichever
        // declaration is met second, including those coming from include, redefine or import.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {

            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int childfp = child.getFingerprint();

            switch (childfp) {
                case StandardNames.XS_ELEMENT:
                    ElementDecl element = ((XSDElement)child).getElementDeclaration();
                    String elname = element.getName();
                    if (schema.getElementDecl(element.getFingerprint()) != null) {
                        duplicate("element declaration", elname);
                    }
                    // Unlike the other kinds, a duplicate element declaration is still added after
                    // being reported, replacing the earlier one.
                    schema.addElementDecl(element);
                    break;
                case StandardNames.XS_ATTRIBUTE:
                    AttributeDecl att = ((XSDAttribute)child).getAttributeDeclaration();
                    // A null declaration means the child failed to compile. It is skipped so that
                    // the error is not compounded.
                    if (att == null) {
                        break;
                    }
                    if (schema.getAttributeDecl(att.getFingerprint()) != null) {
                        duplicate("attribute declaration", att.getDisplayName());
                    }
                    // As with elements, a duplicate attribute declaration is added anyway after
                    // the report.
                    schema.addAttributeDecl(att);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupDecl ag = ((XSDAttributeGroup)child).getAttributeGroupDecl();
                    if (ag == null) {
                        break;
                    }
                    int fp = ag.getFingerprint();
                    if (schema.getAttributeGroup(fp) != null) {
                        duplicate("attribute group", ag.getDisplayName());
                    } else {
                        schema.addAttributeGroup(ag);
                    }
                    break;
                case StandardNames.XS_COMPLEX_TYPE:
                    UserComplexType complexType = ((XSDComplexType)child).getComplexType();
                    int fpt = complexType.getFingerprint();
                    // Fingerprints up to 1023 are allowed to repeat without a duplicate report,
                    // and the repeat replaces the existing entry.
                    if (schema.getSchemaType(fpt) != null && fpt > 1023) {
                        // Note, we repeat definitions of the built-in types
                        duplicate("complex type", complexType.getName());
                    } else {
                        schema.addType(complexType);
                    }
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // A simple-type failure stops the whole merge, so components after this
                        // child are not added to the schema.
                        return;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    if (schema.getSchemaType(fingerprint) != null && fingerprint > 1023) {
                        duplicate("simple type",
                                getNamePool().getDisplayName(fingerprint));
                    } else {
                        schema.addType(typeDef);
                    }
                    break;
                case StandardNames.XS_notation:
                    Notation n = ((XSDNotation)child).getNotation();
                    if (schema.getNotation(n.getFingerprint()) != null) {
                        duplicate("notation", getNamePool().getDisplayName(n.getFingerprint()));
                    } else {
                        schema.addNotation(n);
                    }
                    break;
                case StandardNames.XS_GROUP:
                    ModelGroupDefinition group = ((XSDGroup)child).getGroupDeclaration();
                    String groupName = group.getName();
                    // A group without a name is not a top-level definition and is skipped.
                    if (groupName == null) {
                        break;
                    }
                    if (schema.getGroup(group.getFingerprint()) != null) {
                        duplicate("group", groupName);
                    } else {
                        schema.addGroup(group);
                    }
                    break;
                case StandardNames.XS_INCLUDE:
                    PreparedSchema includedSchema = ((XSDInclude)child).getIncludedSchema();
                    if (includedSchema == null) {
                        break;
                    }
                    // The compiler's error count is cumulative. Any earlier error anywhere, not
                    // only in the included document, blocks this copy and is attributed to the
                    // include.
                    if (compiler.getErrorCount() > 0) {
                        ((XSDInclude)child).error("Errors were found in the included schema document");
                    } else {
                        includedSchema.copyTo(schema, compiler);
                        // A nonzero count after copying may also reflect earlier errors, so this
                        // message can be raised for conflicts that arose elsewhere.
                        if (compiler.getErrorCount() > 0) {
                            ((XSDInclude)child).error("The included schema document resulted in conflicting components");
                        }
                    }
                    break;
                case StandardNames.XS_REDEFINE:
                    // Null when the redefine was abandoned or failed to validate. Nothing is then
                    // merged.
                    PreparedSchema redefinedSchema = ((XSDRedefine)child).getRedefinedSchema();
                    if (redefinedSchema != null) {
                        redefinedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDRedefine)child).error("The redefined schema document resulted in conflicting components");
                        }
                    }
                    break;
                case StandardNames.XS_IMPORT:
                    PreparedSchema importedSchema = ((XSDImport)child).getImportedSchema();
                    if (importedSchema != null) {
                        importedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDImport)child).error("The imported schema document resulted in conflicting components");
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Get the target namespace of this schema document
     * @return the target namespace (as a string). Returns a zero-length string if no target
     * namespace has been established
     */

    public String getTargetNamespace() {
        // Normalizes a missing namespace to "" and stores it, so later calls and comparisons never
        // see null.
        if (targetNamespace == null) {
            targetNamespace = "";
        }
        return targetNamespace;
    }


    /**
     * Get the attribute form default
     * @return the form default (either "qualified" or "unqualified")
     */

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    /**
     * Get the block default
     * @return the block default as a set of bit-significant values
     */

    public int getBlockDefault() {
        return blockDefault;
    }


    /**
     * Get the element form default
     * @return the form default (either "qualified" or "unqualified")
     */

    public String getElementFormDefault() {
        return elementFormDefault;
    }


    /**
     * Get the final default
     * @return the final default as a set of bit-significant values
     */

    public int getFinalDefault() {
        return finalDefault;
    }

    /**
     * Get the defaultOpenContent wildcard, if it exists
     * @return the wildcard if it exists, otherwise null
     */

    public Wildcard getDefaultOpenContentWildcard() {
        return openContentWildcard;
    }

    /**
     * Get the defaultOpenContent mode, if an defaultOpenContent wildcard exists
     * @return the mode if a wildcard exists, possible values "none", "interleave", "suffix", or null
     */
    public String getDefaultOpenContentMode() {
        return openContentMode;
    }

    /**
     * Ask whether defaultOpenContent applies to empty content models
     * @return true if it does
     */

    public boolean defaultOpenContentAppliesToEmpty() {
        return openContentAppliesToEmpty;
    }

    /**
     * Set the attribute form default
     *
     * @param attributeFormDefault The value of "attributeFormDefault"
     */

    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    /**
     * Set the block default
     * @param value the value of schemaBlock as a set of bit-significant values
     */

    public void setBlockDefault(int value) {
        blockDefault = value;
    }

    /**
     * Set the element form default
     * @param elementFormDefault The value of "elementFormDefault"
     */

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    /**
     * Set the default final property (of elements etc)
     * @param value the value of schemaFinal as a set of bit-significant values
     */

    public void setFinalDefault(int value) {
        finalDefault = value;
    }

    /**
     * Set parameters for the defaultOpenContent wildcard
     * @param wildcard the wildcard as explicitly specified (may use ##defaultNamespace)
     * @param mode "none", "interleave", "suffix"
     * @param appliesToEmpty true if the wildcard applies to empty content models
     */

    public void setDefaultOpenContent(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        openContentWildcard = wildcard;
        openContentMode = mode;
        openContentAppliesToEmpty = appliesToEmpty;
    }


    /**
     * Get the xpathDefaultNamespace attribute. This module-level attribute defaults to "##local" if
     * absent.
     *
     * @return the value of the attribute, if present. Otherwise, "##local"
     */

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Get the referenced attribute group used as defaultAttributes
     * @return if the defaultAttributes attribute was present in the xs:schema element, then
     * an AttributeGroupReference object identifying the referenced attribute group. Otherwise,
     * null.
     */

    public AttributeGroupReference getDefaultAttributeGroupReference() {
        // The reference is created once and cached. Later changes to defaultAttributeGroup are not
        // reflected.
        if (defaultAttributeGroupReference != null) {
            return defaultAttributeGroupReference;
        }
        if (defaultAttributeGroup == -1) {
            return null;
        }
        defaultAttributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration)getConfiguration(), defaultAttributeGroup);
        return defaultAttributeGroupReference;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    /**
     * Register a GlobalParam object
     * @param param a compiled representation of an xsl:param element
     */

    public void addGlobalParam(GlobalParam param) throws SchemaException {
        // The later declaration replaces the earlier one in the map, even though the duplicate is
        // reported.
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null) {
            error("Duplicate declaration of parameter " + param.getVariableQName().getClarkName());
        }
    }

    /**
     * Get a declared global parameter
     * @param name the name of the parameter
     * @return the GlobalParam object registered for this parameter name, or null if this
     * name is not defined.
     */

    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    /**
     * Get all declared global parameters
     * @return the declared global parameters (as a collection of GlobalParam objects)
     */

    public Collection<GlobalParam> getGlobalParams() {
        return params.values();
    }

}
