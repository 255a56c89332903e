/*
 * Compiles an xs:extension into settings on the enclosing UserComplexType. prepareAttributes looks
 * up that complex type, marks its derivation as "extension" and records a base type reference from
 * @base. validate checks the order of children with the state tables and, under simple content,
 * rejects model groups and xs:openContent. postValidate copies each child's built component onto
 * the complex type. All three phases share the complexType field: if prepareAttributes cannot find
 * the type it stops early, and postValidate then does nothing.
 */
package com.welromex.sdoc;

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
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
* This class represents the xs:extension element in a schema document
*/

public class XSDExtension extends SchemaElement {

    /**
     * The complex type being derived; it stays null if prepareAttributes could not find it, and
     * postValidate checks for that.
     */
    private UserComplexType complexType = null;
    /**
     * Fixed from the parent's class in prepareAttributes and read only by validate.
     */
    private boolean isSimpleContent;

    /**
     * Prepare and validate attributes.
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        try {
            // Failure to find the containing type is reported with this element as locator, and
            // the method returns before touching any attributes.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        isSimpleContent = getParent() instanceof XSDSimpleContent;
        complexType.setDerivationMethodName("extension");

        AttributeCollection atts = getAttributeList();

        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);


        // An unresolvable base QName is reported and the method returns before processId; a
        // missing base is reported as a missing attribute.
        String base = atts.getValue("", "base");
        if (base != null) {
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");
            // The base is stored as an unresolved reference by fingerprint, not as the type
            // itself.
            TypeReference baseType = new TypeReference(baseFingerprint, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);
            processId();
        } else {
            missingAttribute("base");
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
        // The simple-content check runs after the general content-model check, so both kinds of
        // error can be reported.
        if (isSimpleContent) {
            AxisIterator iter = iterateAxis((byte) 3);
            while(true) {
                NodeInfo child = (NodeInfo)iter.next();
                if (child==null) {
                    break;
                }
                int fp = child.getFingerprint();
                switch (fp) {
                    case 576:
                    case 586:
                    case 596:
                    case 617: {
                        // model groups: all, choice, group, sequence
                        String name = child.getLocalPart();
                        // Picks the article from the name, e.g. "An" for all, "A" for sequence;
                        // the method returns at the first offending child.
                        error((name.equals("all") ? "An" : "A") + ' ' +
                                Err.wrap(name, 1) +
                                " model group cannot appear in simple content");
                        return;
                    }
                    case 610: {
                        error("An <openContent> element cannot appear in simple content");
                        return;
                    }
                }

            }
        }
    }

    /**
     * Row i of stateTerms lists the child fingerprints accepted in state i, with the next state at
     * the same position in stateTargets. Fingerprint 582 is handled as XSDAssert in postValidate,
     * and it is the only term accepted in states 3 and 6. So once an assertion appears, only
     * further assertions may follow.
     */
    private static final int[] state0terms = {586, 617, 582, 610, 578, 585, 580, 576, 584, 596};
    private static final int[] state0targets = {2,2,6,4,5,1,3,2,1,2};
    private static final int[] state1terms = {584, 585, 580, 582};
    private static final int[] state1targets ={1,1,3,6};
    private static final int[] state2terms = {584, 585, 580, 582};
    private static final int[] state2targets = {1,1,3,6};
    private static final int[] state3terms = {582};
    private static final int[] state3targets = {6};
    private static final int[] state4terms = {584, 596, 586, 585, 576, 580, 617, 582};
    private static final int[] state4targets = {1,2,2,1,2,3,2,6};
    private static final int[] state5terms = {586, 617, 582, 610, 585, 580, 576, 584, 596};
    private static final int[] state5targets = {2,2,6,4,1,3,2,1,2};
    private static final int[] state6terms = {582};
    private static final int[] state6targets = {6};
    private static final int[][] stateTerms = {
           state0terms,state1terms,state2terms,state3terms,
           state4terms,state5terms,state6terms
    };
    private static final int[][] stateTargets = {
           state0targets,state1targets,state2targets,
           state3targets,state4targets,state5targets,
           state6targets};

    /**
     * Ask whether a particular state of the finite state machine is a final state
     * @param state the state number
     * @return true if this is a final state, false otherwise
     */
    @Override
    protected boolean isFinalState(int state) {
        // Every state is final, so any prefix of the allowed sequence, including an empty one, is
        // accepted.
        return true;
    }

   /**
    * Do component-level validation once all components have been built
    */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (complexType == null) {
            // some error already reported
            return;
        }
        AxisIterator iter = iterateAxis((byte) 3);
        while(true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) {
                break;
            }
            int childfp = child.getFingerprint();
            // Each case casts the child to its builder class. Attribute uses, attribute group
            // references and assertions accumulate, while a group reference or compositor sets the
            // particle, so the last such child wins.
            switch (childfp) {
                case 584:
                    AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case 596:
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;
                case 585:
                    AttributeGroupReference attrGroupRef
                                = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case 576:
                case 586:
                case 617:
                    ModelGroupParticle group = ((XSDCompositor)child).getModelGroupParticle();
                    complexType.setParticle(group);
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
                    // The open content wildcard may be null when the xs:openContent child has no
                    // wildcard; the mode is passed on unchanged.
                    Wildcard openContentWildcard = ew==null ? null : ew.getWildcard();
                    String openContentMode = ((XSDOpenContent)child).getMode();
                    complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
                    break;
                default:
                    break;
            }
        }
    }

}
