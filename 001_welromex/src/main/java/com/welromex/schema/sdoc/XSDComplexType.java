/*
 * Compiles an xs:complexType element into a UserComplexType in three passes. prepareAttributes
 * creates the type, gives it a name (or an anonymous name registered with the schema) and reads
 * mixed, abstract, block, final, defaultAttributesApply and a Saxon debug flag, falling back to
 * the schema-wide block and final defaults. validate checks the children's order against the state
 * tables and sets the content variety from mixed, simpleContent and complexContent. postValidate
 * then either links a redefined type to the renamed old type of the same name, or defaults the
 * base type to xs:anyType, and in both cases assembleParticles copies components from the children
 * onto the type.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserDefinedType;
import com.welromex.schema.Wildcard;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

public class XSDComplexType extends SchemaElement {

    Boolean mixed;
    /**
     * Stays true when the attribute is absent; assembleParticles adds the schema's default
     * attribute group only while this is true.
     */
    boolean defaultAttributesApply = true;

    private boolean isRedefinition;   // true if this type appears as a child of xs:redefine
    /**
     * Created in prepareAttributes and used by every later step; before that it is null, which
     * getComplexType then returns.
     */
    private UserComplexType complexType = null;

    public XSDComplexType() {
    }

    /**
     * Prepare attributes
     */
    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        complexType = new UserComplexType(schema.getConfiguration(), this);
        // The document URI comes from the parent element's system id, and redefinition is decided
        // solely by the parent being an XSDRedefine.
        complexType.setSchemaDocumentURI(getParent().getSystemId());
        isRedefinition = (getParent() instanceof XSDRedefine);
        AttributeCollection atts = getAttributeList();
        // Only top-level definitions may carry a name and the derivation controls, and they must
        // have a name; local definitions get an anonymous name below.
        if (isTopLevel()) {
            String[] allowed = {"abstract", "block", "defaultAttributesApply", "final", "id", "mixed", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"defaultAttributesApply", "id", "mixed"};
            allowAttributes(atts, allowed);
        }

        // The debug flag is read from the Saxon namespace, not from the no-namespace attributes;
        // only the trimmed values true or 1 turn it on, and any other value is ignored without an
        // error.
        String debug = atts.getValue("http://saxon.sf.net/", "debug");
        if (debug != null) {
            debug = Whitespace.trim(debug);
            if ("true".equals(debug) || "1".equals(debug)) {
                complexType.setSaxonDebug(true);
            }
        }

        // the @id attribute of the complexType element
        processId();
        // the @name attribute of the complexType element
        String attValue = Whitespace.trim(atts.getValue("", "name"));
        if (attValue != null) {
            int nameCode;
            try {
                // An invalid name is reported, but compilation goes on with XS_INVALID_NAME, and
                // attValue becomes a name built from this object's hash code, which is used only
                // in the duplicate message below.
                nameCode = getNameCode(attValue, 1);
            } catch (SchemaException err) {
                nameCode = StandardNames.XS_INVALID_NAME;
                attValue = "invalid-complex-type-definition-" + this.hashCode();
                error(err.getMessage());
            }

            complexType.setNameCode(nameCode);
            // The duplicate check compares fingerprints, the name code masked with FP_MASK. It is
            // skipped for a redefinition, which postValidate looks up by that same fingerprint,
            // and for fingerprints of 1023 or less.
            int fp = nameCode & NamePool.FP_MASK;
            if (!isRedefinition && schema.getSchemaType(fp) != null && fp > 1023) {
                duplicate("type", attValue);
            }
        } else {
            // Anonymous types get an allocated name code and are added to the schema's anonymous
            // types instead of being checked for duplicates.
            int anonymousNameCode = allocateAnonymousTypeCode();
            complexType.setNameCode(anonymousNameCode);
            schema.addAnonymousType(complexType);
        }


        // the @mixed attribute of the complexType element
        String mixedAtt = Whitespace.trim(atts.getValue("", "mixed"));
        // Accepts true, 1, false or 0 after trimming; any other value is reported and leaves mixed
        // null, as if absent.
        if (mixedAtt != null) {
            if (mixedAtt.equals("true") || mixedAtt.equals("1")) {
                mixed = true;
            } else if (mixedAtt.equals("false") || mixedAtt.equals("0")) {
                mixed = false;
            } else {
                invalidAttributeValue("mixed", mixedAtt, "Must be true or false");
            }
        }

        // the @abstract attribute of the complexType element
        attValue = atts.getValue("", "abstract");
        if (attValue != null) {
            boolean isAbstract = this.parseBooleanAttribute("abstract", attValue);
            complexType.setAbstract(isAbstract);
        }

        // the @block attribute of the complexType element
        String blockVal = atts.getValue("", "block");
        // When block is absent the schema's blockDefault is used; final below follows the same
        // pattern with finalDefault.
        if (blockVal == null) {
            complexType.setBlock(getXSDSchema().getBlockDefault());
        } else {
            int f = parseFinalOrBlock("block", blockVal, 3);
            complexType.setBlock(f);
        }

        // the @final attribute of the complexType element
        String finalVal = atts.getValue("", "final");
        if (finalVal == null) {
            complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            int f = parseFinalOrBlock("final", finalVal, 3);
            complexType.setFinalProhibitions(f);
        }

        // the @defaultAttributesApply attribute of the complexType element
        String applyAtt = Whitespace.trim(atts.getValue("", "defaultAttributesApply"));
        // Same rules as mixed, except that an invalid value leaves the default true in place.
        if (applyAtt != null) {
            if (applyAtt.equals("true") || applyAtt.equals("1")) {
                defaultAttributesApply = true;
            } else if (applyAtt.equals("false") || applyAtt.equals("0")) {
                defaultAttributesApply = false;
            } else {
                invalidAttributeValue("defaultAttributesApply", applyAtt, "Must be true or false");
            }
        }
    }

    public UserComplexType getComplexType() throws SchemaException {
        return complexType;
    }

    /**
     * Validate the complexType element
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // content model: (annotation?,(simpleContent|complexContent|(openContent?,(group|all|choice|sequence)?,(attribute|attributeGroup)*,anyAttribute?, assert*)))

        checkContentModel(stateTerms, stateTargets, false);

        // The state tables are checked first. Then the variety starts from the complexType's own
        // mixed, and each simpleContent or complexContent child overrides it.
        boolean foundSimpleContent = false;
        boolean foundComplexContent = false;

        boolean thisMixed = mixed != null && mixed;
        // variety: 1 = simple content, 2 = element-only content, 3 = mixed content
        complexType.setVariety(thisMixed ? 3 : 2);

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            // simpleContent forces variety 1 whatever mixed says; under XSD 1.1 a mixed='true'
            // next to it is an error, while under 1.0 it is simply overridden.
            if (fp == StandardNames.XS_SIMPLE_CONTENT) {
                foundSimpleContent = true;
                complexType.setVariety(1);
                if (thisMixed && compiler.getLanguageVersion() == Configuration.XSD11) {
                    error("The <complexType> must not specify mixed='true' when <simpleContent> is present");
                }
            } else if (fp == StandardNames.XS_COMPLEX_CONTENT) {
                foundComplexContent = true;
                // Example: a complexType without mixed and a complexContent with mixed='true' give
                // thisMixed false and ccMixed true, so variety 3. If both are given and differ,
                // XSD 1.1 reports an error, yet the variety is still mixed because either flag
                // suffices.
                Boolean ccMixed = ((XSDComplexContent)child).getMixedAttribute();
                if (compiler.getLanguageVersion() == Configuration.XSD11 && mixed != null && ccMixed != null && !mixed.equals(ccMixed)) {
                    error("If mixed is specified on both <complexType> and <complexContent>, they must agree");
                }
                boolean eitherMixed = thisMixed || (ccMixed != null && ccMixed);
                complexType.setVariety(eitherMixed ? 3 : 2);
            } else if (fp == StandardNames.XS_ASSERT) {
                // assert and openContent pass the state tables in any language version, so XSD 1.0
                // rejects them here.
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("Assertions require XSD 1.1 to be enabled");
                }
            } else if (fp == StandardNames.XS_OPEN_CONTENT) {
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("Open content requires XSD 1.1 to be enabled");
                }
            }

        }

        // A type inside xs:redefine must use simpleContent or complexContent; a plain content
        // model is an error.
        if (isRedefinition) {
            if (!foundSimpleContent && !foundComplexContent) {
                error("A redefined complex type must be derived by extension or restriction");
            }
        }
    }

    /**
     * In state 0 a compositor or group leads to 3, attribute or attributeGroup to 1, anyAttribute
     * to 4, assert to 7, openContent to 5 and annotation to 6. For example annotation, sequence,
     * attribute runs through states 0, 6, 3 and 1.
     */
    private static final int[] state0terms = {
            StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT,
            StandardNames.XS_ANNOTATION, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_SIMPLE_CONTENT, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP,
            StandardNames.XS_COMPLEX_CONTENT};
    /**
     * The targets line up position by position with state0terms. simpleContent and complexContent
     * lead to state 2, which has no outgoing terms, so nothing may follow them.
     */
    private static final int[] state0targets = {
            3,	3,	7,	5,	6,	1,	4,	2,	3,	1,	3,	2};
    /**
     * States 1 and 3 accept the same children; 1 is reached after attributes and 3 after the model
     * group.
     */
    private static final int[] state1terms = {
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_ASSERT};
    private static final int[] state1targets = {
            1,	1,	4, 	7};
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};
    private static final int[] state3terms = {
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_ASSERT};
    private static final int[] state3targets = {
            1,	1,	4, 	7};
    /**
     * After anyAttribute only assertions may follow.
     */
    private static final int[] state4terms = {
            StandardNames.XS_ASSERT};
    private static final int[] state4targets = {
            7};
    /**
     * State 5 follows openContent, so annotation, openContent, simpleContent and complexContent
     * are no longer listed, but one model group may still come.
     */
    private static final int[] state5terms = {
            StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP, StandardNames.XS_CHOICE,
            StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ALL, StandardNames.XS_ANY_ATTRIBUTE,
            StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT};
    private static final int[] state5targets = {
            1,	3,	3,	1,	3,	4, 	3,	7};
    /**
     * State 6 follows the annotation and equals state 0 without annotation, so an annotation can
     * only be the first child.
     */
    private static final int[] state6terms = {
            StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT,
            StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_SIMPLE_CONTENT,
            StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP,
            StandardNames.XS_COMPLEX_CONTENT};
    private static final int[] state6targets = {
            3,	3,	7,	5,	1,	4,	2,	3,	1,	3,	2};
    /**
     * Assert loops back to state 7, so any number of assertions may close the list.
     */
    private static final int[] state7terms = {
            StandardNames.XS_ASSERT};
    private static final int[] state7targets = {
            7};

    private static final int[][] stateTerms = {
            state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms, state7terms};
    private static final int[][] stateTargets = {
            state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets, state7targets};


    /**
     * Every state is accepting, including the start and the empty state 2, so the children may
     * stop after any prefix of the content model.
     */
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Post validation handles redefinition, sets the default base type, and moves the
     * attribute uses, particles, assertions and wildcards from the child elements to the
     * complex type object.
     *
     * @throws SchemaException if things go wrong
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // For a redefinition, the new type takes the old type's name; the old type is renamed and
        // becomes the new one's base.
        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            // The base set by the derivation child must carry this type's own fingerprint.
            if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
                error("A redefined complex type must be based on the type with the same name");
            }
            // With no external schema the method returns at once, so assembleParticles is not run
            // for this type.
            if (externalSchema == null) {
                return;
            }
            UserDefinedType oldType = (UserDefinedType) externalSchema.getSchemaType(complexType.getFingerprint());
            if (oldType == null) {
                error("Cannot redefine complex type " + Err.wrap(complexType.getName()) +
                        " because it is not present in the redefined schema");
                return;
            }
            // A simple type of that name is reported, but processing continues.
            if (oldType instanceof SimpleType) {
                error("Cannot redefine a simple type " + Err.wrap(complexType.getName()) + "as a complex type");
            }
            // A type found in a document other than the one named on xs:redefine only produces a
            // warning.
            if (!((XSDRedefine) getParent()).getExternalSchemaDocumentURI().equals(oldType.getSchemaDocumentURI())) {
                compiler.warning("The redefined complex type was found, but not in the schema document " +
                        "referenced by the schemaLocation attribute of the containing <xs:redefine> element. " +
                        "This is not allowed by the XSD specification. However, Saxon does not currently enforce this rule.", this);
            }

            // The complex type becomes a redefinition of itself: the old type is renamed and
            // becomes the base type of the new one.
            complexType.setRedefinitionLevel(oldType.getRedefinitionLevel() + 1);
            String uri = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(complexType.getFingerprint());
            // The old type gets a new local name made of its name plus this type's hash code, e.g.
            // address with hash code 4711 becomes address_4711, in the target namespace with the
            // current prefix; only the fingerprint bits are kept as its new name code.
            String newLocalName = localName + '_' + complexType.hashCode();
            String prefix = pool.getPrefix(complexType.getNameCode());
            int newNameCode = pool.allocate(prefix, uri, newLocalName) & NamePool.FP_MASK;
            oldType.setNameCode(newNameCode);
            // The new type's base reference points at the renamed old type, and both are added to
            // the redefined schema.
            TypeReference baseType = new TypeReference(newNameCode, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(complexType);
            // For simple content, the content type, when it is a SimpleTypeDefinition, gets the
            // same base reference and is added as well.
            if (complexType.isSimpleContent()) {
                TypeReference simpleTypeRef = complexType.getSimpleContentTypeReference();
                SimpleType simpleType = (SimpleType)simpleTypeRef.getTarget();
                if (simpleType instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)simpleType).setBaseTypeReference(baseType);
                    redefinedSchema.addType(simpleType);
                }
            }
        } else {

            // When no base type reference has been set, xs:anyType is used, with its target set
            // directly to the AnyType instance.
            if (complexType.getBaseTypeReference() == null) {
                // no base type given: default to xs:anyType
                TypeReference ref = new TypeReference(StandardNames.XS_ANY_TYPE, complexType.getConfiguration(), this);
                ref.setTarget(AnyType.getInstance());
                complexType.setBaseTypeReference(ref);
            }

            // The xs:anyType fingerprint is exempt, since the default above would otherwise make a
            // type of that name based on itself.
            if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint() &&
                    complexType.getFingerprint() != StandardNames.XS_ANY_TYPE) {
                error("A complex type must not be based on itself");

            }
        }
        // Both branches reach this call unless they return early, so children are assembled only
        // after the base type is settled.
        assembleParticles();
    }

    private void assembleParticles() throws SchemaException {
        // Create particle objects to represent the elements in this complexType

        Wildcard openContentWildcard = null;
        String openContentMode = null;

        // The schema's default attribute group is added before any attribute group from the
        // children, and only when defaultAttributesApply is true.
        AttributeGroupReference defaultAttributes = getXSDSchema().getDefaultAttributeGroupReference();
        if (defaultAttributes != null && defaultAttributesApply) {
            complexType.addAttributeGroupReference(defaultAttributes);
        }

        // Loop through the child nodes identifying children

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ATTRIBUTE:
                    AttributeUse attrDecl = ((XSDAttribute) child).getAttributeUse();

                    complexType.addAttributeUse(attrDecl);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case StandardNames.XS_ELEMENT:
                    ElementParticle element = ((XSDElement) child).getElementParticle();

                    complexType.setParticle(element);
                    break;

                case StandardNames.XS_ALL:
                case StandardNames.XS_SEQUENCE:
                case StandardNames.XS_CHOICE:
                    // Each of these sets the one particle, so a later such child would replace an
                    // earlier one.
                    complexType.setParticle(((XSDCompositor) child).getModelGroupParticle());
                    break;
                case StandardNames.XS_GROUP:
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;
                case StandardNames.XS_ASSERT:
                    complexType.addAssertion(((XSDAssert)child).getAssertion());
                    break;
                case StandardNames.XS_OPEN_CONTENT:
                    // Open content is only recorded here and applied after the loop, where it is
                    // weighed against the schema default.
                    ElementWildcard elementWildcard = ((XSDOpenContent)child).getElementWildcard();
                    openContentWildcard = elementWildcard == null ? null : elementWildcard.getWildcard();
                    openContentMode = ((XSDOpenContent)child).getMode();
                    break;
                case StandardNames.XS_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
            }
        }

        XSDSchema xsdSchema = getXSDSchema();
        // A local wildcard wins and always passes true as the last argument. Otherwise the schema
        // default applies unless the local mode is none: an openContent with mode none and no
        // wildcard leaves openContentWildcard null and the mode none, so the type gets no open
        // content, while no openContent at all leaves the mode null and the default applies with
        // the schema's own mode and flag.
        if (openContentWildcard != null) {
            complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
        } else if (xsdSchema.getDefaultOpenContentWildcard() != null && !"none".equals(openContentMode)) {
            complexType.setOpenContentWildcard(xsdSchema.getDefaultOpenContentWildcard(),
                    xsdSchema.getDefaultOpenContentMode(),
                    xsdSchema.defaultOpenContentAppliesToEmpty());
        }
    }
}
