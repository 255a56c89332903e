/*
 * Handles an xs:restriction child of xs:complexContent by recording the restriction on the
 * enclosing complex type, checking the order of its own children and copying their compiled
 * components onto that type. prepareAttributes runs first: it finds the containing
 * UserComplexType, marks it as derived by restriction and sets its base type reference from @base.
 * validate checks the child sequence against the state tables below. postValidate then walks the
 * children and hands each attribute use, attribute group reference, wildcard, particle, assertion
 * and open content to the shared complexType, doing nothing if prepareAttributes could not find
 * that type.
 */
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
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDComplexContentRestriction extends SchemaElement {

    /**
     * The enclosing definition's complex type, set by prepareAttributes; it stays null when that
     * lookup fails, and postValidate then skips all work.
     */
    private UserComplexType complexType = null;

    public XSDComplexContentRestriction() {
    }

    /**
     * Prepare attributes.
     */
    public void prepareAttributes() throws SchemaException {
        // If no containing complex type is found, the error is reported against this element and
        // the method returns before any attribute is read, so complexType stays null.
        try {
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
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
                // The base QName is resolved to a name pool fingerprint; a name that cannot be
                // resolved is reported and no base type reference is set.
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            // The two duration types only produce a warning, while xs:anyAtomicType and xs:untyped
            // produce an error; in both cases the reference is still built and set below.
            if (baseFingerprint == StandardNames.XS_DAY_TIME_DURATION ||
                    baseFingerprint == StandardNames.XS_YEAR_MONTH_DURATION) {
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            } else if (baseFingerprint == StandardNames.XS_ANY_ATOMIC_TYPE ||
                    baseFingerprint == StandardNames.XS_UNTYPED) {
                error("Type " + base + " cannot be used as a base type");
            }
            TypeReference baseType = new TypeReference(baseFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Content model: (annotation?, openContent?, ((group | all | choice | sequence)?, ((attribute | attributeGroup)*, anyAttribute?), assert*))
        checkContentModel(stateTerms, stateTargets, false);
    }

    /**
     * State 0 is the start. An annotation leads to 5, openContent to 4, a compositor or group to
     * 2, attribute or attributeGroup to 1, anyAttribute to 3 and assert to 6, so each later state
     * lists only what may still follow.
     */
    private static final int[] state0terms = {
            StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT,
            StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ANNOTATION, StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_GROUP};
    /**
     * Each targets array lines up position by position with the terms array of the same state, so
     * the two must be kept the same length and order. For example, in state 0 a sequence
     * moves to state 2 and an assert moves to state 6.
     */
    private static final int[] state0targets = {
            2,	2,	6,	4,	5,	1,	3,	2,	1,	2};
    /**
     * States 1 and 2 accept the same children: more attributes and attribute groups stay in 1,
     * anyAttribute moves to 3 and assert to 6.
     */
    private static final int[] state1terms = {
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_ASSERT};
    private static final int[] state1targets = {
            1,	1,	3, 	6};
    private static final int[] state2terms = {
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_ASSERT};
    private static final int[] state2targets = {
            1,	1,	3, 	6};
    private static final int[] state3terms = {
            StandardNames.XS_ASSERT};
    private static final int[] state3targets = {
            6};
    /**
     * State 4 follows openContent, so annotation and openContent are no longer listed, but one
     * model group may still come.
     */
    private static final int[] state4terms = {
                    StandardNames.XS_GROUP, StandardNames.XS_CHOICE, StandardNames.XS_ALL, StandardNames.XS_SEQUENCE,
                    StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
                    StandardNames.XS_ASSERT};
    private static final int[] state4targets = {
                    2,	2,	2,	2,	1,	1,	3,	6};
    /**
     * State 5 follows the annotation and equals state 0 without annotation, so an annotation can
     * only be the first child.
     */
    private static final int[] state5terms = {
            StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT,
            StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP};
    private static final int[] state5targets = {
            2,	2,	6,	4,	1,	3,	2,	1,	2};
    /**
     * Assert loops back to state 6, so any number of assertions may close the list.
     */
    private static final int[] state6terms = {
            StandardNames.XS_ASSERT};
    private static final int[] state6targets = {
            6};

    /**
     * Indexed by state number: stateTerms[i] and stateTargets[i] hold the allowed children and
     * next states for state i.
     */
    private static final int[][] stateTerms = {
            state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms};
    private static final int[][] stateTargets = {
            state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets};

    /**
     * Every state counts as an accepting end, so the children may stop after any prefix, including
     * no children at all.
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
        if (complexType == null) {
            return;
        }
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            // Children that match no case, such as xs:annotation, are skipped.
            switch (child.getFingerprint()) {
                case StandardNames.XS_ATTRIBUTE:
                    AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case StandardNames.XS_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case StandardNames.XS_ALL:
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_SEQUENCE:
                    // A compositor or group sets the single particle; the state tables allow only
                    // one such child, since state 2 lists none.
                    complexType.setParticle(((XSDCompositor)child).getModelGroupParticle());
                    break;
                case StandardNames.XS_GROUP:
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();

                    complexType.setParticle(modelGroup);
                    break;
                case StandardNames.XS_ASSERT:
                    Assertion assertion = ((XSDAssert)child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;
                case StandardNames.XS_OPEN_CONTENT:
                    ElementWildcard elementWildcard = ((XSDOpenContent)child).getElementWildcard();
                    // An openContent without an element wildcard still passes its mode, with a
                    // null wildcard; the final flag is true for any open content declared here.
                    Wildcard openContentWildcard = elementWildcard == null ? null : elementWildcard.getWildcard();
                    String openContentMode = ((XSDOpenContent)child).getMode();
                    complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
                    break;
            }
        }
    }
}
