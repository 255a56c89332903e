/*
 * Turns an xs:group element into either a named model group definition, when it sits at top level,
 * or a particle that refers to one, when it sits elsewhere. prepareAttributes checks the
 * attributes and creates the object. validate checks the children against the occurrence flags and
 * the particle that prepareAttributes set. postValidate collects the compositor particles into the
 * definition. Under xs:redefine, postValidate also points the group's single self-reference at the
 * original definition under a fresh name, then registers the new definition in the redefined
 * schema.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import java.util.Iterator;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Handler for xs:group elements in schema document.
 * This element is used for both model group definitions,
 * and for references to model groups.
 */

public class XSDGroup extends SchemaElement {

    /**
     * prepareAttributes sets exactly one of groupDeclaration and modelGroupParticle, chosen by
     * isTopLevel(), and leaves the other null; the getters and the later phases test them for null
     * to tell the two forms apart.
     */
    private ModelGroupDefinition groupDeclaration = null;
    private ModelGroupParticle modelGroupParticle = null;
    /**
     * These flags are set only for a reference; validate reads them to reject minOccurs or
     * maxOccurs when the content is xs:all.
     */
    private boolean foundMinOccurs = false;
    private boolean foundMaxOccurs = false;
    /**
     * True when the parent is xs:redefine; postValidate then links this definition to the group of
     * the same name in the external schema.
     */
    private boolean isRedefinition;

    /**
     * Method to do the attribute processing specific to the particular element.
    */

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();

        isRedefinition = (getParent() instanceof XSDRedefine);
        AttributeCollection atts = getAttributeList();
        if (isTopLevel()) {
            groupDeclaration = new ModelGroupDefinition((EnterpriseConfiguration)getConfiguration(), this);
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            modelGroupParticle = new ModelGroupParticle((EnterpriseConfiguration)getConfiguration(), this);
            // The reference particle is added to the schema as a component straight away, before
            // its ref attribute has been resolved to a fingerprint.
            schema.addComponent(modelGroupParticle);
            String[] allowed = {"id", "maxOccurs", "minOccurs", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
        }

        int nameCode;
        String name = atts.getValue("", "name");
        // Only a definition takes its name from the name attribute; a bad name is reported and a
        // fixed fallback name code is used, so the definition still gets a name.
        if (name != null && groupDeclaration != null) {
            try {
                nameCode = getNameCode(name, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                nameCode = 574;
            }
            groupDeclaration.setNameCode(nameCode);
        }

        String attValue = atts.getValue("", "maxOccurs");
        // minOccurs and maxOccurs are only applied to a reference; on a definition allowAttributes
        // has already rejected them.
        if (attValue!= null && modelGroupParticle != null) {
            foundMaxOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "maxOccurs");
            } else {
                int max = processMaxOccurs(attValue);
                modelGroupParticle.setMaxOccurs(max);
            }
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue!= null && modelGroupParticle != null) {
            foundMinOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "minOccurs");
            } else {
                int minOccurs = processMinOccurs(attValue);
                modelGroupParticle.setMinOccurs(minOccurs);
            }
        }

        if (modelGroupParticle != null) {
            int maxOccurs = modelGroupParticle.getMaxOccurs();
            // A maxOccurs of -1 skips the comparison. For example, minOccurs=3 with maxOccurs=2 is
            // reported, while minOccurs=3 with -1 is not.
            if (maxOccurs != -1) {
                if (modelGroupParticle.getMinOccurs() > maxOccurs) {
                    error("maxOccurs must not be less than minOccurs");
                }
            }
        }

        attValue = atts.getValue("", "ref");
        if (attValue != null && modelGroupParticle != null) {
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                int fingerprint;
                try {
                    // If ref does not resolve, the error is reported and the method returns at
                    // once, so the particle gets no fingerprint and processId is not reached.
                    fingerprint = getFingerprint(attValue, 0);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    return;
                }
                modelGroupParticle.setFingerprint(fingerprint);
            }
        }

        processId();
    }

    /**
     * If this is a model group definition, get the named model group. Otherwise, get null.
     */

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDeclaration;
    }

    /**
     * If this is a model group reference, get the ModelGroupParticle representing it. Otherwise, get null.
     */

    public ModelGroupParticle getGroupReference() {
        return modelGroupParticle;
    }

    /**
     * Accepts at most one annotation, which must come before any compositor, and at most one of
     * sequence, choice or all; a compositor inside a reference is reported, and every other child
     * is illegal.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundAnnotation = false;
        NodeInfo foundCompositor = null;
		AxisIterator iter = iterateAxis((byte) 3);    // child axis
		while (true) {
		    NodeInfo child = (NodeInfo)iter.next();
		    if (child == null) break;

            switch (child.getFingerprint()) {
            case 578:    // xs:annotation
                if (foundAnnotation) { duplicateElement("annotation"); }
                if (foundCompositor != null) { mustBeFirstElement("annotation"); }
                foundAnnotation = true;
                break;

            case 617:    // xs:sequence
            case 586:    // xs:choice
            case 576:    // xs:all
                if (child.getFingerprint() == 576) {
                    if (foundMinOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "minOccurs");
                    }
                    if (foundMaxOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
                    }
                }
                // A second compositor, such as a choice after a sequence, is reported with both
                // element names.
                if (foundCompositor != null) {
                    mutuallyExclusive(child.getDisplayName(), foundCompositor.getDisplayName());
                }
                if (modelGroupParticle != null) {
                    mutuallyExclusiveElementAndAttribute(child.getDisplayName(), "ref");
                }
                foundCompositor = child;
                break;

            default:
                illegalElement(child);
                break;
            }
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // A reference has no content to collect, so only definitions go on.
        if (groupDeclaration == null) {
            return;
        }

        // Pick up the particles to which this group definition refers

        AxisIterator iter = iterateAxis((byte) 3);    // child axis
		while (true) {
		    NodeInfo child = (NodeInfo)iter.next();
		    if (child == null) break;

            switch (child.getFingerprint()) {
            case 576:    // xs:all
            case 617:    // xs:sequence
            case 586:    // xs:choice
                // Each compositor child is an XSDCompositor, and its particle is added to the
                // definition in document order.
                ModelGroupParticle compositor = ((XSDCompositor)child).getModelGroupParticle();
                groupDeclaration.addParticle(compositor);
                break;

            default:
                break;
            }
        }

        // If the redefined group refers to itself, the reference is "patched" to point to the original
        // definition. Record this redefinition in the redefined namespace.

        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
            // If either schema of the enclosing redefine is unavailable, the redefinition is
            // silently not recorded.
            if (externalSchema == null || redefinedSchema == null) {
                return;
            }
            ModelGroupDefinition originalGroup = externalSchema.getGroup(groupDeclaration.getFingerprint());
            if (originalGroup == null) {
                error("Group " + Err.wrap(groupDeclaration.getName()) +
                        " is not defined in the schema being redefined");
                return;
            }
            // The level counts nested redefinitions: an original at level 0 makes this one level
            // 1.
            groupDeclaration.setRedefinitionLevel(originalGroup.getRedefinitionLevel()+1);
            boolean found = patchUpSelfReferences(groupDeclaration.iterateParticles(),
                    groupDeclaration.getFingerprint(), originalGroup, false);
            // When no self-reference was patched, the new definition keeps a direct link to the
            // group it redefines.
            if(!found) {
                groupDeclaration.setRedefinedModelGroupDefinition(originalGroup);
            }
            redefinedSchema.addGroup(groupDeclaration);
        }



    }

    /**
     * Walks the particles depth-first, descending into the group of every ModelGroupParticle, and
     * passes found through each recursive call so a second self-reference anywhere in the tree
     * throws; returns whether a self-reference was seen.
     */
    private boolean patchUpSelfReferences(Iterator particles, int fingerprint, ModelGroupDefinition originalGroup, boolean found)
            throws SchemaException {

        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();

        while (particles.hasNext()) {
            Object particle = particles.next();
            // A reference whose fingerprint equals the group's own fingerprint refers to the group
            // itself.
            if (particle instanceof ModelGroupParticle && ((ModelGroupParticle)particle).getFingerprint() == fingerprint) {

                if (found) {
                    throw new SchemaException(
                            "Redefined group " + Err.wrap(groupDeclaration.getName()) + " contains more than one reference to itself");
                }
                found = true;

                ModelGroupParticle gref = (ModelGroupParticle)particle;
                // The self-reference must occur exactly once; any other minOccurs or maxOccurs
                // makes the redefinition fail with an exception.
                if (gref.getMinOccurs() != 1) {
                    throw new SchemaException(
                            "Redefined group " + Err.wrap(groupDeclaration.getName()) + " must have minOccurs=1");
                }
                if (gref.getMaxOccurs() != 1) {
                    throw new SchemaException(
                            "Redefined group " + Err.wrap(groupDeclaration.getName()) + " must have maxOccurs=1");
                }
                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = pool.getLocalName(gref.getFingerprint());
                // Builds a new local name in the target namespace from the old one, '_' and the
                // particle's hash code; for example, "g" with hash 1234 gives "g_1234".
                String newLocalName = localName + '_' + gref.hashCode();
                int newNameCode = pool.allocate("", uri, newLocalName);

                // The self-reference now uses the new name, masked to its fingerprint bits. The
                // original definition is renamed to match and added to the redefined schema, so
                // the reference resolves to the old group and not to this one.
                gref.setFingerprint(newNameCode & 0xfffff);

                originalGroup.setNameCode(newNameCode);
                redefinedSchema.addGroup(originalGroup);


            } else if (particle instanceof ModelGroupParticle) {
                ModelGroup group;
                try {
                    group = ((ModelGroupParticle)particle).getGroup();
                } catch (UnresolvedReferenceException e) {
                    getNamePool();
                    throw new SchemaException("Reference to model group declaration could not be resolved");
                }
                Iterator subiter = group.iterateParticles();
                found = patchUpSelfReferences(subiter, fingerprint, originalGroup, found);
            }
        }
        return found;
    }

}
