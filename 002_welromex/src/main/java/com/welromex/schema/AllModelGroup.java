package com.welromex.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntToIntArrayMap;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * An xs:all model group. Besides the particle list it keeps arrays indexed by a per-child counter,
 * plus maps from element fingerprint to counter and to declaration; these are filled only by
 * elaborate() and are null until then.
 */
public class AllModelGroup extends ModelGroup {

    private int[] minima;
    private int[] maxima;
    private int[] nameCode;
    private int numberOfElementParticles = 0;
    private IntToIntMap counterMap;
    private IntHashMap<ElementDecl> declarationMap;
    private List<ElementWildcard> wildcards;

    /**
     * Wildcards are also kept in their own list, in the order added, while element particles are
     * only counted. elaborate() relies on this count and list to lay out its arrays.
     */
    public void addParticle(Particle p) {
        super.addParticle(p);
        if (p instanceof ElementWildcard) {
            if (wildcards == null) {
                wildcards = new ArrayList<ElementWildcard>(4);
            }
            wildcards.add((ElementWildcard)p);
        } else {
            numberOfElementParticles++;
        }
    }

    public int getNumberOfElementParticles() {
        return numberOfElementParticles;
    }

    public boolean containsAll(boolean simplified) {
        return true;
    }

    /**
     * Test whether the model group is emptiable
     * @return true if an empty sequence is allowed
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        // The group can be empty only if every child can; an empty content model gives true.
        for (int i = 0; i < contentModel.size(); i++) {
            if (!contentModel.get(i).isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ask whether this model group is pointless, that is, whether it can validly be replaced
     * by its content. An xs:all group is never pointless.
     *
     * @param parent  the parent model group, if known
     * @return always false
     */
    public boolean isPointless(ModelGroup parent) {
        return false;
    }

    /**
    * Check recursively that elements appear only once within the expansion of the model group
    *
    * @param map             a map that will be used to store up the names of all elements appearing in the
    *                        content model of the model group.
    * @param schemaCompiler  the schema compiler
    */

    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler schemaCompiler) throws SchemaException, UnresolvedReferenceException {
        // A non-empty map means names were already collected from an enclosing group, so this
        // xs:all is nested inside another compositor, which is rejected here.
        if (map.size() > 0) {
            schemaCompiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }
        Iterator<Particle> iter = contentModel.iterator();
        while (iter.hasNext()) {
            Particle p = iter.next();
            if (p instanceof ElementParticle) {
                ElementParticle ep = (ElementParticle)p;
                // Elements are keyed by fingerprint, so two particles with the same name are a
                // duplicate even if their declarations differ.
                int key = ep.getFingerprint();
                ElementDecl prev = map.get(key);
                if (prev == null) {
                    map.put(key, ep.getDeclaration());
                } else {
                    String err = "Two elements with the same name " + Err.wrap(ep.getName(), Err.ELEMENT) +
                            " appear in the content model of <xs:all>. This violates the Unique Particle Attribution constraint.";
                    schemaCompiler.error(err, this);
                    return false;
                }
            }

        }

        // Two elements can't be members of the substitution group of the same head
        // element in an xs:all

        IntHashMap<ElementDecl> implicitMembers = new IntHashMap<ElementDecl>(20);
        // Each substitution-group member is recorded against the head it came from. A second put
        // for the same member returns the earlier head, which shows that two particles can both
        // match that member.
        Iterator<ElementDecl> iterM = map.valueIterator();
        while (iterM.hasNext()) {
            ElementDecl e = iterM.next();
            if (e.isGlobal()) {
                Iterator<ElementDecl> iter2 = e.getSubstitutionGroupMembers().iterator();
                while (iter2.hasNext()) {
                    ElementDecl member = iter2.next();
                    ElementDecl existing = implicitMembers.put(member.getFingerprint(), e);
                    if (existing != null) {
                        String err = "An element " + Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                " appears implicitly in the expansion of more than one particle of the xs:all group, " +
                                "because it is a member of the substitution groups of both element " +
                                Err.wrap(existing.getDisplayName(), Err.ELEMENT) + " and element " +
                                Err.wrap(e.getDisplayName(), Err.ELEMENT) + ". This violates the Unique Particle Attribution constraint.";
                        schemaCompiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }
                }
            }
        }

        if (wildcards != null) {
            // Every pair of wildcards is compared once (j < i); any overlap is an error, because
            // either wildcard could then match the same element.
            for (int i=0; i<wildcards.size(); i++) {
                for (int j=0; j<i; j++) {
                    ElementWildcard vp = wildcards.get(j);
                    if (vp.getWildcard().overlaps(wildcards.get(i).getWildcard())) {
                        String err = "The <xs:all> content model contains two <xs:any> wildcards that overlap each other " +
                                "(there are elements that could match either wildcard). This violates the Unique Particle Attribution Constraint.";
                        schemaCompiler.error(err, this);
                        setValidationStatus(4);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Get the name of the model group as used in schema component designators
     *
     * @return the compositor element name
     */

    public String getCompositorName() {
        return "all";
    }



    /**
     * An xs:all is never simplified, so the first call just shares the content model list itself.
     */
    public List<Particle> getSimplifiedContentModel() {
        if (simplifiedContentModel==null) {
            // no change to contentModel
            this.simplifiedContentModel = contentModel;
        }
        return simplifiedContentModel;
    }

    /**
     * Validate this particle. This performs any additional validation required on the basis of the
     * min occurrence and max occurrence values.
     * @param sc the schema compiler
     */

    public boolean validate(SchemaCompiler sc) throws SchemaException {
        if (!super.validate(sc)) {
            return false;
        }
        elaborate(sc);
        return true;
    }

    /**
     * Elaborate the particle, by transforming any element references into declarations.
     * This must only be invoked once the entire schema has been read.
     * @param sc handle to the schema compiler
     * @throws SchemaException if an error is found
     */

    public void elaborate(SchemaCompiler sc) throws SchemaException {
        // The arrays are laid out with wildcards first and element particles after them. With 2
        // wildcards and 3 elements, wildcards take indexes 0 and 1 and elements take 2, 3 and 4.
        // This layout depends on the wildcards list matching the wildcards in this particle list.
        List<Particle> particles = getListOfParticles(true);

        int len = particles.size();
        minima = new int[len];
        maxima = new int[len];
        nameCode = new int[len];
        // A slot stays at -1 for wildcards, which have no name code.
        Arrays.fill(nameCode, -1);

        // Small groups use the array-backed map and larger ones the hash map; both are sized one
        // larger than the number of particles.
        if (particles.size() < 8) {
            counterMap = new IntToIntArrayMap(particles.size() + 1);
        } else {
            counterMap = new IntToIntHashMap(particles.size() + 1);
        }
        declarationMap = new IntHashMap(particles.size() + 1);
        int wildcardIndex = 0;
        int elementIndex = wildcards == null ? 0 : wildcards.size();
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
                // also add any members of the substitution group
                Set group = decl.getSubstitutionGroupMembers();
                Iterator members = group.iterator();
                while (members.hasNext()) {
                    ElementDecl substituteDecl = (ElementDecl)members.next();
                    int fp = substituteDecl.getFingerprint();
                    counterMap.put(fp, elementIndex);
                    declarationMap.put(fp, substituteDecl);
                }
                elementIndex++;
            } else {          // will be a Wildcard particle
                minima[wildcardIndex] = particle.getMinOccurs();
                maxima[wildcardIndex] = particle.getMaxOccurs();
                wildcardIndex++;
            }
        }
    }

    /**
     * Get the maxOccurs values of the children of the AllModelGroup, indexed in order of the children (see
     * also {@link #getCounterMap()}
     * @return an array indicating the number of times each element can appear in the content. For maximum
     * performance the array is this class's internal data structure, not a copy: it must not be amended.
     */

    public int[] getMaxima() {
        return maxima;
    }

    /**
     * Get the minOccurs values of the children of the AllModelGroup, indexed in order of the children (see
     * also {@link #getCounterMap()}
     * @return an array indicating the minimum number of times each element must appear in the content. For maximum
     * performance the array is this class's internal data structure, not a copy: it must not be amended.
     */

    public int[] getMinima() {
        return minima;
    }

    /**
     * Get the name codes of the elements, indexed in order of the children (see
     * also {@link #getCounterMap()}
     * @return an array of name codes. For maximum
     * performance the array is this class's internal data structure, not a copy: it must not be amended.
     */

    public int[] getNameCodes() {
        return nameCode;
    }

    /**
     * Get a map giving for each element appearing in the body of the AllModelGroup, an integer index which can
     * be used to locate relevant information about that element in arrays returned by the methods
     * {@link #getMaxima()}, {@link #getMinima()}, and {@link #getNameCodes()}.
     * @return a map from integer fingerprint to integer index
     */

    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    /**
     * Get a map from element fingerprint to the element declaration for that element. This information
     * is also retrievable from the individual Particle objects, but it is most efficient to maintain it
     * as a HashMap at validation time.
     * @return the map from element fingerprint to declaration
     */

    public IntHashMap getDeclarationMap() {
        return declarationMap;
    }

    /**
     * Get a list of wildcard particles in this model group
     * @return the wildcard particles, as a (possibly empty) list
     */

    public List<ElementWildcard> getWildcards() {
        return wildcards == null ? Collections.EMPTY_LIST : wildcards;
    }

    // code for checking derivation


    /**
     * Test whether this derived complex type is derived validly
     * from its base type according to the "Derivation Valid (Restriction Particle)" rule.
     *
     * @param base                 the base type in the derivation
     * @param sub                  the derived type
     * @return null if the derivation is valid; otherwise a string explaining why it isn't
     * @throws SchemaException if the extended particle of the derived type cannot be constructed
     */

    protected static String allSubsumes(UserComplexType base, ComplexType sub, SchemaCompiler schemaCompiler) throws SchemaException {
        // Only a UserComplexType can have an extended particle to compare against the base xs:all;
        // any other derived type is reported as invalid.
        ModelGroupParticle all = base.getAllCompositor();
        if (sub instanceof UserComplexType) {
            Particle subp = ((UserComplexType)sub).makeExtendedParticle(schemaCompiler);
            return subsumesParticle(all, subp, schemaCompiler);
        } else {
            return "Type " + sub.getDescription() + " is not a valid restriction of a type defined using <xs:all>";
        }
    }

    /**
     * Test whether a particle is a valid restriction of this all model
     * group
     * @param all the all model group base particle
     * @param subp  the subclass particle
     * @return null if the subclass is valid; otherwise a string explaining why it isn't
     */

    private static String subsumesParticle(ModelGroupParticle all, Particle subp, SchemaCompiler schemaCompiler) {

        // Single-child groups that occur exactly once are unwrapped, so a sequence holding one
        // choice is checked as that choice.
        while (subp instanceof ModelGroupParticle &&
                subp.getMinOccurs() == 1 &&
                subp.getMaxOccurs() == 1 &&
                ((ModelGroupParticle)subp).getGroup().getSimplifiedContentModel().size() == 1) {
            subp = ((ModelGroupParticle)subp).getGroup().getListOfParticles(true).get(0);
        }

        // A lone element or wildcard is wrapped in a one-item sequence so that it goes through the
        // same check as a whole sequence.
        if (subp instanceof ElementParticle || subp instanceof ElementWildcard) {
            // An element particle or wildcard particle on the right hand side is treated
            // as a sequence containing just that particle.
            ModelGroup group = new SequenceModelGroup();
            group.addParticle(subp);
            return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(group, schemaCompiler);
        }

        if (subp instanceof ModelGroupParticle) {
            ModelGroup subg = ((ModelGroupParticle)subp).getGroup();

            // First check the cardinality of the ModelGroup

            if (all.getMinOccurs() > subp.getMinOccurs()) {
                return "The derived type has a lower minOccurs (" + subp.getMinOccurs() +
                        ") than the base type (" + all.getMinOccurs() + ')';
            }
            // A maxOccurs of -1 means unbounded, so the upper-bound check is made only when the
            // base has a finite limit.
            if (all.getMaxOccurs() > 0) {
                if (subp.getMaxOccurs() == -1 || all.getMaxOccurs() < subp.getMaxOccurs()) {
                    return "The derived type has a greater maxOccurs (" + subp.getMaxOccurs() +
                            ") than the base type (" + all.getMaxOccurs() + ')';
                }
            }

            if (subg instanceof AllModelGroup || subg instanceof SequenceModelGroup) {
                return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(subg, schemaCompiler);

            } else if (subg instanceof ChoiceModelGroup) {

                ChoiceModelGroup choice = (ChoiceModelGroup)subg;
                int branchNr = 1;
                // Every branch of a choice must on its own be a valid restriction of the base.
                // Branches are numbered from 1 in the message.
                for (Iterator branches = choice.iterateParticles(); branches.hasNext(); ) {
                    Particle branch = (Particle)branches.next();
                    String result = subsumesParticle(all, branch, schemaCompiler);
                    if (result != null) {
                        return (branchNr == 1 ? "The first branch" : ("Branch " + branchNr)) +
                        " of the choice is not a valid restriction of the content model of the base type. " + result;
                    }
                    branchNr++;
                }
                return null;    // ok so far - everything checks out

            } else {
                throw new AssertionError("Unknown class of ModelGroup " + subg.getClass().getName());
            }
        } else {
            throw new AssertionError("Unknown class of particle " + subp.getClass().getName());
        }
    }

    /**
     * Test if an AllModelGroup or SequenceModelGroup (the model group particle on the right hand side of the derivation)
     * is a valid restriction of the AllModelGroup on the left hand side
     * @param subg the model group on the right hand side
     */

    private String subsumesAllOrSequence(ModelGroup subg, SchemaCompiler schemaCompiler) {

        // All three counter arrays are indexed like minima, which is laid out by elaborate(); this
        // method therefore needs elaborate() to have run first.
        List baseParticles = this.getListOfParticles(true);

        IntHashMap<ElementParticle> baseElements              // the element particles declared on the Base type
                = new IntHashMap(baseParticles.size());
        int[] minCounters =                 // the number of times each element particle allows to occur
                new int[getMinima().length];    // (summed over all the subclass particles that reference it)
        int[] maxCounters =                 // the maximum number of time each element particle allows to occur
                new int[getMinima().length];
        ElementParticle[] baseParticleArray =   // array of element particles, indexed by counter map
                new ElementParticle[getMinima().length];

        {
            /**
             * Build a HashMap containing information about all the element particles in the base type.
             */

            int numberOfBaseElementParticles = 0;

            for (int i=0; i<baseParticles.size(); i++) {
                Particle p = (Particle) baseParticles.get(i);
                if (p instanceof ElementParticle) {
                    numberOfBaseElementParticles++;
                    int fp = p.getFingerprint();
                    baseElements.put(fp, (ElementParticle)p);
                    // Only the particles' own names are stored here. Substitution-group members
                    // map to a counter in counterMap but get no entry in this array.
                    baseParticleArray[counterMap.get(fp)] = (ElementParticle)p;
                    // We don't allow any substitution group members here
                }
            }
        }
        {
            /**
             * Now consider each particle of the derived ModelGroup in turn. In each case, check
             * (a) if it is an element particle, then check it matches an element in the base type
             * (b) if it is a wildcard particle, then check that (taken together) the wildcards in the base type subsume it
             */

            List derivedParticles = subg.getListOfParticles(true);
            for (int i=0; i<derivedParticles.size(); i++) {
                if (derivedParticles.get(i) instanceof ElementParticle) {
                    ElementParticle derivedElement = (ElementParticle)derivedParticles.get(i);

                    int derivedfp = derivedElement.getFingerprint();
                    int counterIndex = counterMap.get(derivedfp);

                    // A missing key returns the map's default value, meaning the base type has no
                    // element of that name.
                    if (counterIndex == (int)counterMap.getDefaultValue()) {
                        String clarkName = schemaCompiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                        return "The derived type allows element " + Err.wrap(clarkName, Err.ELEMENT) +
                                " but the base type does not";
                    }

                    // Minimum and maximum occurrences are summed over all derived particles that
                    // use the same counter. For example, two derived particles with maxOccurs 2
                    // and 3 give 5, which must not exceed the base maxOccurs.
                    minCounters[counterIndex] += derivedElement.getMinOccurs();
                    // An unbounded derived particle is allowed only when the base particle for
                    // that counter is unbounded too.
                    if (derivedElement.getMaxOccurs() == -1) {
                        if (getMaxima()[counterIndex] != -1) {
                            String clarkName = schemaCompiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                            return "The derived type allows unlimited occurrences of element " + Err.wrap(clarkName, Err.ELEMENT) +
                                    " but the base type does not";
                        }
                    } else {
                        maxCounters[counterIndex] += derivedElement.getMaxOccurs();
                        int baseMax = getMaxima()[counterIndex];
                        if (baseMax != -1) {
                            if (maxCounters[counterIndex] > baseMax) {
                                String clarkName = schemaCompiler.getNamePool().getDisplayName(derivedfp);
                                return "The derived type allows more occurrences (" +
                                maxCounters[counterIndex] + ") of element " +
                                Err.wrap(clarkName, Err.ELEMENT) +
                                " than the base type allows (" + baseMax + ')';
                            }
                        }
                    }

                    // we've passed all the cardinality tests, now check the element declarations and types

                    ElementParticle baseParticle = baseParticleArray[counterIndex];
                    // When the derived element is a substitution-group member, the lookup goes
                    // through the head's counter, so its declaration is compared with the head's
                    // declaration.
                    ElementDecl baseElement = baseParticle.getDeclaration();
                    String err = UserComplexType.elementParticleMatches(baseElement, derivedElement.getDeclaration(), schemaCompiler);
                    if (err != null) {
                        return err;
                    }

                    try {
                        // The derived type check is made against the base element's type, using
                        // the block set of that type.
                        derivedElement.getDeclaration().getType().checkTypeDerivationIsOK(baseElement.getType(), baseElement.getType().getBlock());
                    } catch (SchemaException err2) {
                        String clarkName = schemaCompiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                        return "The type of element " + Err.wrap(clarkName, Err.ELEMENT) +
                                " in the derived type is not validly derived from the type of the corresponding element in the base type";
                    }



                } else if (derivedParticles.get(i) instanceof ElementWildcard) {
                    ElementWildcard wp = (ElementWildcard)derivedParticles.get(i);
                    Wildcard w = wp.getWildcard();

                    // Find all the wildcards in the base type that overlap this particular wildcard in the derived type,
                    // and count the number of occurrences allowed in the base type in all cases

                    int counterIndex=0;
                    Wildcard union = null;
                    int unionMax = 0;
                    for (int k=0; k<baseParticles.size(); k++) {
                        if (baseParticles.get(k) instanceof ElementWildcard) {
                            ElementWildcard vp = (ElementWildcard)baseParticles.get(k);
                            Wildcard v = vp.getWildcard();
                            if (v.overlaps(w)) {

                                // union the base type wildcard into the results
                                if (union==null) {
                                    union = v;
                                } else {
                                    union = Wildcard.makeUnion(union, v, schemaCompiler.getNamePool());
                                }
                                if (union.isInexpressible()) {
                                    return "The union of the wildcards in the base type that match a wildcard in the derived type is inexpressible";
                                }
                                // -1 (unbounded) absorbs any further additions; otherwise the
                                // overlapping base maxima are added together.
                                if (vp.getMaxOccurs()==-1 || unionMax==-1) {
                                    unionMax = -1;
                                } else {
                                    unionMax += vp.getMaxOccurs();
                                }
                                minCounters[counterIndex] += wp.getMinOccurs();
                                if (wp.getMaxOccurs() != -1) {
                                    maxCounters[counterIndex] += wp.getMaxOccurs();
                                    int baseMax = vp.getMaxOccurs();
                                    if (baseMax != -1 && maxCounters[counterIndex] > baseMax) {
                                        return "The derived type allows more occurrences (" +
                                                maxCounters[counterIndex] + ") of a wildcard " +
                                                "than the base type allows (" + baseMax + ')';
                                    }
                                }
                                // check that the processContents attribute has the same or stricter value
                                if (v.compareStrength(w) > 0) {
                                    return "A wildcard in the derived type has a less strict processContents than the corresponding wildcard in the base type";
                                }
                            }
                            counterIndex++;
                        }
                    }

                    // Now check the union

                    if (unionMax != -1) {
                        // A unionMax of 0 here means that no base wildcard overlapped the derived
                        // one.
                        if (unionMax == 0) {
                            return "A wildcard in the derived type allows elements that are not permitted by the base type";
                        } else if (wp.getMaxOccurs() == -1) {
                            return "A wildcard in the derived type allows unlimited occurrences, but the base type imposes a limit";
                        } else if (wp.getMaxOccurs() > unionMax) {
                            return "A wildcard in the derived type allows more occurrences (" + wp.getMaxOccurs() +
                            ") than the maximum allowed by the base type (" + unionMax + ')';
                        }
                    }

                    // This check is reached with union still null when every overlapping base
                    // wildcard was unbounded, or when there were none at all.
                    if (!w.isSubset(union, schemaCompiler.getNamePool())) {
                        return "A wildcard in the derived type allows elements that do not match any wildcard in the base type";
                    }
                } else {
                    return "?A type derived by restriction from <xs:all> must only contain element particles and wildcard particles in its content model";
                }
            }
        }

        // Now check that each element particle of the base type occurs in the derived type
        // at least as often as the base type requires

        for (int i=0; i<baseParticles.size(); i++) {
            Particle p = (Particle) baseParticles.get(i);
            if (p instanceof ElementParticle) {
                int counterIndex = counterMap.get(p.getFingerprint());
                if (minCounters[counterIndex] < p.getMinOccurs()) {
                    String clarkName = schemaCompiler.getNamePool().getDisplayName(p.getFingerprint());
                    if (minCounters[counterIndex] == 0) {
                        return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " is mandatory in the base type, but is not permitted in the derived type";
                    } else {
                        return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " allows a smaller number of occurrences (" + minCounters[counterIndex] +
                        ") in the derived type than the minimum required by the base type (" + p.getMinOccurs() + ')';
                    }
                }
            }

        }

        if (wildcards != null) {
            // Wildcard counters come before the element counters, with n as the
            // position in the wildcards list.
            for (int i=0; i<wildcards.size(); i++) {
                int n = i;
                if (minCounters[i] < wildcards.get(n).getMinOccurs()) {
                    if (minCounters[i] == 0) {
                        return "A wildcard is mandatory in the base type, but is not permitted in the derived type";
                    } else {
                        return "A wildcard in the base type allows a smaller number of occurrences (" + minCounters[i] +
                        ") in the derived type than the minimum required by the base type (" + wildcards.get(n).getMinOccurs() + ')';
                    }
                }
            }
        }

        return null; // all tests passed
    }
}
