package com.welromex.schema.sdoc;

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
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * Handles an xs:restriction child of xs:complexContent, marking the enclosing complex type as
 * derived by restriction and transferring the content of this element to that type.
 */
public class XSDComplexContentRestriction extends SchemaElement {

    private UserComplexType complexType = null;

    public XSDComplexContentRestriction() {
    }

    /**
     * Prepare attributes.
     */
    public void prepareAttributes() throws SchemaException {
        try {
            // If no containing complex type can be found, the error is reported and the method
            // returns, leaving complexType null, which makes postValidate do nothing.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        // The derivation is recorded before the attributes are checked, so it is set even when the
        // base attribute is missing or invalid.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();
        String base = atts.getValue("", "base");
        if (base != null) {
            int baseFingerprint;
            try {
                // Name resolution failures are reported by message and stop processing, so no base
                // type reference is set on the complex type.
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            // Some base names only draw a warning and others an error, but in both cases the
            // reference is still created and attached, so compilation continues with that base.
            if (baseFingerprint == 634 || baseFingerprint == 633) {
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            } else if (baseFingerprint == 632 || baseFingerprint == 630) {
                error("Type " + base + " cannot be used as a base type");
            }
            // The base is held as a reference by fingerprint and resolved later, which lets the
            // base type be declared after this element.
            TypeReference baseType = new TypeReference(baseFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Content model: (annotation?, openContent?, ((group | all | choice | sequence)?, ((attribute | attributeGroup)*, anyAttribute?), assert*))
        checkContentModel(stateTerms, stateTargets, false);
    }

    // Element fingerprints: 576 all, 578 annotation, 580 anyAttribute, 582 assert, 584 attribute,
    // 585 attributeGroup, 586 choice, 596 group, 612 openContent, 619 sequence
    private static final int[] state0terms = {
            586, 619, 582, 612, 578, 585, 580, 576, 584, 596};
    /**
     * Each targets array lines up position by position with the terms array of the same state, so
     * the two must be kept the same length and order. For example, in state 0 a sequence (619)
     * moves to state 2 and an assert (582) moves to state 6.
     */
    private static final int[] state0targets = {
            2,	2,	6,	4,	5,	1,	3,	2,	1,	2};
    private static final int[] state1terms = {
            584, 585, 580, 582};
    private static final int[] state1targets = {
            1,	1,	3, 	6};
    private static final int[] state2terms = {
            584, 585, 580, 582};
    private static final int[] state2targets = {
            1,	1,	3, 	6};
    private static final int[] state3terms = {
            582};
    private static final int[] state3targets = {
            6};
    private static final int[] state4terms = {
                    596, 586, 576, 619, 584, 585, 580, 582};
    private static final int[] state4targets = {
                    2,	2,	2,	2,	1,	1,	3,	6};
    private static final int[] state5terms = {
            586, 619, 582, 612, 585, 580, 576, 584, 596};
    private static final int[] state5targets = {
            2,	2,	6,	4,	1,	3,	2,	1,	2};
    private static final int[] state6terms = {
            582};
    private static final int[] state6targets = {
            6};

    /**
     * Row i of these tables holds the transitions out of state i. States 1 and 2 accept only
     * attribute, attributeGroup, anyAttribute and assert, while states 3 and 6 accept only assert,
     * which enforces the order of the content model.
     */
    private static final int[][] stateTerms = {
            state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms};
    private static final int[][] stateTargets = {
            state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets};

    /**
     * Every state is final, so any prefix of the content model is accepted, including no children
     * at all.
     */
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Post validation moves the attribute uses, particles, assertions and wildcards
     * from the child elements to the complex type object.
     *
     * @throws SchemaException if things go wrong
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // This is null when prepareAttributes could not find the containing complex type, and the
        // error has already been reported.
        if (complexType == null) {
            return;
        }
        // Children are visited in document order. Particle setters replace earlier values while
        // attribute and assertion adders accumulate; the content model allows at most one particle
        // anyway.
        AxisIterator iter = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                case 584: // xs:attribute
                    AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case 585: // xs:attributeGroup
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case 580: // xs:anyAttribute
                    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case 576: // xs:all
                case 586: // xs:choice
                case 619: // xs:sequence
                    complexType.setParticle(((XSDCompositor)child).getModelGroupParticle());
                    break;
                case 596: // xs:group
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();

                    complexType.setParticle(modelGroup);
                    break;
                case 582: // xs:assert
                    Assertion assertion = ((XSDAssert)child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;
                case 612: // xs:openContent
                    ElementWildcard elementWildcard = ((XSDOpenContent)child).getElementWildcard();
                    // An openContent with no element wildcard passes null, so the open content is
                    // recorded with its mode but without a wildcard.
                    Wildcard openContentWildcard = elementWildcard == null ? null : elementWildcard.getWildcard();
                    String openContentMode = ((XSDOpenContent)child).getMode();
                    // Here the wildcard is always applied with the final argument true, unlike the
                    // schema-level default used for an xs:complexType without its own open
                    // content.
                    complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
                    break;
            }
        }
    }
}
