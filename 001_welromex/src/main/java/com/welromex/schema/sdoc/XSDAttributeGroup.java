package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.util.Iterator;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:attributeGroup elements in a schema
 */

public class XSDAttributeGroup extends SchemaElement {

    private boolean isRedefinition;
    private AttributeGroupDecl attributeGroupDecl = null;
    private AttributeGroupReference attributeGroupReference = null;
    private boolean isRef = false;

    public XSDAttributeGroup() {
    }

    @Override
    public void prepareAttributes() throws SchemaException {
        // A parent xs:redefine makes this group a redefinition, which is handled at the end of
        // postValidate.
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();
        if (isTopLevel()) {
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
            String qname = atts.getValue("", "name");
            if (qname == null) {
                // A missing name has already been reported by requireAttribute, so no declaration
                // is built.
                return;
            }
            int nc;
            try {
                nc = getNameCode(qname, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            attributeGroupDecl = new AttributeGroupDecl((EnterpriseConfiguration)getConfiguration());
            attributeGroupDecl.setLocator(this);
            attributeGroupDecl.setNameCode(nc);
            attributeGroupDecl.setSchemaDocumentURI(getParent().getSystemId());

        } else {
            String[] allowed = {"id", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
            int fp;
            String ref = atts.getValue("", "ref");
            if (ref == null) {
                return;
            }
            try {
                fp = getFingerprint(ref, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            isRef = true;
            attributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration)getConfiguration(), fp);
            attributeGroupReference.setLocator(this);
        }

        processId();
    }

    public boolean isReference() {
        return isRef;
    }

    public AttributeGroupDecl getAttributeGroupDecl() throws SchemaException {
        return attributeGroupDecl;
    }

    public AttributeGroupReference getAttributeGroupReference() throws SchemaException {
        return attributeGroupReference;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (isRef) {
            checkOnlyChildIsAnnotation();
        } else {
            // The content model is annotation?, then any number of attribute or attributeGroup,
            // then an optional anyAttribute. Nothing may follow anyAttribute.
            checkContentModel(stateTerms, stateTargets, false);
        }
    }

    // State 0: initial state
    private static final int[] state0terms = {StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANNOTATION};
    private static final int[] state0targets = {1, 2, 2, 3};

    // State 1 : final state after anyAttribute
    private static final int[] state1terms = {};
    private static final int[] state1targets = {};

    // State 2 : multiple attributes and attributeGroups
    private static final int[] state2terms = {StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_ATTRIBUTE_GROUP};
    private static final int[] state2targets = {1, 2, 2};

    // State 3: final state after annotation
    private static final int[] state3terms = {StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ATTRIBUTE,
            StandardNames.XS_ATTRIBUTE_GROUP};
    private static final int[] state3targets = {1, 2, 2};

    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets};


    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepted, so empty content is allowed.
        return true;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }

            String name = child.getLocalPart();
            if ("anyAttribute".equals(name)) {
                AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.setAnyAttribute(wildcard);
                }
            } else if ("attribute".equals(name)) {
                AttributeUse attributeUse = ((XSDAttribute)child).getAttributeUse();
                // A referencing child or one that failed validation has no usable use. A
                // prohibited use is warned about and skipped.
                if (attributeGroupDecl != null && attributeUse != null) {  // ref or failed validation
                    if (attributeUse.isProhibited()) {
                        compiler.warning("Specifying use='prohibited' within an attribute group has no effect", this);
                    } else {
                        attributeGroupDecl.addAttributeUse(attributeUse);
                    }
                }
            } else if ("attributeGroup".equals(name)) {
                AttributeGroupReference reference = ((XSDAttributeGroup)child).getAttributeGroupReference();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttributeGroupReference(reference);
                }
            } else if ("annotation".equals(name)) {
                // no action
            }
        }

        if (isRedefinition) {
            SingleNamespaceSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            SingleNamespaceSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            if (externalSchema == null || redefinedSchema == null) {
                // If either schema of the redefine could not be loaded, the redefinition step is
                // skipped.
                return;
            }
            EnterpriseConfiguration config = getSchema().getConfiguration();
            // Sealed namespaces have already been used for validation or compilation, so
            // redefinition must be refused.
            if (config.isSealedNamespace(redefinedSchema.getTargetNamespace())) {
                error("It is not possible to redefine schema components in namespace " +
                        redefinedSchema.getTargetNamespace() +
                        " because components in this namespace have already been used " +
                        " for validating instance documents, or for compiling queries or stylesheets");
                return;
            }
            if (isRef) {
                error("An attribute group redefinition must not be a reference");
            }
            // If there is a self-reference, Saxon-EE renames the new definition, and the self-reference
            // will be to the version in the original schema; if there is more than one self-reference,
            // we have to fix up the other references too.
            AttributeGroupDecl found = patchUpSelfReferences(
                    attributeGroupDecl.getLocalAttributeGroupReferences(),
                    attributeGroupDecl.getFingerprint(),
                    null, compiler);
            // A self-reference means the redefinition level is one more than the renamed original.
            // Otherwise the group must exist in the external schema and wraps it.
            if (found != null) {
                attributeGroupDecl.setRedefinitionLevel(found.getRedefinitionLevel()+1);
                checkImmediateRedefinition(found, compiler);
            } else {
                AttributeGroupDecl redefinedDecl =
                        externalSchema.getAttributeGroup(attributeGroupDecl.getFingerprint());
                if (redefinedDecl == null) {
                    error("Attribute group " + Err.wrap(attributeGroupDecl.getDisplayName()) +
                            " is not defined in the schema being redefined");
                    return;
                } else {
                    attributeGroupDecl.setRedefinedAttributeGroupDecl(redefinedDecl);
                    attributeGroupDecl.setRedefinitionLevel(redefinedDecl.getRedefinitionLevel()+1);
                }
            }
            // The redefined group is registered in the redefined schema, replacing the original
            // name.
            redefinedSchema.addAttributeGroup(attributeGroupDecl);
        }
    }

    /**
     * Recursively process all the descendants of this attribute group, to deal with self-references
     * from the redefined model group
     *
     * @param references a list of attribute group references to be checked
     * @param fingerprint the fingerprint of the attribute group being searched for
     * @param found used to count occurrences - an attributegroup with the name being
     * searched for, found in another location other than the current one of its occurrences. If there
     * happens to be more than one of them, complain.
     * @param compiler the SchemaCompiler for the compilation episode
     * @return the Declaration of the attribute group whose definition is found at a location
     * other than the current one of its occurrences
     * @throws SchemaException if more than one self-reference is found
     */

    private AttributeGroupDecl patchUpSelfReferences(
            Iterator references,
            int fingerprint,
            AttributeGroupDecl found, 
            SchemaCompiler compiler)
            throws SchemaException {
        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
        PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
        AttributeGroupDecl current = found;
        while (references.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)references.next();
            if (ref.getFingerprint() == fingerprint) {
                // A second self-reference at any depth is reported as an error.
                if (current != null) {
                    error("Redefined attribute group " +
                            Err.wrap(redefinedSchema.getNamePool().getDisplayName(fingerprint)) +
                            " contains more than one reference to itself");
                }
                // In Saxon-EE, in the case of self-referencing redefinitions, we rename the referenced
                // element within the redefinition. When a self-referencing redefinition is overridden
                // a second time, we need to fix up references to the renamed component too.
                // The following code allocates a new name for the renamed component, based on its hashcode
                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = pool.getLocalName(ref.getFingerprint());
                // The renamed component gets the local name plus "_" and the reference's hash
                // code, for example "attrs_12345". This keeps it apart from the new definition.
                String newLocalName = localName + '_' + ref.hashCode();
                int newNameCode = pool.allocate("", uri, newLocalName);
                current = externalSchema.getAttributeGroup(fingerprint);
                if (current == null) {
                    // the caller reports that the group is not defined in the schema being redefined
                    return null;
                }
                checkImmediateRedefinition(current, compiler);
                // The low 20 bits of the name code are the fingerprint stored on the reference.
                ref.setFingerprint(newNameCode&NamePool.FP_MASK);
                current.setNameCode(newNameCode);
                redefinedSchema.addAttributeGroup(current);
                Iterator subIter = current.getLocalAttributeGroupReferences();
                // The renamed group may itself refer to the same name from an earlier
                // redefinition, so its references are patched recursively.
                current = patchUpSelfReferences(subIter, fingerprint, current, compiler);
            }
        }
        return current;
    }
    
    /**
     * Check that the attribute group definition (whose location is supplied as an argument) in which it is found is
     * the same document as the schemaLocation in the xs:redefine element. If not, then this is an XSD error, but
     * we can choose to return a warning instead.
     *
     * @param f the attribute group definition found in an external schema
     * @param compiler the compiler being used
     */

    private void checkImmediateRedefinition(AttributeGroupDecl f, SchemaCompiler compiler) {
        // A mismatch gives only a warning, not an error.
        if (!(((XSDRedefine) getParent()).getExternalSchemaDocumentURI().equals(f.getSchemaDocumentURI()))) {
            compiler.warning(
                    "The redefined attribute group was found, but not in the schema document referenced by the" +
                    " schemaLocation attribute of the containing <xs:redefine> element. This is not allowed by the" +
                    " XSD specification. However, Saxon does not currently enforce this rule.", this);
        }
    }
}
