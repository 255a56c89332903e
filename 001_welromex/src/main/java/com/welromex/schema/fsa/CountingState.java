package com.welromex.schema.fsa;

import com.welromex.schema.UserComplexType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.ValidationException;

/**
 * A CountingState represents a state of the finite state machine, containing a counter representing the number
 * of times a particular subgroup has been matched.
 */
public class CountingState implements State {

    private AutomatonState automatonState;
    private int counter;

    /**
     * The state is immutable: incrementCounter returns a new instance instead of changing counter.
     */
    public CountingState(AutomatonState as, int startFrom) {
        automatonState = as;
        counter = startFrom;
    }

    /**
     * Obtain a new state by incrementing the counter. The old state is not modified.
     * If the counter reaches the limit, the next state is switched to the state reachable after maxOccurs
     *
     * @return the next state
     * @throws ValidationException if too many repetitions have occurred
     */

    public State incrementCounter() throws ValidationException {
        int max = automatonState.getMaxOccurs();
        // Example with max=3: at counter 2 the third occurrence moves to the maxTransition target
        // if one exists. Otherwise counting continues to 3. At counter 3 a further occurrence is
        // rejected.
        if (max != -1 && (counter+1) == max) {
            Edge maxTransition = automatonState.getMaxTransition();
            if (maxTransition != null) {
                return maxTransition.getTargetState();
            }
        } else if (max != -1 && counter == max) {
            ValidationException ve = new ValidationException("Too many occurrences of repeating element: found " +
                    (counter+1) + " occurrences but maxOccurs is " + max);
            ve.setConstraintReference(1, "cvc-particle", "2.2");
            throw ve;
        } else if (max == -1 && counter >= automatonState.getMinOccurs()) {
            // unbounded and minOccurs reached: further occurrences leave the state unchanged
            return this;
        }

        return new CountingState(automatonState, counter + 1);
    }


    /**
     * Test whether the minimum has been reached
     *
     * @throws ValidationException if the minimum has not been reached
     */

    public void testMinimumReached() throws ValidationException {
        int min = automatonState.getMinOccurs();
        // If min is -1 (no limit), this never throws, because the counter is never below -1.
        if (counter < min) {
            ValidationException ve = new ValidationException("Too few occurrences of repeating element: found " +
                    counter + " occurrences but minOccurs is " + min);
            ve.setConstraintReference(1, "cvc-particle", "2.1");
            throw ve;
        }
    }


    /**
     * Get the state reachable by making a transition on a given element name.
     *
     * @param nameCode   the fingerprint of the element name
     * @param complexType the complex type
     * @return the edge representing the transition, if any; null if there is no way of moving out of this state with
     *         the given element name.
     */

    public Edge getTransition(int nameCode, UserComplexType complexType) {
        return automatonState.getTransition(nameCode, complexType);
    }


    /**
     * Determine whether this is a final state
     *
     * @return TRUE if this is a final state
     */

    public boolean isFinalState() {
        // Being final needs both the underlying flag and at least min occurrences. Example with
        // min=2: counters 0 and 1 are not final, 2 is.
        return automatonState.isConditionallyFinalState() && counter >= automatonState.getMinOccurs();
    }

    /**
     * Get the underlying automaton state
     *
     * @return the underlying state
     */

    public AutomatonState getUnderlyingState() {
        return automatonState;
    }

    /**
     * List all the elements that can appear in this state
     */

    public CharSequence listAllowedElements() {
        return automatonState.listAllowedElements();
    }

    /**
     * Get the wildcard transitions from this state
     *
     * @return the wildcard transitions
     */

    public Edge[] getWildcardEdges() {
        Edge[] baseEdges = automatonState.getWildcardEdges();
        // Below min, only self-looping wildcard edges are offered. When none are filtered out, the
        // base array itself is returned.
        if (counter < automatonState.getMinOccurs()) {
            // keep only those edges that will keep us in the current state
            int u = 0;
            for (int i = 0; i < baseEdges.length; i++) {
                if (baseEdges[i].getTargetState() == automatonState) {
                    u++;
                }
            }
            if (u == baseEdges.length) {
                return baseEdges;
            } else {
                Edge[] newEdges = new Edge[u];
                int j = 0;
                for (int i = 0; i < baseEdges.length; i++) {
                    if (baseEdges[i].getTargetState() == automatonState) {
                        newEdges[j++] = baseEdges[i];
                    }
                }
                return newEdges;
            }
        } else if (automatonState.getMaxOccurs() != -1 &&
                counter >= automatonState.getMaxOccurs()) {
            // keep only those edges that will cause us to leave the current state
            int u = 0;
            for (int i = 0; i < baseEdges.length; i++) {
                if (baseEdges[i].getTargetState() != automatonState) {
                    u++;
                }
            }
            if (u == baseEdges.length) {
                return baseEdges;
            } else {
                Edge[] newEdges = new Edge[u];
                int j = 0;
                for (int i = 0; i < baseEdges.length; i++) {
                    if (baseEdges[i].getTargetState() != automatonState) {
                        newEdges[j++] = baseEdges[i];
                    }
                }
                return newEdges;
            }
        }
        return baseEdges;
    }

    /**
     * Get the transitions out of this state
     *
     * @return an iterator over the Edges out of this state. This iterator cannot reliably be used
     * after making changes to the underlying FiniteStateMachine or its states.
     */

    public Iterator<Edge> getEdges() {
        Iterator<Edge> baseEdges = automatonState.getEdges();
        List<Edge> newEdges = new ArrayList<Edge>();
        while (baseEdges.hasNext()) {
            Edge baseEdge = baseEdges.next();
            // The self-transition survives with an unbounded max (-1), or while the counter is
            // below a finite maxOccurs and below 1000.
            if (baseEdge.getTargetState() == automatonState) {
                // only keep the self-transition if unbounded or the counter is below both a finite maxOccurs and 1000
                if (automatonState.getMaxOccurs() == -1 ||
                        (counter < 1000 && counter < automatonState.getMaxOccurs())) {
                    newEdges.add(baseEdge);
                }

            } else {
                // only keep the edge if it won't take us less than minOccurs
                if (counter >= automatonState.getMinOccurs()) {
                    newEdges.add(baseEdge);
                }
            }
        }
        // The result is a fresh list, but it is built from the underlying state's edges as they
        // are at this call.
        return (newEdges.iterator());
    }

    /**
     * Check whether another state equals this one. Two CountingStates are equal if they represent
     * the same state of the underlying AutomatonState and the same count of occurrences
     */

    public boolean equals(Object obj) {
        return obj instanceof CountingState &&
                ((CountingState) obj).automatonState == automatonState &&
                ((CountingState) obj).counter == counter;
    }

    public int hashCode() {
        // Uses the same two fields as equals, so states that are equal always hash equally.
        return automatonState.hashCode() ^ counter;
    }
}
