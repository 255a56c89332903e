/*
 * Builds a SimpleTypeDefinition for a simple type element, which is either named at top level or
 * anonymous. prepareAttributes checks the permitted attributes, assigns the name code, reports
 * duplicate names and sets the final prohibitions. validate checks that one derivation child is
 * present and records the derivation method. postValidate either applies the redefinition rules,
 * when the parent is an xs:redefine, or checks that the type is not based on itself. Enclosing
 * restriction elements read the result through getSimpleTypeDefinition.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserSimpleType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class XSDSimpleType extends SchemaElement {

    /**
     * True when the parent element is xs:redefine; it switches postValidate to the redefinition
     * checks.
     */
    private boolean isRedefinition;
    private SimpleTypeDefinition simpleTypeDef = null;

    /**
     * Set by validate when the derivation child is xs:restriction; postValidate requires it for a
     * redefinition.
     */
    boolean foundRestriction = false;

    public XSDSimpleType() {
    }

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();

        // A top-level simple type must have a name and may carry final. A local one may carry only
        // id.
        if (isTopLevel()) {
            String[] allowed = {"final", "id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"id"};
            allowAttributes(atts, allowed);
        }

        String name = atts.getValue("", "name");

        simpleTypeDef = new SimpleTypeDefinition((EnterpriseConfiguration)getConfiguration());
        simpleTypeDef.setLocator(this);
        // The parent's system id is recorded as the schema document URI. When this type is
        // redefined later, that URI is compared with the document the xs:redefine names.
        simpleTypeDef.setSchemaDocumentURI(getParent().getSystemId());

        processId();
        if (name != null) {
            int nc = -1;
            try {
                nc = getNameCode(name, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                // If the name cannot be turned into a name code, the error is reported and a fixed
                // placeholder name is used, so the definition still gets a name code.
                name = "saxon-error-simpleType-name";
                nc = getNameCode(name, 1);
            }

            simpleTypeDef.setNameCode(nc);

            int fp = nc & NamePool.FP_MASK;
            // A duplicate is reported only outside a redefinition, when the schema already holds a
            // type with the same fingerprint and that fingerprint is above 1023. Named types are
            // not added to the schema here.
            if (!(isRedefinition) && schema.getSchemaType(fp) != null && fp > 1023) {
                duplicate("type", name);
            }
        } else {

            // anonymous type

            int tc = allocateAnonymousTypeCode();
            // An anonymous type gets an allocated name code and is added to the schema
            // immediately.
            simpleTypeDef.setNameCode(tc);
            schema.addType(simpleTypeDef);
        }

        String finalVal = atts.getValue("", "final");
        if (finalVal == null) {
            // Without a final attribute, the prohibitions come from the enclosing schema
            // document's finalDefault.
            simpleTypeDef.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            int f = parseFinalOrBlock("final", finalVal, 13);
            simpleTypeDef.setFinalProhibitions(f);
        }

    }

    /**
     * Get the associated SimpleTypeDefinition.
     *
     * @return the simple type definition
     */
    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        return simpleTypeDef;
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Child order is checked against the tables below before the derivation method is read.
        checkContentModel(stateTerms, stateTargets, false);

         AxisIterator iter = iterateAxis(Axis.CHILD);
         while (true) {
             NodeInfo child = (NodeInfo)iter.next();
             if (child == null) {
                 break;
             } else {
                 // The derivation method is taken from whichever derivation child is present.
                 switch (child.getFingerprint()) {

                     case StandardNames.XS_RESTRICTION:
                        foundRestriction = true;
                         simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
                         break;

                     case StandardNames.XS_LIST:
                         simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_LIST);
                         break;

                     case StandardNames.XS_UNION:
                         simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_UNION);
                         break;

                 }
             }
         }
    }

    /**
     * The tables require exactly one of xs:restriction, xs:list or xs:union, optionally preceded
     * by one xs:annotation. State 1 has no transitions and is the only accepting state.
     */
    private static final int []  state0terms = {StandardNames.XS_LIST, StandardNames.XS_UNION,
            StandardNames.XS_RESTRICTION, StandardNames.XS_ANNOTATION};
    private static final int []  state0targets = {1, 1, 1, 2};
    private static final int []  state1terms = {};
    private static final int []  state1targets = {};
    private static final int []  state2terms = {StandardNames.XS_LIST, StandardNames.XS_UNION,
            StandardNames.XS_RESTRICTION};
    private static final int []  state2targets = {1, 1, 1};
    private static final int [][]  stateTerms = {state0terms, state1terms, state2terms};
    private static final int [][]  stateTargets = {state0targets, state1targets, state2targets};

    protected boolean isFinalState(int state)
    {
        return state == 1;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // In a redefinition, the new definition must restrict the type of the same name. That old
        // type is then renamed and kept as the new type's base.
        if (isRedefinition) {

            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();

            // If the xs:redefine has no external or redefined schema, the checks are skipped
            // without an error.
            if (externalSchema == null || redefinedSchema == null) {
                return;
            }
            if (!foundRestriction) {
                error("A redefined simple type must be a restriction");
                return;
            }

            // The base must be the type itself: redefining a type T requires a restriction with
            // base T.
            if (simpleTypeDef.getBaseTypeFingerprint() != simpleTypeDef.getFingerprint()) {
                error("A redefined simple type must be based on the type with the same name");
                return;
            }


            // {old definition}
            SimpleType oldSType = externalSchema.getSimpleType(simpleTypeDef.getFingerprint());
            if (oldSType == null) {
                error("Cannot redefine the simple type " + simpleTypeDef.getDescription() + " because it is not present in the redefined schema");
                return;
            }

            if (!(oldSType instanceof UserSimpleType)) {
                error("Cannot redefine a built-in simple type (" + simpleTypeDef.getDescription() + ')');
                return;
            }

            // If the type is found in a different document than the one named by the xs:redefine,
            // the compiler only issues a warning.
            if (!((XSDRedefine)getParent()).getExternalSchemaDocumentURI().equals(((UserSimpleType)oldSType).getSchemaDocumentURI())) {
                compiler.warning("The redefined simple type was found, but not in the schema document referenced by the schemaLocation attribute of the containing <xs:redefine> element. " +
                                       "This is not allowed by the XSD specification. However, Saxon does not currently enforce this rule.", this);
            }

            // Each redefinition sits one level above the type it replaces.
            simpleTypeDef.setRedefinitionLevel(oldSType.getRedefinitionLevel() + 1);
            UserSimpleType oldType = (UserSimpleType)oldSType;

            // {name mangling}: give the old type a new, unique name
            String uri = getXSDSchema().getTargetNamespace();
            // The old type is renamed to its local name plus '_' plus this definition's hash code,
            // keeping the prefix and using the target namespace. For a type T and a hash code of
            // 4711, the old type becomes T_4711.
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(simpleTypeDef.getFingerprint());
            String prefix = pool.getPrefix(simpleTypeDef.getNameCode());
            String newLocalName = localName + '_' + simpleTypeDef.hashCode();
            int newNameCode = pool.allocate(prefix, uri, newLocalName);
            oldType.setNameCode(newNameCode);

            // The new definition's base now points at the renamed old type, so the self-reference
            // checked above becomes a reference to the old definition.
            TypeReference ref = new TypeReference(newNameCode & NamePool.FP_MASK,
                                                  simpleTypeDef.getConfiguration(),
                                                  this);
            simpleTypeDef.setBaseTypeReference(ref);

            // Both the renamed old type and the new definition are added to the redefined schema;
            // because of the renaming they sit under different names.
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(simpleTypeDef);

        } else {

            // Outside a redefinition, a type whose base fingerprint equals its own is reported; a
            // fingerprint of -1 skips the check.
            int fp = simpleTypeDef.getFingerprint();
            if (fp != -1 && fp == simpleTypeDef.getBaseTypeFingerprint()) {
                error("A simple type must not be based on itself");
            }
        }
    }

}
