/*
 * Compiles one xs:element of a schema document into schema components. prepareAttributes reads the
 * attributes and builds an ElementDecl when @name is present. It builds an ElementParticle when
 * the declaration is local or uses @ref, and registers each particle it builds there with the
 * PreparedSchema. validate checks the child elements against the state tables and against @ref and
 * @type, and records the enclosing complex type on the declaration. postValidate, run once all
 * components exist, attaches the children's identity constraints, inline types and type
 * alternatives to the ElementDecl. isReference and foundTypeReference are set only in
 * prepareAttributes, so it must run before the other two phases.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;

import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
* The compile-time representation of a xs:element declaration in the schema
*/

public class XSDElement extends SchemaElement {

    private boolean foundTypeReference = false;
    private boolean isReference = false;

   /**
    * elementNameCode is the name of the declared or referenced element
    * (the one appearing in the "name" or "ref" attribute).
    */

    private int elementNameCode;

   /**
    * element represents the element delaration component, either a local declaration, or
    * a top-level declaration
    */

    private ElementDecl element = null;

   /**
    * elementParticle represents the element declaration's use as a particle, for
    * example as a child of xs:all, xs:sequence, or xs:choice
    */

    private ElementParticle elementParticle = null;

   /**
    * Prepare attributes of this node (phase 1) and build components within the schema
    */

    @Override
    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();

        isReference = (atts.getValue("", "ref") != null);
        // Top-level declarations must be named and may not carry ref, form, minOccurs, maxOccurs
        // or targetNamespace, while local ones accept those but not abstract, final or
        // substitutionGroup.
        if (isTopLevel()) {
            String[] allowed = {"abstract", "block", "default", "final",
                                "fixed", "id", "name", "nillable",
                                "substitutionGroup", "type"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"block", "default", "fixed", "form",
                                "id", "maxOccurs", "minOccurs", "name", "nillable",
                                "ref", "targetNamespace", "type"};
            allowAttributes(atts, allowed);
        }

        // First determine which namespace this element name will belong to

        String form = atts.getValue("", "form");
        // An explicit form must be one of the two keywords; otherwise top-level elements are
        // qualified and local ones take the schema's elementFormDefault, e.g. a local element in a
        // schema without elementFormDefault ends up "unqualified".
        if (form != null) {
            if (!form.equals("qualified") && !form.equals("unqualified")) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
            }
        } else if (isTopLevel()) {
            form = "qualified";
        } else {
            form = getXSDSchema().getElementFormDefault();
            if (form == null) {
                form = "unqualified";
            }
        }

        String localTargetNamespace = atts.getValue("", "targetNamespace");
        // A local targetNamespace is accepted only under XSD 1.1, needs @name and excludes @form;
        // each failure is reported separately and processing continues.
        if (localTargetNamespace != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSDL 1.1 is enabled");
            }
            if (atts.getValue("", "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }

        // if there is an element name, build an ElementDecl

        String attValue = atts.getValue("", "name");
        if (attValue != null) {
            element = new ElementDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel(), this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int nc;
            try {
                // The second argument to getNameCode is 2 only for an unqualified name with no
                // local targetNamespace; every other named case passes 1.
                if (localTargetNamespace==null && !"qualified".equals(form)) {
                    nc = getNameCode(attValue, 2);
                } else {
                    nc = getNameCode(attValue, 1);
                }
            } catch (SchemaException err) {
                // deliberately set a bogus nameCode on the element decl after reporting the error
                nc = 574;
                // nc is assigned before the error is reported, so the declaration still gets a
                // name code and compilation can carry on to report further errors.
                error(err.getMessage());
            }
            elementNameCode = nc;
            element.setNameCode(nc);

            // A named local declaration is also a particle that points straight at its own
            // ElementDecl; top-level declarations get no particle, which is why getElementParticle
            // returns null for them.
            if (!isTopLevel()) {
                elementParticle = new ElementParticle((EnterpriseConfiguration)getConfiguration(), this);
                elementParticle.setNameCode(nc);
                elementParticle.setReference(element);
                schema.addComponent(elementParticle);
            }
        } else {
            if (!isReference) {
                error("Either the @name or the @ref attribute must be supplied");
            }
        }

        // A ref yields a particle carrying only the referenced name code, with no target set here;
        // nc stays -1 if the QName cannot be resolved, and elementNameCode then keeps its earlier
        // value.
        attValue = atts.getValue("", "ref");
        if (attValue != null) {
            int nc = -1;
            try {
                nc = getNameCode(attValue, 0);
                elementNameCode = nc;
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            elementParticle = new ElementParticle((EnterpriseConfiguration)getConfiguration(), this);
            elementParticle.setNameCode(nc);
            schema.addComponent(elementParticle);

            // A reference may only carry occurrence attributes and id, so each declaration-level
            // attribute next to @ref is reported.
            checkMutuallyExclusiveAttributes("ref", "name");
            checkMutuallyExclusiveAttributes("ref", "block");
            checkMutuallyExclusiveAttributes("ref", "default");
            checkMutuallyExclusiveAttributes("ref", "fixed");
            checkMutuallyExclusiveAttributes("ref", "form");
            checkMutuallyExclusiveAttributes("ref", "nillable");
            checkMutuallyExclusiveAttributes("ref", "type");
        }

        // These fallbacks give later code a non-null ElementDecl (top level) or particle (local)
        // under a placeholder name built from the line number, such as
        // "unnamed-error-element-at-line-42"; they only trigger after an error has already been
        // reported.
        if (element==null && isTopLevel()) {
           // catch-all for element declarations that aren't built
           element = new ElementDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel(), this);
           element.setNamespaceResolver(new InscopeNamespaceResolver(this));
           element.setNameCode(getNamePool().allocate("", "",
                           "unnamed-error-element-at-line-" + getLineNumber()));
        }
        if (elementParticle==null && !isTopLevel()) {
           // catch-all for element declarations that aren't built
           element = new ElementDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel(), this);
           element.setNamespaceResolver(new InscopeNamespaceResolver(this));
           int nameCode = getNamePool().allocate("", "",
                            "unnamed-error-element-at-line-" + getLineNumber());
           element.setNameCode(nameCode);
           elementParticle = new ElementParticle((EnterpriseConfiguration)getConfiguration(), this);
           elementParticle.setNameCode(nameCode);
        }

        processId();

        // element is null for a pure reference, so the declaration attributes below are applied
        // only to named declarations.
        if (element != null) {
            // The value is trimmed first, so " true " is accepted; only true/1 and false/0 are
            // valid.
            attValue = Whitespace.trim(atts.getValue("", "abstract"));
            if (attValue != null) {
                if (attValue.equals("false") || attValue.equals("0")) {
                    element.setAbstract(false);
                } else if (attValue.equals("true") || attValue.equals("1")) {
                    element.setAbstract(true);
                } else {
                    invalidAttributeValue("abstract", attValue, "Must be true(1) or false(0)");
                }
            }

            attValue = atts.getValue("", "block");
            // A missing block inherits the schema-wide blockDefault, and an explicit value is
            // parsed by parseFinalOrBlock; final below follows the same pattern with finalDefault.
            if (attValue == null) {
                if (element != null) {
                    element.setBlock(getXSDSchema().getBlockDefault());
                }
            } else {
                int f = parseFinalOrBlock("block", attValue, 19);
                element.setBlock(f);
            }

            attValue = atts.getValue("", "default");
            if (attValue != null) {
                element.setDefaultValue(attValue);
            }

            attValue = atts.getValue("", "final");
            if (attValue == null) {
                if (element != null) {
                    element.setFinalProhibitions(getXSDSchema().getFinalDefault());
                }
            } else {
                int f = parseFinalOrBlock("final", attValue, 3);
                element.setFinalProhibitions(f);
            }

            attValue = atts.getValue("", "fixed");
            // When both fixed and default are given, the clash is reported and only the default
            // value stays on the declaration.
            if (attValue != null) {
                if (atts.getValue("", "default") != null) {
                    mutuallyExclusiveAttributes("default", "fixed");
                } else {
                    element.setFixedValue(
                        StringValue.makeStringValue(attValue));
                }
            }

            attValue = atts.getValue("", "substitutionGroup");
            if (attValue != null) {
                // substitutionGroup is a whitespace-separated list, e.g. "a:x b:y" adds two heads;
                // each QName is resolved on its own, so one bad name is reported without dropping
                // the others.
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

            attValue = atts.getValue("", "type");
            // @type yields an unresolved TypeReference by fingerprint; an inline type child
            // instead sets its reference in postValidate.
            if (attValue != null) {
                foundTypeReference = true;
                try {
                    int fp = getFingerprint(attValue, 0);
                    checkPermittedType(fp, attValue, "an element type");
                    TypeReference ref = new TypeReference(fp, element.getConfiguration(), this);
                    element.setTypeReference(ref);
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            attValue = Whitespace.trim(atts.getValue("", "nillable"));
            // Only true/1 changes the declaration; false/0 leaves the nillable default untouched.
            if (attValue != null) {
                if (attValue.equals("true") || attValue.equals("1")) {
                    element.setNillable(true);
                } else if (attValue.equals("false") || attValue.equals("0")) {
                    // nothing to set
                } else {
                    invalidAttributeValue("nillable", attValue, "Must be true(1) or false(0)");
                }
            }
        }

        // Occurrence limits apply only to particles; minOccurs defaults to 1 here for the
        // comparison but is set on the particle only when written out.
        if (elementParticle != null) {
            attValue = atts.getValue("", "minOccurs");
            int minOccurs = 1;
            if (attValue != null) {
                minOccurs = processMinOccurs(attValue);
                elementParticle.setMinOccurs(minOccurs);
            }
            attValue = atts.getValue("", "maxOccurs");
            if (attValue != null) {
                int maxOccurs = processMaxOccurs(attValue);
                // A negative maxOccurs skips the comparison; for example minOccurs="3"
                // maxOccurs="2" is reported.
                if (maxOccurs >= 0 && maxOccurs < minOccurs) {
                    error("maxOccurs is less than minOccurs");
                }
                elementParticle.setMaxOccurs(maxOccurs);
            } else {
                // Without maxOccurs, the maximum defaults to 1 (minOccurs="0" gives 0..1), and a
                // minOccurs above 1 is then reported as an error.
                if (minOccurs > 0) {
                    elementParticle.setMaxOccurs(1);
                } else {
                    // minOccurs = 0, maxOccurs defaults to 1
                    elementParticle.setMaxOccurs(1);
                }
                // Reads minOccurs back from the particle, so only an explicit minOccurs can
                // trigger this check.
                int maxOccurs = elementParticle.getMaxOccurs();
                // -1 means unbounded
                if (maxOccurs != -1 && elementParticle.getMinOccurs() > maxOccurs) {
                    error("maxOccurs must not be less than minOccurs");
                }
            }
        }
    }

   /**
    * Get the name code of the element declared or referenced in this element declaration
    */

    public int getElementNameCode() {
        // Holds the code from @name, replaced by the @ref code when that resolves; it stays 0 when
        // neither produced a code.
        return elementNameCode;
    }

   /**
    * Get the element declaration object represented by this element declaration
    * @return the ElementDecl object
    */

    public ElementDecl getElementDeclaration() {
        // Null for a local declaration that uses @ref.
        return element;
    }

   /**
    * Get any element particle generated as a result of this element declaration.
    * @return the ElementParticle object, or null for a top-level element declaration.
    */

    public ElementParticle getElementParticle() {
        // For a named local declaration this particle is the one whose reference is the
        // ElementDecl.
        return elementParticle;
    }

    /**
     * Validate that this node is OK according to the rules for its type
     * @throws SchemaException if invalid
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (getAttributeValue("", "targetNamespace") != null) {
            // look for an xs:restriction ancestor
            AxisIterator ancestors = iterateAxis((byte) 0, new NameTest(1, 614, getNamePool()));
            // Only the first node returned is needed: any match permits the local targetNamespace.
            if (ancestors.next() == null) {
                error("A local targetNamespace is allowed only for an element declared within an xs:restriction");
            }
        }
        // The child sequence is run through the state tables declared further down before the
        // per-child checks below.
        checkContentModel(stateTerms, stateTargets);
        // Walks the nodes of iterateAxis((byte) 0) in order and stores the complex type of the
        // first XSDComplexType found; if none is found, nothing is set.
        if (element != null) {
            // set the containing complex type, used to resolve substitutions
            AxisIterator ancIter = iterateAxis((byte) 0);
            while(true) {
                NodeInfo anc = (NodeInfo)ancIter.next();
                if (anc==null) {
                    break;
                }
                if (anc instanceof XSDComplexType) {
                    element.setContainingComplexType(((XSDComplexType)anc).getComplexType());
                    break;
                }
            }
        }

        // Holds the previous xs:alternative, so each alternative that is followed by another must
        // have a test. With three alternatives where the second lacks one, the error is reported
        // on the second when the third is seen.
        XSDAlternative lastAlternative = null;
        AxisIterator iter = iterateAxis((byte) 3);
        while(true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) {
                break;
            }
            String childName = child.getLocalPart();
            int childfp = child.getFingerprint();
            switch (childfp) {
                case 577: // xs:alternative
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("alternative", "ref");
                    }
                    // Under XSD 1.0 the method returns at the first alternative, so later children
                    // are not checked.
                    if (compiler.getLanguageVersion() == Configuration.XSD10) {
                        error("Conditional Type Assignment requires XML Schema 1.1 to be enabled");
                        return;
                    }

                    if (lastAlternative != null &&
                            lastAlternative.getTypeAlternative().getCondition() == null) {
                        lastAlternative.error("The test attribute is required on all alternatives except the last");
                    }
                    lastAlternative = (XSDAlternative)child;
                    break;
                case 599:
                case 600:
                case 623: // identity constraints
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(childName, "ref");
                    }
                    break;
                case 619: // xs:simpleType
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
                case 588: // xs:complexType
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "ref");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case 578: // xs:annotation
                    break;
                default:
                    // Any child not listed above is reported as illegal.
                    illegalElement(child);
            }
        }
    }

    /**
     * Row i of stateTerms lists the child fingerprints accepted in state i, and the same position
     * in stateTargets gives the next state. Following the case labels in validate, the order is:
     * an optional annotation, then at most one inline type, then alternatives, then identity
     * constraints. Once an identity constraint moves to state 3, no alternative may follow.
     */
    private static final int[] state0terms = {578, 619, 599, 588, 600, 623, 577};
    private static final int[] state0targets = {1,2,3,2,3,3,4};
    private static final int[] state1terms = {619, 599, 588, 600, 623, 577};
    private static final int[] state1targets = {2,3,2,3,3,4};
    private static final int[] state2terms = {599, 600, 623, 577};
    private static final int[] state2targets = {3,3,3,4};
    private static final int[] state3terms = {599, 600, 623};
    private static final int[] state3targets = {3,3,3};
    private static final int[] state4terms = {599, 600, 623, 577};
    private static final int[] state4targets = {3,3,3,4};
    private static final int[][] stateTerms = {
                                  state0terms,
                                  state1terms,
                                  state2terms,
                                  state3terms,
                                  state4terms
                                  };
    private static final int[][] stateTargets = {
            state0targets, state1targets, state2targets, state3targets, state4targets,
    };

    /**
     * Ask whether a particular state of the finite state machine is a final state
     * @param state the state number
     * @return true if this is a final state, false otherwise
     */
    @Override
    protected boolean isFinalState(int state) {
        // Every state is final, so the children may stop at any point, including having no
        // children at all.
        return state==0 || state==1 || state==2 || state==3 || state==4;
    }

    /**
     * Do component-level validation once all components have been built
     */

	@Override
	public void postValidate(SchemaCompiler compiler) throws SchemaException {

		// A reference has no ElementDecl of its own, so there is nothing to attach.
		if (isReference) {
			return;
		}

		TypeAlternative lastAlternative = null;
		AxisIterator iter = iterateAxis((byte) 3);
		while (true) {
			NodeInfo child = (NodeInfo) iter.next();
			if (child == null) {
				break;
			}
			int childfp = child.getFingerprint();
			switch (childfp) {
			// Identity constraints are appended to the declaration in document order.
			case 599:
			case 600:
			case 623: {
				IdentityConstraint constraint = ((XSDIdentityConstraint) child)
						.getIdentityConstraint();
				element.addIdentityConstraint(constraint);
				break;
			}
			// The inline type is already built, so the reference is pointed at it directly rather
			// than looked up by fingerprint. The type also records this element's name code as its
			// containing declaration.
			case 619: {
				UserDefinedType schemaType = ((XSDSimpleType) child)
						.getSimpleTypeDefinition();
				TypeReference ref = new TypeReference(schemaType
						.getFingerprint(), element.getConfiguration(),
						(XSDSimpleType) child);
				ref.setTarget(schemaType);
				element.setTypeReference(ref);
				schemaType.setContainingDeclaration(this.elementNameCode, true);
				break;
			}
			case 588: {
				UserDefinedType schemaType = ((XSDComplexType) child)
						.getComplexType();
				TypeReference ref = new TypeReference(schemaType
						.getFingerprint(), element.getConfiguration(),
						(XSDComplexType) child);
				ref.setTarget(schemaType);
				element.setTypeReference(ref);
				schemaType.setContainingDeclaration(this.elementNameCode, true);
				break;
			}
			case 577: {
				lastAlternative = ((XSDAlternative) child)
						.getTypeAlternative();
				// Alternatives are added to the declaration in document order.
				element.addTypeAlternative(lastAlternative);
				break;
			}
			case 578:
				break;
			default:
				break;
			}
			// After each child, once the latest alternative has a test condition, lastAlternative
			// is replaced by a new TypeAlternative with null arguments whose type reference is the
			// element's own type fingerprint.
			if (lastAlternative != null
					&& lastAlternative.getCondition() != null) {
				EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
				lastAlternative = new TypeAlternative(config, null, null);
				lastAlternative
						.setTypeReference(new TypeReference(element
								.getTypeFingerprint(), config, element));
			}
		}
	}


}
