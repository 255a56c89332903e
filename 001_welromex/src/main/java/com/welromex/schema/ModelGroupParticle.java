package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Cardinality;

/**
 * A particle that refers to a model group
 */
public class ModelGroupParticle extends Particle implements ComponentReference {

    public ModelGroupParticle(EnterpriseConfiguration config, SourceLocator locator) {
        this.setLocator(locator);
        this.setConfiguration(config);
    }

    /**
     * Tests whether the particle has been resolved to something; indicating that it has a target which may be
     * a ModelGroupDefinition or a ModelGroup
     * @return true if the particle has a target
     */
    public boolean isResolved() {
        // Both reference resolution and every getGroup call depend on this, since getTarget throws
        // while target is still null.
        return target != null;
    }

    /**
    * Returns the model group that this particle refers to
    * @throws UnresolvedReferenceException if the target can not be found (usually because forward references have not
    * yet been resolved)
    * */
    public ModelGroup getGroup() throws UnresolvedReferenceException {
        // The cast holds only while the resolved target is a ModelGroup; a target of any other
        // class causes a ClassCastException here.
        return (ModelGroup)getTarget();
    }

    /**
     * Returns the Symbol Space value for this type of component
     * @return the symbol space code for model groups
     */
    public int getSymbolSpace() {
        return SymbolSpace.GROUP;
    }

    /**
     * Does this particle include zero as one of its possible occurrences?
     * @return true if minOccurs is zero or the referenced group is emptiable
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        // A minOccurs of zero makes the particle emptiable without touching the target, so an
        // unresolved reference is no problem in that case.
        if (getMinOccurs()==0) {
            return true;
        }
        return (getGroup().isEmptiable());
    }

    /**
    * fixup
    * @param compiler  the prepared schema containing this particle
    * @return  true if the particle is valid (according to the W3C definition of "valid")
    */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // 1. Particle is valid (the basis for this rule is that the Named Group Definition was valid)
        SchemaComponent decl = PreparedSchema.validateReference(this, compiler);

        // The status is set to 4 for a reference that fails to validate, and the cycle check is
        // skipped, because there is nothing to follow.
        if (decl==null) {
                setFixupStatus(4);
                return false;
        }

        // Check for circular group definitions
        lookForCycles(new Stack<>(), compiler);

        // otherwise, check all is well
        setFixupStatus(3);
        return true;
    }

    /**
     * Ensure that there is no recursive definition in the tree of descendants of a model group
     *
     * @param references stack of particles being followed in the outward trip
     * @param compiler the PreparedSchema object
     */
    public void lookForCycles(Stack references, SchemaCompiler compiler)
    throws SchemaException, UnresolvedReferenceException {

        // The stack holds the path being followed from the outer group inward, so meeting this
        // same particle again on it means the group reaches itself.
        if (references.contains(this)) {
            // circular group definition detected
            String err = "The definition of group "
                    + Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint()))
                    + " is circular";
            throw new SchemaException(err);
        }
        // Resolution is attempted here as well, because a cycle check may run before fixup has
        // resolved this particle; an unresolved particle ends the walk without error.
        tryToResolve(compiler);
        if (isResolved()) {
            getGroup().lookForCycles(references, compiler);
        }
    }

    /**
     * Returns the schema component that this Particle refers to
     * @return a ModelGroup or ModelGroupDefinition referenced by this dummy particle
     * @throws UnresolvedReferenceException if the component hasn't been resolved yet.
     */
    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Resolve the reference to a named model group
     * @param compiler the PreparedSchema object
     */
    public void tryToResolve(SchemaCompiler compiler) {
        // The schema being prepared is searched first, and the super schema only when nothing was
        // found there; once set, the target is never looked up again.
        if (target==null) {
            target = compiler.getPreparedSchema().getGroup(getFingerprint());
        }
        if (target==null) {
            target = compiler.getConfiguration().getSuperSchema().getGroup(getFingerprint());
        }

    }

    /**
     * Pointless only when it occurs exactly once; any other occurrence range changes the meaning,
     * so the particle must stay.
     */
    public boolean isPointless(ModelGroup container) {
        return getMinOccurs() == 1 &&
               getMaxOccurs() == 1 &&
               ((ModelGroup)getTarget()).isPointless(container);
    }

    /**
     * Get the type of a particular element nested within this particle, if any
     */

    public SchemaType getElementParticleType(int fingerprint) {
        return getGroup().getElementParticleType(fingerprint);
    }

    /**
     * Get the cardinality of the particular element within this particle
     */
    public int getElementParticleCardinality(int fingerprint) {
        int card = getGroup().getElementParticleCardinality(fingerprint);
        // The element's cardinality inside the group is scaled by this particle's own range; for
        // example, an exactly-one element in a group with maxOccurs unbounded and minOccurs 1
        // becomes one-or-more.
        return Cardinality.multiply(card, computeParticleCardinality(getMinOccurs(), getMaxOccurs()));
    }

    /**
     * Test whether the referenced group contains an element wildcard
     * @return true if the group contains an element wildcard
     */
    public boolean containsElementWildcard() {
        return getGroup().containsElementWildcard();
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        getGroup().gatherAllPermittedElements(result, ignoreWildcards);
    }

    public void markVulnerableSubParticles() {
        // Repeating the group lets its sub-particles be matched by more than one branch, which is
        // why they are marked.
        getGroup().markVulnerableSubParticles(getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED);
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A status already recorded short-cuts the check: 3 means valid, while 2 and 4 both mean
        // invalid.
        switch (getValidationStatus()) {
            case 2:
                return false;
            case 3:
                return true;
            case 4:
                return false;
        }

        // 1. Make sure the reference is valid
        ModelGroup decl = (ModelGroup)PreparedSchema.validateReference(this, compiler);
        if (isResolved()) {
            // if the reference is found, then validate what it points to.
            boolean result = decl.validate(compiler);

            // A group defined using xs:all must not occur more than once

            if (result && (getMaxOccurs() == UNBOUNDED || getMaxOccurs() > 1)) {
                // The all-group rule looks only at the first particle of the referenced group's
                // list.
                List particles = decl.getListOfParticles(false);
                if (!particles.isEmpty()) {
                    Particle first = (Particle)particles.get(0);
                    if (first instanceof ModelGroupParticle && first.getTerm() instanceof AllModelGroup) {
                        compiler.error("A group defined using <xs:all> cannot occur more than once", this);
                        result = false;
                    }
                }
            }

            // Indicate any particles below this that may be matched by more than one branch of the tree,
            // which complicates matching.

            if (getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED) {
                // This runs even when the result is already false, so the marking happens whatever
                // the outcome of validation.
                decl.markVulnerableSubParticles(true);
            }
            return result;
        } else {
            // Status 4 is recorded only for an unresolved reference; resolved results are returned
            // without storing any status.
            setValidationStatus(4);
            return false;
        }
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        ((ModelGroup)getTarget()).compile(compiler);
    }

    /**
     * Get the term that this particle wraps, which may be a model group or a named model group definition
     * @return the term
     */

    public Term getTerm() {
        return getGroup();
    }

    /**
     * Link the 'compilation episodes' (sub-trees) to enable recursive processes to span episode boundaries.
     * This method should fix up any references to components in the view of other nodes.
     * @param schemaCompiler the schema compiler
     */
    public void elaborate(SchemaCompiler schemaCompiler) throws SchemaException {
        getGroup().elaborate(schemaCompiler);
    }

    /**
     * Serialize the particle (between <particle> markers)
     * @param serializer the serializer to use for this task
     *@throws XPathException if a failure occurs
     */
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // Any negative maxOccurs, including UNBOUNDED, is written as "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs()<0 ? "unbounded" : ""+getMaxOccurs());
        // A named group definition is written as a reference by id, while an anonymous group is
        // serialized inline.
        if (getGroup() instanceof ModelGroupDefinition) {
            serializer.emitAttribute("ref", serializer.getId(getGroup(), false));
        } else {
            getGroup().serialize(serializer);
        }
        serializer.endElement();
    }
}
