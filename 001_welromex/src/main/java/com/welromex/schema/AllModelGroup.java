package com.welromex.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.expr.sort.IntToIntArrayMap;
import net.sf.saxon.expr.sort.IntToIntHashMap;
import net.sf.saxon.expr.sort.IntToIntMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
* An <code>xs:all</code> model group
* <p/>
* An <code>xs:all</code> group consists of a list of element particles and wildcards
* that may appear in any order.
* <p/>
* The <code>xs:all</code> groups comes into play in two contexts: defining a new type,
* and deriving a new type by restriction from an existing one
*/

public class AllModelGroup extends ModelGroup {

    // Almost all the machinery here is devoted to traversal of xs:all groups in instance documents.
    // Three arrays are allocated, each with a capacity equal to the number of particles in the group:
    // minima and maxima hold the minOccurs and maxOccurs values of each particle; nameCode holds
    // the name code of the element declared by the particle; and counterMap maps the name to an
    // index in these arrays for each element that can be matched by a particle. For wildcards
    // the name code is -1, and the wildcards occupy the first positions in the arrays, in list order.

    private int[] minima;
    /**
     * Parallel to minima: wildcards fill indexes 0..w-1 in list order, element particles follow
     * from index w; -1 means no upper bound.
     */
    private int[] maxima;
    /**
     * Stays -1 for wildcard slots (filled by Arrays.fill in elaborate); element slots hold the
     * particle's name code.
     */
    private int[] nameCode;
    private int numberOfElementParticles = 0;
    /**
     * Maps a fingerprint to its slot index; substitution group members map to the slot of their
     * head element, so all of them share one counter.
     */
    private IntToIntMap counterMap;
    /**
     * Keyed by fingerprint like counterMap, but holds the actual declaration matched, so a
     * substitution group member maps to its own declaration rather than the head's.
     */
    private IntHashMap<ElementDecl> declarationMap;
    private List<ElementWildcard> wildcards;

    /**
     * Add a particle to the list of particles contained in the expression. In the case
     * of an <xs:all> group, wildcards are also recorded separately, and element particles are counted
     * @param particle the particle to be added
     */

    @Override
    public void addParticle(Particle particle) {
        // The superclass records every particle; wildcards are also kept separately here because
        // their list position decides their slot in the counter arrays.
        super.addParticle(particle);
        if (particle instanceof ElementWildcard) {
            if (wildcards==null) {
                wildcards = new ArrayList<ElementWildcard>(4);
            }
            wildcards.add((ElementWildcard)particle);
        } else {
            // Each non-wildcard particle is counted here, including model group particles that
            // getSimplifiedContentModel later expands inline.
            numberOfElementParticles++;
        }
    }

    public int getNumberOfElementParticles() {
        return numberOfElementParticles;
    }

    @Override
    public boolean containsAll(boolean simplified) {
        return true;
    }

    /**
         * Determine whether this particle is emptiable (can match an empty sequence
         * of nodes)
         */

        @Override
        public boolean isEmptiable() throws UnresolvedReferenceException {
            // Every particle of an xs:all may appear in any order, so the group is emptiable only
            // if each particle is emptiable; an empty group is emptiable.
            for (int i = 0; i < contentModel.size(); i++) {
                if (!contentModel.get(i).isEmptiable()) {
                    return false;
                }
            }
            return true;
        }

    /**
     * Test whether this particle group is pointless (which means that removing it would
     * not change the meaning of the schema)
     * @param container The model group that immediately contains this ModelGroup;
     * it can be null if the Model Group appears as a child of a ModelGroupDefinition, but
     * not as a child of a ModelGroupParticle
     */

    @Override
    public boolean isPointless(ModelGroup container) {
        // Always false, so simplification never removes an xs:all group, even one with a single
        // particle.
        return false;
    }

    @Override
    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // A non-empty map means element declarations were already collected from an enclosing
        // compositor, so xs:all is nested inside another group.
        if (map.size() > 0) {
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }
        for (Particle p : getSimplifiedContentModel()) {
            if (p instanceof ElementParticle) {
                ElementParticle ep = (ElementParticle)p;
                int key = ep.getFingerprint();
                // Two particles with the same fingerprint would make it ambiguous which particle
                // an element matches.
                ElementDecl prev = map.get(key);
                if (prev == null) {
                    map.put(key, ep.getDeclaration());
                } else {
                    String err = "Two elements with the same name " +
                                Err.wrap(ep.getName(), Err.ELEMENT) +
                                " appear in the content model of <xs:all>. This violates the Unique Particle Attribution constraint.";
                    compiler.error(err, this);
                    return false;
                }
            }
        }

        // If the listed element declarations have substitution groups, we need to check that
        // no element is a member of the substitution groups of more than one of them

        IntHashMap<ElementDecl> implicitMembers = new IntHashMap<ElementDecl>(20);
        // Only global declarations are checked, because only they can head a substitution group.
        for (Iterator<ElementDecl> iterM = map.valueIterator(); iterM.hasNext();) {
            ElementDecl e = iterM.next();
            if (e.isGlobal()) {
                for (Iterator<ElementDecl> iter2 = e.getSubstitutionGroupMembers().iterator(); iter2.hasNext();) {
                    ElementDecl member = iter2.next();
                    // put returns the head already recorded for this member, so a non-null result
                    // means a second head claims the same member.
                    ElementDecl existing = implicitMembers.put(member.getFingerprint(), e);
                    if (existing != null) {
                        String err = "An element " +
                                    Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                    " appears implicitly in the expansion of more than one particle of the xs:all group, " +
                                    "because it is a member of the substitution groups of both element " +
                                    Err.wrap(existing.getDisplayName(), Err.ELEMENT) + " and element " +
                                    Err.wrap(e.getDisplayName(), Err.ELEMENT) + ". This violates the Unique Particle Attribution constraint.";
                        compiler.error(err, this);
                        // Sets validation status 4 before returning, so later validate calls can
                        // see this group already failed.
                        setValidationStatus(4);
                        return false;
                    }
                }
            }
        }

        // Check that no two wildcards in the group overlap

        if (wildcards != null) {
            for (int i = 0; i < wildcards.size(); i++) {
                // Compares each pair once (j < i); one overlapping pair is enough to reject the
                // group.
                for (int j = 0; j < i; j++) {
                    if (wildcards.get(j).getWildcard().overlaps(wildcards.get(i).getWildcard())) {
                        String err = "The <xs:all> content model contains two <xs:any> wildcards that overlap each other (there are " +
                                    "elements that could match either wildcard). This violates the Unique Particle Attribution Constraint.";
                        compiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Get the name of the compositor (all, choice, sequence, or "")
     * @return the name of the compositor as written in the schema
     */

    @Override
    public String getCompositorName() {
        return "all";
    }

    /**
     * Get contents of the model group with all group references replaced by the
     * contents of the group they refer to. This method should not return a model
     * group whose contents include other model groups (apart from a single model
     * group particle at the top level). Strictly, the particles should also not
     * be model group particles to avoid re-expanding the contents of the particle,
     * with the exception that if the contents contain a recursive group definition,
     * this will contain a model group particle that references itself.
     * @return the contents of the group with contained groups expanded inline.
     */

    @Override
    public List<Particle> getSimplifiedContentModel() {
        // Computed once and cached; a later change to the particles does not refresh this list.
        if (simplifiedContentModel == null) {
            List<Particle> s1 = super.getSimplifiedContentModel();
            List<Particle> s2 = new ArrayList<Particle>();
            for (Particle p : s1) {
                // A referenced group is expanded by one level; validate requires it to wrap a
                // single xs:all with minOccurs = maxOccurs = 1, so its particles can be taken as
                // direct members.
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mg = (ModelGroup)((ModelGroupParticle)p).getTarget();
                    for (Particle q : mg.getSimplifiedContentModel()) {
                        s2.add(q);
                    }
                } else {
                    s2.add(p);
                }
            }
            simplifiedContentModel = s2;
        }
        return simplifiedContentModel;
    }

    /**
     * Validate the <code>&lt;xs:all&gt;</code> expression
     *
     * @param compiler the schema compiler
     * @throws SchemaException if any problems are found
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) return false;

        // result gathers per-particle outcomes, yet validate still returns true whenever the loop
        // finishes.
        boolean result = true;

        // check references to global model groups, and validate the other particles

        Iterator<Particle> parts = iterateParticles();
        while (parts.hasNext()) {
            Particle structure = parts.next();
            if (structure instanceof ModelGroupParticle) {
                // this is a reference to a global model group
                ModelGroupParticle ref = (ModelGroupParticle)structure;
                // An unresolved reference is skipped here and reported elsewhere.
                if (ref.isResolved()) {
                    boolean ok = false;
                    // The reference itself must occur exactly once; the group it names must hold
                    // exactly one particle, a once-only xs:all, or it is rejected.
                    if (ref.getMinOccurs()==1 && ref.getMaxOccurs()==1) {
                        ModelGroupDefinition def = (ModelGroupDefinition)ref.getGroup();
                        List<Particle> groupContents = def.getListOfParticles(false);
                        if (groupContents.size() == 1 && groupContents.get(0) instanceof ModelGroupParticle) {
                            ModelGroupParticle mgp = (ModelGroupParticle)groupContents.get(0);
                            if (mgp.getMinOccurs() == 1 && mgp.getMaxOccurs() == 1 &&
                                    mgp.getTarget() instanceof AllModelGroup) {
                                ok = true;
                            }
                        }
                    }
                    if (!ok) {
                        String err = "Group " + compiler.getNamePool().getDisplayName(ref.getFingerprint()) +
                                    " is referenced in an xs:all group, so it must itself contain an xs:all group with minOccurs = maxOccurs = 1";
                        compiler.error(err, ref);
                        setValidationStatus(4);
                        return false;
                    }
                }
            } else {
                result &= structure.validate(compiler);
            }
        }

        // Called only after every particle has passed, so the arrays and maps are built for a
        // consistent group.
        elaborate(compiler);
        return true;
    }

    /**
     * Index the contents of the group
     * @param compiler the schema compiler
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Arrays are sized by the particle count; wildcards take the first slots so a wildcard's
        // index equals its position in the wildcards list.
        List<Particle> particles = getListOfParticles(true);
        int len = particles.size();
        minima = new int[len];
        maxima = new int[len];
        nameCode = new int[len];
        Arrays.fill(nameCode, -1);

        // Small groups, under 8 particles, use the array-based map; larger ones use the hash map.
        if (particles.size()<8) {
            counterMap = new IntToIntArrayMap(particles.size()+1);
        } else {
            counterMap = new IntToIntHashMap(particles.size()+1);
        }

        declarationMap = new IntHashMap<ElementDecl>(particles.size()+1);

        int wildcardIndex = 0;
        // Element slots start after the wildcard slots. With 2 wildcards and 3 elements, the
        // wildcards get slots 0 and 1 and the elements get 2, 3 and 4, whatever order they were
        // declared in.
        int elementIndex = (wildcards == null ? 0 : wildcards.size());

        Iterator<Particle> iter = particles.iterator();
        while (iter.hasNext()) {
            Particle particle = iter.next();
            if (particle instanceof ElementParticle) {
                minima[elementIndex] = particle.getMinOccurs();
                maxima[elementIndex] = particle.getMaxOccurs();
                int key = particle.getFingerprint();
                nameCode[elementIndex] = particle.getNameCode();
                counterMap.put(key, elementIndex);
                ElementDecl decl = ((ElementParticle)particle).getDeclaration();
                declarationMap.put(key, decl);
                Set group = decl.getSubstitutionGroupMembers();
                Iterator members = group.iterator();
                while (members.hasNext()) {
                    ElementDecl substituteDecl = (ElementDecl)members.next();
                    int fp = substituteDecl.getFingerprint();
                    // Substitution group members share their head's slot, so occurrences of a
                    // member count toward the head particle's min and max.
                    counterMap.put(fp, elementIndex);
                    declarationMap.put(fp, substituteDecl);
                }
                elementIndex++;
            } else {
                // Wildcard slots keep nameCode -1 and get no counterMap entry, since a wildcard
                // matches no single name.
                minima[wildcardIndex] = particle.getMinOccurs();
                maxima[wildcardIndex] = particle.getMaxOccurs();
                wildcardIndex++;
            }
        }
    }

    public int[] getMaxima() {
        return maxima;
    }

    public int[] getMinima() {
        return minima;
    }

    public int[] getNameCodes() {
        return nameCode;
    }

    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    public IntHashMap getDeclarationMap() {
        return declarationMap;
    }

    public List<ElementWildcard> getWildcards() {
        // Returns an empty list instead of null when the group has no wildcards.
        return (wildcards==null ? Collections.EMPTY_LIST : wildcards);
    }

    /**
     * Test whether a derived complex type is a valid restriction of a base type whose content model
     * is defined using xs:all.
     * 
     * @param base the base complex type being extended or restricted.
     * @param sub the derived complex type
     * @param compiler the schema compiler
     * @return null if the derived xs:all is valid with respect to the base; otherwise a suitable error message
     * @throws SchemaException if a schema error is detected.
     */

    protected static String allSubsumes(UserComplexType base, ComplexType sub, SchemaCompiler compiler) throws SchemaException {
        ModelGroupParticle all = base.getAllCompositor();
        if (sub instanceof UserComplexType) {
            // The derived type's full particle, including any content inherited by extension, is
            // compared with the base's xs:all.
            Particle subp = ((UserComplexType)sub).makeExtendedParticle(compiler);
            return subsumesParticle(all, subp, compiler);
        } else {
            return "Type " + sub.getDescription() + " is not a valid restriction of a type defined using <xs:all>";
        }
    }

    /**
     * Test whether the derived type is a valid restriction of the base type, if the base type is defined
     * using xs:all. This method is called recursively, which makes it necessary for the base type to be
     * a ModelGroupParticle rather than a ModelGroup
     * @param all The xs:all compositor of the base ComplexType
     * @param subp The particle to be tested. The particle is restricted to be part of the derived type's complex
     * content model.
     * @param compiler the schema compiler
     * @return a string giving the reason the derived type is not a valid restriction, if there is a reason; or null.
     */

    private static String subsumesParticle(ModelGroupParticle all, Particle subp, SchemaCompiler compiler) {
        // unwrap groups that occur exactly once and contain a single particle
        while (subp instanceof ModelGroupParticle &&
                subp.getMinOccurs()==1 &&
                subp.getMaxOccurs()==1 &&
                ((ModelGroupParticle)subp).getGroup().getSimplifiedContentModel().size() == 1) {
            // Unwraps a once-only group with a single particle, so a derived particle wrapped in
            // such groups is tested as the bare particle.
            subp = ((ModelGroupParticle)subp).getGroup().getListOfParticles(true).get(0);
        }
        if (subp instanceof ElementParticle || subp instanceof ElementWildcard) {
            // A lone element or wildcard is wrapped in a one-item sequence so that the
            // sequence/all comparison can handle it.
            SequenceModelGroup group = new SequenceModelGroup();
            group.addParticle(subp);
            return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(group, compiler);
        } else if (subp instanceof ModelGroupParticle) {
            ModelGroup subg = ((ModelGroupParticle)subp).getGroup();
            if (all.getMinOccurs() > subp.getMinOccurs()) {
                return "The derived type has a lower minOccurs (" + subp.getMinOccurs() + ") than the base type" +
                        " (" + all.getMinOccurs() + ")";
            }
            // A base maxOccurs of 0 is not checked here; only a positive base limit smaller than
            // the derived one fails.
            if (all.getMaxOccurs() > 0 && (subp.getMaxOccurs() == -1 || all.getMaxOccurs() < subp.getMaxOccurs())) {
                return "The derived type has a greater maxOccurs (" + subp.getMaxOccurs() + ") than the base type" +
                        " (" + all.getMaxOccurs() + ")";
            }
            if (subg instanceof AllModelGroup ||
                    subg instanceof SequenceModelGroup ||
                    subg instanceof ModelGroupDefinition) {
                return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(subg, compiler);
            } else if (subg instanceof ChoiceModelGroup) {
                ChoiceModelGroup choice = (ChoiceModelGroup)subg;
                // Every branch of a derived choice must on its own be a valid restriction of the
                // base; the message numbers branches from 1.
                int branchNr = 1;
                Iterator branches = choice.iterateParticles();
                while (branches.hasNext()) {
                    Particle branch = (Particle)branches.next();
                    String result = subsumesParticle(all, branch, compiler);
                    if (result != null) {
                        return (branchNr==1 ? "The first branch" : "Branch " + branchNr) +
                                    " of the choice is not a valid restriction of the content model of the base type. " + result;
                    }
                    branchNr++;
                }
                return null;
            } else {
                throw new AssertionError("Unknown class of ModelGroup " + subg.getClass().getName());
            }
        } else {
            throw new AssertionError("Unknown class of particle " + subp.getClass().getName());
        }
    }

    /**
     * Test whether the derived type is a valid restriction of the base type, if the base type is defined
     * using xs:all, and the derived type is a (model group particle whose content is a) sequence
     * model group.
     * 
     * @param subg The sequence model group being tested for validity
     *
     * @param compiler the schema compiler
     * @return a string giving the reason the derived type is not a valid restriction, if there is a reason; or null.
     */

    private String subsumesAllOrSequence(ModelGroup subg, SchemaCompiler compiler) {
        // "each particle of the derived type must either have range equal to the <all>, and its particle
        // type must be a valid restriction of one of the <all> particles; or else its range must be a valid
        // restriction of one of the <all> particles and its particle type is emptiable"

        List<Particle> baseParticles = getListOfParticles(true);

        // gather the elements in the base type
        IntHashMap<ElementParticle> baseElements = new IntHashMap<ElementParticle>(baseParticles.size());

        // Indexed by counterMap slot, so they rely on elaborate having run on this base group.
        int[] minCounters = new int[getMinima().length];
        int[] maxCounters = new int[getMaxima().length];
        ElementParticle[] baseParticleArray = new ElementParticle[getMinima().length];

        for (int i = 0; i<baseParticles.size(); i++) {
            Particle p = baseParticles.get(i);
            if (p instanceof ElementParticle) {
                int fp = p.getFingerprint();
                baseElements.put(fp, (ElementParticle)p);
                // Each slot is matched back to the base element particle that owns it, so a
                // derived substitution group member can find its head's particle.
                baseParticleArray[counterMap.get(fp)] = (ElementParticle)p;
            }
        }

        List<Particle> derivedParticles = subg.getListOfParticles(true);

        // In the case of a xs:sequence, we need to flatten any nested model group particles

        derivedParticles = flattenParticleList(derivedParticles, 1, 1);

        for (int i = 0; i<derivedParticles.size(); i++) {
            if (derivedParticles.get(i) instanceof ElementParticle) {
                ElementParticle derivedElement = (ElementParticle)derivedParticles.get(i);
                int derivedfp = derivedElement.getFingerprint();

                // For every element particle E in the derived type, there must be a particle P in the base type
                // that matches the same element. We need to check that the occurrence permitted by E is in the
                // range allowed by P; and that the type declared for E in the derived type is a valid restriction
                // of the type declared for P in the base type.

                int counterIndex = counterMap.get(derivedfp);
                // Equal to the default value means neither the element nor any substitution group
                // member of a base element has this fingerprint.
                if (counterIndex == counterMap.getDefaultValue()) {
                    String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                    return "The derived type allows element " + Err.wrap(clarkName, Err.ELEMENT) +
                            " but the base type does not";
                } else {
                    // Occurrences are summed across derived particles that map to the same slot,
                    // since a derived sequence can repeat an element.
                    minCounters[counterIndex] += derivedElement.getMinOccurs();
                    if (derivedElement.getMaxOccurs() == -1) {
                        // An unbounded derived element is allowed only if the base slot is also
                        // unbounded; it adds nothing to maxCounters.
                        if (getMaxima()[counterIndex] != -1) {
                            String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                            return "The derived type allows unlimited occurrences of element " + Err.wrap(clarkName, Err.ELEMENT) +
                                    " but the base type does not";
                        }
                    } else {
                        maxCounters[counterIndex] += derivedElement.getMaxOccurs();
                        int baseMax = getMaxima()[counterIndex];
                        // Example: base maxOccurs 3; two derived particles with maxOccurs 2 each
                        // total 4 and fail.
                        if (baseMax != -1 && maxCounters[counterIndex] > baseMax) {
                            String clarkName = compiler.getNamePool().getDisplayName(derivedfp);
                            return "The derived type allows more occurrences (" + maxCounters[counterIndex] + ") of element " +
                                    Err.wrap(clarkName, Err.ELEMENT) + " than the base type allows (" + baseMax + ")";
                        }
                    }
                    ElementParticle baseParticle = baseParticleArray[counterIndex];
                    ElementDecl baseElement = baseParticle.getDeclaration();
                    String err = UserComplexType.elementParticleMatches(
                            baseElement,
                            derivedElement.getDeclaration(), compiler);
                    if (err != null) {
                        return err;
                    }
                    try {
                        derivedElement.getDeclaration().getType().checkTypeDerivationIsOK(
                                baseElement.getType(), baseElement.getType().getBlock());
                    } catch (SchemaException err2) {
                        String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                        return "The type of element " +
                                Err.wrap(clarkName, Err.ELEMENT) +
                                " in the derived type is not validly derived from the type of the corresponding element in the base type";
                    }
                }
            } else if (derivedParticles.get(i) instanceof ElementWildcard) {
                // For every element wildcard W in the derived type, the wildcards in the base type that overlap W
                // are combined. We need to check that the range of W is in the range allowed by this union;
                // that every element that can be matched by W also matches a wildcard in the base type; and that
                // W does not match base-type element particles whose content it would not constrain.
                ElementWildcard wp = (ElementWildcard)derivedParticles.get(i);
                Wildcard w = wp.getWildcard();
                // counterIndex counts only base wildcards, so it matches the wildcard slots 0..w-1
                // made in elaborate.
                int counterIndex = 0;
                Wildcard union = null;
                int unionMax = 0;
                for (int k = 0; k < baseParticles.size(); k++) {
                    if (baseParticles.get(k) instanceof ElementWildcard) {
                        ElementWildcard vp = (ElementWildcard)baseParticles.get(k);
                        Wildcard v = vp.getWildcard();
                        if (v.overlaps(w)) {
                            if (union == null) {
                                union = v;
                            } else {
                                union = Wildcard.makeUnion(union, v, compiler.getNamePool());
                            }
                            if (union.isInexpressible()) {
                                return "The union of the wildcards in the base type that match a wildcard in the derived type is inexpressible";
                            }

                            // The allowed total is the sum of the maxOccurs of all overlapping
                            // base wildcards, and it becomes unbounded (-1) once any of them is
                            // unbounded.
                            if (vp.getMaxOccurs() == -1 || unionMax == -1) {
                                unionMax = -1;
                            } else {
                                unionMax += vp.getMaxOccurs();
                            }

                            if (wp.getMaxOccurs() != -1) {
                                // The derived maxOccurs is added to every overlapping base
                                // wildcard's counter and checked against that wildcard's own
                                // limit.
                                maxCounters[counterIndex] += wp.getMaxOccurs();
                                int baseMax = vp.getMaxOccurs();
                                if (baseMax != -1 && maxCounters[counterIndex] > baseMax) {
                                    return "The derived type allows more occurrences (" + maxCounters[counterIndex] + ") of a wildcard " +
                                            "than the base type allows (" + baseMax + ")";
                                }
                            }
                            // A positive result means the base wildcard is stricter, and a
                            // restriction may not weaken processContents.
                            if (v.compareStrength(w) > 0) {
                                return "A wildcard in the derived type has a less strict processContents than the corresponding wildcard in the base type";
                            }
                        }
                        // Only a base wildcard that fully covers w gets credit toward its
                        // minOccurs.
                        if (w.isSubset(v, getConfiguration().getNamePool())) {
                            minCounters[counterIndex] += wp.getMinOccurs();
                        }
                        counterIndex++;
                    } else if (baseParticles.get(k) instanceof ElementParticle) {
                        // if this element particle is not permitted by the wildcard w, no action is needed.
                        // If it could be matched by the wildcard w, then the derived type must also contain
                        // an element particle with the same fingerprint, unless the base element's type is xs:anyType
                        ElementParticle ep = (ElementParticle)baseParticles.get(k);
                        if (wp.getWildcard().matches(ep.getFingerprint(), true, getConfiguration(), null)) {
                            boolean found = false;
                            // The search runs over the whole derived list, including particles
                            // after the current wildcard.
                            for (int kk = 0; kk < derivedParticles.size(); kk++) {
                                if (derivedParticles.get(kk) instanceof ElementParticle &&
                                        derivedParticles.get(kk).getFingerprint() == ep.getFingerprint()) {
                                    found = true;
                                }
                            }
                            // A base element of type xs:anyType is left out because the wildcard
                            // cannot allow content beyond what that type allows.
                            if (!found &&  ep.getDeclaration().getType() != AnyType.getInstance()) {
                                return "The derived type contains a wildcard which matches elements named "
                                        + Err.wrap(ep.getDisplayName(), Err.ELEMENT)
                                        + " but which allows element content that the element particle for "
                                        + Err.wrap(ep.getDisplayName(), Err.ELEMENT)
                                        + " in the base type does not allow";
                            }
                        }
                    }
                }
                if (unionMax != -1) {
                    // unionMax stays 0 when no base wildcard overlaps w, or when the overlapping
                    // ones all have maxOccurs 0.
                    if (unionMax == 0) {
                        return "A wildcard in the derived type allows elements that are not permitted by the base type";
                    }
                    if (wp.getMaxOccurs() == -1) {
                        return "A wildcard in the derived type allows unlimited occurrences, but the base type imposes a limit";
                    }
                    if (wp.getMaxOccurs() > unionMax) {
                        return "A wildcard in the derived type allows more occurrences (" + wp.getMaxOccurs() +
                                ") than the maximum allowed by the base type (" + unionMax + ")";
                    }
                }
                // When no base wildcard overlaps, union is still null at this point.
                if (!w.isSubset(union, compiler.getNamePool())) {
                    return "A wildcard in the derived type allows elements that do not match any wildcard in the base type";
                }
            } else {
                // Reached for particles that flattening did not expand.
                return "?A type derived by restriction from <xs:all> must only contain element particles and " +
                       "wildcard particles in its content model";
            }
        }
        // The minimum checks run only after every derived particle has been counted, since
        // mandatory occurrences may come from several particles.
        for (int i = 0; i<baseParticles.size(); i++) {
            Particle p = baseParticles.get(i);
            if (p instanceof ElementParticle) {
                int counterIndex = counterMap.get(p.getFingerprint());
                if (minCounters[counterIndex] < p.getMinOccurs()) {
                    String clarkName = compiler.getNamePool().getDisplayName(p.getFingerprint());
                    // A zero minimum with a nonzero maximum means optional in the derived type; a
                    // zero maximum as well means it is absent.
                    if (minCounters[counterIndex] == 0) {
                        if (maxCounters[counterIndex] == 0) {
                            return "Element " + Err.wrap(clarkName, Err.ELEMENT) +
                                    " is mandatory in the base type, " +
                                    "but is not permitted in the derived type";
                        } else {
                            return "Element " + Err.wrap(clarkName, Err.ELEMENT) +
                                    " is mandatory in the base type, " +
                                    "but is not mandatory in the derived type";
                        }
                    } else {
                        return "Element " + Err.wrap(clarkName, Err.ELEMENT) +
                                " allows a smaller number of occurrences (" + minCounters[counterIndex] +
                                ") in the derived type than the minimum required by the base type (" + p.getMinOccurs() + ")";
                    }
                }
            }
        }
        if (wildcards != null) {
            for (int i=0; i<wildcards.size(); i++) {
                // Index i is both the wildcard's list position and its counter slot.
                if (minCounters[i] < wildcards.get(i).getMinOccurs()) {
                    if (minCounters[i] == 0) {
                        return "A wildcard is mandatory in the base type, " +
                                "but is not permitted in the derived type";
                    } else {
                        return "A wildcard in the base type allows a smaller number of occurrences (" + minCounters[i] +
                               ") in the derived type than the minimum required by the base type (" + wildcards.get(i).getMinOccurs() + ")";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Flatten the list of particles contained in a sequence model group in a derived type, recursively substituting
     * the contents of any model group particles, with occurrence limits multiplied by those of the referencing particle.
     * 
     * @param particles the list of particles
     * @param min the minOccurs of the context; any particles contained within this list will be treated as being
     * within a model group with this minimum occurrence
     * @param max the maxOccurs of the context; any particles contained within this list will be treated as being
    * within a model group with this maximum occurrence
    * @return the flattened list of particles
     */

    private List<Particle> flattenParticleList(List<Particle> particles, int min, int max) {

        // if this is the sequence model group itself or a group with minOccurs and maxOccurs both 1, then if the list
        // contains no model group particles, then no flattening is required

        if (min==1 && max==1) {
            // In a once-only context with no nested groups, the original list is returned as it
            // is, not a copy.
            boolean alreadyFlat = true;
            for (Particle p: particles) {
                if (p instanceof ModelGroupParticle) {
                    alreadyFlat = false;
                    break;
                }
            }
            if (alreadyFlat) {
                return particles;
            }
        }

        List<Particle> p2 = new ArrayList<Particle>();
        for (Particle p: particles) {
            if (p instanceof ModelGroupParticle) {
                ModelGroup group = (ModelGroup)((ModelGroupParticle)p).getTarget();
                // the contents of a choice can never be compulsory in the derived type
                int newMin = min * p.getMinOccurs();
                if (group instanceof ChoiceModelGroup) {
                    newMin = 0;
                }
                int newMax;
                // -1 means unbounded, so if either factor is -1 the product is -1 as well; with
                // bounded factors, a max of 2 times a maxOccurs of 3 gives 6.
                if (max == -1 || p.getMaxOccurs() == -1) {
                    newMax = -1;
                } else {
                    newMax = max * p.getMaxOccurs();
                }
                // Nested groups are flattened with their combined occurrence bounds.
                List<Particle> mp = flattenParticleList(group.getListOfParticles(true), newMin, newMax);
                p2.addAll(mp);
            } else {
                // In a once-only context particles are added unchanged; otherwise they are copied,
                // so the scaled bounds never change the original particles.
                if (min==1 && max==1) {
                    p2.add(p);
                } else if (p instanceof ElementParticle) {
                    // Example: a particle with minOccurs 1 and maxOccurs 2 inside a context of
                    // 0..3 becomes a copy with minOccurs 0 and maxOccurs 6.
                    ElementParticle e2 = ((ElementParticle)p).copy();
                    e2.setMinOccurs(p.getMinOccurs() * min);
                    e2.setMaxOccurs(max == -1 || p.getMaxOccurs()==-1 ? -1 : p.getMaxOccurs() * max);
                    p2.add(e2);
                } else if (p instanceof ElementWildcard) {
                    ElementWildcard e2 = ((ElementWildcard)p).copy();
                    e2.setMinOccurs(p.getMinOccurs() * min);
                    e2.setMaxOccurs(max == -1 || p.getMaxOccurs()==-1 ? -1 : p.getMaxOccurs() * max);
                    p2.add(e2);
                }
            }
        }
        return p2;
    }

}
