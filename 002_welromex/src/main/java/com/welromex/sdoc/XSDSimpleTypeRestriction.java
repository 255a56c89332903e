/*
 * Records the base type and the facets of a simple type derived by restriction from an
 * xs:restriction element. prepareAttributes sets a base type reference from the base attribute
 * when present. validate checks the children against a state machine and requires exactly one
 * source for the base: the attribute or an inline simpleType. Once base information is available,
 * postValidate adds each facet, assertion and saxon:preprocess child to the enclosing definition,
 * and points the base at an inline simpleType if there is one.
 */
package com.welromex.sdoc;

import com.welromex.schema.Assertion;
import com.welromex.schema.AssertionFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.PreprocessFacet;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Class to handle simpleType restrictions.
 *
 */
public class XSDSimpleTypeRestriction extends SchemaElement {

    /**
     * The enclosing simple type's definition, set in prepareAttributes; postValidate processes no
     * children while it is null.
     */
    private SimpleTypeDefinition typeDefinition = null;
    /**
     * Records whether base was given; validate uses it to reject a base attribute combined with an
     * inline simpleType.
     */
    private boolean foundBase = false;

    public XSDSimpleTypeRestriction() {
    }

    /**
     * Prepare Attributes method: get details of attributes of restriction
     */

    public void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);

        processId();

        String base = atts.getValue("", "base");
        foundBase = base != null;

        if (foundBase) {
            int baseFingerprint;
            try {
                // When the name cannot be resolved, the error is reported and no base reference is
                // set.
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");

            TypeReference ref = new TypeReference(baseFingerprint, typeDefinition.getConfiguration(), this);
            typeDefinition.setBaseTypeReference(ref);
        }
    }

    /**
     * Validate the element method.
     * Checks the following content:
     * <p/>
     * Content: (annotation?, (simpleType?, (facet
     * * )))
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Per the tables below, state 0 goes to 1 on a facet, assertion or preprocess, to 2 on
        // simpleType and to 3 on annotation; state 3 goes to 2 on simpleType; states 1 and 2
        // accept only facet-like terms, which lead to 1. So annotation, simpleType and then two
        // facets passes, while a facet followed by a simpleType fails.
        checkContentModel(stateTerms, stateTargets);
        boolean foundSimpleType = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            switch (fp) {
                case 619:   // xs:simpleType
                    foundSimpleType = true;
                    if (foundBase) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "base");
                        // there's no point in continuing, we'll just end up flagging
                        // spurious errors
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached only when no simpleType conflicted with base, so this catches a restriction that
        // has neither source for its base type.
        if (!foundBase && !foundSimpleType) {
            error("A restriction element must either have a 'base' attribute or contain a 'simpleType' definition");
        }
    }

    /**
     * Content model states: 619 is xs:simpleType, 578 is xs:annotation,
     * 583 is xs:assertion, 277 is saxon:preprocess, the others are facets
     */
    private static final int[] state0terms = {
            608, 595, 605, 619, 578, 612, 592, 604, 607, 601, 624, 603, 606, 620, 621,
            583, 277
    };
    private static final int[] state0targets = {
            1, 1, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    private static final int[] state1terms = {
            608, 595, 605, 612, 592, 604, 607, 601, 624, 603, 606, 620, 621, 583, 277
    };
    private static final int[] state1targets = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    private static final int[] state2terms = {
            608, 595, 605, 612, 592, 604, 607, 601, 624, 603, 606, 620, 621, 583, 277
    };
    private static final int[] state2targets = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    private static final int[] state3terms = {
            608, 595, 605, 619, 612, 592, 604, 607, 601, 624, 603, 606, 620, 621, 583,
            277
    };
    private static final int[] state3targets = {
            1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms,
            state3terms
    };
    private static final int stateTargets[][] = {
            state0targets,
            state1targets,
            state2targets,
            state3targets
    };

    /**
     * Every state is accepting, so an empty restriction passes the content-model check; without a
     * base it is then caught by the test at the end of validate.
     */
    protected boolean isFinalState(int state) {
        return state == 0 || state == 1 || state == 2 || state == 3;
    }

    /**
     * Additional validation step to check the facets on the simple type,
     * now the base type information is available
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            // Children are handled only when an enclosing definition was found.
            if (typeDefinition != null) {
                switch (child.getFingerprint()) {
                    // These fingerprints are the facet terms from the state tables; each such
                    // child is an XSDFacet, and its facet is added only if one was built.
                    case 592:
                    case 595:
                    case 601:
                    case 603:
                    case 604:
                    case 605:
                    case 606:
                    case 607:
                    case 608:
                    case 612:
                    case 620:
                    case 621:
                    case 624: {
                        Facet facet = ((XSDFacet) child).getFacet();
                        if (facet != null) {
                            typeDefinition.addFacet(facet);
                        }

                        break;
                    }
                    case 583:   // xs:assertion
                        // Under XSD 1.0 the error is reported, but the assertion is still turned
                        // into a facet and added.
                        if (compiler.getLanguageVersion() == Configuration.XSD10) {
                            error("To use xs:assertion, you must set xsdversion=1.1");
                        }
                        Assertion assertion = ((XSDAssert) child).getAssertion();
                        Facet af = new AssertionFacet(assertion);
                        // The facet carries the assertion's own message.
                        af.setMessage(assertion.getMessage());
                        typeDefinition.addFacet(af);
                        break;
                    case 277:   // saxon:preprocess
                        if (compiler.getLanguageVersion() == Configuration.XSD10) {
                            error("To use saxon:preprocess, you must set xsdversion=1.1");
                        }
                        Assertion action = ((SaxonPreprocess) child).getAction();
                        Assertion reverseAction = ((SaxonPreprocess) child).getReverseAction();
                        // The preprocess facet holds both the forward action and its reverse.
                        Facet af2 = new PreprocessFacet(action, reverseAction);
                        typeDefinition.addFacet(af2);
                        break;
                    case 619:   // xs:simpleType
                        // An inline simpleType becomes the base through a reference to its
                        // definition's fingerprint; validate has already rejected the case where a
                        // base attribute is also present.
                        SimpleTypeDefinition type = ((XSDSimpleType) child).getSimpleTypeDefinition();
                        int fp = type.getFingerprint();
                        TypeReference ref = new TypeReference(fp, compiler.getConfiguration(), this);
                        typeDefinition.setBaseTypeReference(ref);
                }
            }
        }
    }
}
