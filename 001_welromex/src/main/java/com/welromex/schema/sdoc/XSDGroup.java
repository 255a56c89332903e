/*
 * Compiles an xs:group element, which is either a top-level named model group definition or a
 * local reference particle carrying ref, minOccurs and maxOccurs. prepareAttributes picks the form
 * with isTopLevel, creates a ModelGroupDefinition or a ModelGroupParticle, and checks the
 * attributes allowed for that form. validate then checks the order and exclusions of the child
 * elements, and postValidate (definitions only) adds each compositor child's particle to the
 * definition. When the group sits inside xs:redefine, postValidate also finds the original group
 * and renames its one self-reference so that it points to the original under a fresh name. Both
 * groups are then registered in the redefined schema. validate and postValidate rely on fields set
 * by prepareAttributes, so it must run first.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import java.util.Iterator;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
* An xs:group element in a schema document
* <xs:group
*  id = ID
*  maxOccurs = (nonNegativeInteger | unbounded) : 1
*  minOccurs = nonNegativeInteger : 1
*  name = NCName
*  ref = QName
*  {any attributes with non-schema namespace . . .}>
*  Content: (annotation?, (all | choice | sequence)?)
*  </xs:group>
*/
public class XSDGroup extends SchemaElement {

    /**
     * These flags record whether minOccurs or maxOccurs appeared, so that validate can reject them
     * alongside an xs:all child.
     */
    private boolean foundMinOccurs = false;
    private boolean foundMaxOccurs = false;
    /**
     * True when the parent is XSDRedefine; postValidate then performs the redefinition steps.
     */
    private boolean isRedefinition;
    /**
     * prepareAttributes sets exactly one of the two fields below: groupDeclaration for a top-level
     * group, modelGroupParticle for a reference.
     */
    private ModelGroupDefinition groupDeclaration = null;
    private ModelGroupParticle modelGroupParticle = null;
    
    public XSDGroup(){}

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();

        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();

        if (isTopLevel()) {
            groupDeclaration = new ModelGroupDefinition((EnterpriseConfiguration)getConfiguration(), this);
            // The containing document's URI is kept so that a later redefinition can compare it
            // with the schemaLocation of xs:redefine.
            groupDeclaration.setSchemaDocumentURI(getParent().getSystemId());
            final String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            modelGroupParticle = new ModelGroupParticle((EnterpriseConfiguration)getConfiguration(), this);
            // Only the reference particle is registered here. A redefining definition is added to
            // the redefined schema in postValidate.
            schema.addComponent(modelGroupParticle);
            final String[] allowed = {"id", "maxOccurs", "minOccurs", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
        }

        String name = atts.getValue("", "name");
        // The name is applied only to a definition; on a reference, allowAttributes has already
        // flagged "name" as not allowed.
        if (name != null && groupDeclaration != null) {
            int nc;
            try {
                nc = getNameCode(name, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                nc = StandardNames.XS_INVALID_NAME;     // for error recovery
            }
            groupDeclaration.setNameCode(nc);
        }

        String attValue = atts.getValue("", "maxOccurs");
        if (attValue != null && modelGroupParticle != null) {
            foundMaxOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "maxOccurs");
            } else {
                // The range check below treats -1 as unbounded.
                int max = processMaxOccurs(attValue);
                modelGroupParticle.setMaxOccurs(max);
            }
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null && modelGroupParticle != null) {
            foundMinOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "minOccurs");
            } else {
                int minOccurs = processMinOccurs(attValue);
                modelGroupParticle.setMinOccurs(minOccurs);
            }
        }

        if (modelGroupParticle != null) {
            final int maxOccurs = modelGroupParticle.getMaxOccurs();
            // If neither attribute is given, the particle's own defaults are compared. For
            // example, minOccurs=3 with maxOccurs=2 is reported, while maxOccurs="unbounded" (-1)
            // passes with any minOccurs.
            if (maxOccurs != -1 && modelGroupParticle.getMinOccurs() > maxOccurs) {
                error("maxOccurs must not be less than minOccurs");
            }
        }

        attValue = atts.getValue("", "ref");
        if (attValue != null && modelGroupParticle != null) {
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                int fp;
                try {
                    // If ref cannot be resolved, the error is reported and the method returns
                    // before processId runs.
                    fp = getFingerprint(attValue, 0);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    return;
                }
                // The particle is named by the fingerprint of the referenced group; the actual
                // group is obtained later through getGroup.
                modelGroupParticle.setNameCode(fp);
            }
        }

        processId();
    }

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDeclaration;
    }

    public ModelGroupParticle getGroupReference() {
        return modelGroupParticle;
    }

    /**
     * Enforces the content model (annotation?, (all | choice | sequence)?). There may be at most
     * one annotation and it must come first, and at most one compositor. A reference may have no
     * compositor, and xs:all may not be combined with minOccurs or maxOccurs.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundAnnotation = false;
        NodeInfo foundCompositor = null;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            final int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ALL:
                    if (foundMinOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "minOccurs");
                    }
                    if (foundMaxOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
                    }
                    // fall through into other cases
                case StandardNames.XS_CHOICE:     // the other compositors
                case StandardNames.XS_SEQUENCE:
                    if (foundCompositor != null) {
                        mutuallyExclusive(child.getDisplayName(), foundCompositor.getDisplayName());
                    }
                    // A reference may contain nothing but an annotation, so any compositor here is
                    // reported against ref.
                    if (modelGroupParticle != null) {
                        mutuallyExclusiveElementAndAttribute(child.getDisplayName(), "ref");
                    }
                    foundCompositor = child;
                    break;
                case StandardNames.XS_ANNOTATION:
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundCompositor != null) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }

    }

    /**
     * Collects the particles in document order; annotations and anything else are skipped.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (groupDeclaration == null) {
            // the xs:group is a reference; there's nothing to do
            return;
        }

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            final int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ALL:     // compositors
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_SEQUENCE:
                    // The cast relies on children with these fingerprints being XSDCompositor
                    // nodes.
                    ModelGroupParticle compositor = ((XSDCompositor)child).getModelGroupParticle();
                    groupDeclaration.addParticle(compositor);
                    break;
                default:
                    break;
            }
        }
        
        if (isRedefinition) {
            PreparedSchema externalSchema =
                    ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema =
                    ((XSDRedefine)getParent()).getRedefinedSchema();
            if (externalSchema == null || redefinedSchema == null) {
                // redefinition module is in error; no more action
                return;
            }
            // The original group is looked up by this group's fingerprint in the schema being
            // redefined.
            ModelGroupDefinition originalGroup = externalSchema.getGroup(groupDeclaration.getFingerprint());
            if (originalGroup == null) {
                error("Group " +
                        Err.wrap(groupDeclaration.getName()) + " is not defined in the schema being redefined");
                return;
            }
            // A mismatch between the documents is only warned about; processing continues.
            if (!((XSDRedefine)getParent()).getExternalSchemaDocumentURI()
                    .equals(originalGroup.getSchemaDocumentURI())) {
                compiler.warning(
                        "The redefined model group was found, but not in the schema document referenced by the " +
                        "schemaLocation attribute of the containing <xs:redefine> element. This is not allowed by " +
                        "the XSD specification. However, Saxon does not currently enforce this rule.", this);
            }
            // The level is one more than the original's: an original at level 0 gives 1, and
            // redefining that again gives 2.
            groupDeclaration.setRedefinitionLevel(originalGroup.getRedefinitionLevel()+1);
            // When a self-reference exists it is repointed at the renamed original. Otherwise the
            // original is recorded directly through setRedefinedModelGroupDefinition.
            boolean found = patchUpSelfReferences(compiler, groupDeclaration.iterateParticles(),
                                groupDeclaration.getFingerprint(), originalGroup, false);
            if (!found) {
                groupDeclaration.setRedefinedModelGroupDefinition(originalGroup);
            }
            // The new definition is added after patching, so the redefined schema holds it under
            // the original name.
            redefinedSchema.addGroup(groupDeclaration);
        }
    }

    /**
     * Walks the particles depth-first and descends into every other ModelGroupParticle whose group
     * resolves. It returns whether a reference to fingerprint has been seen. The found flag is
     * passed down and back up through the recursion, so a second self-reference anywhere in the
     * tree is reported.
     */
    private boolean patchUpSelfReferences(
            SchemaCompiler compiler, Iterator particles, int fingerprint,
            ModelGroupDefinition originalGroup, boolean found)
    throws SchemaException {
        PreparedSchema redefinedSchema =
                ((XSDRedefine)getParent()).getRedefinedSchema();
        boolean foundAny = found;
        while (particles.hasNext()) {
            Object p = particles.next();
            if (p instanceof ModelGroupParticle &&
                    ((ModelGroupParticle)p).getFingerprint() == fingerprint) {
                if (foundAny) {
                    error("Redefined group " +
                            Err.wrap(groupDeclaration.getName()) + " contains more than one reference to itself");
                }
                foundAny = true;
                ModelGroupParticle gref = (ModelGroupParticle)p;
                // The single self-reference must have minOccurs and maxOccurs both equal to 1;
                // each violation is reported separately.
                if (gref.getMinOccurs() != 1) {
                    error("Redefined group " +
                            Err.wrap(groupDeclaration.getName()) + " must have minOccurs=1");
                }
                if (gref.getMaxOccurs() != 1) {
                    error("Redefined group "
                            + Err.wrap(groupDeclaration.getName()) + " must have maxOccurs=1");
                }
                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = pool.getLocalName(gref.getFingerprint());
                // The new name is the old local name plus '_' plus the particle's hash code, in
                // the target namespace with no prefix. For example, group "g" with hash 12345
                // becomes "g_12345". The reference and the original definition share this code, so
                // the reference now resolves to the original content while the new definition
                // keeps the name "g".
                String newLocalName = localName + '_' + gref.hashCode();
                int newNameCode = pool.allocate("", uri, newLocalName);
                gref.setNameCode(newNameCode);
                originalGroup.setNameCode(newNameCode);
                // The original group stays available in the redefined schema under its new name.
                redefinedSchema.addGroup(originalGroup);
            } else if (p instanceof ModelGroupParticle) {
                // recurse into inner particle
                ModelGroup group;
                try {
                    group = ((ModelGroupParticle)p).getGroup();
                } catch (UnresolvedReferenceException e) {
                    // unresolved references are skipped
                    continue;
                }
                Iterator subiter = group.iterateParticles();
                foundAny = patchUpSelfReferences(compiler, subiter, fingerprint, originalGroup, foundAny);
            }
        }
        return foundAny;
    }
}
