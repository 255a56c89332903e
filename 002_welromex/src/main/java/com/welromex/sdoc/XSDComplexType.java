/*
 * Builds a UserComplexType from a complexType schema element over several compilation phases.
 * prepareAttributes creates the type and reads its name, mixed, abstract, block, final and
 * defaultAttributesApply settings. validate checks the children against an eight-state content
 * model and sets the variety from the mixed flags of this element and of any complex-content
 * child. postValidate fixes the base type: a redefinition is linked to the renamed original, and
 * otherwise the base defaults to the AnyType reference. It then calls assembleParticles, which
 * copies the children's compiled components onto the type. Every phase uses the complexType field,
 * so prepareAttributes must run first.
 */
package com.welromex.sdoc;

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
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

public class XSDComplexType extends SchemaElement {

    /**
     * Created in prepareAttributes and used by every later phase; getComplexType returns null
     * until then.
     */
    private UserComplexType complexType = null;

    /**
     * Defaults to true, so the schema's default attribute group is added in assembleParticles
     * unless the attribute is given as false or 0.
     */
    boolean defaultAttributesApply = true;
    /**
     * Null means the attribute was not given. validate treats null as not mixed, and compares it
     * with the complex-content flag only when both flags are set.
     */
    Boolean mixed;
    /**
     * True when the parent is an XSDRedefine. It suppresses the duplicate-name check, requires a
     * derivation child in validate and selects the redefinition branch of postValidate.
     */
    private boolean isRedefinition;

    @Override
    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        complexType = new UserComplexType(schema.getConfiguration(), this);

        isRedefinition = getParent() instanceof XSDRedefine;
        
        AttributeCollection atts = getAttributeList();
        // Top-level types must be named and may carry the derivation controls; local types may
        // carry only three attributes.
        if (isTopLevel()) {
            String[] allowed = {"abstract", "block",  "defaultAttributesApply", "final", "id",  "mixed", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"defaultAttributesApply", "id",  "mixed"};
            allowAttributes(atts, allowed);
        }

        // The debug attribute in the Saxon namespace turns on debugging for the type when its
        // value is true or 1. Other values are ignored without any error.
        String debug = atts.getValue("http://saxon.sf.net/", "debug");
        if (debug != null) {
            debug = Whitespace.trim(debug);
            if ("true".equals(debug) || "1".equals(debug)) {
                complexType.setSaxonDebug(true);
            }
        }

        processId();

        String attValue = Whitespace.trim(atts.getValue("", "name"));
        if (attValue != null) {
            int nameCode;
            try {
                nameCode = getNameCode(attValue, 1);
            } catch (SchemaException err) {
                // A bad name falls back to name code 574 and a name built from the hash code, so
                // compilation can continue after the error is reported.
                nameCode = 574;
                attValue = "invalid-complex-type-definition-" + this.hashCode();
                error(err.getMessage());
            }
            complexType.setNameCode(nameCode);
            // The low 20 bits of the name code are the fingerprint used for schema lookups.
            int fp = nameCode & 0xfffff;
            // A clash is reported only outside a redefinition and only for fingerprints above
            // 1023. For example, a fingerprint of 1024 that is already in the schema gives a
            // duplicate error, while 1023 or below never does.
            if (!isRedefinition && schema.getSchemaType(fp) != null && fp > 1023) {
                duplicate("type", attValue);
            }
        } else {
            // An unnamed type gets a newly allocated code and is registered through
            // addAnonymousType.
            int nc = allocateAnonymousTypeCode();
            complexType.setNameCode(nc);
            schema.addAnonymousType(complexType);
        }

        String mixedAtt = Whitespace.trim(atts.getValue("", "mixed"));
        if (mixedAtt != null) {
            if (mixedAtt.equals("true") || mixedAtt.equals("1")) {
                mixed = true;
            } else if (mixedAtt.equals("false") || mixedAtt.equals("0")) {
                mixed = false;
            } else {
                invalidAttributeValue("mixed", mixedAtt, "Must be true or false");
            }
        }

        attValue = Whitespace.trim(atts.getValue("", "abstract"));
        if (attValue != null) {
            if (attValue.equals("false") || attValue.equals("0")) {
                complexType.setAbstract(false);
            } else if (attValue.equals("true") || attValue.equals("1")) {
                complexType.setAbstract(true);
            } else {
                invalidAttributeValue("abstract", attValue, "Must be true(1) or false(0)");
            }
        }

        String blockVal = atts.getValue("", "block");
        if (blockVal == null) {
            // A missing block or final falls back to the schema-wide default. A given value is
            // parsed by parseFinalOrBlock with 3 as the third argument.
            complexType.setBlock(getXSDSchema().getBlockDefault());
        } else {
            int f = parseFinalOrBlock("block", blockVal, 3);
            complexType.setBlock(f);
        }

        String finalVal = atts.getValue("", "final");
        if (finalVal == null) {
            complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            int f = parseFinalOrBlock("final", finalVal, 3);
            complexType.setFinalProhibitions(f);
        }

        String applyAtt = Whitespace.trim(atts.getValue("", "defaultAttributesApply"));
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

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The content model is checked first. The scan below then sets the variety and reports
        // version-specific errors.
        checkContentModel(stateTerms, stateTargets);

        boolean foundSimpleContent = false;
        boolean foundComplexContent = false;
        boolean thisMixed = mixed != null && mixed;
        // The starting variety is 3 when mixed is true and 2 when it is false or absent. A 618
        // child later changes it to 1, and a complex-content child recomputes it.
        complexType.setVariety(thisMixed ? 3 : 2);

        AxisIterator iter = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                // If this is a redefinition, check that it is derived
                if (isRedefinition && !foundSimpleContent && !foundComplexContent) {
                    error("A redefined complex type must be derived by extension or restriction");
                }
                return;
            }
            int fp = child.getFingerprint();
            if (fp == 618) {
                foundSimpleContent = true;
                complexType.setVariety(1);
                if (thisMixed && compiler.getLanguageVersion() == Configuration.XSD11) {
                    error("The <complexType> must not specify mixed='true' when <simpleContent> is present");
                }
            } else if (fp == 587) {
                foundComplexContent = true;
                // Under XSD 1.1 the two explicit flags must agree. Either way, the variety becomes
                // 3 if either flag is true: mixed absent with complex-content mixed true gives 3,
                // while mixed false with complex-content mixed absent gives 2.
                Boolean ccMixed = ((XSDComplexContent)child).getMixedAttribute();
                if (compiler.getLanguageVersion() == Configuration.XSD11 &&
                        mixed != null && ccMixed != null && !mixed.equals(ccMixed)) {
                    error("If mixed is specified on both <complexType> and <complexContent>, they must agree");
                }
                boolean eitherMixed = thisMixed || (ccMixed != null && ccMixed);
                complexType.setVariety(eitherMixed ? 3 : 2);
            } else if (fp == 582) {
                // The tables accept 582 and 610 whatever the language version, so these children
                // are rejected here when the version is XSD 1.0.
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("Assertions require XSD 1.1 to be enabled");
                }
            } else if (fp == 610) {
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("Open content requires XSD 1.1 to be enabled");
                }
            }
        }
    }

    // Content model state machine: for each state, the permitted child element
    // fingerprints and the state reached after each of them
    private static final int[] state0terms = {
        586,  617,  582,  610,  578,  585,  580,  618,  576,  584,  596,  587,
    };
    /**
     * In state 0, both 618 and 587 lead to state 2, which has no terms. Either of them must
     * therefore be the last child, and state 6 shows that only a single 578 may come before it.
     */
    private static final int[] state0targets = {
        3,  3,  7,  5,  6,  1,  4,  2,  3,  1,  3,  2,
    };

    private static final int[] state1terms = {
        584,  585,  580,  582,
    };
    private static final int[] state1targets = {
        1,  1,  4,  7,
    };

    private static final int[] state2terms = {
    };
    private static final int[] state2targets = {
    };

    private static final int[] state3terms = {
        584,  585,  580,  582,
    };
    private static final int[] state3targets = {
        1,  1,  4,  7,
    };

    private static final int[] state4terms = {
        582,
    };
    private static final int[] state4targets = {
        7,
    };

    /**
     * State 5 is reached after 610. It allows a particle or attribute terms, but not 610 again,
     * 578, 618 or 587.
     */
    private static final int[] state5terms = {
        584,  596,  586,  585,  576,  580,  617,  582,
    };
    private static final int[] state5targets = {
        1,  3,  3,  1,  3,  4,  3,  7,
    };

    private static final int[] state6terms = {
        586,  617,  582,  610,  585,  580,  618,  576,  584,  596,  587,
    };
    /**
     * State 6 is reached after 578 and is state 0 without 578, so 578 is accepted only as the
     * first child.
     */
    private static final int[] state6targets = {
        3,  3,  7,  5,  1,  4,  2,  3,  1,  3,  2,
    };

    private static final int[] state7terms = {
        582,
    };
    private static final int[] state7targets = {
        7,
    };

    private static final int[][] stateTerms = {
        state0terms,  
        state1terms,  
        state2terms,  
        state3terms,  
        state4terms,  
        state5terms,  
        state6terms,  
        state7terms,
    };
    private static final int[][] stateTargets = {
        state0targets,  
        state1targets,  
        state2targets,  
        state3targets,  
        state4targets,  
        state5targets,  
        state6targets,  
        state7targets,
    };

    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepting, so a complexType with no children is valid content.
        return true;
    }

    /**
     * Complete the type definition: handle redefinition or default the base type,
     * then assemble the particles of the content model
     * @throws net.sf.saxon.type.SchemaException
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (isRedefinition) {

            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();


            // A redefinition must name itself as its base, so the base fingerprint and its own
            // fingerprint must be equal.
            if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
                error("A redefined complex type must be based on the type with the same name");
            }

            // The original definition is looked up by fingerprint in the external schema. If it is
            // missing, there is nothing to redefine and postValidate stops without assembling
            // particles.
            UserDefinedType oldType = (UserDefinedType)externalSchema.getSchemaType(complexType.getFingerprint());
            if (oldType == null) {
                error("Cannot redefine complex type " + Err.wrap(complexType.getName()) + " because it is not present in the redefined schema");
                return;
            }

            if (oldType instanceof SimpleType) {
                error("Cannot redefine a simple type " + Err.wrap(complexType.getName()) + "as a complex type");
            }


            // The old type is renamed so that both versions can coexist. For example, local name
            // item with hash code 42 becomes item_42 in the target namespace. The old type takes
            // that name, and the new type's base reference points at it.
            complexType.setRedefinitionLevel(oldType.getRedefinitionLevel() + 1);
            String uri = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(complexType.getFingerprint());
            String newLocalName = localName + '_' + complexType.hashCode();
            String prefix = pool.getPrefix(complexType.getNameCode());
            int newNameCode = pool.allocate(prefix, uri, newLocalName) & 0xfffff;
            oldType.setNameCode(newNameCode);

            TypeReference baseType = new TypeReference(newNameCode, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);

            // Both the renamed original and the new definition are registered in the redefined
            // schema.
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(complexType);

            // With simple content, a content type that is a SimpleTypeDefinition is also rebased
            // on the renamed original and registered in the redefined schema.
            if (complexType.isSimpleContent()) {
                TypeReference simpleTypeRef = complexType.getSimpleContentTypeReference();
                SimpleType simpleType = (SimpleType)simpleTypeRef.getTarget();
                if (simpleType instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)simpleType).setBaseTypeReference(baseType);
                    redefinedSchema.addType(simpleType);
                }
            }

        } else {
            // No base type specified: it's anyType
            if (complexType.getBaseTypeReference() == null) {
                TypeReference ref = new TypeReference(572, complexType.getConfiguration(), this);
                ref.setTarget(AnyType.getInstance());
                complexType.setBaseTypeReference(ref);
            }
            // Fingerprint 572 is exempt because it is the fingerprint given to the default AnyType
            // reference just above.
            if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint() && complexType.getFingerprint() != 572) {
                error("A complex type must not be based on itself");
            }
        }

        // Particles are assembled only after the base type has been settled, in both branches.
        assembleParticles();
    }

    /**
     * Copies each child's compiled component onto the type in the same way the restriction handler
     * does, but it also accepts a 591 child as the particle. The open-content wildcard is held
     * back until all children have been seen, so that the schema default can apply when no
     * wildcard is given.
     */
    private void assembleParticles() throws SchemaException {

        Wildcard openContentWildcard = null;
        String openContentMode = null;

        // The schema's default attribute group is added before any attribute groups from the
        // children, and only while defaultAttributesApply is true.
        AttributeGroupReference defaultAttributes = getXSDSchema().getDefaultAttributeGroupReference();
        if (defaultAttributes != null && defaultAttributesApply) {
            complexType.addAttributeGroupReference(defaultAttributes);
        }

        AxisIterator iter = iterateAxis((byte) 3);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {

                case 576:
                case 586:
                case 617:
                    complexType.setParticle(((XSDCompositor)child).getModelGroupParticle());
                    break;

                case 596:
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;

                case 584:
                    AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;

                case 585:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;

                case 582:
                    complexType.addAssertion(((XSDAssert)child).getAssertion());
                    break;

                case 591:
                    ElementParticle element = ((XSDElement)child).getElementParticle();
                    complexType.setParticle(element);
                    break;

                case 580:
                    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;

                case 610:
                    ElementWildcard ew = ((XSDOpenContent)child).getElementWildcard();
                    // These are kept in locals rather than set on the type at once, so the
                    // decision after the loop can tell whether explicit open content was given.
                    openContentWildcard = ew == null ? null : ew.getWildcard();
                    openContentMode = ((XSDOpenContent) child).getMode();
                    break;

                default:
                    break;
            }
        }

        XSDSchema xsdSchema = getXSDSchema();
        // An explicit wildcard wins and is passed with true as the third argument. Otherwise the
        // schema default is used, with its own mode and flag, unless this type's mode is none. For
        // example, a 610 child with mode none and no element wildcard suppresses the default.
        if (openContentWildcard != null) {
            complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
        } else if (xsdSchema.getDefaultOpenContentWildcard() != null &&
                !"none".equals(openContentMode)) {
            complexType.setOpenContentWildcard(xsdSchema.getDefaultOpenContentWildcard(),
                    xsdSchema.getDefaultOpenContentMode(), xsdSchema.defaultOpenContentAppliesToEmpty());
        }

    }
}
