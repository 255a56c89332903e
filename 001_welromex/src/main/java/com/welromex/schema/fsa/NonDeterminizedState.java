package com.welromex.schema.fsa;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.tree.util.FastStringBuffer;

public class NonDeterminizedState extends AutomatonState {
    /**
     * Transient, so the lambda links are not serialized; after deserialization this field is null,
     * which is read as having no lambda transitions.
     */
    private transient List<AutomatonState> lambdaTransitions = null; // transitions with no input

    /**
     * Create a new state.
     */

    public NonDeterminizedState(FiniteStateMachine machine) {
        super(machine);
    }

    /**
     * The <code>addLambdaTransition</code> method adds a new transition to the state. This
     * is to the next higher level of an expression tree, where a preceding node elsewhere in
     * the automaton also points to the same node.
     *
     * @param newState the state in the automaton to which the transition leads.
     */
    public void addLambdaTransition(AutomatonState newState) {
        // Finality flows back along lambda edges, but only if the target is already final when the
        // link is made; because states are built backwards, targets usually are.
        if (newState.isFinalState()) {
            setFinalState(true);
        }
        if (lambdaTransitions == null) {
            lambdaTransitions = new ArrayList<AutomatonState>(3);
        }
        // Duplicate targets are ignored, so a state is never listed twice.
        if (!lambdaTransitions.contains(newState)) {
            lambdaTransitions.add(newState);
        }
    }

    /**
     * Get the lambda transitions from this state
     *
     * @return a list of the states to which lambda transitions point (null if none)
     */

    public List<AutomatonState> getLambdaTransitions() {
        return lambdaTransitions;
    }

    /**
     * Diagnostic display of the lambda transitions from the state
     */

    @Override
    public void displayLambdaTransitions() {
        if (lambdaTransitions != null) {
            FastStringBuffer sb = new FastStringBuffer(64);
            sb.append("   lambda transitions -> ");
            for (int i = 0; i < lambdaTransitions.size(); i++) {
                sb.append(lambdaTransitions.get(i).stateNumber + (i < lambdaTransitions.size() - 1 ? ", " : ""));
            }
            System.err.println(sb);
        }
    }

}
