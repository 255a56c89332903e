/*
 * Builds the component for one xs:attributeGroup element. At top level, prepareAttributes creates
 * an AttributeGroupDecl from name; elsewhere it creates an AttributeGroupReference from ref.
 * validate checks the children against a small state table. postValidate gathers wildcards,
 * attribute uses and nested group references from the already prepared children into the
 * declaration. Inside xs:redefine, postValidate also links the new declaration to the group it
 * replaces, renames any single self-reference through patchUpSelfReferences, and registers the
 * declaration in the redefined schema.
 */
package com.welromex.sdoc;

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
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:attributeGroup element in the schema.
 */

public class XSDAttributeGroup extends SchemaElement {

    /**
     * True only when the parent is an XSDRedefine. It decides whether postValidate does the
     * redefinition work.
     */
    private boolean isRedefinition;

    // in the case of an attribute-group redefinition, the attribute group being redefined;
    // otherwise null.

    AttributeGroupDecl redefinedAttributeGroup = null;

    private AttributeGroupDecl attributeGroupDecl = null;
    
    private AttributeGroupReference attributeGroupReference = null;

    private boolean isRef = false;   // true if there is a ref attribute

    public void prepareAttributes() throws SchemaException {

        isRedefinition = (getParent() instanceof XSDRedefine);

        AttributeCollection atts = getAttributeList();

        if (isTopLevel()) {
            final String allowed[] = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");

            String qname = atts.getValue("", "name");
            // A missing name has already been reported. Returning leaves attributeGroupDecl null,
            // and postValidate checks for null before using it in its child loop.
            if (qname == null) {return;}
            int nc;
            try {
                nc = getNameCode(qname, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            attributeGroupDecl = new AttributeGroupDecl((EnterpriseConfiguration) getConfiguration());
            attributeGroupDecl.setLocator(this);

            attributeGroupDecl.setNameCode(nc);
        } else {
            final String allowed[] = {"id", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
            String ref = atts.getValue("", "ref");
            if (ref == null) {return;}
            int fp;
            try {
                fp = getFingerprint(ref, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            // isRef becomes true only after the ref resolves. After a failed lookup, validate
            // treats the element as a declaration and checks its content model.
            isRef = true;
            attributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration) getConfiguration(), fp);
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

    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (isRef) {
            checkOnlyChildIsAnnotation();
        } else {
            // Declarations use the state table below, while references may contain only an
            // annotation.
            checkContentModel(stateTerms, stateTargets);
        }
    }

    /**
    * Content model for xs:attributeGroup
    */

    private static final int[] state0terms = {
        580,
        584,
        585,
        578
    };

    /**
     * Entry i of a targets row gives the state reached by term i of the matching terms row. From
     * state 0 the first term leads to state 1, which has no terms, so nothing may follow it. The
     * middle two terms lead to state 2, and the last leads to state 3.
     */
    private static final int[] state0targets = {
        1, 2, 2, 3,
    };

    private static final int[] state1terms = {
    };

    private static final int[] state1targets = {
    };

    /**
     * States 2 and 3 accept the same three terms and never lead back to state 3, so the last term
     * of state 0 can appear only as the first child. Example: terms 578, 584, 580 go from state 0
     * to 3 to 2 to 1.
     */
    private static final int[] state2terms = {
        580,
        584,
        585,
    };

    private static final int[] state2targets = {
        1, 2, 2,
    };

    private static final int[] state3terms = {
        580,
        584,
        585,
    };

    private static final int[] state3targets = {
        1, 2, 2,
    };

    private static final int[][] stateTerms = {
        state0terms,
        state1terms,
        state2terms,
        state3terms
    };

    private static final int[][] stateTargets = {
        state0targets,
        state1targets,
        state2targets,
        state3targets

    };

    /**
     * Every state is accepting, so an empty group is valid, and so is one that ends after any
     * allowed child.
     */
    protected boolean isFinalState(int state) {
        return true;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(net.sf.saxon.om.Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            String name = child.getLocalPart();
            if ("anyAttribute".equals(name)) {
                // Copies the wildcard built by the child's prepareAttributes. For a reference
                // element attributeGroupDecl is null, so its children are ignored here.
                AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.setAnyAttribute(wildcard);
                }
            } else if ("attribute".equals(name)) {
                AttributeUse attributeUse = ((XSDAttribute)child).getAttributeUse();
                if (attributeGroupDecl != null && attributeUse != null) {
                    // Prohibited uses are dropped with a warning instead of being added.
                    if (attributeUse.isProhibited()) {
                        compiler.warning("Specifying use='prohibited' within an attribute group has no effect", this);
                    } else {
                        attributeGroupDecl.addAttributeUse(attributeUse);
                    }
                }
            } else if ("attributeGroup".equals(name)) {
                AttributeGroupReference attributeGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttributeGroupReference(attributeGroupRef);
                }
                
            } else if ("annotation".equals(name)) {}
        }

        if(isRedefinition){
            SingleNamespaceSchema externalSchema = ((XSDRedefine)(getParent())).getExternalSchema();
            SingleNamespaceSchema redefinedSchema = ((XSDRedefine)(getParent())).getRedefinedSchema();

            if(externalSchema != null && redefinedSchema != null){
                EnterpriseConfiguration config = (EnterpriseConfiguration)getSchema().getConfiguration();
                // A namespace already sealed in the configuration cannot take redefinitions, so
                // this returns before anything is changed.
                if (config.isSealedNamespace(redefinedSchema.getTargetNamespace())) {
                    error("It is not possible to redefine schema components in namespace " + redefinedSchema.getTargetNamespace() + " because components in this namespace have already been used " +
                          " for validating instance documents, or for compiling queries or stylesheets");
                    return;
                }
                if (isRef) {
                    throw new SchemaException("An attribute group redefinition must not be a reference");
                }

                // A self-reference inside the new group makes patchUpSelfReferences rename it and
                // return the old group, and the level becomes one more than that group's level.
                // Without a self-reference, the old group is looked up directly in the external
                // schema by fingerprint.
                AttributeGroupDecl found =
                    patchUpSelfReferences(attributeGroupDecl.getLocalAttributeGroupReferences(),
                                            attributeGroupDecl.getFingerprint(), null);

                if (found != null) {
                    attributeGroupDecl.setRedefinitionLevel(found.getRedefinitionLevel() + 1);
                } else {
                    AttributeGroupDecl d = externalSchema.getAttributeGroup(attributeGroupDecl.getFingerprint());
                    if (d == null) {
                        error("Attribute group " + Err.wrap(attributeGroupDecl.getDisplayName()) +
                                " is not defined in the schema being redefined");
                        return;
                    }
                    redefinedAttributeGroup = d;
                    attributeGroupDecl.setRedefinedAttributeGroupDecl(d);
                    attributeGroupDecl.setRedefinitionLevel(d.getRedefinitionLevel() + 1);
                }
                // In either case the new declaration is then registered in the redefined schema.
                redefinedSchema.addAttributeGroup(attributeGroupDecl);
            }
        }
    }

    public AttributeGroupDecl getRedefinedAttributeGroup() {
        return redefinedAttributeGroup;
    }

    /**
    * If the redefined schema contains a self-reference to the actual name of the attribute group
    * being redefined, then we need to check that there is only one such self-reference, search
    * the redefined attribute group for this self-reference, and patch it up to form a link to
    * the redefined attribute group
    */

    private AttributeGroupDecl patchUpSelfReferences(Iterator references, int fingerprint, AttributeGroupDecl found)
        throws SchemaException {
        PreparedSchema containingSchema = getSchema();
        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
        PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
        // f carries the group already matched, so a second self-reference at this level throws.
        AttributeGroupDecl f = found;

        while(references.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)references.next();
            if (ref.getFingerprint() == fingerprint) {
                if (f != null) {
                    throw new SchemaException("Redefined attribute group " + Err.wrap(redefinedSchema.getNamePool().getDisplayName(fingerprint)) +
                        " contains more than one reference to itself");
                }

                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = pool.getLocalName(ref.getFingerprint());
                // The new local name appends the reference's hash code. Example: group g whose
                // reference hashes to 42 becomes g_42, in the schema's target namespace with an
                // empty prefix.
                String newLocalName = localName + '_' + ref.hashCode();
                int newNameCode = pool.allocate("", uri, newLocalName);

                f = externalSchema.getAttributeGroup(fingerprint);
                if (f == null) {
                    throw new SchemaException("Attribute group " + Err.wrap(containingSchema.getNamePool().getDisplayName(fingerprint)) +
                            " is not defined in the schema being redefined");
                }

                // The reference is repointed at the new fingerprint, the low 20 bits of the name
                // code. The old group from the external schema takes the new name, so the
                // reference now reaches the old group.
                ref.setFingerprint(newNameCode & 0xfffff);

                f.setNameCode(newNameCode);

                // The renamed old group is registered, and then its own references are searched
                // with f passed in. Any reference to the original name inside it counts as a
                // second self-reference and throws.
                redefinedSchema.addAttributeGroup(f);
                Iterator subIter = f.getLocalAttributeGroupReferences();
                f = patchUpSelfReferences(subIter, fingerprint, f);
            }
        }
        // Returns the old group when a self-reference was found. Otherwise it returns the found
        // argument unchanged, which is null when called from postValidate.
        return f;
    }


}
