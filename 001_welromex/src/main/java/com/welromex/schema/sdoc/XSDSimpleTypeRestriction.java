/*
 * Handles a restriction inside a simple type, filling in the containing SimpleTypeDefinition.
 * prepareAttributes looks up that definition and, when a base attribute is given, sets its base
 * type by fingerprint. validate checks the child order and requires exactly one of a base
 * attribute or a simpleType child. postValidate walks the children and adds each facet,
 * saxon:preprocess and xs:assertion to the definition, or takes a simpleType child as its base.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.Assertion;
import com.welromex.schema.AssertionFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.PreprocessFacet;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDSimpleTypeRestriction extends SchemaElement {

    /**
     * The simple type being restricted, taken from the enclosing simple type; it receives the base
     * and all facets.
     */
    private SimpleTypeDefinition typeDefinition = null;
    /**
     * Whether a base attribute was present. validate uses it to keep the base attribute and a
     * simpleType child mutually exclusive.
     */
    private boolean foundBase = false;

    public XSDSimpleTypeRestriction() {
    }

    public void prepareAttributes() throws SchemaException {
        // The containing simple type is fetched first; postValidate skips every child when it is
        // null.
        typeDefinition = getContainingSimpleType();

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);

        processId();
        final String base = atts.getValue("", "base");
        foundBase = (base != null);
        
        // A base that cannot be converted is reported and no base reference is set. foundBase
        // stays true, so validate still treats the base as present.
        if (foundBase) {
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");

		  	// The base is linked by fingerprint; a simpleType child would set it in postValidate
		  	// instead.
		  	TypeReference ref = new TypeReference(baseFingerprint, typeDefinition.getConfiguration(), this);
            typeDefinition.setBaseTypeReference(ref);
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);

        boolean foundSimpleType = false;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            } else {
                final int fp = child.getFingerprint();
                if (fp == StandardNames.XS_SIMPLE_TYPE) {
                    foundSimpleType = true;

                    // With both a base attribute and a simpleType child, the conflict is reported
                    // once and the scan stops.
                    if (foundBase) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "base");
                        break;
                    }
                }
            }

        }

        // Having neither a base attribute nor a simpleType child is an error, for example a
        // restriction that holds only annotation and facets.
        if (!foundBase && !foundSimpleType) {
            error("A restriction element must either have a 'base' attribute or contain a 'simpleType' definition");
        }

    }

    /**
     * State 0 accepts xs:annotation (to 3), xs:simpleType (to 2) or any facet, including
     * saxon:preprocess (to 1). State 3 accepts a simpleType or a facet, and states 1 and 2 accept
     * only facets. The resulting order is annotation, simpleType, facets.
     */
    private static final int []  state0terms = {StandardNames.XS_MIN_LENGTH, StandardNames.XS_FRACTION_DIGITS,
            StandardNames.XS_MAX_LENGTH, StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_ANNOTATION,
            StandardNames.XS_PATTERN, StandardNames.XS_ENUMERATION, StandardNames.XS_MAX_INCLUSIVE,
            StandardNames.XS_MIN_INCLUSIVE, StandardNames.XS_LENGTH, StandardNames.XS_WHITE_SPACE,
            StandardNames.XS_MAX_EXCLUSIVE, StandardNames.XS_MIN_EXCLUSIVE, StandardNames.XS_EXPLICIT_TIMEZONE,
            StandardNames.XS_TOTAL_DIGITS, StandardNames.XS_ASSERTION, StandardNames.SAXON_PREPROCESS,
            StandardNames.XS_MIN_SCALE, StandardNames.XS_MAX_SCALE};
    private static final int []  state0targets = {1, 1, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final int []  state1terms = {StandardNames.XS_MIN_LENGTH, StandardNames.XS_FRACTION_DIGITS,
            StandardNames.XS_MAX_LENGTH, StandardNames.XS_PATTERN, StandardNames.XS_ENUMERATION,
            StandardNames.XS_MAX_INCLUSIVE, StandardNames.XS_MIN_INCLUSIVE, StandardNames.XS_LENGTH,
            StandardNames.XS_WHITE_SPACE, StandardNames.XS_MAX_EXCLUSIVE, StandardNames.XS_MIN_EXCLUSIVE,
            StandardNames.XS_EXPLICIT_TIMEZONE, StandardNames.XS_TOTAL_DIGITS, StandardNames.XS_ASSERTION,
            StandardNames.XS_MIN_SCALE, StandardNames.XS_MAX_SCALE, StandardNames.SAXON_PREPROCESS};
    private static final int []  state1targets = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final int []  state2terms = {StandardNames.XS_MIN_LENGTH, StandardNames.XS_FRACTION_DIGITS,
            StandardNames.XS_MAX_LENGTH, StandardNames.XS_PATTERN, StandardNames.XS_ENUMERATION,
            StandardNames.XS_MAX_INCLUSIVE, StandardNames.XS_MIN_INCLUSIVE, StandardNames.XS_LENGTH,
            StandardNames.XS_WHITE_SPACE, StandardNames.XS_MAX_EXCLUSIVE, StandardNames.XS_MIN_EXCLUSIVE,
            StandardNames.XS_EXPLICIT_TIMEZONE, StandardNames.XS_TOTAL_DIGITS, StandardNames.XS_ASSERTION,
            StandardNames.XS_MIN_SCALE, StandardNames.XS_MAX_SCALE, StandardNames.SAXON_PREPROCESS};
    private static final int []  state2targets = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final int []  state3terms = {StandardNames.XS_MIN_LENGTH, StandardNames.XS_FRACTION_DIGITS,
            StandardNames.XS_MAX_LENGTH, StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_PATTERN,
            StandardNames.XS_ENUMERATION, StandardNames.XS_MAX_INCLUSIVE, StandardNames.XS_MIN_INCLUSIVE,
            StandardNames.XS_LENGTH, StandardNames.XS_WHITE_SPACE, StandardNames.XS_MAX_EXCLUSIVE,
            StandardNames.XS_MIN_EXCLUSIVE, StandardNames.XS_EXPLICIT_TIMEZONE, StandardNames.XS_TOTAL_DIGITS,
            StandardNames.XS_ASSERTION, StandardNames.XS_MIN_SCALE, StandardNames.XS_MAX_SCALE,
            StandardNames.SAXON_PREPROCESS};
    private static final int []  state3targets = {1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final int [][]  stateTerms = {state0terms, state1terms, state2terms, state3terms};
    private static final int [][]  stateTargets = {state0targets, state1targets, state2targets, state3targets};

    /**
     * Every state is accepting, so each of the three parts is optional and a restriction may have
     * no children.
     */
    protected boolean isFinalState(int state)
    {
        return state == 0 || state == 1 || state == 2 || state == 3;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Fingerprints of single-occurrence facets seen so far, used to report repeats.
        IntHashSet facetsSeen = new IntHashSet();

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            } else if (typeDefinition != null) {
                // Reached only when a containing simple type was found.
                final int fp = child.getFingerprint();
                switch (fp) {
                    // facets that may appear at most once
                    case StandardNames.XS_FRACTION_DIGITS:
                    case StandardNames.XS_LENGTH:
                    case StandardNames.XS_MAX_EXCLUSIVE:
                    case StandardNames.XS_MAX_INCLUSIVE:
                    case StandardNames.XS_MAX_LENGTH:
                    case StandardNames.XS_MAX_SCALE:
                    case StandardNames.XS_MIN_EXCLUSIVE:
                    case StandardNames.XS_MIN_INCLUSIVE:
                    case StandardNames.XS_MIN_LENGTH:
                    case StandardNames.XS_MIN_SCALE:
                    case StandardNames.XS_EXPLICIT_TIMEZONE:
                    case StandardNames.XS_TOTAL_DIGITS:
                    case StandardNames.XS_WHITE_SPACE:
                        // A repeat is reported but still added: two xs:minLength children give one
                        // error and two facets.
                        if (facetsSeen.contains(fp)) {
                            error("The " + child.getDisplayName() + " facet must not appear more than once");
                        }
                        facetsSeen.add(fp);
                        // fall through
                    // facets that may appear more than once
                    case StandardNames.XS_ENUMERATION:
                    case StandardNames.XS_PATTERN:
                        // Single-occurrence facets fall through to here, so every facet child,
                        // repeated or not, is added the same way, and a null facet is skipped.
                        final Facet facet = ((XSDFacet)child).getFacet();
                        if (facet != null) {
                            typeDefinition.addFacet(facet);
                        }

                        break;

                    case StandardNames.XS_SIMPLE_TYPE:
                        // A local simpleType child becomes the base by fingerprint; the reference
                        // is built with the compiler's configuration.
                        final SimpleTypeDefinition type = ((XSDSimpleType)child).getSimpleTypeDefinition();

                        TypeReference ref =
                            new TypeReference(type.getFingerprint(),
                                              compiler.getConfiguration(),
                                              this);
                        typeDefinition.setBaseTypeReference(ref);
                        break;
                    // saxon:preprocess
                    case StandardNames.SAXON_PREPROCESS:
                        // Under XSD 1.0, saxon:preprocess is reported but still turned into a
                        // facet.
                        if(compiler.getLanguageVersion() == Configuration.XSD10){
                            error("To use saxon:preprocess, you must set xsdversion=1.1");
                        } 
                        final Assertion action = ((SaxonPreprocess)child).getAction();
                        final Assertion reverseAction = ((SaxonPreprocess)child).getReverseAction();
                        // The preprocess facet holds the action and reverse action assertions
                        // taken from the child element.
                        final Facet preprocessFacet = new PreprocessFacet(action, reverseAction);
                        typeDefinition.addFacet(preprocessFacet);
                        break;
                    // Under XSD 1.0, xs:assertion is likewise reported and then attached as an
                    // assertion facet with the assertion's message; as the last case it needs no
                    // break.
                    case StandardNames.XS_ASSERTION:
                        if(compiler.getLanguageVersion() == Configuration.XSD10){
                            error("To use xs:assertion, you must set xsdversion=1.1");
                        }
                        final Assertion assertion = ((XSDAssert)child).getAssertion();

                        final Facet af = new AssertionFacet(assertion);
                        af.setMessage(assertion.getMessage());
                        typeDefinition.addFacet(af);
                }
            }

        }

    }

}
