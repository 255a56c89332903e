/*
 * Turns an xs:simpleType element (top-level, inline, or inside a redefine) into a
 * SimpleTypeDefinition. prepareAttributes checks the allowed attributes, names the definition or
 * gives an anonymous one a generated code and registers it at once, and sets its final
 * prohibitions. validate runs a small state machine over the children and records whether the
 * derivation is list, restriction or union. postValidate either rewires a redefined type onto a
 * renamed copy of the old one or rejects a type based on itself. Other elements reach the result
 * through getSimpleTypeDefinition.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserSimpleType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Class to handle xs:simpleType elements in the schema.
 * Note, this can appear at the top level, or in a list, union, or restriction.
 */

public class XSDSimpleType extends SchemaElement {

    private SimpleTypeDefinition simpleTypeDef = null;
    /**
     * Set by validate when a restriction child is seen; postValidate requires it for a
     * redefinition.
     */
    boolean foundRestriction = false;
    /**
     * True when the parent is xs:redefine; it switches off the duplicate-name check and selects
     * the redefinition branch of postValidate.
     */
    private boolean isRedefinition;

    public XSDSimpleType() {

    }

    /**
     * Prepare Attributes method: get details of attributes.
     */

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        isRedefinition = (getParent() instanceof XSDRedefine);
        AttributeCollection atts = getAttributeList();
        // Top-level types must be named and may carry final, while inline ones may carry only id,
        // so name and final fall outside their allowed list.
        if (isTopLevel()) {
            String[] allowed = {"final", "id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String allowed[] = {"id"};
            allowAttributes(atts, allowed);
        }
        String name = atts.getValue("", "name");

        simpleTypeDef = new SimpleTypeDefinition((EnterpriseConfiguration)getConfiguration());
        simpleTypeDef.setLocator(this);

        processId();

        if (name != null) {
            int nc = -1;
            try {
                nc = getNameCode(name, 1);
            } catch (SchemaException err) {
                // After the bad name is reported, a placeholder name is used so the definition
                // still gets a valid name code and compilation can continue.
                error(err.getMessage());
                name = "saxon-error-simpleType-name";
                nc = getNameCode(name, 1);
            }
            simpleTypeDef.setNameCode(nc);
            // The mask reduces the name code to its fingerprint, which is the form used for the
            // schema lookup below.
            int fp = nc & NamePool.FP_MASK;
            // A redefinition has to reuse an existing name, as postValidate requires, so only
            // ordinary definitions are checked for duplicates.
            if (!isRedefinition) {
                if (schema.getSchemaType(fp) != null) {
                    // only names outside the reserved range are reported as duplicates
                    if (fp > 1023) {
                        duplicate("type", name);
                    }
                }
            }
        } else {
            // Anonymous types are added to the schema here; named ones are not added by this
            // method.
            int tc = allocateAnonymousTypeCode();
            simpleTypeDef.setNameCode(tc);
            schema.addType(simpleTypeDef);
        }

        String finalVal = atts.getValue("", "final");
        // Without a final attribute, the enclosing schema's finalDefault applies.
        if (finalVal == null) {
            simpleTypeDef.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            // Only list, union and restriction are accepted in final for a simple type.
            int f = parseFinalOrBlock("final", finalVal, SchemaType.DERIVATION_LIST | SchemaType.DERIVATION_UNION | SchemaType.DERIVATION_RESTRICTION);
            simpleTypeDef.setFinalProhibitions(f);
        }
    }

    /**
     * Return the corresponding simple type definition.
     *
     * @return the simple type definition represented by this element
     */

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        return simpleTypeDef;
    }

    /**
     * Validate the element method.
     * The xsd:simpleType element has the following content
     * Content: (annotation?, (restriction | union | list))
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Read through the tables below, state 0 goes to 1 on list, union or restriction and to 2
        // on annotation, state 2 goes to 1 on a derivation, and nothing leaves 1. Since only 1 is
        // final, an annotation followed by one derivation passes, while an empty element, a lone
        // annotation or two derivations fail.
        checkContentModel(stateTerms, stateTargets);
        // This is a fairly weak check on the compliance of the content model
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();

            // The derivation method comes from whichever of list, restriction or union is present;
            // the content model admits only one of them.
            switch (fp) {
                case 602:   // xs:list
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_LIST);
                    break;
                case 614:   // xs:restriction
                    foundRestriction = true;
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
                    break;
                case 622:   // xs:union
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_UNION);
                    break;
                default:
                    break;
            }
        }
    }

    // terms: list, union, restriction, annotation
    private static final int[] state0terms = {
            602,
            622,
            614,
            578
    };
    /**
     * Gives the target state for the term at the same index in state0terms.
     */
    private static final int[] state0targets = {
            1, 1, 1, 2
    };
    /**
     * State 1 has no outgoing terms, so nothing may follow the derivation element.
     */
    private static final int[] state1terms = {
    };
    private static final int[] state1targets = {
    };
    private static final int[] state2terms = {
            602,
            622,
            614
    };
    private static final int[] state2targets = {
            1, 1, 1
    };
    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms
    };
    private static final int stateTargets[][] = {
            state0targets,
            state1targets,
            state2targets
    };

    /**
     * Only state 1, reached after the single derivation element, is accepting.
     */
    protected boolean isFinalState(int state) {
        return state == 1;
    }

    /**
     * Additional validation step to handle redefinition of the simple type
     * and to check that the type is not based on itself
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            if (externalSchema == null || redefinedSchema == null) {
                return; // result undefined
            }
            if (!foundRestriction) {
                error("A redefined simple type must be a restriction");
                return;
            }
            // The restriction's base must name this very type; for example, a redefined type named
            // size must restrict size itself.
            if (simpleTypeDef.getBaseTypeFingerprint() != simpleTypeDef.getFingerprint()) {
                error("A redefined simple type must be based on the type with the same name");
                return;
            }
            SimpleType oldSType = externalSchema.getSimpleType(simpleTypeDef.getFingerprint());
            if (oldSType == null) {
                error("Cannot redefine the simple type " + simpleTypeDef.getDescription() +
                        " because it is not present in the redefined schema");
                return;
            }
            if (!(oldSType instanceof UserSimpleType)) {
                error("Cannot redefine a built-in simple type (" + simpleTypeDef.getDescription() + ')');
                return;
            }
            // Each redefinition sits one level deeper than the type it replaces.
            simpleTypeDef.setRedefinitionLevel(oldSType.getRedefinitionLevel() + 1);
            UserSimpleType oldType = (UserSimpleType) oldSType;
            String uri = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(simpleTypeDef.getFingerprint());
            String prefix = pool.getPrefix(simpleTypeDef.getNameCode());
            // The old type is renamed by appending the new definition's hash code. For example,
            // local name size with hash 4711 gives size_4711, which frees the original name for
            // the new definition.
            String newLocalName = localName + '_' + simpleTypeDef.hashCode();
            int newNameCode = pool.allocate(prefix, uri, newLocalName);
            oldType.setNameCode(newNameCode);
            // The new definition's base now points at the renamed old type instead of its own
            // name, so it restricts the old definition rather than itself.
            TypeReference ref = new TypeReference(newNameCode & NamePool.FP_MASK, simpleTypeDef.getConfiguration(), this);
            simpleTypeDef.setBaseTypeReference(ref);

            // Both the renamed old type and the new one are registered in the redefined schema.
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(simpleTypeDef);

        } else {
            int fp = simpleTypeDef.getFingerprint();
            // Outside a redefine, a base equal to the type's own fingerprint means
            // self-derivation; a fingerprint of -1 is left out of the comparison.
            if (fp != -1 && fp == simpleTypeDef.getBaseTypeFingerprint()) {
                error("A simple type must not be based on itself");
            }
        }
    }
}
