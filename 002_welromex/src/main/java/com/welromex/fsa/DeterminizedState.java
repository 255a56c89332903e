package com.welromex.fsa;

import com.welromex.schema.Term;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntSet;

/**
 * The DeterminizedState class represents a state in a deterministic finite state
 * automaton; each state is built as a result of combining a set of non-deterministic
 * states.
 */

public class DeterminizedState extends AutomatonState {

    /**
     * The set is transient, so it is not kept across Java serialization; originalTerms and
     * reachableStates require it to be set.
     */
    private transient IntSet provenance = null;
    // the provenance of a DeterminizedState is the set of (state numbers of) NonDeterminizedStates whose
    // transitions make up this DeterminizedState.

    public DeterminizedState(FiniteStateMachine fsa) {
        super(fsa);
    }

    /**
     * Set the provenance of this state
     * @param provenance a set of state numbers, which are the states in the NFSA from which
     * this state (in the DFA) was determinized
     */

    public void setProvenance(IntSet provenance) {
        this.provenance = provenance;
    }

    public IntSet getProvenance() {
        return provenance;
    }

    /**
     * Get all the terms represented in the original (NFSA) states that give
     * rise to this deterministic state
     * @param nfsa the non-deterministic automaton that this state was generated
     * from by determinization
     * @return a Set of all the Terms represented by outward edges from all the
     * original non-deterministic states
     */

    Set originalTerms(FiniteStateMachine nfsa) {
        Set terms = new HashSet(10);
        // Each state number is looked up in nfsa, and every one must refer to a
        // NonDeterminizedState or the cast fails.
        IntIterator p = provenance.iterator();
        while (p.hasNext()) {
            NonDeterminizedState orig = (NonDeterminizedState)nfsa.getState(p.next());
            Iterator e = orig.getEdges();
            while (e.hasNext()) {
                // Edges are added to the set, so a term shared by several original states appears
                // only once; max transitions are not collected because getEdges omits them.
                terms.add(((Edge)e.next()).getTerm());
            }
        }
        return terms;
    }

    /**
     * Get the set of states in the NonDeterminizedFsa that can be reached by following
     * transitions labelled with a specific term from states in the original NFSA
     * used to derive this DFA state
     * @param term The term to follow transitions on
     * @param nfsa the non-deterministic automaton that this state was generated
     * from by determinization
     * @return the set of NonDeterminizedState objects that can be reached
     */

    Set reachableStates(Term term, FiniteStateMachine nfsa) {
        Set result = new HashSet(5);
        IntIterator p = provenance.iterator();
        while (p.hasNext()) {
            NonDeterminizedState n = (NonDeterminizedState)nfsa.getState(p.next());
            // MaxOccursTerm edges are stored as a max transition rather than as an edge, so they
            // need a separate lookup.
            if (term instanceof Edge.MaxOccursTerm) {
                Edge onmax = n.getMaxTransition();
                if (onmax != null) {
                    result.add(onmax.getTargetState());
                }
            } else {
                // the edge is by definition a single edge
                Edge e = n.getEdge(term);
                if (e != null) {
                    result.add(e.getTargetState());
                }
            }                        
        }
        return result;
    }

}
