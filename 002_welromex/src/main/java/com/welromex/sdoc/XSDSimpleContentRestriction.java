/*
 * Handles an xs:restriction inside xs:simpleContent by building the content type of the enclosing
 * complex type. prepareAttributes marks that complex type as derived by restriction, creates an
 * anonymous simple type, registers it in the schema, links it as the complex type's simple content
 * type, and records the base type reference. validate then checks the children against the
 * state-machine content model and, if there is no inline xs:simpleType, bases the anonymous type
 * on the complex type's base type. postValidate walks the children again: attributes, attribute
 * groups, the wildcard and assertions go to the complex type, while an inline simple type and any
 * facets go to the anonymous type. The fields set in prepareAttributes must exist before the other
 * two methods run.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.Assertion;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.Facet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:restriction elements within a simpleContent element in a schema document
 */

public class XSDSimpleContentRestriction extends SchemaElement {

    /**
     * Set in prepareAttributes from the enclosing complex type and used by validate and
     * postValidate.
     */
    private UserComplexType complexType = null;
    /**
     * Anonymous type holding the simple content; facets are added here so the named base type
     * itself is never changed.
     */
    private SimpleTypeDefinition simpleTypeDef = null;

    @Override
    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        // If the enclosing complex type cannot be found, the error is reported at this element and
        // no further setup is done.
        try {
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        complexType.setDerivationMethodName("restriction");

        complexType.setRestriction(true);

        // The anonymous type is created and registered before the attributes are checked, so it
        // exists even when base is missing or invalid.
        simpleTypeDef = new SimpleTypeDefinition((EnterpriseConfiguration)getConfiguration());
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setIsSimpleContent(true);
        simpleTypeDef.setDerivationMethod(1);
        int nameCode = allocateAnonymousTypeCode();
        simpleTypeDef.setNameCode(nameCode);
        schema.addType(simpleTypeDef);

        // Masking with 0xfffff keeps the low 20 bits of the name code, which is the Saxon
        // fingerprint. The reference is bound directly with setTarget because its target already
        // exists.
        TypeReference ref = new TypeReference(nameCode & 0xfffff, (EnterpriseConfiguration)getConfiguration(), this);
        ref.setTarget(simpleTypeDef);
        complexType.setSimpleContentTypeReference(ref);

        AttributeCollection atts = getAttributeList();
        processId();
        String[] allowed = { "base", "id" };
        allowAttributes(atts, allowed);

        String base = atts.getValue("", "base");
        // Without base, the error is reported and the complex type gets no base type reference.
        if (base == null) {
            missingAttribute("base");
        } else {
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");
            TypeReference baseType = new TypeReference(baseFingerprint, (EnterpriseConfiguration)getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        checkContentModel(stateTerms, stateTargets);
        // Only the local name is compared, so any child named simpleType counts, whatever its
        // namespace.
        boolean foundSimpleType = false;

        AxisIterator iter = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            String name = child.getLocalPart();
            if ("simpleType".equals(name)) {
                foundSimpleType = true;
            }
        }

        // When an inline simple type is present, postValidate sets the anonymous type's base from
        // that type instead.
        if (!foundSimpleType) {

            // internally write out a simpleType Definition that encapsulates the facets of this type
            // without possibly changing something in the base simple type

            TypeReference ref = new TypeReference(complexType.getBaseTypeFingerprint(), (EnterpriseConfiguration)getConfiguration(), this);
            simpleTypeDef.setBaseTypeReference(ref);
        }
    }

    // Content model for xs:restriction as a state machine: for each state, the permitted
    // child element fingerprints and the state that each one leads to
    static private final int[] state0terms =
            {582, 608, 595, 605, 619, 578, 612, 592, 604, 585,
             607, 601, 580, 624, 603, 584, 606, 620, 621};
    /**
     * Example trace from state 0: annotation 578 goes to 6, simpleType 619 to 5, 608 to 2,
     * attribute 584 to 4, anyAttribute 580 to 3, and assert 582 to 1. Each arrow follows the
     * target at the same index in these tables.
     */
    static private final int[] state0targets =
            {1,2,2,2,5,6,2,2,2,4,2,2,3,2,2,4,2,2,2};
    /**
     * States 1 and 3 allow only further assertions, so nothing may follow anyAttribute except
     * xs:assert.
     */
    static private final int[] state1terms =
            {582};
    static private final int[] state1targets =
            {1};
    static private final int[] state2terms =
            {582, 608, 595, 605, 612, 592, 604, 585, 607,
             601, 580, 624, 603, 584, 606, 620, 621};
    static private final int[] state2targets =
            {1,2,2,2,2,2,2,4,2,2,3,2,2,4,2,2,2};
    static private final int[] state3terms =
            {582};
    static private final int[] state3targets =
            {1};
    /**
     * Once an attribute or attribute group is seen, only more of those, one anyAttribute, or
     * assertions may follow.
     */
    static private final int[] state4terms =
            {582, 580, 584, 585};
    static private final int[] state4targets =    {1,3,4,4};
    static private final int[] state5terms =
            {582, 608, 595, 605, 612, 592, 604, 585, 607,
             601, 580, 624, 603, 584, 606, 620, 621};
    static private final int[] state5targets =
            {1,2,2,2,2,2,2,4,2,2,3,2,2,4,2,2,2};
    /**
     * In state 6, after the annotation, xs:simpleType is still allowed; in states 2 and 5 it is
     * not.
     */
    static private final int[] state6terms =
            {582, 608, 595, 605, 619, 612, 592, 604, 585,
             607, 601, 580, 624, 603, 584, 606, 620, 621};
    static private final int[] state6targets =
            {1,2,2,2,5,2,2,2,4,2,2,3,2,2,4,2,2,2};

    static private final int[][] stateTerms =
            {state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms};
    static private final int[][] stateTargets =
            {state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets};

    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepted, so any valid prefix is complete, including a restriction with
        // no children.
        return true;
    }

    /**
     * This method is called when the whole schema document is complete.
     * It adds the attributes, wildcards, assertions and facets of this restriction
     * to the containing complex type and its simple content type
     *
     * @throws SchemaException if invalid schema constructs are found
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            switch (child.getFingerprint()) {

                case 578: // xs:annotation
                    break;

                // The inline type replaces whatever base the anonymous type had. A SchemaException
                // from getSimpleTypeDefinition propagates out of postValidate.
                case 619: { // xs:simpleType
                    // found inline simpleType
                    SimpleTypeDefinition type = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(type.getFingerprint(), (EnterpriseConfiguration)getConfiguration(), this);
                    simpleTypeDef.setBaseTypeReference(ref);
                    break;
                }

                case 584: { // xs:attribute
                    AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                }

                case 585: { // xs:attributeGroup
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                }

                // The content model lets anyAttribute appear only once, so this set never
                // overwrites an earlier wildcard.
                case 580: { // xs:anyAttribute
                    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                }

                case 582: { // xs:assert
                    Assertion assertion = ((XSDAssert)child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;
                }

                default:
                    // Children that match none of the cases above are used only when their local
                    // name is a facet name; any other child is ignored here.
                    if (Facet.isFacetName(child.getLocalPart())) {
                        // the facets are added to the anonymous simple type holding the content type,
                        // leaving the base type unchanged
                        if (simpleTypeDef != null) {
                            simpleTypeDef.addFacet(((XSDFacet)child).getFacet());
                        }
                    }
            }
        }
    }
}
