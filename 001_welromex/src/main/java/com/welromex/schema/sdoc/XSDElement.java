/*
 * Turns one xs:element schema element into an ElementDecl and, for local or referencing
 * declarations, an ElementParticle that carries the occurrence limits. prepareAttributes checks
 * which attributes are allowed and resolves @name, @form, @targetNamespace and @ref. It then
 * copies abstract, block, default, final, fixed, substitutionGroup, type, nillable, minOccurs and
 * maxOccurs onto those objects. validate checks the order and mix of child elements against a
 * small state table and links the declaration to its nearest enclosing complex type. postValidate
 * attaches inline types, identity constraints and type alternatives from the children. Both later
 * methods read isReference, foundTypeReference, element and elementNameCode, so prepareAttributes
 * must run first.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.IdentityConstraintReference;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;

import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.StringValue;

/**
 * This class represents the element <xs:element>
 */

public class XSDElement extends SchemaElement {

    private boolean foundTypeReference = false;
    private boolean isReference = false;
    private int elementNameCode;
    private ElementDecl element = null;
    private ElementParticle elementParticle = null;

    /**
     * Prepare the attribute list of the element declaration element.
     */

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();

        AttributeCollection atts = getAttributeList();

        String attValue;

        String form;
        // Computed before the name is handled because the "@name or @ref" check further down needs
        // it.
        isReference = atts.getValue("", "ref") != null;
        // Top-level declarations may carry abstract, final and substitutionGroup and must have
        // @name. Local ones may carry form, ref, targetNamespace and the occurrence attributes
        // instead.
        if (isTopLevel()) {
            String[] allowed =
                    new String[]{
                            "abstract",
                            "block",
                            "default",
                            "final",
                            "fixed",
                            "id",
                            "name",
                            "nillable",
                            "substitutionGroup",
                            "type"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");

        } else {
            String[] allowed =
                    new String[]{
                            "block",
                            "default",
                            "fixed",
                            "form",
                            "id",
                            "maxOccurs",
                            "minOccurs",
                            "name",
                            "nillable",
                            "ref",
                            "targetNamespace",
                            "type"};
            allowAttributes(atts, allowed);
        }

        // An explicit @form must be qualified or unqualified. Without one, a top-level element is
        // always qualified, and a local one takes the schema's elementFormDefault, falling back to
        // unqualified. For example, a local element in a schema with no elementFormDefault ends up
        // unqualified.
        form = atts.getValue("", "form");
        if (form != null) {
            if (!form.equals("qualified") && !form.equals("unqualified")) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
            }

        } else {
            if (isTopLevel()) {
                form = "qualified";
            } else {
                form = getXSDSchema().getElementFormDefault();
                if (form == null) {
                    form = "unqualified";
                }
            }
        }

        // A local @targetNamespace is accepted only under XSD 1.1, needs @name and cannot be
        // combined with @form.
        String localTargetNamespace = atts.getValue("", "targetNamespace");
        if (localTargetNamespace != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            }
            if (atts.getValue("", "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }

        attValue = atts.getValue("", "name");
        if (attValue != null) {
            element = new ElementDecl(
                    (EnterpriseConfiguration) getConfiguration(), isTopLevel(), this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int nc;
            try {
                // Selects the resolution mode passed to getNameCode. A name that is not qualified
                // and has no local targetNamespace uses mode 2; anything else uses mode 1. For
                // example, form="unqualified" with no @targetNamespace takes mode 2.
                if (localTargetNamespace == null && !"qualified".equals(form)) {
                    nc = getNameCode(attValue, 2);
                } else {
                    nc = getNameCode(attValue, 1);
                }
            } catch (SchemaException err) {
                // On a bad name the error is reported and XS_INVALID_NAME is used, so the
                // declaration and particle still receive a name code.
                nc = StandardNames.XS_INVALID_NAME;
                error(err.getMessage());
            }
            elementNameCode = nc;
            element.setNameCode(nc);
            if (!isTopLevel()) {
                // Special case of a local element. In this case we define an
                // element particle to contain the particle information, and
                // an element declaration to manage the actual attributes of
                // the element.
                elementParticle =
                        new ElementParticle((EnterpriseConfiguration) getConfiguration(), this);
                // The particle shares the declaration's name code and points at the declaration
                // through setReference. Only the particle is added to the schema as a component.
                elementParticle.setNameCode(nc);
                elementParticle.setReference(element);
                schema.addComponent(elementParticle);
            }
        } else {
            if (!isReference) {
                error("Either the @name or the @ref attribute must be supplied");
            }
        }

        attValue = atts.getValue("", "ref");
        if (attValue != null) {
            // Starts at -1, so if the @ref name cannot be resolved the particle is still created
            // and registered with -1 as its name code.
            int nc = -1;
            try {
                nc = getNameCode(attValue, 0);
                elementNameCode = nc;
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            elementParticle =
                            new ElementParticle((EnterpriseConfiguration) getConfiguration(), this);

            elementParticle.setNameCode(nc);
            schema.addComponent(elementParticle);

            // Each of these attributes is reported if it appears together with @ref.
            checkMutuallyExclusiveAttributes("ref", "name");
            checkMutuallyExclusiveAttributes("ref", "block");
            checkMutuallyExclusiveAttributes("ref", "default");
            checkMutuallyExclusiveAttributes("ref", "fixed");
            checkMutuallyExclusiveAttributes("ref", "form");
            checkMutuallyExclusiveAttributes("ref", "nillable");
            checkMutuallyExclusiveAttributes("ref", "type");
        }

        if (element == null && isTopLevel()) {
            element = new ElementDecl(
                    (EnterpriseConfiguration) getConfiguration(), isTopLevel(), this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            element.setNameCode(
                    getNamePool().allocate("", "", "unnamed-error-element-at-line-" + getLineNumber()));
        }

        // Handles a local element with neither @name nor @ref, which was reported above. It gets
        // both a declaration and a particle under the same generated name, and this particle is
        // not added to the schema.
        if (elementParticle == null && !isTopLevel()) {
            element = new ElementDecl(
                    (EnterpriseConfiguration) getConfiguration(), isTopLevel(), this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int nameCode = getNamePool().allocate("", "", "unnamed-error-element-at-line-" + getLineNumber());
            element.setNameCode(nameCode);
            elementParticle =
                            new ElementParticle((EnterpriseConfiguration) getConfiguration(), this);
            elementParticle.setNameCode(nameCode);
        }


        processId();

        // Declaration properties are skipped only for a local @ref element, which has no
        // declaration of its own.
        if (element != null) {
            attValue = atts.getValue("", "abstract");
            if (attValue != null) {
                boolean isAbstract = parseBooleanAttribute("abstract", attValue);
                element.setAbstract(isAbstract);
            }

            //  Process the @block attribute

            attValue = atts.getValue("", "block");
            // Without @block the schema's blockDefault applies; otherwise the value is parsed by
            // parseFinalOrBlock.
            if (attValue == null) {
                if (element != null) {
                    element.setBlock(getXSDSchema().getBlockDefault());
                }
            } else {
                int f =
                        parseFinalOrBlock(
                                "block",
                                attValue,
                                19);
                element.setBlock(f);
            }


            attValue = atts.getValue("", "default");
            if (attValue != null) {
                element.setDefaultValue(attValue);
            }

            //  Process the @final attribute

            attValue = atts.getValue("", "final");
            // Without @final the schema's finalDefault applies; otherwise the value is parsed by
            // parseFinalOrBlock.
            if (attValue == null) {
                if (element != null) {
                    element.setFinalProhibitions(getXSDSchema().getFinalDefault());
                }
            } else {
                int f = parseFinalOrBlock("final", attValue, 3);
                element.setFinalProhibitions(f);
            }

            //  Process the @fixed attribute

            attValue = atts.getValue("", "fixed");
            if (attValue != null) {
                // When both @default and @fixed are present, the conflict is reported and only the
                // default value is kept on the declaration.
                if (atts.getValue("", "default") != null) {
                    mutuallyExclusiveAttributes("default", "fixed");
                } else {
                    element.setFixedValue(StringValue.makeStringValue(attValue));
                }
            }


            //  Process the @substitutionGroup attribute

            attValue = atts.getValue("", "substitutionGroup");
            if (attValue != null) {
                // @substitutionGroup is a whitespace-separated list of QNames, and each one
                // becomes a substitution group head. For example, "a:x b:y" adds two heads. A
                // token that fails to resolve is reported on its own and the other tokens are
                // still added.
                StringTokenizer st = new StringTokenizer(attValue, " \t\r\n");
                while (st.hasMoreTokens()) {
                    String head = st.nextToken();
                    try {
                        int fp = getNameCode(head, 0);
                        element.addSubstitutionGroupHead(fp);
                    } catch (SchemaException err) {
                        error(err.getMessage());
                    }
                }
            }

            //  Bind the type of the element, if present


            attValue = atts.getValue("", "type");
            if (attValue != null) {
                foundTypeReference = true;
                try {
                    // The type is only recorded here as an unresolved TypeReference by
                    // fingerprint, after checkPermittedType has checked that the named type may be
                    // used for an element.
                    int fp = getFingerprint(attValue, 0);
                    checkPermittedType(fp, attValue, "an element type");

                    TypeReference ref = new TypeReference(
                            fp, element.getConfiguration(), this);
                    element.setTypeReference(ref);
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            //  Process the @nillable attribute

            attValue = atts.getValue("", "nillable");
            if (attValue != null) {
                boolean isNillable = parseBooleanAttribute("nillable", attValue);
                element.setNillable(isNillable);
            }
        }

        if (elementParticle != null) {
            attValue = atts.getValue("", "minOccurs");
            // minOccurs defaults to 1 for the comparison below, but it is written to the particle
            // only when the attribute is given.
            int minOccurs = 1;
            if (attValue != null) {
                minOccurs = processMinOccurs(attValue);
                elementParticle.setMinOccurs(minOccurs);
            }

            attValue = atts.getValue("", "maxOccurs");
            if (attValue != null) {
                int maxOccurs = processMaxOccurs(attValue);
                // A negative maxOccurs skips this comparison. For example, minOccurs="2" with
                // maxOccurs="1" is reported.
                if (maxOccurs >= 0 && maxOccurs < minOccurs) {
                    error("maxOccurs is less than minOccurs");
                }
                elementParticle.setMaxOccurs(maxOccurs);
            } else {
                // With no @maxOccurs, the maximum defaults to 1. For example, minOccurs="3" with no
                // @maxOccurs is reported below, and minOccurs="0" gives maxOccurs 1.
                if (minOccurs > 0) {
                    elementParticle.setMaxOccurs(1);
                } else {
                    elementParticle.setMaxOccurs(1);
                }
                // Reads both limits back from the particle, so a minOccurs set above is checked
                // against the default maximum of 1.
                int maxOccurs = elementParticle.getMaxOccurs();
                if (maxOccurs != -1 && elementParticle.getMinOccurs() > maxOccurs) {
                    error("maxOccurs must not be less than minOccurs");
                }

            }
        }

    }

    /**
     * Get the name code of the element
     */

    public int getElementNameCode() {
        return elementNameCode;
    }

    /**
     * Get the element declaration object. This is created to manage the attributes of the element.
     */

    public ElementDecl getElementDeclaration() {
        // Null for a local element declared only by @ref.
        return element;
    }

    /**
     * Get the element particle representing the occurrence information for the element. This is
     * created to manage the {minOccurs} and {maxOccurs} details.
     */

    public ElementParticle getElementParticle() {
        // Null for a top-level element declared without @ref.
        return elementParticle;
    }

    /**
     * Perform first-level validation of the element element
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // if this is a local element, check that the targetNamespace is permitted

        String localTargetNamespace = getAttributeValue("", "targetNamespace");
        // checkLocalTargetNamespace runs only when a local targetNamespace differs from the
        // schema's own target namespace.
        if (localTargetNamespace != null && !localTargetNamespace.equals(getXSDSchema().getTargetNamespace())) {
            checkLocalTargetNamespace("element");
        }

        // check there is not both an xsd:simpleType and an xsd:complexType child,
        // or inline and named type

        // State 0: initial state
        // State 1: after annotation
        // State 2: after simpleType or complexType
        // State 3: after an identity constraint
        // State 4: after 'alternative' (XSD 1.1)

        checkContentModel(stateTerms, stateTargets, false);

        // The first XSDComplexType found on the ancestor axis becomes the containing type.
        if (element != null) {
            // Walks up from this element and stops at the first XSDComplexType. If no ancestor is
            // a complex type, the containing type is left unset.
            AxisIterator ancIter = iterateAxis(Axis.ANCESTOR);
            NodeInfo anc;
            while (true) {
                anc = (NodeInfo) ancIter.next();
                if (anc == null) {
                    break;
                }
                if (anc instanceof XSDComplexType) {
                    element.setContainingComplexType(((XSDComplexType) anc).getComplexType());
                    break;
                }
            }
        }


        // Holds the previous alternative. Each time another alternative follows, the previous one
        // must have a test. For example, with alternatives A (no test) then B, the error is raised
        // on A.
        XSDAlternative lastAlternative = null;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            String childName = child.getLocalPart();
            int childfp = child.getFingerprint();
            switch (childfp) {

                case StandardNames.XS_ALTERNATIVE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("alternative", "ref");
                    }
                    // Under XSD 1.0 the method returns at once, so any children after this
                    // alternative are not checked.
                    if (compiler.getLanguageVersion() == Configuration.XSD10) {
                        error("Conditional Type Assignment requires XML Schema 1.1 to be enabled");
                        return;
                    } else {
                        if (lastAlternative != null && lastAlternative.getTypeAlternative().getCondition() == null) {
                            lastAlternative.error("The test attribute is required on all alternatives except the last");
                        }
                        lastAlternative = (XSDAlternative)child;
                    }
                    break;

                case StandardNames.XS_ANNOTATION:
                    break;

                case StandardNames.XS_COMPLEX_TYPE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "ref");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;

                case StandardNames.XS_KEY: // identity constraints
                case StandardNames.XS_KEYREF:
                case StandardNames.XS_UNIQUE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(childName, "ref");
                    }
                    break;

                case StandardNames.XS_SIMPLE_TYPE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;

                default:
                    // Any child that is not an annotation, alternative, type or identity
                    // constraint is reported as illegal.
                    illegalElement(child);
            }
        }
    }

    // Define the content model of the element schema element as a DFA

    private static final int[] state0terms = {StandardNames.XS_ANNOTATION, StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_KEY, StandardNames.XS_COMPLEX_TYPE, StandardNames.XS_KEYREF,
            StandardNames.XS_UNIQUE, StandardNames.XS_ALTERNATIVE};

    /**
     * Parallel to state0terms: the child at a given index moves the state machine to the state at
     * the same index. From the start, annotation goes to 1, simpleType or complexType to 2, key,
     * keyref or unique to 3, and alternative to 4.
     */
    private static final int[] state0targets = {1, 2, 3, 2, 3, 3, 4};

    private static final int[] state1terms = {StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_KEY,
            StandardNames.XS_COMPLEX_TYPE, StandardNames.XS_KEYREF, StandardNames.XS_UNIQUE,
            StandardNames.XS_ALTERNATIVE};

    /**
     * After an annotation everything from the initial state is still allowed except a second
     * annotation.
     */
    private static final int[] state1targets = {2, 3, 2, 3, 3, 4};

    private static final int[] state2terms = {StandardNames.XS_KEY, StandardNames.XS_KEYREF,
            StandardNames.XS_UNIQUE, StandardNames.XS_ALTERNATIVE};

    /**
     * After an inline type only identity constraints or alternatives may follow, so a second type
     * is rejected.
     */
    private static final int[] state2targets = {3, 3, 3, 4};

    private static final int[] state3terms = {StandardNames.XS_KEY, StandardNames.XS_KEYREF,
            StandardNames.XS_UNIQUE};

    /**
     * Once an identity constraint has appeared only further constraints may follow, so an
     * alternative placed after a key is rejected.
     */
    private static final int[] state3targets = {3, 3, 3};

    private static final int[] state4terms = {StandardNames.XS_KEY, StandardNames.XS_KEYREF,
            StandardNames.XS_UNIQUE, StandardNames.XS_ALTERNATIVE};

    /**
     * Alternatives may repeat and may be followed by identity constraints, but not by an inline
     * type.
     */
    private static final int[] state4targets = {3, 3, 3, 4};

    /**
     * Both tables are indexed by state number, and each row of stateTerms lines up entry for entry
     * with the same row of stateTargets.
     */
    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms,
            state3terms,
            state4terms
    };

    private static final int[][] stateTargets = {
            state0targets,
            state1targets,
            state2targets,
            state3targets,
            state4targets
    };

    /**
     * Determine whether the content model is satisfied if the sequence of elements ends in a
     * particular state
     */

    protected boolean isFinalState(int state) {
        // All five states are accepting, so an element with no children, or one that stops after
        // any valid child, satisfies the content model.
        return state == 0 || state == 1 || state == 2 || state == 3 || state == 4;
    }

    /**
     * Perform second-level validation of the element element, attaching the inline types,
     * identity constraints and type alternatives defined by its children.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // A referencing declaration has no local declaration to attach types, constraints or
        // alternatives to.
        if (isReference) {
            return;
        }

        TypeAlternative lastAlternative = null;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            int childfp = child.getFingerprint();
            switch (childfp) {

                case StandardNames.XS_COMPLEX_TYPE:
                    // The inline complex type becomes the declaration's type through a reference
                    // that is already resolved with setTarget. The type also records this
                    // element's name code as its containing declaration.
                    UserDefinedType schemaType =
                            ((XSDComplexType) child).getComplexType();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(),
                            element.getConfiguration(), (XSDComplexType) child);
                    ref.setTarget(schemaType);
                    element.setTypeReference(ref);
                    schemaType.setContainingDeclaration(elementNameCode, true);
                    break;

                case StandardNames.XS_SIMPLE_TYPE:
                    // The inline simple type is attached the same way as an inline complex type.
                    schemaType =
                            ((XSDSimpleType) child).getSimpleTypeDefinition();
                    ref = new TypeReference(schemaType.getFingerprint(),
                            element.getConfiguration(), (XSDSimpleType) child);
                    ref.setTarget(schemaType);
                    element.setTypeReference(ref);
                    schemaType.setContainingDeclaration(elementNameCode, true);
                    break;

                case StandardNames.XS_KEY: // identity constraints
                case StandardNames.XS_KEYREF:
                case StandardNames.XS_UNIQUE:
                    IdentityConstraintReference constraint =
                            ((XSDIdentityConstraint) child).getIdentityConstraint();
                    // Each key, keyref or unique child adds its constraint to the declaration in
                    // document order.
                    element.addIdentityConstraint(constraint);
                    break;

                case StandardNames.XS_ALTERNATIVE:
                    lastAlternative = ((XSDAlternative)child).getTypeAlternative();
                    // Alternatives are added to the declaration in document order, and the last
                    // one added is remembered.
                    element.addTypeAlternative(lastAlternative);
                    break;

                default:
                    break;
            }

            if (lastAlternative != null && lastAlternative.getCondition() != null) {
                // create an alternative for the default type
                EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
                lastAlternative = new TypeAlternative(config, null, null);
                lastAlternative.setTypeReference(
                        new TypeReference(
                                element.getTypeFingerprint(), config, element
                        ));
                lastAlternative.setLocator(this);
            }

        }



    }

}
