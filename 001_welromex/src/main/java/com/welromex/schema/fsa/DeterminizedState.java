package com.welromex.schema.fsa;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.expr.sort.IntSet;

/**
 * This class represents a state of a finite state machine that is obtained as a result of a determinize
 * operation. It contains a record of which non-determinized states have been used as the input to the
 * determinize process to produce this state.
 */

public class DeterminizedState extends AutomatonState {

    /**
     * Not kept across serialization. After deserialization it is null until set again.
     */
    private transient IntSet provenance = null;

    /**
     * Constructor
     *
     * @param machine the finite state machine to which this state belongs
     */

    public DeterminizedState(FiniteStateMachine machine) {
        super(machine);
    }

    /**
     * Set the provenance of this state. A state's provenance is a set of integers, each identifying the
     * state number in the original NFSA of a state that forms part of the same equivalence class.
     *
     * @param provenance the provenance
     */

    public void setProvenance(IntSet provenance) {
        this.provenance = provenance;
    }

    /**
     * Get the provenance of this state.
     *
     * @return the provenance, if known, otherwise null.
     */

    public IntSet getProvenance() {
        return provenance;
    }

    /**
     * Get the set of terms occurring on transitions out of the nondeterminized states that underlie
     * this determinized state,
     *
     * @param nfsa the non-deterministic automaton that was the input to an operation in which this
     *             state was created
     * @return a Set of the Term objects occurring in edges originating from any of the underlying
     *         states
     */

    Set originalTerms(FiniteStateMachine nfsa) {
        Set terms = new HashSet(10);
        // Requires the provenance to have been set; a null provenance fails here. Each state
        // number is looked up in nfsa and must name a NonDeterminizedState, or the cast fails.
        IntIterator p = provenance.iterator();
        while (p.hasNext()) {
            NonDeterminizedState orig =
                    (NonDeterminizedState) nfsa.getState(p.next());
            for (Iterator e = orig.getEdges(); e.hasNext();) {
                Edge edge = (Edge) e.next();
                // Collected in a Set, so a term on edges from several underlying states appears
                // once.
                terms.add(edge.getTerm());
            }
        }
        return terms;
    }

    /**
     * Get the set of states reachable from the underlying non-determinized states following an edge
     * with a given term and particle
     *
     * @param pair an object representing the term and particle to be searched for
     * @param nfsa the non-deterministic automaton that was the input to an operation in which this
     *             state was created
     * @return a Set of the states reachable by edges matching the term and particle
     *         supplied.
     */

    Set<AutomatonState> reachableStates(FiniteStateMachine.TermParticlePair pair, FiniteStateMachine nfsa) {
        Set<AutomatonState> result = new HashSet<AutomatonState>(5);
        IntIterator p = provenance.iterator();
        while (p.hasNext()) {
            NonDeterminizedState n =
                    (NonDeterminizedState) nfsa.getState(p.next());
            // MaxOccursTerm is routed to getMaxTransition because getEdge never returns an edge
            // for that term.
            if (pair.term instanceof Edge.MaxOccursTerm) {
                Edge onmax = n.getMaxTransition();
                if (onmax != null) {
                    result.add(onmax.getTargetState());
                }
            } else {
                Edge e = n.getEdge(pair.term);
                // The particle is compared by identity, so the same term reached through a
                // different particle gives no target.
                if (e != null && e.getParticle() == pair.particle) {
                    result.add(e.getTargetState());
                }
            }
        }
        return result;
    }

}
