package com.welromex.schema.fsa;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.SequenceModelGroup;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.expr.sort.IntRangeSet;
import net.sf.saxon.expr.sort.IntSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * The <code>FiniteStateMachine</code> class is used to validate the content of a complex type,
 * Its main attribute is initialState. Once constructed, it is read-only.
 */

public class FiniteStateMachine implements Serializable {

    /**
     * Number of states allocated so far; it is also the next state number to hand out and the
     * count of live slots in the states array.
     */
    private int statesUsed = 0;     // It's a counter
    private AutomatonState initialState;
    /**
     * Indexed by state number. Slots at or beyond statesUsed are unused and may be null.
     */
    private AutomatonState[] states = new AutomatonState[20];  // An array of states
    /**
     * Distinct term/particle symbols seen while building the NFA; determinize iterates over
     * exactly this set, so any edge built without adding its pair here would never appear in the
     * DFA.
     */
    private Set<TermParticlePair> alphabet = new HashSet<TermParticlePair>(20);
    private Wildcard openContentWildcard = null;
    private boolean openContentInterleaved = false;
    private UserComplexType complexType;

    /**
     * Create a finite state machine
     * @param type The UserComplexType whose content model this state machine implements. (May be null.)
     * @param determinized true if the state machine is a determinized (DFA) rather than nondeterministic
     * (NFA) machine. Although one might think that DFAs are more efficient, they can occupy
     * exponentially more space.
     */

    public FiniteStateMachine(UserComplexType type, boolean determinized) {
        // The constructor creates the initial state, which takes state number 0 through
        // allocateStateNumber if the state constructor registers itself.
        complexType = type;
        if (determinized) {
            initialState = new DeterminizedState(this);
        } else {
            initialState = new NonDeterminizedState(this);
        }
    }

    /**
     * Appends the state and gives it the next sequential number. The array doubles when full, so
     * with 20 slots the 21st state grows it to 40.
     */
    public void allocateStateNumber(AutomatonState state) {
        // The test is statesUsed >= states.length. Doubling statesUsed assumes it is at least 1
        // here, which holds because growth only happens once the array is full.
        if (statesUsed > states.length - 1) {
            AutomatonState[] newStates = new AutomatonState[statesUsed * 2];
            System.arraycopy(states, 0, newStates, 0, statesUsed);
            states = newStates;
        }
        states[statesUsed] = state;
        state.stateNumber = statesUsed++;
    }

    public int getNumberOfStates() {
        return statesUsed;
    }

    public AutomatonState getInitialState() {
        return initialState;
    }

    public void setInitialState(AutomatonState initialState) {
        this.initialState = initialState;
    }

    /**
     * The <code>getState</code> method is used to retrieve a particular <code>State</code>
     * in the state machine
     *
     * @param number an <code>int</code> value which is the number allocated to the state.
     * @return an <code>AutomatonState</code> value (either a
     * <code>DeterminizedState</code> or a <code>NonDeterminizedState</code>).
     */

    public AutomatonState getState(final int number) {
        // No bounds check against statesUsed; numbers at or beyond it return null or throw
        // ArrayIndexOutOfBoundsException.
        return states[number];
    }

    /**
     * Set any open content wildcard that applies to this finite state machine (corresponds to the
     * content model of a type defined by an &lt;xs:openContent&gt; declaration).
     * @param wildcard the open content wildcard, or null if there is none
     * @param interleaved true if open content may be interleaved with explicit content, false if it
     * must follow it.
     */

    public void setOpenContentWildcard(Wildcard wildcard, boolean interleaved) {
        openContentWildcard = wildcard;
        openContentInterleaved = interleaved;
    }

    /**
     * The <code>compileParticle</code> method is used to construct a NDFA for a particular
     * particle within a regular expression. The precise part of the automaton to be constructed is
     * denoted by the nextState value.
     *
     * @param compiler     the schema compiler
     * @param particle     a <code>Particle</code> value that identifies some portion of the
     *                     grammar.
     * @param nextState    the state that follows the automaton built for this particle
     * @param subjectType  the UserComplexType whose content model is being compiled
     * @param machine      the finite state machine being constructed
     * @return the start state of the partial automaton constructed from this particle.
     * @throws SchemaException if the particle contains references to components that
     *                         cannot be found or that are in error.
     */

    public static NonDeterminizedState compileParticle(final SchemaCompiler compiler,
                                                       final Particle particle,
                                                       final NonDeterminizedState nextState,
                                                       final UserComplexType subjectType,
                                                       final FiniteStateMachine machine)
            throws SchemaException, UnresolvedReferenceException {
        // The automaton is built backwards: n starts at the state that follows this particle, and
        // each copy built is placed in front of the previous one.
        NonDeterminizedState
                n = nextState,           // This is the last state that we have processed
                b;
        int max = particle.getMaxOccurs();
        int min = particle.getMinOccurs();
        NonDeterminizedState t;
        Edge leavingEdge;
        int i;

        // Treat elements with maxoccurs>1 using a counting state

        if ((particle.getTerm() instanceof ElementDecl || particle.getTerm() instanceof Wildcard) &&
                (min > 1 || max > 1) &&
                (min == max || !particle.isVulnerable())) {
            // the particle cannot be repeated to the right, and can only be repeated
            // to the left when matching a wildcard. (In other cases, the structure of the automaton
            // provides for repeating, so these exclusion rules are to improve the
            // determinizability of the automaton)
            t = new NonDeterminizedState(machine);    // This is the state reopening the loop

            // Processing the actual element/particle/term with the counting state

            compileCountingTerm(particle, t, min, max, subjectType, compiler, machine);

            // With a fixed count the counting state may leave only through the max-occurs edge,
            // whose pseudo-term is added to the alphabet so determinize also carries that edge.
            if (min == max) {
                // all else follows
                leavingEdge = new Edge();
                leavingEdge.setTerm(Edge.MaxOccursTerm.getInstance());
                leavingEdge.setTargetState(n);
                t.setMaxTransition(leavingEdge);
                // The counting state is final exactly when its successor is, so content may end
                // once the count is reached.
                t.setFinalState(n.isFinalState());
                machine.alphabet.add(new TermParticlePair(Edge.MaxOccursTerm.getInstance(), Edge.MAX_OCCURS_PARTICLE));
            } else {
                // With a range of counts, the loop may be left freely by a lambda transition; the
                // counting state's limits decide whether leaving is valid.
                t.addLambdaTransition(n);
            }

            // One copy of the term leads into the counting state, and the counting state's own
            // edges, built above, let the term repeat.
            NonDeterminizedState start = compileTerm(compiler, particle, t, subjectType, machine);
            if (min == 0) {
                // the whole loop may be skipped
                start.addLambdaTransition(n);
            }
            // The entry state of this block becomes the result.
            n = start;

        } else {
            // There is no counting state.

            // Treat (a) unbounded iterations, and
            // (b) counts greater than a threshold

            int[] limits = compiler.getOccurrenceLimits();
            // Counts above the compiler's limits are not expanded into copies. With a maxOccurs
            // limit of 1000, maxOccurs=5000 is treated as unbounded, and minOccurs is capped at
            // its limit.
            if (max > limits[1]) {
                compiler.warning("maxOccurs value of " + max + " treated as unbounded", subjectType);
                max = -1;
            }
            if (min > limits[0]) {
                compiler.warning("minOccurs value of " + min + " treated as " + limits[0], subjectType);
                min = limits[0];
            }

            // max == -1 means unbounded, whether from the schema or from the capping above.
            if (max == -1) {
                // For an unbounded iteration, e.g. element* add an extra lambda transition to loop back
                // to the start of the body
                t = new NonDeterminizedState(machine);
                // b is the body, exiting to the loop-back state t; t returns to b by lambda, and b
                // can skip to n, so zero or more iterations are accepted.
                b = compileTerm(compiler, particle, t, subjectType, machine);
                b.addLambdaTransition(n);
                t.addLambdaTransition(b);
                // This block is then prefixed by the min mandatory copies below.
                n = b;
            } else if (! (particle.getTerm() instanceof AllModelGroup)) {
                // For an iteration of bounded size (N), make N parallel copies of the
                // body of the loop, with transitions to the end state from each of them
                final int size= max-min;
                // Optional copies are chained backwards, and each may exit to nextState. For min=1
                // and max=3 this gives two optional copies, each able to skip to the end.
                for (i=0; i<size; i++) {
                    b = compileTerm(compiler, particle, n, subjectType, machine);
                    // The exit goes to the original nextState, not to n, so that stopping after
                    // any optional copy finishes the whole particle.
                    b.addLambdaTransition(nextState);
                    n = b;
                }
            }

            // Construct the required number of sequential copies of the operand of the loop

            for (i=0; i<min; i++) {
                // Mandatory copies are put in front, so the first min occurrences must match
                // before the optional ones.
                n = compileTerm(compiler, particle, n, subjectType, machine);
            }
        }
        return n;       // return the first state built in the block, used to set the
        // endOfParticle state.
    }


    /**
     * The <code>compileTerm</code> method is used to construct an NDFA for a particular Term within a particular
     * Particle. The automaton will include a path (or paths) to the next state, which has been constructed previously.
     *
     * @param particle  a <code>Particle</code> value which identifies the Particle (and thus the Term) which is to be
     *                  compiled into an Automaton.
     * @param nextState the state, constructed previously, to which the states built here are
     *                  attached.
     * @param subjectType  the UserComplexType whose content model is being compiled
     * @return the start state of the automaton constructed for the term
     * @throws SchemaException if there is an error in the structure of the schema
     */
    private static NonDeterminizedState compileTerm(SchemaCompiler compiler,
                                                    Particle particle,
                                                    NonDeterminizedState nextState,
                                                    UserComplexType subjectType,
                                                    FiniteStateMachine machine)
            throws SchemaException, UnresolvedReferenceException {
        Term term = particle.getTerm();

        if (term instanceof Wildcard) {
            // Every edge symbol is recorded in the alphabet so determinize can follow it.
            machine.alphabet.add(new TermParticlePair(term, particle));
            NonDeterminizedState b = new NonDeterminizedState(machine);    // the current state being constructed
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setParticle(particle);
            edge.setTargetState(nextState);
            b.addWildcardTransition(compiler, edge);
            return b;

        } else if (term instanceof ElementDecl) {
            machine.alphabet.add(new TermParticlePair(term, particle));
            NonDeterminizedState b = new NonDeterminizedState(machine);    // the current state being constructed
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setParticle(particle);
            edge.setTargetState(nextState);
            // The declared element gets its own edge first; substitution-group members below get
            // parallel edges to the same target.
            b.addSpecificTransition(edge, compiler);
            /*
                If the element has a substitution group, identify the members of
                the substitution group and add delta transitions for them.
            */

            int fp = ((ElementDecl)term).getFingerprint();
            Iterator iter = ((ElementDecl)term).iterateSubstitutionGroup();
            while (iter.hasNext()) {
                ElementDecl elem = (ElementDecl)iter.next();
                // The substitution-group iteration can include the head element itself; comparing
                // fingerprints skips it so its edge is not duplicated.
                if (elem.getFingerprint() != fp) {
                    edge = new Edge();
                    edge.setTerm(elem);
                    machine.alphabet.add(new TermParticlePair(elem, particle));
                    edge.setParticle(particle);
                    edge.setTargetState(nextState);
                    b.addSpecificTransition(edge, compiler);
                }
                // Every member, the head included, is told that this complex type uses it.
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
            return b;

        } else if (term instanceof ChoiceModelGroup ||
                term instanceof AllModelGroup) {
            // A choice, or an all group treated the same way, is one entry state with a lambda
            // transition to each alternative, all ending at nextState.
            NonDeterminizedState b = new NonDeterminizedState(machine);    // the current state being constructed
            NonDeterminizedState c;                        // state used to construct a component
            Iterator parts = ((ModelGroup)term).iterateParticles();
            while (parts.hasNext()) {
                c = compileParticle(compiler, (Particle)parts.next(), nextState, subjectType, machine);
                // do an epsilon transition to the start of the new particle
                b.addLambdaTransition(c);
            }
            return b;

        } else if (term instanceof SequenceModelGroup ||
                term instanceof ModelGroupDefinition) {
            NonDeterminizedState n = nextState;

            // We need to construct the automaton backwards, so reverse the particles in the sequence
            Iterator parts = ((ModelGroup)term).iterateParticles();
            List particleList = new ArrayList(10);
            while (parts.hasNext()) {
                // Inserting each particle at index 0 reverses the list, so the last particle is
                // compiled first, against nextState.
                particleList.add(0, parts.next());    // effectively fill the collection in reverse order
            }

            parts = particleList.iterator();
            while (parts.hasNext()) {
                n = compileParticle(compiler, (Particle)parts.next(), n, subjectType, machine);
            }
            // return the last state created, which is the first in the sequence.
            return n;

        } else {
            // Only wildcards, element declarations and the four model-group kinds are handled; any
            // other term fails at once.
            throw new IllegalStateException("Unknown type of term " + term.getClass());
        }
    }

    /**
     * The <code>compileCountingTerm</code> method is used to construct the state that will form
     * the head of a loop, used to count iterations within the loop.
     *
     * @param particle       a <code>Particle</code> value
     * @param countingState  the state that counts the iterations
     * @param min            an <code>int</code> value
     * @param max            an <code>int</code> value
     * @param subjectType  the UserComplexType whose content model is being compiled
     * @param compiler       a <code>SchemaCompiler</code> value
     * @throws SchemaException if there is any inconsistency in the schema
     */
    private static void compileCountingTerm(Particle particle,
                                            NonDeterminizedState countingState, int min, int max, UserComplexType subjectType,
                                            SchemaCompiler compiler,
                                            FiniteStateMachine machine)
            throws SchemaException, UnresolvedReferenceException {
        Term term = particle.getTerm();
        // The same term/particle pair is used both for this self-loop and for the entry copy built
        // by compileCountingTerm's caller.
        machine.alphabet.add(new TermParticlePair(term, particle));

        Edge edge = new Edge();

        edge.setTerm(term);
        edge.setParticle(particle);
        // The edge loops back to the counting state itself, so each match counts one more
        // occurrence against the limits set next.
        edge.setTargetState(countingState);

        countingState.setLimits(min, max);

        if (term instanceof ElementDecl) {
            countingState.addSpecificTransition(edge, compiler);

            /*
                If the element has a substitution group, identify the members of
                the substitution group and add counting transitions for them.
            */
            int fp = ((ElementDecl)term).getFingerprint();
            Iterator iter = ((ElementDecl)term).iterateSubstitutionGroup();
            while (iter.hasNext()) {
                ElementDecl elem = (ElementDecl)iter.next();
                if (elem.getFingerprint() != fp) {
                    machine.alphabet.add(new TermParticlePair(elem, particle));
                    edge = new Edge();
                    edge.setParticle(particle);
                    edge.setTerm(elem);
                    edge.setTargetState(countingState);
                    countingState.addSpecificTransition(edge, compiler);
                }
                elem.registerComplexTypeUsingThisElement(subjectType);
            }

        } else { // must be a wildcard
            // Any term that is not an ElementDecl reaches here; the caller sends only element
            // declarations and wildcards.
            countingState.addWildcardTransition(compiler, edge);

        }
    }

    /**
     * The <code>display</code> method is used to display the automaton
     *
     * @param err a <code>PrintStream</code> value
     */
    public void display(PrintStream err) {
        err.println("Initial state: " + initialState.stateNumber);
        // States are listed from the highest number down.
        for (int i = statesUsed - 1; i >= 0; i--) {
            states[i].displayState(err);
        }
    }

    /**
     * Check that one finite state machine (representing the content model of a
     * base complex type) subsumes another (representing the content model
     * of a type derived from it by restriction)
     *
     * @param base     the base type
     * @param sub      the restricted type
     * @param compiler Contains the namepool
     * @return null if OK, else a reason
     */

    public static String subsumesMachine(FiniteStateMachine base,
                                         FiniteStateMachine sub, SchemaCompiler compiler) {
        // Pairs of (base state, derived state) visited in step; the derived machine is explored,
        // and each of its edges must be matched by the base machine.
        List<State[]> unprocessed = new ArrayList<State[]>(30);
        List<State[]> processed = new ArrayList<State[]>(30);
        // Accumulate the set of final states in the derived automaton. This set can
        // include states that have zero maxOccurs.
        Set<State> finalDerivedStates = new HashSet<State>(30);

        // An empty derived content model must also be empty-valid in the base.
        if (sub.initialState.isFinalState() && sub.initialState.getMinOccurs() <= 0) {
            finalDerivedStates.add(sub.initialState);
            if (!(base.initialState.isFinalState() && base.initialState.getMinOccurs() <= 0)) {
                return "The derived type permits empty content, but the base type does not";
            }
        }

        State[] initialPair = new State[]{
                base.getInitialState(),
                sub.getInitialState()
        };
        unprocessed.add(initialPair);

        while (!unprocessed.isEmpty()) {
            State[] p = unprocessed.get(0);
            State baseState = p[0];
            State derivedState = p[1];
            Iterator<Edge> derivedEdges = derivedState.getEdges();
            while (derivedEdges.hasNext()) {
                Edge derivedEdge = derivedEdges.next();

                State newDerivedState;
                try {
                    newDerivedState = derivedEdge.makeTransition(derivedState);
                } catch (ValidationException e) {
                    // A transition taken from the derived machine's own edges is assumed never to
                    // fail.
                    throw new AssertionError("Invalid derived transition");
                }

                if (newDerivedState.isFinalState()) {
                    finalDerivedStates.add(newDerivedState);
                }

                Edge baseEdge = null;

                if (derivedEdge.getTerm() instanceof ElementDecl) {
                    baseEdge = baseState.getTransition(((ElementDecl)derivedEdge.getTerm()).getFingerprint(), base.complexType);
                    // "No match" and "Not final" are sentinel strings: a missing base edge is
                    // reported as no match, and the other results of matches are told apart by
                    // string equality.
                    String s = "No match";
                    if (baseEdge != null) {
                        s = baseEdge.matches(derivedEdge, compiler);
                    }
                    if (s != null) {
                        if (s.equals("No match")) {
                            return "Restricted type allows element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " where the base type does not";
                        } else if (s.equals("Not final")) {
                            return "Restricted type allows the content to finish after element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " where the base type does not";
                        } else {
                            return "Definition of element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " differs between the restricted type and the base type. " + s;
                        }
                    }
                } else {
                    // Wildcard edges must be covered by at least one base wildcard edge. If none
                    // covers it, s holds the last mismatch reason, or null if the base has no
                    // wildcard edges.
                    Edge[] baseEdges = baseState.getWildcardEdges();
                    boolean foundWildcard = false;
                    String s = null;
                    for (Edge baseEdge1 : baseEdges) {
                        baseEdge = baseEdge1;
                        s = baseEdge.matches(derivedEdge, compiler);
                        if (s == null) {
                            foundWildcard = true;
                            break;
                        }
                    }
                    if (!foundWildcard) {
                        return "Restricted type allows xs:any content that is not " +
                                "allowed by the base type. " + s;
                    }
                }

                // check whether the derived pair exists in the unprocessed set
                // or the processed set. If not, add it to the unprocessed set.

                State[] end;
                // baseEdge is the edge that matched above, so taking it follows the base machine
                // in step. A ValidationException here means the base occurrence counter would
                // overflow.
                try {
                    end = new State[]{
                            baseEdge.makeTransition(baseState),
                            newDerivedState
                    };
                } catch (ValidationException e) {
                    return "Occurrence limits on restricted type exceed those on base type";
                }
                boolean foundExistingPair = false;
                // Pairs are found with a linear search, comparing by State.equals, so the work
                // grows with the square of the number of pairs.
                for (int i = 0; i < unprocessed.size(); i++) {
                    State[] s = unprocessed.get(i);
                    if (s[0].equals(end[0]) && s[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }
                for (int i = 0; i < processed.size(); i++) {
                    State[] s = processed.get(i);
                    if (s[0].equals(end[0]) && s[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }
                if (!foundExistingPair) {
                    unprocessed.add(end);
                }
            }
            // Pairs are removed from the front only after all their edges are handled, so pairs
            // added meanwhile wait at the back, giving breadth-first order.
            unprocessed.remove(0);
            processed.add(p);
        }

        // check now that those configurations where we could end are OK

        Iterator endStatesIter = finalDerivedStates.iterator();
        Iterator processedPairIterator;
        while (endStatesIter.hasNext()) {
            State e = (State)endStatesIter.next();
            processedPairIterator = processed.iterator();
            boolean unfound = false;
            while (processedPairIterator.hasNext()) {
                State[] pair = (State[])processedPairIterator.next();
                // Every derived final state must pair only with final base states. One reachable
                // pairing with a non-final base state fails.
                if (pair[1].equals(e) && !pair[0].isFinalState()) {
                    unfound = true;
                    break;
                }
            }
            if (unfound) {
                return "Restricted type allows a final state that is not allowed by the base type";
            }
        }
        return null;
    }

    /**
     * Construct a deterministic finite state machine (equivalent to the supplied automaton,
     * but potentially with a different number of states)
     *
     * @param compiler The schema compiler
     * @param nfsa     The non-deterministic finite state machine
     * @return the deterministic finite state machine
     * @throws SchemaException if there is a schema validation error
     */

    public static FiniteStateMachine determinize(SchemaCompiler compiler, FiniteStateMachine nfsa) throws SchemaException {

        FiniteStateMachine dfsa = new FiniteStateMachine(nfsa.complexType, true);
        // The open content settings are copied so the DFA validates the same content as the NFA.
        dfsa.setOpenContentWildcard(nfsa.openContentWildcard, nfsa.openContentInterleaved);

        Set<DeterminizedState> unmarkedStatesOfD = new HashSet<DeterminizedState>(20);
        // DFA states are keyed by the set of NFA state numbers they stand for, which is the subset
        // construction.
        Map<IntSet, DeterminizedState> statesOfD = new HashMap<IntSet, DeterminizedState>(20);

        // Create the initial DFA state from the start state of the original NFA

        DeterminizedState initialD = (DeterminizedState)dfsa.getInitialState();
        initialD.setProvenance(lambdaClosure(new MonoIterator(nfsa.getInitialState())));
        initialD.setFinalState(containsFinalState(nfsa, initialD.getProvenance()));
        // The initial DFA state takes its limits from the NFA start state, not from
        // getOccurrenceLimits.
        initialD.setLimits(nfsa.getInitialState().getMinOccurs(), nfsa.getInitialState().getMaxOccurs());
        unmarkedStatesOfD.add(initialD);
        statesOfD.put(initialD.getProvenance(), initialD);

        // Main loop: repeat until all states of DFA are marked

        while (!unmarkedStatesOfD.isEmpty()) {

            // select an unmarked state x

            DeterminizedState x = unmarkedStatesOfD.iterator().next();
            // The state is marked by removing it; it is never re-added, because statesOfD prevents
            // a second DFA state for the same key.
            unmarkedStatesOfD.remove(x);

            Iterator<TermParticlePair> ie = nfsa.alphabet.iterator();

            // Loop over all characters in the alphabet

            while (ie.hasNext()) {
                TermParticlePair pair = ie.next();
                Particle particle = pair.particle;
                Term term = pair.term;

                // compute T = the set containing all D-states reachable from x under the current character

                Set<AutomatonState> T = x.reachableStates(pair, nfsa);
                if (!T.isEmpty()) {

                    // The closure of the reached states is the key, so two symbols reaching the
                    // same NFA set share one DFA state.
                    IntSet key = lambdaClosure(T.iterator());
                    DeterminizedState dy = statesOfD.get(key);
                    if (dy == null) {
                        dy = new DeterminizedState(dfsa);
                        dy.setProvenance(key);
                        dy.setFinalState(containsFinalState(nfsa, key));
                        // Only the first counting NFA state in the set supplies the limits; the
                        // others are ignored.
                        int[] limits = getOccurrenceLimits(nfsa, key);
                        dy.setLimits(limits[0], limits[1]);
                        unmarkedStatesOfD.add(dy);
                        statesOfD.put(key, dy);
                    }

                    // Add an edge leading to this state from x

                    x.addEdge(compiler, term, particle, dy);
                }
            }
        }

        // clear the temporary memory used for the provenance of each state

        for (int i = dfsa.getNumberOfStates() - 1; i >= 0; i--) {
            ((DeterminizedState)dfsa.getState(i)).setProvenance(null);
        }
        return dfsa;
    }


    private static boolean containsFinalState(FiniteStateMachine machine, IntSet states) {
        for (IntIterator i = states.iterator(); i.hasNext();) {
            int state = i.next();
            // Conditional finality is used so that a counting state whose minimum is not yet
            // reached can still mark the subset as possibly final.
            if (machine.getState(state).isConditionallyFinalState()) {
                return true;
            }
        }
        return false;
    }

    private static int[] getOccurrenceLimits(FiniteStateMachine machine, IntSet states) {
        for (IntIterator i = states.iterator(); i.hasNext();) {
            int state = i.next();
            AutomatonState aState = machine.getState(state);
            // A minOccurs of -1 marks a non-counting state. The first counting state in ascending
            // number order wins, and {-1,-1} means none was found.
            if (aState.getMinOccurs() != -1) return new int[]{aState.getMinOccurs(), aState.getMaxOccurs()};
        }
        return new int[]{-1, -1};
    }

    /**
     * Get the open content wildcard applying to the content model represented by
     * this finite state automaton.
     *
     * @return the applicable Wildcard, or null if there is none.
     */

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    /**
     * Determine whether open content may be interleaved with explicit content,
     * in the case mixed open content is permitted.
     * @return true if blocks of explicit content may be interleaved with blocks of open
     * content from the xs:any wildcard; false if this combination is not allowed. This method
     * is meaningful only when {@link #getOpenContentWildcard} returns a non-null value.
     */

    public boolean isOpenContentInterleaved() {
        return openContentInterleaved;
    }

    /**
     * The <code>lambdaClosure</code> method is used to produce the epsilon closures of a collection
     * of states.
     *
     * @param T_iter an <code>Iterator</code> over a collection of <code>AutomatonState</code>s
     * @return the collection of states joined by epsilon-transitions to the given states.
     */

    private static IntSet lambdaClosure(Iterator<AutomatonState> T_iter) {
        Stack<AutomatonState> stack = new Stack<AutomatonState>();
        IntRangeSet result = new IntRangeSet();

        while (T_iter.hasNext()) {
            // Every state passed in must be a NonDeterminizedState, or the cast throws
            // ClassCastException.
            NonDeterminizedState state = (NonDeterminizedState)T_iter.next();
            result.add(state.stateNumber);
            stack.push(state);
        }

        while (!stack.isEmpty()) {
            NonDeterminizedState s = (NonDeterminizedState)stack.pop();
            if (s.getLambdaTransitions() != null) {
                Iterator<AutomatonState> is = s.getLambdaTransitions().iterator();
                while (is.hasNext()) {
                    AutomatonState t = is.next();
                    // add returns true only for new members, so every state is pushed at most once
                    // and lambda cycles, such as those from unbounded loops, end.
                    if (result.add(t.stateNumber)) {
                        stack.push(t);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Create a representation of this finite state machine in a form that can be serialized
     * to an external schema model
     *
     * @throws XPathException in the event of any problem (since the serializer throws these)
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("finiteStateMachine");
        // The initial state is written by number, so that state numbers stay stable between
        // serialization and the states written next.
        serializer.emitAttribute("initialState", initialState.getStateNumber() + "");
        for (int s = 0; s < statesUsed; s++) {
            states[s].serialize(serializer);
        }
        serializer.endElement();
    }

    /**
     * Objects of this class represent a term/particle pair used
     * as the alphabet symbol for the transitions of the finite state
     * machine.
     */

    protected static class TermParticlePair {
        public Term term;
        public Particle particle;

        public TermParticlePair(Term t, Particle p) {
            this.term = t;
            this.particle = p;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by identity of term and particle, so equal-looking terms from different
            // particles are separate alphabet symbols.
            return (obj instanceof TermParticlePair &&
                    this.term == ((TermParticlePair)obj).term &&
                    this.particle == ((TermParticlePair)obj).particle);
        }

        @Override
        public int hashCode() {
            return term.hashCode() ^ particle.hashCode();
        }

    }

}
