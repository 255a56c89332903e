package com.welromex.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Cardinality;

/**
 * This is an abstract class from which the real model group classes are derived.
 *
 */

public abstract class ModelGroup extends SchemaStructure implements UserSchemaComponent, Term {

    /**
     * The original particles in document order; particles with minOccurs and maxOccurs both zero
     * are never added.
     */
    protected List<Particle> contentModel = new ArrayList<Particle>(20);
    /**
     * Built lazily by getSimplifiedContentModel and cached; stays null until first requested.
     */
    protected List<Particle> simplifiedContentModel;

    public abstract String getCompositorName();

    /**
     * Add a particle, unless it is null or has both minOccurs and maxOccurs equal to zero
     *
     * @param particle the particle to be added
     */

    public void addParticle(Particle particle) {
        if (particle != null && !(particle.getMinOccurs() == 0 && particle.getMaxOccurs() == 0)) {
            contentModel.add(particle);
        }
    }

    /**
     * Set a content model explicitly
     * @param particles the content model
     */

    public void setContentModel(List particles) {
        // Replaces the list by reference, and any simplified model already cached is not rebuilt
        // from the new list.
        this.contentModel = particles;
    }

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

    /**
     * Is this a pointless model group? This test applies only at the top level: it does not descend
     * recursively to look for pointless particles within this modelgroup
     *
     * @param container either a group containing the model group, or null if there is no such containing group
     * @return true if the simplified content model is empty
     */
    public boolean isPointless(ModelGroup container) {
        // Here a group is pointless only when its simplified content is empty; subclasses may
        // apply a wider test.
        return getSimplifiedContentModel().isEmpty();
    }

    public Iterator<Particle> iterateParticles() {
        return contentModel.iterator();
    }

    public List<Particle> getListOfParticles(boolean simplified) {
        return simplified ? getSimplifiedContentModel() : contentModel;
    }

    public int getContentModelSize() {
        return contentModel.size();
    }

    public boolean isEmpty() {
        return !iterateParticles().hasNext();
    }

    /**
     * See if any model group nested within this group contains an "all" group
     *
     * @param simplified true to examine the simplified content model rather than the original one
     * @return true if a nested model group reports that it contains an "all" group
     */

    public boolean containsAll(boolean simplified) throws UnresolvedReferenceException {
        Iterator<Particle> iter;

        if (simplified) {
            List<Particle> model = getSimplifiedContentModel();
            iter = model.iterator();
        } else {
            iter = contentModel.iterator();
        }
        while (iter.hasNext()) {
            Particle p = iter.next();
            if (p instanceof ModelGroupParticle) {
                if (((ModelGroupParticle) p).getGroup().containsAll(simplified)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the simplified content model, which derives from the real content model except that
     * any directly-contained model groups are unpacked if they are pointless, or if both they and
     * the containing group are "all" groups
     */

    public List<Particle> getSimplifiedContentModel() {
        // Computed once; later changes to contentModel are not reflected in the cached result.
        if (simplifiedContentModel == null) {
            simplifiedContentModel = new ArrayList<Particle>(contentModel.size());
            for (int i = 0; i < contentModel.size(); i++) {
                Particle p = contentModel.get(i);
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mgd = ((ModelGroupParticle) p).getGroup();
                    // A pointless nested group is flattened by splicing in its own simplified
                    // particles, so flattening recurses through any depth of pointless groups.
                    if (p.isPointless(this)) {
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else if (this instanceof AllModelGroup && mgd instanceof AllModelGroup) {
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else {
                        simplifiedContentModel.add(p);
                    }
                } else {
                    simplifiedContentModel.add(p);
                }
            }
        }
        return simplifiedContentModel;
    }

    /**
     * Mark the sub-particles of this group that are vulnerable to nillability, and do the same
     * for any nested model groups
     *
     * @param isRepeatable true if this group can occur more than once
     */

    public void markVulnerableSubParticles(boolean isRepeatable) {
        // Nillability vulnerability arises only when the group can repeat; either way nested
        // groups are still visited below.
        if (isRepeatable) {
            // Count the sub-particles that are optional or emptiable
            int numberOfOptionalSubParticles = 0;
            for (int i = 0; i < contentModel.size(); i++) {
                Particle p = contentModel.get(i);
                if (p.getMinOccurs() == 0 || p.isEmptiable()) {
                    numberOfOptionalSubParticles++;
                }
            }
            // If every sub-particle is optional, all of them are vulnerable to nillability.
            if (numberOfOptionalSubParticles == contentModel.size()) {
                for (int i = 0; i < contentModel.size(); i++) {
                    Particle p = contentModel.get(i);
                    p.setVulnerable(true);
                }
            } else if (numberOfOptionalSubParticles == contentModel.size() - 1) {

                // If exactly one sub-particle is required, that one is vulnerable to nillability.
                for (int i = 0; i < contentModel.size(); i++) {
                    Particle p = contentModel.get(i);
                    if (p.getMinOccurs() != 0 && !p.isEmptiable()) {
                        p.setVulnerable(true);
                        break;
                    }
                }
            }
        }
        // Recursion is limited to nested model groups; element and wildcard particles are not
        // descended into.
        for (int i = 0; i < contentModel.size(); i++) {
            Particle p = contentModel.get(i);
            if (p instanceof ModelGroupParticle) {
                p.markVulnerableSubParticles();
            }
        }
    }

    /**
     * Look for cycles in the definition of this group
     *
     * @param references a stack containing the model group definitions that reference this one
     * @throws SchemaException          if there is a cycle
     * @throws UnresolvedReferenceException
     *                                  if a group reference remains unresolved
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // The push and pop bracket the traversal so the stack holds only the current chain of
        // references; an exception from a particle leaves this group on the stack.
        references.push(this);
        Iterator<Particle> particles = iterateParticles();
        while (particles.hasNext()) {
            Particle particle = particles.next();
            particle.lookForCycles(references, compiler);
        }
        references.pop();
    }

    /**
     * Validate this model group
     *
     * @param compiler The schema compiler
     * @throws SchemaException if invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;

        Iterator<Particle> parts = iterateParticles();
        while (parts.hasNext()) {
            Particle structure = parts.next();
            if (structure instanceof ModelGroupParticle) {
                ModelGroupParticle ref = (ModelGroupParticle)structure;
                // Group references are resolved on demand here, so an undeclared group is reported
                // at validation time rather than earlier.
                ref.tryToResolve(compiler);
                if (ref.isResolved()) {
                    result &= ref.getGroup().validate(compiler);
                } else
                {
                    String err = "Group " + compiler.getNamePool().getDisplayName(ref.getFingerprint()) + " is referenced, but has not been declared";
                    compiler.error(err, this);
                    // An unresolved reference stops validation at once, without checking the
                    // remaining particles.
                    setValidationStatus(5);
                    return false;
                }
            } else {
                result &= structure.validate(compiler);
            }
        }
        if (!result) {
            setValidationStatus(4);
            return false;
        }

        // The map is shared with nested groups through checkElements, so elements in nested groups
        // are compared against those in this group.
        IntHashMap<ElementDecl> elements = new IntHashMap<ElementDecl>(20);

        result &= checkElements(elements, compiler);
        if (!result) {
            setValidationStatus(4);
            return false;
        }
        return true;
    }

    /**
     * Check that elements are uniquely defined within this model group
     *
     * @param map the elements already encountered in this group
     * @return true if no duplicate or inconsistent elements are found
     */

    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        Iterator<Particle> iter = iterateParticles();

        // We keep track of wildcards, because beyond XSD 1.0 a local element must be consistent with
        // a global element of the same name that a strict or lax wildcard could match.
        Set<ElementWildcard> wildcards = new HashSet<ElementWildcard>();
        while (iter.hasNext()) {
            Particle p = iter.next();
            if (p instanceof ModelGroupParticle) {
                boolean b = ((ModelGroupParticle) p).getGroup().checkElements(map, compiler);
                if (!b) {
                    return false;
                }
            } else if (p instanceof ElementWildcard) {
                wildcards.add((ElementWildcard)p);
            } else if (p instanceof ElementParticle) {
                if (!p.isResolved()) {
                    String err = "Unresolved reference to element " + Err.wrap(compiler.getNamePool().getDisplayName(p.getNameCode()), 1);
                    compiler.error(err, this);
                    return false;
                }
                ElementDecl e = ((ElementParticle) p).getDeclaration();
                int key = e.getFingerprint();
                // The first declaration seen for a name is kept; later ones must have an equal
                // type and the same table of type alternatives.
                ElementDecl prev = map.get(key);
                if (prev == null) {
                    map.put(key, e);
                } else if (!(e.getType().equals(prev.getType()))) {
                    String err = "Two elements in the content model have the same name " +
                            Err.wrap(e.getDisplayName(), 1) +
                            " but different types. This violates the constraint 'Element Declarations Consistent'.";
                    compiler.error(err, this);
                    return false;
                } else if (!e.hasSameTypeTable(prev)) {
                    String err = "Two elements in the content model have the same name " +
                            Err.wrap(e.getDisplayName(), 1) +
                            " but different type alternatives. This violates the constraint 'Element Declarations Consistent'.";
                    compiler.error(err, this);
                    return false;
                }
            }
        }

        // Now check for conflicts arising because of substitution groups

        Iterator<ElementDecl> iterM = map.valueIterator();
            // Each global element in the map is checked against its substitution group members,
            // since a member may also appear as a distinct local declaration of the same name.
            while (iterM.hasNext()) {
                ElementDecl e = iterM.next();
                if (e.isGlobal()) {
                    Iterator<ElementDecl> iter2 = e.getSubstitutionGroupMembers().iterator();
                    while (iter2.hasNext()) {
                        ElementDecl member = iter2.next();
                        ElementDecl local = map.get(member.getFingerprint());
                        // The identity test skips the case where the member itself was placed in
                        // the map, which would trivially match.
                        if (local != null && local != member) {
                            if (!member.getType().isSameType(local.getType())) {
                                String err = "An element " + Err.wrap(member.getDisplayName(), 1) +
                                        " appears in the content model both as a local element and also as " +
                                        "a member of the substitution group of element " + Err.wrap(e.getDisplayName(), 1) +
                                        ", and the two element declarations have different types. " +
                                        "This violates the constraint 'Element Declarations Consistent'.";
                                compiler.error(err, this);
                                setValidationStatus(4);
                                return false;
                            } else if (!member.hasSameTypeTable(local)) {
                                String err = "An element " + Err.wrap(member.getDisplayName(), 1) +
                                        " appears in the content model both as a local element and also as " +
                                        "a member of the substitution group of element " + Err.wrap(e.getDisplayName(), 1) +
                                        ", and the two element declarations have different type alternatives. " +
                                        "This violates the constraint 'Element Declarations Consistent'.";
                                compiler.error(err, this);
                                return false;
                            }
                        }
                    }
                }
            }

        // And finally, check for conflicts between local element declarations and global ones

        if (wildcards.isEmpty() || compiler.getConfiguration().getXsdVersion() == Configuration.XSD10) {
            return true;
        }
        iterM = map.valueIterator();
        while (iterM.hasNext()) {
            ElementDecl local = iterM.next();
            if (!local.isGlobal()) {
                ElementDecl global = compiler.getPreparedSchema().getElementDecl(local.getFingerprint());
                if (global != null) {
                    for (ElementWildcard wild : wildcards) {
                        Wildcard card = wild.getWildcard();
                        // Skip wildcards never validate matched elements against a global
                        // declaration, so they cannot cause an inconsistency.
                        if (!card.getProcessContents().equals("skip") &&
                                card.matches(global.getFingerprint(), true, getConfiguration(), null) &&
                                !local.hasSameTypeTable(global)) {
                            String err = "A local element " + Err.wrap(local.getDisplayName(), 1) +
                                    " appears in the content model that has the same name as a global element " +
                                    "declaration that could match a strict or lax wildcard in the content model. " +
                                    "The table of type alternatives differs between the local element declaration " +
                                    "and the global element declaration, which violates the Element Declarations " +
                                    "Consistent constraint.";
                            compiler.error(err, this);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Get the schema type of the first particle in this group that can match the given element name
     *
     * @return the first schema type found for the given element particle, or null if there is none
     */

    public SchemaType getElementParticleType(int fingerprint) {
        Iterator<Particle> iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = iter.next();
            SchemaType t = p.getElementParticleType(fingerprint);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Get the combined cardinality of the components that can match a particular element name
     *
     * @param fingerprint The fingerprint identifying the element name
     * @return the combined cardinality
     */

    public int getElementParticleCardinality(int fingerprint) {
        Iterator<Particle> iter = iterateParticles();
        int card = StaticProperty.EMPTY;
        while (iter.hasNext()) {
            Particle p = iter.next();
            int t = p.getElementParticleCardinality(fingerprint);
            // Particles that cannot match the name contribute nothing, so they are left out of the
            // merge.
            if (t != StaticProperty.EMPTY) {
                if (this instanceof SequenceModelGroup) {
                    card = Cardinality.sum(card, t);
                } else {
                    card = Cardinality.union(card, t);
                }
            }
        }
        return card;
    }

    public boolean containsElementWildcard() {
        Iterator<Particle> iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = iter.next();
            if (p.containsElementWildcard()) return true;
        }
        return false;
    }

    /**
     * Gather the set of all elements that appear in a content model
     *
     * @param result The result of the method: the set of int fingerprints of element names
     * @throws SchemaException if a particle cannot supply its permitted elements
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        Iterator<Particle> iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = iter.next();
            p.gatherAllPermittedElements(result, ignoreWildcards);
        }
    }

    /**
     * Compile this model group
     *
     * @param compiler The schema compiler
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        Iterator<Particle> iter = iterateParticles();
        while (iter.hasNext()) {
            iter.next().compile(compiler);
        }
    }

    /**
     * Fixup this model group
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {

        // Status 0 means not yet fixed up; setting 2 before visiting particles stops re-entry
        // through recursive references from repeating the work.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            Iterator<Particle> iter = contentModel.iterator();

            while (iter.hasNext()) {
                Particle p = iter.next();
                p.fixup(compiler);
            }

            // Cycles are looked for only after every particle is fixed up, so group references are
            // resolved before the walk.
            lookForCycles(new Stack<ModelGroup>(), compiler);
        }

        // The final status is set even when fixup had already begun elsewhere.
        setFixupStatus(3);
        return true;
    }

    /**
     * Get the Term corresponding to this type
     *
     * @return this
     */

    public Term getTerm() {
        return this;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String compositor = getCompositorName();
        serializer.startElement(compositor);
        Iterator<Particle> iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = iter.next();
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }

}
