/*
 * Handles an xs:extension element under simpleContent or complexContent and records the derivation
 * on the enclosing complex type. prepareAttributes finds that UserComplexType, marks its
 * derivation method as "extension" and records @base as an unresolved type reference. validate
 * checks child order against a state table and rejects model groups and openContent under simple
 * content. postValidate copies the particle, attribute uses, attribute groups, wildcards,
 * assertions and open content from the children onto the complex type. The complexType field set
 * in prepareAttributes links the methods, and postValidate does nothing when it is null.
 */
package com.welromex.schema.sdoc;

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
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * <xs:extension> element in the schema
 */


public class XSDExtension extends SchemaElement {

    /**
     * Left null when the containing complex type could not be found. postValidate tests for this
     * before touching it.
     */
    private UserComplexType complexType = null;
    /**
     * True when the parent is simpleContent; validate uses it to forbid model groups and
     * openContent.
     */
    private boolean isSimpleContent;

    /**
     * Prepare the attributes of the element declaration
     */

    public void prepareAttributes() throws SchemaException {

        try {
            // If no containing complex type is found, the error is reported with this element as
            // its locator, and the rest of attribute processing is skipped.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }

        isSimpleContent = getParent() instanceof XSDSimpleContent;
        complexType.setDerivationMethodName("extension");

        AttributeCollection atts = getAttributeList();

        String[] allowed =
                new String[]{
                        "base",
                        "id"
                };
        allowAttributes(atts, allowed);

        String base = atts.getValue("", "base");
        // @base is required. If its QName cannot be resolved, the error is reported and processing
        // stops before processId.
        if (base != null) {
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");
            TypeReference baseType = new TypeReference(baseFingerprint,
                    complexType.getConfiguration(), this);
            // The base type is stored only as a fingerprint reference after checkPermittedType has
            // checked that it may serve as a base type.
            complexType.setBaseTypeReference(baseType);
            processId();

        } else {
            missingAttribute("base");

        }
    }


    // content model for this element
    // State 0:  initial state
    // State 1:  after attribute or attributeGroup
    // State 2:  after a model group (all, choice, sequence or group)
    // State 3:  after anyAttribute
    // State 4:  after openContent
    // State 5:  after annotation
    // State 6:  after assert

    private static final int[] state0terms =
            new int[]{StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT,
                StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ANNOTATION, StandardNames.XS_ATTRIBUTE_GROUP,
                StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE,
                StandardNames.XS_GROUP};
    /**
     * Parallel to state0terms: the child at a given index moves to the state at the same index.
     * From the start, choice, sequence, all or group go to 2, attribute or attributeGroup to 1,
     * anyAttribute to 3, openContent to 4, annotation to 5, and assert to 6.
     */
    private static final int[] state0targets =
            new int[]{2, 2, 6, 4, 5, 1, 3, 2, 1, 2};
    private static final int[] state1terms =
            new int[]{StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
                StandardNames.XS_ASSERT};
    /**
     * After attributes only more attributes, anyAttribute or asserts may follow, so a model group
     * placed after an attribute is rejected.
     */
    private static final int[] state1targets =
            new int[]{1, 1, 3, 6};
    private static final int[] state2terms =
            new int[]{StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
                StandardNames.XS_ASSERT};
    /**
     * After a model group no second model group is accepted.
     */
    private static final int[] state2targets =
            new int[]{1, 1, 3, 6};
    private static final int[] state3terms =
            new int[]{StandardNames.XS_ASSERT};
    /**
     * After anyAttribute only asserts may follow.
     */
    private static final int[] state3targets =
            new int[]{6};
    private static final int[] state4terms =
            new int[]{StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP, StandardNames.XS_CHOICE,
                StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ALL, StandardNames.XS_ANY_ATTRIBUTE,
                StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT};
    /**
     * After openContent a model group or attributes may follow, but not another openContent or an
     * annotation.
     */
    private static final int[] state4targets =
            new int[]{1, 2, 2, 1, 2, 3, 2, 6};
    private static final int[] state5terms =
            new int[]{StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT,
                StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
                StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP};
    /**
     * After an annotation the choices match the initial state except that a second annotation is
     * not allowed.
     */
    private static final int[] state5targets =
            new int[]{2, 2, 6, 4, 1, 3, 2, 1, 2};
    private static final int[] state6terms =
            new int[]{StandardNames.XS_ASSERT};
    /**
     * Once an assert appears, only further asserts may follow.
     */
    private static final int[] state6targets =
            new int[]{6};
    private static final int[][] stateTerms =
            new int[][]{
                    state0terms,
                    state1terms,
                    state2terms,
                    state3terms,
                    state4terms,
                    state5terms,
                    state6terms
            };
    private static final int[][] stateTargets =
            new int[][]{
                    state0targets,
                    state1targets,
                    state2targets,
                    state3targets,
                    state4targets,
                    state5targets,
                    state6targets
            };

    /**
     * Determine whether the content model is satisfied if the sequence of elements ends in a
     * particular state
     */

    protected boolean isFinalState(int state) {
        // Every state is accepting, including an extension with no children at all.
        return true;
    }

    /**
     * Perform first-level validation of the element element
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);

        // Under simple content the first model group or openContent child is reported and
        // validation stops. The article follows the name, so the message begins "An" for all and
        // "A" for choice, group and sequence.
        if (isSimpleContent) {
            AxisIterator iter = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo child = (NodeInfo) iter.next();
                if (child == null) {
                    break;
                }
                int fp = child.getFingerprint();
                switch (fp) {
                    case StandardNames.XS_ALL: // model groups: all, choice, sequence, group
                    case StandardNames.XS_CHOICE:
                    case StandardNames.XS_GROUP:
                    case StandardNames.XS_SEQUENCE:
                        String name = child.getLocalPart();
                        String an = name.equals("all") ? "An" : "A";
                        error(an + ' ' + Err.wrap(name, Err.ELEMENT) +
                                    " model group cannot appear in simple content");
                        return;
                    case StandardNames.XS_OPEN_CONTENT:
                        error("An <openContent> element cannot appear in simple content");
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Perform second-level validation of the element element.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (complexType == null) {
            return;  // error already reported
        }

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            int fp = child.getFingerprint();
            switch (fp) {

                // A compositor or group reference becomes the complex type's particle. The content
                // model lets at most one of them appear.
                case StandardNames.XS_ALL: // compositors
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_SEQUENCE:
                    ModelGroupParticle group =
                            ((XSDCompositor) child).getModelGroupParticle();
                    complexType.setParticle(group);
                    break;

                case StandardNames.XS_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;

                case StandardNames.XS_ASSERT:
                    Assertion assertion = ((XSDAssert) child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;

                case StandardNames.XS_ATTRIBUTE:
                    AttributeUse attrDecl =
                        ((XSDAttribute) child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;

                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef =
                            ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;

                case StandardNames.XS_GROUP:
                    ModelGroupParticle modelGroup =
                            ((XSDGroup) child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;

                // The open content wildcard is null when the openContent child yields no element
                // wildcard. The mode from the child is passed through together with the flag true.
                case StandardNames.XS_OPEN_CONTENT:
                    ElementWildcard ew = ((XSDOpenContent) child).getElementWildcard();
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
