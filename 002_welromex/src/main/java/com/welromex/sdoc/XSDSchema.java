package com.welromex.sdoc;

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

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:schema elements in the schema document.
 * This deals only with the document element; components and their contents are dealt with
 * by other element handlers.
 */

public class XSDSchema extends SchemaElement {

    /**
     * Holds the schema that prepareAttributes stamps with the target namespace and that
     * postValidate fills with global components, so it must be set before either method runs.
     */
    private SingleNamespaceSchema schema = null;

    private SchemaCompiler compiler;

    private int errorCount = 0;

    /**
     * Null for a top-level document. When it is an XSDInclude or XSDRedefine, its target namespace
     * is either enforced on this document or inherited by it.
     */
    private SchemaElement referrer; // for included/redefined schemas, the element that refers to the schema

    private String attributeFormDefault = null;
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    /**
     * Stays null until prepareAttributes runs; getTargetNamespace turns null into "" so callers
     * never see null.
     */
    private String targetNamespace;
    /**
     * True only when an included or redefined document has no targetNamespace and takes the one of
     * the document that refers to it.
     */
    private boolean isChameleon = false;

    /**
     * Built lazily on the first isImportedNamespace call and never rebuilt, so imports must not
     * change after that call.
     */
    private Set importedNamespaces = null;

    private Wildcard openContentWildcard;
    private String openContentMode;
    private boolean openContentAppliesToEmpty = false;

    /**
     * "##local" is the value meaning the attribute was not given; validate relies on this to
     * reject the attribute under XSD 1.0.
     */
    private String xpathDefaultNamespace = "##local";
    /**
     * -1 means no defaultAttributes attribute. Any other value is a name code masked to its low 20
     * bits.
     */
    private int defaultAttributeGroup = -1;
    /**
     * Built on first request from defaultAttributeGroup and cached, so later changes to the group
     * code are not seen.
     */
    private AttributeGroupReference defaultAttributeGroupReference = null;

    @Override
    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;
    }

    public void setSchemaCompiler(SchemaCompiler manager) {
        this.compiler = manager;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    public boolean isChameleon() {
        return isChameleon;
    }

    /**
     * Check the element is valid in this position, and prepare attribute values
     */

    @Override
    public void prepareAttributes() throws SchemaException {

        Configuration config = getDocumentRoot().getConfiguration();

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"attributeFormDefault", "blockDefault", "defaultAttributes",
                        "elementFormDefault", "finalDefault", "id", "targetNamespace", "version", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);


        // If targetNamespace is absent, an included or redefined document takes the
        // target namespace of the including document (chameleon behaviour).

        String nsURI = atts.getValue("", "targetNamespace");
        // An empty targetNamespace is reported, then treated as absent, so the document gets
        // chameleon or no-namespace handling instead.
        if (nsURI != null && nsURI.length() == 0) {
            error("The zero-length string is not a legal namespace URI");
            nsURI = null;
        }

        if (nsURI != null) {
            // An included or redefined document that declares a namespace must match the including
            // document. On a mismatch the method returns early and the remaining attributes are
            // not processed.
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
        } else if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
            targetNamespace = referrer.getXSDSchema().getTargetNamespace();
            isChameleon = true;
        } else {
            // a top-level schema document with no target namespace
            targetNamespace = "";
            ((EnterpriseConfiguration)config).addSurrogateSchema("");
        }

        // processId is called only after the namespace checks, so it is skipped when a mismatch
        // causes the early return above.
        processId();

        String attValue = atts.getValue("", "attributeFormDefault");
        if (attValue != null) {
            if (!attValue.equals("qualified") && !attValue.equals("unqualified")) {
                invalidAttributeValue("attributeFormDefault", attValue,
                        "Must be 'qualified' or 'unqualified'");
            } else {
                setAttributeFormDefault(attValue);
            }
        }

        // The name is resolved here only to detect a bad QName early. validate resolves it again
        // with a different mode and overwrites the value.
        attValue = atts.getValue("", "defaultAttributes");
        if (attValue != null) {
            try {
                // The mask keeps the low 20 bits of the name code, which the rest of the code uses
                // as a fingerprint.
                defaultAttributeGroup = getNameCode(attValue, 3) & 0xfffff;
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        attValue = atts.getValue("", "elementFormDefault");
        if (attValue != null) {
            if (!attValue.equals("qualified") && !attValue.equals("unqualified")) {
                invalidAttributeValue("elementFormDefault", attValue,
                        "Must be 'qualified' or 'unqualified'");
            } else {
                setElementFormDefault(attValue);
            }
        }

        attValue = atts.getValue("", "blockDefault");
        if (attValue != null) {
            int v = parseFinalOrBlock("blockDefault", attValue, 19);
            setBlockDefault(v);
        }

        attValue = atts.getValue("", "finalDefault");
        if (attValue != null) {
            int v = parseFinalOrBlock("finalDefault", attValue, 15);
            setFinalDefault(v);
        }

        // version is read but has no effect; attValue is overwritten on the next line.
        attValue = atts.getValue("", "version");

        attValue = atts.getValue("", "xpathDefaultNamespace");

        if (attValue != null) {
            xpathDefaultNamespace = attValue;
        }
    }

    /**
     * Find out whether a namespace is an imported namespace
     * @param uri the namespace to be tested
     * @return true if the namespace is an imported namespace
     */

    public boolean isImportedNamespace(String uri) {

        // The scan runs once. Its result assumes all xs:import children are already present when
        // this is first called.
        if (importedNamespaces == null) {
            // create the set of imported namespaces as a hash set

            importedNamespaces = new HashSet(10);
            AxisIterator kids = iterateAxis((byte) 3);
            while (true) {
                NodeInfo child = (NodeInfo)kids.next();
                if (child == null) {
                    break;
                }
                if (child instanceof XSDImport) {
                    // Absent target namespaces are added just as XSDImport returns them, so
                    // lookups must use the same representation.
                    String targetNamespace = ((XSDImport)child).getTargetNamespace();
                    importedNamespaces.add(targetNamespace);
                }
            }
        }

        return importedNamespaces.contains(uri);
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // The parent must be the document node; xs:schema cannot be nested. This check stops all
        // further validation.
        if (getParent().getNodeKind() != 9) {
            error(Err.wrap(getDisplayName(), 1) + " must be the outermost element in a schema document");
            // must fail unconditionally
            return;
        }

        // Under XSD 1.0, any non-default value of these 1.1-only attributes is an error, but
        // processing continues.
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            if (!xpathDefaultNamespace.equals("##local")) {
                error("The xpathDefaultNamespace attribute requires XSD 1.1 to be enabled");
            }
            if (defaultAttributeGroup != -1) {
                error("The defaultAttributes attribute requires XSD 1.1 to be enabled");
            }
        }

        checkContentModel(stateTerms, stateTargets);

        // The QName is resolved again here, now that the whole schema element is in place,
        // replacing the value found in prepareAttributes.
        if (defaultAttributeGroup != -1) {
            String attValue = getAttributeValue("", "defaultAttributes");
            try {
                defaultAttributeGroup = getNameCode(attValue, 0) & 0xfffff;
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
    }

    // Content model for xs:schema as a state machine: for each state, the permitted
    // child element fingerprints and the state that each one leads to

    static private final int[] state0terms =
             {611, 597, 589, 619, 578, 585, 588, 598, 609, 591, 584, 596, 613};
    /**
     * Each targets entry gives the next state for the term in the same position of the matching
     * terms array; the two arrays must stay the same length and order.
     */
    static private final int[] state0targets =    {2,2,3,1,2,1,1,2,1,1,1,1,2};
    static private final int[] state1terms =
            {591, 596, 619, 588, 609, 585, 584, 578};
    static private final int[] state1targets =    {1,1,1,1,1,1,1,4};
    static private final int[] state2terms =
             {611, 597, 589, 619, 578, 585, 588, 598, 609, 591, 584, 596, 613};
    static private final int[] state2targets =    {2,2,3,1,2,1,1,2,1,1,1,1,2};

    static private final int[] state3terms =
            {591, 596, 619, 588, 609, 585, 584, 578};
    static private final int[] state3targets =    {1,1,1,1,1,1,1,5};
    static private final int[] state4terms =
            {591, 596, 619, 588, 609, 585, 584, 578};
    static private final int[] state4targets =    {1,1,1,1,1,1,1,4};
    static private final int[] state5terms =
            {591, 596, 619, 588, 609, 585, 584, 578};
    static private final int[] state5targets =    {1,1,1,1,1,1,1,5};




    static private final int[][] stateTerms =
            {state0terms, state1terms, state2terms, state3terms, state4terms, state5terms};
    static private final int[][] stateTargets =
            {state0targets, state1targets, state2targets, state3targets, state4targets, state5targets};

    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepted, so any prefix of valid children is a complete content model,
        // including no children at all.
        return state==0 || state==1 || state==2 || state==3 || state==4 || state==5;
    }

    /**
     * This method is called when the whole XSDSchema document is complete.
     * It registers the global components declared in this schema document, together with
     * those of imported, included and redefined schemas, reporting any duplicates.
     *
     * @throws net.sf.saxon.type.SchemaException if invalid schema constructs are found
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // check there are no duplicate global components.

        AxisIterator iter = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;

            // Note: for correct diagnosis of duplicates, we need to register a global component
            // in the name pool as soon as the declaration is seen; but we must not declare a component
            // to be present before its declaration is completed (therefore we can't register it as soon
            // as the xs:element or xs:complexType element is seen, we need to wait until its descendants have
            // been processed). There's a resulting conflict between allowing xsi:type to reference types
            // defined later in the schema, and checking for duplicates properly.
            // We handle the conflict by not registering forward references as they are encountered, but registering
            // the actual names during this postValidate() step for a schema document.

            int childfp = child.getFingerprint();
            // Children are handled in document order. Import, include and redefine copy their
            // components in before later local declarations are checked for duplicates.
            switch (childfp) {

                case 597: { // xs:import
                    PreparedSchema importedSchema = ((XSDImport)child).getImportedSchema();
                    if (importedSchema != null) {
                        importedSchema.copyTo(schema, compiler);
                        // The error count is the compiler's total, so earlier errors can also
                        // trigger this message.
                        if (compiler.getErrorCount() > 0) {
                            ((XSDImport)child).error("The imported schema document resulted in conflicting components");
                        }
                    }
                    break;
                }

                case 598: { // xs:include
                    PreparedSchema includedSchema = ((XSDInclude)child).getIncludedSchema();
                    if (includedSchema == null) {
                        // included schema not found: error already reported
                        break;
                    } else if (compiler.getErrorCount() > 0) {
                        ((XSDInclude)child).error("Errors were found in the included schema document");
                        break;
                    }
                    includedSchema.copyTo(schema, compiler);
                    if (compiler.getErrorCount() > 0) {
                        ((XSDInclude)child).error("The included schema document resulted in conflicting components");
                    }
                    break;
                }

                case 613: { // xs:redefine
                    PreparedSchema redefinedSchema = ((XSDRedefine)child).getRedefinedSchema();
                    if (redefinedSchema != null) {
                        // note, we copy across declarations only after any references to the component being
                        // redefined have been resolved. We can't locate the declaration that is being redefined
                        // until it has been fully prepared.
                        redefinedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDRedefine)child).error("The redefined schema document resulted in conflicting components");
                        }
                        break;
                    }
                    break;
                }

                case 619: { // xs:simpleType
                    int fingerprint;
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // Returns instead of breaking, so no later sibling gets registered after a
                        // bad simple type.
                        return;    
                    }
                    
                    fingerprint = typeDef.getFingerprint();
                    // Type fingerprints of 1023 or less are not treated as duplicates; a type with
                    // such a fingerprint is neither added nor reported.
                    if (schema.getSchemaType(fingerprint) != null && fingerprint > 1023) {
                        duplicate("simple type", getNamePool().getDisplayName(fingerprint));
                    } else {
                        schema.addType(typeDef);
                    }
                    break;
                }

                case 588: { // xs:complexType
                    UserComplexType complexType = ((XSDComplexType)child).getComplexType();
                    int fpt = complexType.getFingerprint();
                    if (schema.getSchemaType(fpt) != null && fpt > 1023) {
                        duplicate("complex type", complexType.getName());
                    } else {
                        schema.addType(complexType);
                    }
                    break;
                }

                case 591: { // xs:element
                    ElementDecl element = ((XSDElement)child).getElementDeclaration();
                    String elname = element.getName();
                    // A duplicate element is reported but still added, so the later declaration
                    // replaces the earlier one; group, attribute group and notation keep the
                    // first.
                    if (schema.getElementDecl(element.getFingerprint()) != null) {
                        duplicate("element declaration", elname);
                    }
                    schema.addElementDecl(element);
                    break;
                }

                case 584: { // xs:attribute
                    AttributeDecl att = ((XSDAttribute)child).getAttributeDeclaration();
                    if (att == null) {
                        break;
                    }
                    if (schema.getAttributeDecl(att.getFingerprint()) != null) {
                        duplicate("attribute declaration", att.getDisplayName());
                    }
                    schema.addAttributeDecl(att);
                    break;
                }

                case 596: { // xs:group
                    ModelGroupDefinition group = ((XSDGroup)child).getGroupDeclaration();
                    String groupName = group.getName();
                    // A group with a null name is not registered.
                    if (groupName != null) {
                        if (schema.getGroup(group.getFingerprint()) != null) {
                            duplicate("group", groupName);
                            break;
                        }
                        schema.addGroup(group);
                    }
                    break;
                }

                case 585: { // xs:attributeGroup
                    AttributeGroupDecl ag = ((XSDAttributeGroup)child).getAttributeGroupDecl();
                    if (ag == null) {
                        break;
                    }
                    int fp = ag.getFingerprint();
                    if (schema.getAttributeGroup(fp) != null) {
                        duplicate("attribute group", ag.getDisplayName());
                        break;
                    }
                    schema.addAttributeGroup(ag);
                    break;
                }

                case 609: { // xs:notation
                    Notation n = ((XSDNotation)child).getNotation();
                    if (schema.getNotation(n.getFingerprint()) != null) {
                        duplicate("notation", getNamePool().getDisplayName(n.getFingerprint()));
                        break;
                    }
                    schema.addNotation(n);
                    break;
                }
            }
        }

    }

    /**
     * Get the target namespace
     * @return the target namespace (possibly "")
     * */

    public String getTargetNamespace() {

        // The lazy default means a document with no targetNamespace attribute reports "" even
        // before prepareAttributes runs.
        if (targetNamespace == null) {
            targetNamespace = "";
        }
        return targetNamespace;
    }

    /**
     * Get the value of the attributeFormDefault property as a lowercase string (qualified or unqualified)
     * @return the attributeFormDefault property of the handler element
     */


    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    /**
     * Get the value of the blockDefault property, as a bit-mask of the
     * blocked derivation methods
     * @return the blocked derivation methods in bit-mask form
     */

    public int getBlockDefault() {
        return blockDefault;
    }

    /**
     * Get the value of the elementFormDefault property as a string (qualified or unqualified)
     * @return the elementFormDefault property, or null if not set
     */

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    /**
     * Get the finalDefault property, as a bit-mask of the
     * prohibited derivation methods
     * @return the final property in bit-mask form
     */

    public int getFinalDefault() {
        return finalDefault;
    }

    /**
     * Get the default open content wildcard for this schema.
     * @return the default open content wildcard, or null if none has been declared.
     * Should be an AnyElementWildcard
     */

    public Wildcard getDefaultOpenContentWildcard() {
        return openContentWildcard;
    }

    public String getDefaultOpenContentMode() {
        return openContentMode;
    }

    public boolean defaultOpenContentAppliesToEmpty() {
        return openContentAppliesToEmpty;
    }

    /**
     * Set the attributeFormDefault value
     * @param attributeFormDefault qualified or unqualified
     */

    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    /**
     * Set the blockDefault value
     * @param value the block value in bit-mask form
     */

    public void setBlockDefault(int value) {
        blockDefault = value;
    }

    /**
     * Set the elementFormDefault value
     * @param elementFormDefault qualified or unqualified
     */

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    /**
     * Set the finalDefault value
     * @param value the final value in bit-mask form
     */

    public void setFinalDefault(int value) {
        finalDefault = value;
    }

    /**
     * Set the default open content wildcard
     * @param wildcard the default open content wildcard, or null if none has been declared.
     * Should be an AnyElementWildcard
     * @param mode the default open content mode
     * @param appliesToEmpty whether the default open content applies to empty content
     */

    public void setDefaultOpenContent(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        openContentWildcard = wildcard;
        openContentMode = mode;
        openContentAppliesToEmpty = appliesToEmpty;
    }

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Get the attribute group to be used as the value of the
     * defaultAttributes="name" option
     * @return a reference to the attribute group that is to be used as
     * a default attribute group, or null if none
     */

    public AttributeGroupReference getDefaultAttributeGroupReference() {
        if (defaultAttributeGroupReference != null) {
            return defaultAttributeGroupReference;
        }
        // Returns null when no defaultAttributes attribute was given, so no reference is created.
        if (defaultAttributeGroup == -1) {
            return null;
        }
        defaultAttributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration)getConfiguration(), defaultAttributeGroup);
        return defaultAttributeGroupReference;
    }

    /**
     * Get the number of errors found in compiling this schema
     * @return the error count for this schema
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Increment the error count for this schema, because a problem was found
     */

    public void incrementErrorCount() {
        errorCount += 1;
    }

}
