/*
 * Builds the schema component for a restriction of simple content inside a complex type.
 * prepareAttributes marks the containing complex type as derived by restriction and creates an
 * anonymous simple type for the content. It registers that type with the schema, links it to the
 * complex type through a TypeReference and records the base attribute as the complex type's base.
 * validate checks the order of children against the state tables and, when no simpleType child is
 * present, makes the complex type's base the base of the content type too. postValidate then walks
 * the children, putting facets and xs:assertion on the content type and attributes, the wildcard
 * and xs:assert on the complex type. The later steps use the fields set in prepareAttributes, so
 * that method has to run first.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.Assertion;
import com.welromex.schema.AssertionFacet;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.Facet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.expr.sort.IntSet;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

public class XSDSimpleContentRestriction extends SchemaElement
{
    /**
     * The complex type that owns the enclosing simple content. It is set in prepareAttributes and
     * later receives the base type, attribute uses, the wildcard, attribute group references and
     * xs:assert assertions.
     */
    private UserComplexType complexType = null;
    /**
     * Anonymous type for the simple content itself. It collects the facets and xs:assertion
     * facets, and its base is set in validate or postValidate rather than in prepareAttributes.
     */
    private SimpleTypeDefinition simpleTypeDef = null;
    private static final int WILD = -1;

    public void prepareAttributes()
            throws SchemaException
    {
        PreparedSchema schema = getSchema();

        // If no containing complex type can be found, the error is reported against this element
        // and nothing else is set up.
        try {
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        // Marks the owning complex type as derived by restriction before any child is processed.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        // Create a type for this simple content so that any facets can be attached to it

        simpleTypeDef = new SimpleTypeDefinition((EnterpriseConfiguration)getConfiguration());
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setIsSimpleContent(true);
        simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
        // The anonymous type gets a freshly allocated name code and is registered with the schema
        // at once, so the reference built below can name it.
        int nameCode = allocateAnonymousTypeCode();
        simpleTypeDef.setNameCode(nameCode);
        schema.addType(simpleTypeDef);
        // can't set the base type yet, not until we know for sure what it is...

        TypeReference ref = new TypeReference(nameCode & NamePool.FP_MASK,
                                              (EnterpriseConfiguration)getConfiguration(), this);
        // Masking the name code with FP_MASK reduces it to a fingerprint. setTarget then binds the
        // reference directly to the new definition, so it does not have to be found by name.
        ref.setTarget(simpleTypeDef);
        complexType.setSimpleContentTypeReference(ref);

        AttributeCollection atts = getAttributeList();
        processId();

        // Only base and id are allowed here; allowAttributes reports any other attribute.
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);

        final String base = atts.getValue("", "base");
        // A missing base is reported, and the complex type is then left with no base type
        // reference.
        if (base == null) {
            missingAttribute("base");
        } else {
            int baseFingerprint;
            try {
                // A base value that cannot be turned into a fingerprint is reported and the method
                // stops, again leaving no base reference.
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");
            // The base reference holds only the fingerprint; the type it names is looked up later.
            TypeReference baseType = new TypeReference(baseFingerprint,
                                                       (EnterpriseConfiguration)getConfiguration(),
                                                       this);
            complexType.setBaseTypeReference(baseType);
        }

    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Child order is checked against the state tables below before the base of the content
        // type is decided.
        checkContentModel(stateTerms, stateTargets, true);

        // If there is no simpleType child, then the type of the simple content is the same as the required base type
        boolean foundSimpleType = false;
        // Children are matched by local name only, and the scan runs through all of them rather
        // than stopping at the first match.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            } else {
                String name = child.getLocalPart();
                if ("simpleType".equals(name)) {
                    foundSimpleType = true;
                }
            }
        }

        // Without a simpleType child, the content type takes the complex type's base fingerprint
        // as its own base. For example, base="xs:decimal" gives the anonymous content type a base
        // of xs:decimal. When there is a simpleType child, postValidate sets the base instead.
        if (!foundSimpleType) {
            TypeReference ref = new TypeReference(complexType.getBaseTypeFingerprint(),
                                                  (EnterpriseConfiguration)getConfiguration(),
                                                  this);
            simpleTypeDef.setBaseTypeReference(ref);
        }

    }

    /**
     * Content model tables, each terms array paired by position with its targets array. From state
     * 0, xs:annotation leads to 4, xs:simpleType to 6, any facet or xs:assertion to 1,
     * xs:attribute and xs:attributeGroup to 5, xs:anyAttribute to 2 and xs:assert to 3.
     */
    private static final int[] state0terms = {StandardNames.XS_MIN_INCLUSIVE, StandardNames.XS_EXPLICIT_TIMEZONE,
            StandardNames.XS_ANNOTATION, StandardNames.XS_PATTERN, StandardNames.XS_MAX_INCLUSIVE,
            StandardNames.XS_ASSERTION, StandardNames.XS_LENGTH, StandardNames.XS_MAX_SCALE,
            StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_MIN_EXCLUSIVE, StandardNames.XS_ATTRIBUTE_GROUP,
            StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_WHITE_SPACE, StandardNames.XS_MAX_EXCLUSIVE,
            StandardNames.XS_ASSERT,
            StandardNames.XS_FRACTION_DIGITS, StandardNames.XS_MIN_LENGTH, StandardNames.XS_TOTAL_DIGITS,
            StandardNames.XS_MIN_SCALE, StandardNames.XS_ENUMERATION, StandardNames.XS_MAX_LENGTH,
            StandardNames.XS_ATTRIBUTE, -1};
    private static final int[] state0targets = {1, 1, 4, 1, 1, 1, 1, 1, 2, 1, 5, 6, 1, 1, 3, 1, 1, 1, 1, 1, 1, 5, 1};
    /**
     * State 1, reached after a facet, accepts more facets and then moves on to attributes (5),
     * xs:anyAttribute (2) or xs:assert (3). xs:simpleType and xs:annotation are no longer
     * accepted.
     */
    private static final int[] state1terms = {StandardNames.XS_MIN_INCLUSIVE, StandardNames.XS_EXPLICIT_TIMEZONE,
            StandardNames.XS_PATTERN, StandardNames.XS_MAX_INCLUSIVE, StandardNames.XS_ASSERTION,
            StandardNames.XS_LENGTH, StandardNames.XS_MAX_SCALE, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_MIN_EXCLUSIVE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_WHITE_SPACE,
            StandardNames.XS_MAX_EXCLUSIVE, StandardNames.XS_ASSERT, StandardNames.XS_FRACTION_DIGITS,
            StandardNames.XS_MIN_LENGTH,
            StandardNames.XS_TOTAL_DIGITS, StandardNames.XS_MIN_SCALE, StandardNames.XS_ENUMERATION,
            StandardNames.XS_MAX_LENGTH, StandardNames.XS_ATTRIBUTE, -1};
    private static final int[] state1targets = {1, 1, 1, 1, 1, 1, 1, 2, 1, 5, 1, 1, 3, 1, 1, 1, 1, 1, 1, 5, 1};
    /**
     * After xs:anyAttribute (state 2), and once inside the run of xs:assert children (state 3),
     * only further xs:assert children are accepted.
     */
    private static final int[] state2terms = {StandardNames.XS_ASSERT};
    private static final int[] state2targets = {3};
    private static final int[] state3terms = {StandardNames.XS_ASSERT};
    private static final int[] state3targets = {3};
    /**
     * State 4, reached after xs:annotation, is state 0 without xs:annotation, so at most one
     * annotation can lead.
     */
    private static final int[] state4terms = {StandardNames.XS_MIN_INCLUSIVE, StandardNames.XS_EXPLICIT_TIMEZONE,
            StandardNames.XS_PATTERN, StandardNames.XS_MAX_INCLUSIVE, StandardNames.XS_ASSERTION,
            StandardNames.XS_LENGTH, StandardNames.XS_MAX_SCALE, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_MIN_EXCLUSIVE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_WHITE_SPACE, StandardNames.XS_MAX_EXCLUSIVE, StandardNames.XS_ASSERT,
            StandardNames.XS_FRACTION_DIGITS,
            StandardNames.XS_MIN_LENGTH, StandardNames.XS_TOTAL_DIGITS, StandardNames.XS_MIN_SCALE,
            StandardNames.XS_ENUMERATION, StandardNames.XS_MAX_LENGTH, StandardNames.XS_ATTRIBUTE, -1};
    private static final int[] state4targets = {1, 1, 1, 1, 1, 1, 1, 2, 1, 5, 6, 1, 1, 3, 1, 1, 1, 1, 1, 1, 5, 1};
    /**
     * State 5 is reached after an attribute declaration or group and allows more of them, then
     * xs:anyAttribute or xs:assert; facets can no longer appear. Together the tables enforce the
     * order annotation, simpleType, facets, attributes, anyAttribute, assert.
     */
    private static final int[] state5terms = {StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ASSERT,
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP};
    private static final int[] state5targets = {2, 3, 5, 5};
    /**
     * State 6, reached after xs:simpleType, matches state 1, so only one simpleType can appear and
     * it must come before the facets.
     */
    private static final int[] state6terms = {StandardNames.XS_MIN_INCLUSIVE, StandardNames.XS_EXPLICIT_TIMEZONE,
            StandardNames.XS_PATTERN, StandardNames.XS_MAX_INCLUSIVE, StandardNames.XS_ASSERTION,
            StandardNames.XS_LENGTH, StandardNames.XS_MAX_SCALE, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_MIN_EXCLUSIVE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_WHITE_SPACE,
            StandardNames.XS_MAX_EXCLUSIVE, StandardNames.XS_ASSERT, StandardNames.XS_FRACTION_DIGITS,
            StandardNames.XS_MIN_LENGTH,
            StandardNames.XS_TOTAL_DIGITS, StandardNames.XS_MIN_SCALE, StandardNames.XS_ENUMERATION,
            StandardNames.XS_MAX_LENGTH, StandardNames.XS_ATTRIBUTE, -1};
    private static final int[] state6targets = {1, 1, 1, 1, 1, 1, 1, 2, 1, 5, 1, 1, 3, 1, 1, 1, 1, 1, 1, 5, 1};

    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets};

    /**
     * Every state is accepting, so the element may end after any child or have no children at all.
     */
    protected boolean isFinalState(int state)
    {
        return (state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6);
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Fingerprints of the single-occurrence facets seen so far, used to report repeats.
        IntSet facetsSeen = new IntHashSet();
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            } else {
                int fp = child.getFingerprint();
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
                        // A repeated facet is reported but processing goes on. With two xs:length
                        // children, the error is raised on the second and both facets are still
                        // added to the content type.
                        if (facetsSeen.contains(fp)) {
                            error("The " + child.getDisplayName() + " facet must not appear more than once");
                        }
                        facetsSeen.add(fp);
                        // and fall through to next case

                    // facets that may appear more than once
                    case StandardNames.XS_ENUMERATION:
                    case StandardNames.XS_PATTERN:
                        // Single-occurrence facets fall through to here, so every facet child is
                        // added the same way. A null facet or a missing content type means nothing
                        // is added.
                        final Facet facet = ((XSDFacet)child).getFacet();
                        if (facet != null && simpleTypeDef !=null) {
                            simpleTypeDef.addFacet(facet);
                        }

                        break;

                    // xs:assertion: a facet of the simple content type
                    case StandardNames.XS_ASSERTION: {
                        // Under XSD 1.0, xs:assertion is reported as an error, but the facet is
                        // still built and attached.
                        if (compiler.getLanguageVersion() == Configuration.XSD10) {
                            error("To use xs:assertion, you must set xsdversion=1.1");
                        }
                        Assertion assertion = ((XSDAssert)child).getAssertion();
                        // An xs:assertion becomes a facet of the simple content type and carries
                        // the assertion's message. xs:assert below goes on the complex type
                        // instead.
                        Facet af = new AssertionFacet(assertion);
                        af.setMessage(assertion.getMessage());
                        if (simpleTypeDef != null) {
                            simpleTypeDef.addFacet(af);
                        }
                        break;
                    }

                    case StandardNames.XS_SIMPLE_TYPE:
                        // A local simpleType child becomes the base of the content type, by
                        // fingerprint, in place of the default chosen in validate.
                        final SimpleTypeDefinition type = ((XSDSimpleType)child).getSimpleTypeDefinition();

                        TypeReference ref =
                            new TypeReference(type.getFingerprint(),
                                              (EnterpriseConfiguration)getConfiguration(),
                                              this);
                        simpleTypeDef.setBaseTypeReference(ref);
                        break;

                    // Attribute declarations, the wildcard, xs:assert assertions and attribute
                    // group references all go to the owning complex type, not to the content type.
                    case StandardNames.XS_ATTRIBUTE: {
                        AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                        complexType.addAttributeUse(attrDecl);
                        break;
                    }

                    case StandardNames.XS_ANY_ATTRIBUTE: {
                        AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                        // setAnyAttribute holds one wildcard, and the state tables let at most one
                        // xs:anyAttribute through.
                        complexType.setAnyAttribute(wildcard);
                        break;
                    }

                    // xs:assert: an assertion on the complex type
                    case StandardNames.XS_ASSERT: {
                            Assertion assertion = ((XSDAssert)child).getAssertion();
                            complexType.addAssertion(assertion);
                            break;
                        }

                    case StandardNames.XS_ATTRIBUTE_GROUP: {
                        AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                        complexType.addAttributeGroupReference(attrGroupRef);
                        break;
                    }

                }
            }
        }
    }

}
