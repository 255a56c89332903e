package com.welromex.fsa;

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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntRangeSet;
import net.sf.saxon.sort.IntSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * Representation of an Finite State Machine (FSA).
 */
public class FiniteStateMachine implements Serializable {

    /**
     * Count of states numbered so far; also the next number to hand out and the number of live
     * slots at the front of states.
     */
    private int statesUsed = 0;
    private AutomatonState initialState;
    private AutomatonState[] states;

    // the alphabet of the FSA, representing all the components (element declarations
    // and wildcards) used in the contentModelGroup.
    private Set alphabet;
    // If the content model contains an open content wildcard, this is a copy of it
    private Wildcard openContentWildcard;
    // If the content model contains an open content wildcard, this is true if open
    // content is interleaved, false if it is suffixed
    private boolean openContentInterleaved;

    /**
     * private initialization
     */
    {
        // Initial capacity of 20; allocateStateNumber doubles the array when it fills, so there is
        // no upper limit.
        states = new AutomatonState[20];
        alphabet = new HashSet(20);
        openContentWildcard = null;
        openContentInterleaved = false;
    }

    /**
     * Create a finite state machine.
     * @param determinized true if the resulting machine must be deterministic
     */

    public FiniteStateMachine(boolean determinized) {
        // The initial state is created here, so it takes state number 0 when its constructor calls
        // allocateStateNumber.
        if (determinized) {
            initialState = new DeterminizedState(this);
        } else {
            initialState = new NonDeterminizedState(this);
        }
    }

    /**
     * Allocate the next available state number to a state
     *
     * @param state the state to number
     */

    public void allocateStateNumber(AutomatonState state) {
        // Grow once every slot is used. Doubling from statesUsed (20 -> 40 -> 80) is never zero,
        // because this branch is reached only after 20 states exist.
        if (statesUsed > states.length - 1) {
            AutomatonState[] newStates = new AutomatonState[statesUsed * 2];
            System.arraycopy(states, 0, newStates, 0, statesUsed);
            states = newStates;
        }
        states[statesUsed] = state;
        // The number is the index into states, so getState(n) returns the state numbered n.
        state.stateNumber = statesUsed++;
    }

    /**
     * Get the number of states in the FSM
     *
     * @return the number of states in the FSM
     */

    public int getNumberOfStates() {
        return statesUsed;
    }

    /**
     * Get the initial state of the FSM
     *
     * @return the initial state
     */

    public AutomatonState getInitialState() {
        return initialState;
    }

    /**
     * Set the initial state of an FSM
     *
     * @param initialState the new initial state.
     */

    public void setInitialState(AutomatonState initialState) {
        this.initialState = initialState;
    }

    /**
     * Get the state with a given state number
     * @param number the state number
     * @return the state
     */

    public AutomatonState getState(int number) {
        // No range check: a number at or beyond statesUsed gives null or
        // ArrayIndexOutOfBoundsException.
        return states[number];
    }

    /**
     * Define an open content wildcard
     *
     * @param wildcard the wildcard that defines allowable elements in the open content model
     * @param interleaved true if the open content model is interleaved, false if it is suffixed
     */

    public void setOpenContentWildcard(Wildcard wildcard, boolean interleaved) {
        this.openContentWildcard = wildcard;
        this.openContentInterleaved = interleaved;
    }

    /**
     * Compile a particle into the current state
     * @param compiler the schema compiler
     * @param particle the particle to compile
     * @param endState the state after the end of this particle
     * @param subjectType the complex type that contains the particle being compiled
     * @param machine the finite state machine being constructed
     * @return the initial state for the thing being compiled
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     */


    public static NonDeterminizedState compileParticle(SchemaCompiler compiler, Particle particle, NonDeterminizedState endState,
                                          UserComplexType subjectType, FiniteStateMachine machine)
            throws SchemaException, UnresolvedReferenceException {

        // Compilation runs backwards. Each step builds the states that come before n and returns
        // the new entry state, so endState is reached last.
        NonDeterminizedState n = endState;

        int max = particle.getMaxOccurs();
        int min = particle.getMinOccurs();

        // An element or wildcard that may occur more than once is compiled to a single
        // counting state, rather than one state per occurrence, unless the particle is
        // vulnerable and its bounds differ

        if ((particle.getTerm() instanceof ElementDecl ||
                particle.getTerm() instanceof Wildcard) &&
                (min > 1 || max > 1) &&
                (min == max || !particle.isVulnerable())) {

            // The counting state loops on the term itself, and setLimits records min and max. An
            // occurrence count of, say, 3..7 therefore needs one state instead of seven copies.
            NonDeterminizedState t = new NonDeterminizedState(machine);
            compileCountingTerm(particle.getTerm(), t, min, max, subjectType, compiler, machine);

            // With fixed bounds the state is left only through the max-occurs edge, which is taken
            // once the count reaches max. With differing bounds a lambda exit lets the content
            // stop at any count, and the limits decide whether that count is allowed.
            if (min == max) {
                Edge leavingEdge = new Edge();
                leavingEdge.setTerm(Edge.MaxOccursTerm.getInstance());
                leavingEdge.setTargetState(n);
                t.setMaxTransition(leavingEdge);
                t.setFinalState(n.isFinalState());
                // The max-occurs pseudo-term goes into the alphabet so that determinize also
                // builds transitions on it.
                machine.alphabet.add(Edge.MaxOccursTerm.getInstance());
            } else {
                t.addLambdaTransition(n);
            }

            // now we compile the base term to the available nodes

            NonDeterminizedState start = compileTerm(
                    compiler, particle.getTerm(), t, subjectType, machine);
            // With minOccurs 0 the whole particle can be skipped by going straight to the
            // following state.
            if (min==0) {
                start.addLambdaTransition(n);
            }
            return start;
        } else {

            // limits[0] caps minOccurs and limits[1] caps maxOccurs. Larger values are
            // approximated here so the number of expanded copies stays bounded.
            int[] limits = compiler.getOccurrenceLimits();

            if (max > limits[1]) {
                compiler.warning("maxOccurs value of " + max + " treated as unbounded", subjectType);
                max = Particle.UNBOUNDED;
            }
            if (min > limits[0]) {
                compiler.warning("minOccurs value of " + min + " treated as " + limits[0], subjectType);
                min = limits[0];
            }

            // Unbounded occurrence is a loop back to the term's start, not expanded copies. The
            // min mandatory copies are still placed before it below.
            if (max == Particle.UNBOUNDED) {
                // compile the term once, with a loop back to its start
                NonDeterminizedState t = new NonDeterminizedState(machine);
                NonDeterminizedState b = compileTerm(
                        compiler, particle.getTerm(), t, subjectType, machine);

                // the term may be skipped, and after each occurrence we loop back to the start
                b.addLambdaTransition(n);
                t.addLambdaTransition(b);
                n = b;
            } else {
                // For an all group only the min mandatory copies are expanded; no optional copies
                // are added.
                if (!(particle.getTerm() instanceof AllModelGroup)) {
                    // compile the optional part that may occur up to (max-min) times
                    int count = max - min;
                    // Each optional copy gets a lambda edge to endState, so content may stop after
                    // any number of them. With min=1 and max=3 the result is one mandatory copy
                    // followed by two optional ones.
                    for (int i = 0; i < count; i++) {
                        NonDeterminizedState b = compileTerm(
                               compiler, particle.getTerm(), n, subjectType, machine);
                        b.addLambdaTransition(endState);
                        n = b;
                    }
                }
            }

            // compile the mandatory part that has to occur 'min' times
            int count = min;
            for (int i = 0; i < count; i++) {
                // Mandatory copies are prepended in front of the optional part and have no bypass,
                // so all min of them must be matched.
                n = compileTerm (compiler, particle.getTerm(), n, subjectType, machine);
            }

            return n;
        } 
    }

    /**
     * Compile any Term into the current state.
     * @param compiler the schema compiler
     * @param term the term to compile
     * @param endState the state after the end of this particle
     * @param subjectType the complex type that contains the particle being compiled
     * @param machine the finite state machine being constructed
     * @return the initial state for the thing being compiled
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     */

    private static NonDeterminizedState compileTerm (SchemaCompiler compiler, Term term, NonDeterminizedState endState,
                                        UserComplexType subjectType, FiniteStateMachine machine)
            throws SchemaException, UnresolvedReferenceException {

        if (term instanceof Wildcard) {
            machine.alphabet.add(term);
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setTargetState(endState);
            // A wildcard state gets a wildcard edge, which matches by namespace rather than by a
            // specific name.
            b.addWildcardTransition(compiler, edge);
            return b;
        } else if (term instanceof ElementDecl) {
            machine.alphabet.add(term);
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setTargetState(endState);
            b.addSpecificTransition(edge, compiler);
            // register the element and all the elements in its substitution group
            // to use the given complex type
            int fp = ((ElementDecl)term).getFingerprint();
            Iterator iter = ((ElementDecl)term).iterateSubstitutionGroup();
            while (iter.hasNext()) {
                ElementDecl elem = (ElementDecl)iter.next();
                // The head element already has its edge; this skips its duplicate when it appears
                // in its own substitution group.
                if (elem.getFingerprint() != fp) {
                    machine.alphabet.add(elem);
                    edge = new Edge();
                    edge.setTerm(elem);
                    edge.setTargetState(endState);
                    b.addSpecificTransition(edge, compiler);
                }
                // give this subsidiary element the right complextype
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
            return b;
        } else if (term instanceof ChoiceModelGroup || term instanceof AllModelGroup) {
            // A choice or all group is one state with a lambda edge to each alternative. An all
            // group is treated like a choice here, so order and repetition among its members are
            // not enforced by this state.
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Iterator parts = ((ModelGroup)term).iterateParticles();
            while(parts.hasNext()) {
                Particle part = (Particle)parts.next();
                NonDeterminizedState c = compileParticle(
                        compiler, part, endState, subjectType, machine);
                b.addLambdaTransition(c);
            }
            return b;
        } else if (term instanceof SequenceModelGroup || term instanceof ModelGroupDefinition) {
            NonDeterminizedState n = endState;
            Iterator parts = ((ModelGroup)term).iterateParticles();
            List particleList = new ArrayList(10);
            while(parts.hasNext()) {
                // The particles are collected in reverse because compiling a sequence is done from
                // its end, each particle placed in front of the one after it.
                particleList.add(0, parts.next());
            }
            parts = particleList.iterator();
            while(parts.hasNext()) {

                // Recursively compiles the term preceding this one in the sequence
                n = compileParticle(
                        compiler, (Particle)parts.next(), n, subjectType, machine);
            }
            return n;
        } else {
            // Only wildcards, element declarations and the four model-group kinds are accepted.
            throw new IllegalStateException("Unknown type of term " + term.getClass());
        }
    }

    /**
     * Add a state with appropriate counting limits for an element or wildcard in a
     * particle that can occur many times.
     * This fragment of the automaton will have two exit edges: one will traverse
     * the element again, the other will exit with maxOccurs-1. The other transitions are defined
     * by the xsd:ref matching the element. If min==max, just one exit edge is needed
     * @param term the term (wildcard or element declaration) that can occur many times
     * @param countingState a pre-created FSA state node
     * @param min the minimum number of occurrences
     * @param max the maximum number of occurrences (always >= 1)
     * @param subjectType the complex type that contains the particle being compiled
     * @param compiler the schema compiler
     * @param machine the finite state machine being constructed
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     */

    private static void compileCountingTerm(Term term, NonDeterminizedState countingState, int min, int max,
                                            UserComplexType subjectType, SchemaCompiler compiler,
                                            FiniteStateMachine machine) throws SchemaException, UnresolvedReferenceException {

        // add transitions labelled with the term (and its substitution group members)
        // that loop back to the counting state

        machine.alphabet.add(term);

        Edge edge = new Edge();
        edge.setTerm(term);
        edge.setTargetState(countingState);
        // The limits live on the counting state. They are later copied to the determinized state
        // whose subset contains it.
        countingState.setLimits(min, max);

        if (term instanceof ElementDecl) {
            countingState.addSpecificTransition(edge, compiler);
            // register the element and all the elements in its substitution group
            // to use the given complex type
            int fp = ((ElementDecl)term).getFingerprint();
            Iterator iter = ((ElementDecl)term).iterateSubstitutionGroup();
            while (iter.hasNext()) {
                ElementDecl elem = (ElementDecl)iter.next();
                if (elem.getFingerprint() != fp) {
                    machine.alphabet.add(elem);
                    edge = new Edge();
                    edge.setTerm(elem);
                    edge.setTargetState(countingState);
                    countingState.addSpecificTransition(edge, compiler);
                }
                // give this subsidiary element the right complextype
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
        } else {
            countingState.addWildcardTransition(compiler, edge);
        }
    }

    /**
     * Method for debugging only
     */

    public void display() {
        System.err.println("Initial state: " + initialState.stateNumber);
        for (int i = statesUsed-1; i>=0; i--) {
            states[i].displayState();
        }
    }

    /**
     * Test whether one FSM subsumes another, that is, whether the set of
     * strings recognized by FSM sub is a subset of those recognized by
     * FSM base
     * @param base one automaton
     * @param sub another automaton
     * @param compiler the schema compiler
     * @return null if the one automaton accomodates the other, an error
     * message if it doesn't.
     */

    public static String subsumesMachine(FiniteStateMachine base, FiniteStateMachine sub, SchemaCompiler compiler) {

        List unprocessed = new ArrayList(30);
        List processed = new ArrayList(30);
        Set finalDerivedStates = new HashSet(30);

        // Test the final states separately, to handle particles with minOccurs=0.
        // If the derived automaton's initial state is a final state allowing empty content,
        // then the base automaton's initial state must also be final.
        if (sub.initialState.isFinalState() && sub.initialState.getMinOccurs() <= 0 ) {
            finalDerivedStates.add(sub.initialState);
           // The second condition repeats the one already tested, so in effect only base finality
           // is checked.
           if (! (base.initialState.isFinalState() && sub.initialState.getMinOccurs() <= 0)) {
               return "The derived type permits empty content, but the base type does not";
           }
        }

        // initialize the pairs to be tested with the initial state of each automaton
        State[] initialPair = new State[]{base.getInitialState(), sub.getInitialState()};
        unprocessed.add(initialPair);

        // Now think about the cross-product of pairs (pairs of states, one in each FSM).
        // The base machine subsumes the derived if, for each pair of states, the
        // transitions in the derived machine are a proper subset of those in
        // the base machine. That is, every transition in the derived machine must have
        // an equivalent transition in the base machine, and if the transition goes to
        // a final state in the derived machine, the same transition must in the
        // base machine go to a final state also.

        while (!unprocessed.isEmpty()) {

            // unprocessed works as a FIFO queue. A pair is removed only after all its successor
            // pairs have been queued.
            State[] pair = (State[])((State[])unprocessed.get(0));

            State baseState = pair[0];
            State derivedState = pair[1];
            // for a given pair of states:
            for (Iterator edges = derivedState.getEdges(); edges.hasNext();) {
                // for each possible transition in the sub state
                Edge derivedEdge = (Edge)edges.next();
                // see what state the derived machine would go into
                State newDerivedState;

                try {
                    // Derived edges come from the derived state itself, so the transition is
                    // expected to succeed.
                    newDerivedState = derivedEdge.makeTransition(derivedState);
                } catch (ValidationException e) {
                    // a transition taken from the derived machine's own edges is expected to succeed
                    throw new AssertionError("Invalid derived transition");
                }

                if (newDerivedState.isFinalState()) {
                    finalDerivedStates.add(newDerivedState);
                }
                Edge baseEdge = null;
                if (!(derivedEdge.getTerm() instanceof ElementDecl)) {
                    // if this transition is a wildcard match, then
                    // look for a matching wildcard transition on the base state.
                    Edge[] baseEdges = baseState.getWildcardEdges();
                    boolean foundWildcard = false;
                    String s = null;
                    // Any single base wildcard edge that accepts the derived edge is enough. s
                    // keeps the message from the last failed attempt, for the error text.
                    for (int e = 0; e<baseEdges.length; e++) {
                        baseEdge = baseEdges[e];
                        // If we find a matching wildcard edge it's ok, and we will go
                        // on to consider newDerivedState and newBaseState. We don't
                        // need to pre-expand wildcard edges into lots of specific edges
                        // because there is always a single transition in the derived machine
                        // and a single transition in the base machine.
                        s = baseEdge.matches(derivedEdge, compiler);
                        if (s == null) {
                            foundWildcard = true;
                            break;
                        }
                    }
                    if (!foundWildcard) {
                        return "Restricted type allows xs:any content that is not allowed by the base type. " + s;
                    }
                } else {
                    // Element edges are looked up by fingerprint. A missing edge is reported as
                    // "No match", just like a matches() result of "No match".
                    baseEdge = baseState.getTransition(((ElementDecl)derivedEdge.getTerm()).getFingerprint(), compiler.getConfiguration());
                    // if this transition is an element match, then
                    // look for the same transition on the base state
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
                }
                boolean foundExistingPair = false;
                State[] end;
                try {
                    // Taking the base edge may fail on occurrence counting, which means the
                    // derived type allows more repetitions than the base does.
                    end = new State[]{baseEdge.makeTransition(baseState), newDerivedState};
                } catch (ValidationException e) {
                    // this occurs if for example the base machine can loop more times than the derived machine
                    return "Occurrence limits on restricted type exceed those on base type";
                }
                // Pairs are compared with equals across both lists, so each state pair is explored
                // only once and the search terminates even when the graphs contain cycles.
                for (int i = 0; i < unprocessed.size(); i++) {
                    State[] s = (State[])unprocessed.get(i);
                    if (s[0].equals(end[0]) && s[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }
                for (int i = 0; i < processed.size(); i++) {
                    State[] s = (State[])processed.get(i);
                    if (s[0].equals(end[0]) && s[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }
                if (!foundExistingPair) {
                    // add the new pair of states to the list to process
                    unprocessed.add(end);
                }
            }
            unprocessed.remove(0);
            processed.add(pair);

        }
        // Every pair where the derived machine can end must also be final on the base side; one
        // non-final base partner rejects it.
        Iterator endStatesIter = finalDerivedStates.iterator();
        while (endStatesIter.hasNext()) {
            State e = (State)endStatesIter.next();
            Iterator processedPairIterator = processed.iterator();
            boolean unfound = false;
            while (processedPairIterator.hasNext()) {
                State[] pair = (State[])((State[])processedPairIterator.next());
                if (pair[1].equals(e)) {
                    // the base machine must go to a final state also
                    if (!pair[0].isFinalState()) {
                        unfound = true;
                        break;
                    }
                }
            }
            if (unfound) {
                return "Restricted type allows a final state that is not allowed by the base type";
            }
        }
        // no differences found, so base accomodates the derivation
        return null;
    }

    /**
     * Build a corresponding (deterministic) automaton
     * @param compiler compiler to supply used to resolve substitutionGroups
     * @param nfsa the non-deterministic automaton to be used as input
     * @return the deterministic automaton equivalent to the input automaton
     */

    public static FiniteStateMachine determinize(SchemaCompiler compiler, FiniteStateMachine nfsa) throws SchemaException {

        // The implementation is the standard subset construction:
        // essentially we create a DeterminizedState for each set of NonDeterminizedStates that
        // represents a stabilized cross-reference between the original NonDeterminizedState and
        // a corresponding DeterminizedState

        FiniteStateMachine dfsa = new FiniteStateMachine(true);
        // Open content settings are carried over unchanged to the deterministic machine.
        dfsa.setOpenContentWildcard(nfsa.openContentWildcard, nfsa.openContentInterleaved);

        Set unmarkedStatesOfD = new HashSet(20);
        HashMap statesOfD = new HashMap(20);
        DeterminizedState initialD = (DeterminizedState)dfsa.getInitialState();
        // Each deterministic state is identified by the lambda closure of its source states as a
        // set of state numbers, which is used as the key in statesOfD.
        initialD.setProvenance(lambdaClosure(new MonoIterator(nfsa.getInitialState())));
        initialD.setFinalState(containsFinalState(nfsa, initialD.getProvenance()));
        initialD.setLimits(nfsa.getInitialState().getMinOccurs(), nfsa.getInitialState().getMaxOccurs());
        unmarkedStatesOfD.add(initialD);
        statesOfD.put(initialD.getProvenance(), initialD);

        while (!unmarkedStatesOfD.isEmpty()) {
            DeterminizedState x = (DeterminizedState)unmarkedStatesOfD.iterator().next();
            unmarkedStatesOfD.remove(x);
            // Every alphabet symbol is tried, including the max-occurs pseudo-term and each
            // substitution group member.
            for (Iterator ie = nfsa.alphabet.iterator(); ie.hasNext();) {
                Term a = (Term)ie.next();
                Set reachable = x.reachableStates(a, nfsa);
                if (!reachable.isEmpty()) {
                    IntSet key = lambdaClosure(reachable.iterator());
                    DeterminizedState dy = (DeterminizedState)statesOfD.get(key);
                    if (dy == null) {
                        dy = new DeterminizedState(dfsa);
                        dy.setProvenance(key);
                        dy.setFinalState(containsFinalState(nfsa, key));
                        // A subset containing a counting state takes that state's limits, so the
                        // counting survives determinization.
                        int[] limits = getOccurrenceLimits(nfsa, key);
                        dy.setLimits(limits[0], limits[1]);
                        unmarkedStatesOfD.add(dy);
                        statesOfD.put(key, dy);
                    }
                    x.addEdge(compiler, a, dy);
                }
            }
        }
        // release the references to the provenances of these states, now that we've
        // finished the DFA
        for (int i = dfsa.getNumberOfStates()-1; i>=0; i--) {
            ((DeterminizedState)dfsa.getState(i)).setProvenance(null);
        }
        return dfsa;
    }

    private static boolean containsFinalState(FiniteStateMachine machine, IntSet states) {
        IntIterator i = states.iterator();
        while (i.hasNext()) {
            int state = i.next();
            // Conditional finality is used, so a subset counts as final if any member might be
            // final.
            if (machine.getState(state).isConditionallyFinalState()) {
                return true;
            }
        }
        return false;
    }

    private static int[] getOccurrenceLimits(FiniteStateMachine machine, IntSet states) {
        IntIterator i = states.iterator();
        while (i.hasNext()) {
            int state = i.next();
            AutomatonState aState = machine.getState(state);
            // -1 marks a state with no limits. If several counting states share a subset, the one
            // seen first by the iterator wins.
            if (aState.getMinOccurs() != -1) {    // the limits of the first counting state found are used
                return new int[]{aState.getMinOccurs(), aState.getMaxOccurs()};
            }
        }
        return new int[]{-1, -1};
    }


    /**
     * Get the optional wildcard used to define any open content components in the content model.
     * @return The wildcard, or null if no open content is defined.
     */

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    /**
     * If the model permits open content, find out whether the open content is interleaved or suffixed
     * @return true if the open content is interleaved with the explicit fixed content, false if it
     * is suffixed
     */

    public boolean isOpenContentInterleaved() {
        return openContentInterleaved;
    }

    /**
     * Compute the lambda closure, the set of states that is reachable by
     * any number of lambda transitions, starting with a given set of states.
     * @param iter an iterator over the set of states that have been reached
     * @return the lambda closure, as a set of state numbers
     */

    private static IntSet lambdaClosure(Iterator iter) {
        // Depth-first worklist. A state is pushed only when it is newly added to result, so cycles
        // of lambda edges terminate.
        Stack stack = new Stack();
        IntRangeSet result = new IntRangeSet();
        while (iter.hasNext()) {
            NonDeterminizedState state = (NonDeterminizedState)iter.next();
            result.add(state.stateNumber);
            stack.push(state);
        }
        while (!stack.isEmpty()) {
            NonDeterminizedState s = (NonDeterminizedState)stack.pop();
            if (s.getLambdaTransitions() != null) {
                Iterator lambdaIter = s.getLambdaTransitions().iterator();
                while (lambdaIter.hasNext()) {
                    AutomatonState t = (AutomatonState)lambdaIter.next();
                    if (result.add(t.stateNumber)) {
                        stack.push(t);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Write a serialization of this finite state automaton
     * @param serializer the serializer to be used
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("finiteStateMachine");
        serializer.emitAttribute("initialState", initialState.getStateNumber() + "");
        // States are written in number order, matching the initialState attribute that refers to a
        // state number.
        for (int s=0; s<statesUsed; s++) {
            states[s].serialize(serializer);
        }
        serializer.endElement();
    }
}
