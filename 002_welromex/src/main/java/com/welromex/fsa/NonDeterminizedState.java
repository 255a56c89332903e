package com.welromex.fsa;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.FastStringBuffer;

/**
 * Representation of a non-determinized state of an Finite State Machine (FSA).
 * In addition to the transitions held in the superclass, such a state may have
 * lambda transitions.
 */

public class NonDeterminizedState extends AutomatonState{

    /**
     * Transient: lambda edges are not serialized, because they are only needed before
     * determinization.
     */
    private transient List lambdaTransitions;

    /**
     * Construct a new state
     */

    public NonDeterminizedState(FiniteStateMachine machine) {
        super(machine);
        lambdaTransitions = null;
    }

    /**
     * Add a lambda transition: that is, the state can be reached from the current
     * state with no input being consumed
     */

    public void addLambdaTransition(AutomatonState newState) {
        // A state that reaches a final state without consuming input is itself final. This holds
        // only if the target is already final when the edge is added.
        if (newState.isFinalState()) {
            setFinalState(true);
        }
        if (lambdaTransitions == null) {
            lambdaTransitions = new ArrayList(3);
        }
        // Duplicates are skipped, so adding the same target twice has no effect.
        if (!lambdaTransitions.contains(newState)) {
            lambdaTransitions.add(newState);
        }
    }

    /**
     * Get the lambda (unlabelled) transitions exiting from this state
     * @return the list of lambda transitions, or null if there are none
     */

    public List getLambdaTransitions() {
        return lambdaTransitions;
    }


    /**
     * Display the lambda transitions (for diagnostic purposes)
     */

    public void displayLambdaTransitions() {
        if (lambdaTransitions != null) {
            FastStringBuffer sb = new FastStringBuffer(64);
            sb.append("   lambda transitions -> ");
            for (int i=0; i<lambdaTransitions.size(); i++) {
                sb.append(((AutomatonState)lambdaTransitions.get(i)).stateNumber +
                        (i<lambdaTransitions.size()-1 ? ", " : ""));
            }
            System.err.println(sb);
        }
    }

}
