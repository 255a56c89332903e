/*
 * Handles a restriction element inside complex content. It marks the containing complex type as
 * derived by restriction, turns its base attribute into a type reference, and checks its children
 * against a seven-state content model in which every state is final. prepareAttributes stores the
 * containing type in complexType. postValidate then walks the children and copies each one's
 * compiled component onto that type: a particle, attribute use, attribute group reference,
 * attribute wildcard, assertion or open-content wildcard. If the containing type could not be
 * found, the field stays null and postValidate does nothing.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.Assertion;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

public class XSDComplexContentRestriction extends SchemaElement {

    /**
     * Set by prepareAttributes. It stays null when the lookup of the containing type fails, and
     * postValidate checks for that before any use.
     */
    private UserComplexType complexType = null;

    @Override
    public void prepareAttributes() throws SchemaException {

        try {

            complexType = getContainingComplexType();

        } catch (SchemaException e) {
            // The error is located at this element before it is reported. Attribute processing
            // then stops, because there is no type to configure.
            e.setLocator(this);
            error(e);
            return;
        }

        // These are set before the attributes are checked, so the type is marked as a restriction
        // even when base is missing or unresolvable.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);

        processId();


        String base = atts.getValue("", "base");
        if (base != null){

            int baseFingerprint;
            try {
                // The lexical name is resolved to a fingerprint. If that fails, the message is
                // reported and the type is left without a base reference.
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // Two pairs of fingerprints are singled out: the first pair only draws a warning and
            // the second is an error. In both cases the base reference is still set below.
            if (baseFingerprint == 634 || baseFingerprint == 633) {
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            } else if (baseFingerprint == 632 || baseFingerprint == 630) {
                error("Type " + base + " cannot be used as a base type");
            }

            TypeReference baseType = new TypeReference(baseFingerprint,
                    (EnterpriseConfiguration)getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);
        }

    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
    }

    // Content model state machine: for each state, the permitted child element
    // fingerprints and the state reached after each of them
    private static final int[] state0terms = {
        586,  617,  582,  610,  578,  585,  580,  576,  584,  596,
    };
    /**
     * Each target is paired by position with the term in state0terms. For example, 610 leads to
     * state 4, 578 to state 5 and 582 to state 6.
     */
    private static final int[] state0targets = {
        2,  2,  6,  4,  5,  1,  3,  2,  1,  2,
    };

    /**
     * States 1 and 2 share the same row. Once 584 or 585 (handled as XSDAttribute and
     * XSDAttributeGroup in postValidate) appears, only more of those, 580 or 582 may follow.
     */
    private static final int[] state1terms = {
        584,  585,  580,  582,
    };
    private static final int[] state1targets = {
        1,  1,  3,  6,
    };

    private static final int[] state2terms = {
        584,  585,  580,  582,
    };
    private static final int[] state2targets = {
        1,  1,  3,  6,
    };

    /**
     * State 3 is reached after 580 and allows only 582, so 580 can appear at most once.
     */
    private static final int[] state3terms = {
        582,
    };
    private static final int[] state3targets = {
        6,
    };

    /**
     * State 4 (after 610) allows the four particle terms, each leading to state 2, or the
     * attribute and assertion terms, leading to the same states as from state 2.
     */
    private static final int[] state4terms = {
        596,  586,  576,  617,  584,  585,  580,  582,
    };
    private static final int[] state4targets = {
        2,  2,  2,  2,  1,  1,  3,  6,
    };

    /**
     * State 5 is reached after 578 from state 0 and is state 0 without 578, so 578 is accepted
     * only as the first child.
     */
    private static final int[] state5terms = {
        586,  617,  582,  610,  585,  580,  576,  584,  596,
    };
    private static final int[] state5targets = {
        2,  2,  6,  4,  1,  3,  2,  1,  2,
    };

    /**
     * State 6 loops on 582, so once an assertion appears, only further assertions may follow.
     */
    private static final int[] state6terms = {
        582,
    };
    private static final int[] state6targets = {
        6,
    };

    private static final int[][] stateTerms = {
        state0terms,  
        state1terms,  
        state2terms,  
        state3terms,  
        state4terms,  
        state5terms,  
        state6terms,
    };
    private static final int[][] stateTargets = {
        state0targets,  
        state1targets,  
        state2targets,  
        state3targets,  
        state4targets,  
        state5targets,  
        state6targets,
    };

    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepting, so any sequence the tables allow is complete, including no
        // children at all.
        return true;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (complexType == null) {
            return;
        }

        // Each node is dispatched by its fingerprint and cast to the element class that handles
        // it. Fingerprints not listed, such as 578, fall through to the default case and are
        // skipped.
        AxisIterator iter = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            switch (child.getFingerprint()) {

                case 576:
                case 586:
                case 617:
                    // Both the compositor terms and the group reference call setParticle. The
                    // tables allow only one of them, because each leads to state 2, which has no
                    // particle terms, so the type gets at most one particle here.
                    complexType.setParticle(((XSDCompositor)child).getModelGroupParticle());
                    break;

                case 596:
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;

                case 584:
                    AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;

                case 585:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;

                case 580:
                    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;

                case 582:
                    Assertion assertion = ((XSDAssert)child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;

                case 610:
                    ElementWildcard ew = ((XSDOpenContent)child).getElementWildcard();
                    // An open-content child that has no element wildcard still passes its mode,
                    // together with a null wildcard.
                    Wildcard openContentWildcard = ew == null ? null : ew.getWildcard();
                    String openContentMode = ((XSDOpenContent) child).getMode();
                    complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
                    break;

                default:
                    break;
            }
        }

    }

}
