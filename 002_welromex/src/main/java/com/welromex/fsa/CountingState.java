package com.welromex.fsa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.ValidationException;

/**
 * A CountingState adds counting information to an underlying state. This is
 * a wrapper that adds properties of the state when in the context of a specific
 * counter value, that is, properties that depend on the value of minOccurs and maxOccurs
 * and the corresponding counter: the available edges and whether the state is final.
 * Other properties remain in the underlying AutomatonState.
 */

public class CountingState implements State {

    private AutomatonState automatonState;
    private int counter;

    /**
     * startFrom is the number of occurrences already counted on entry to the state.
     */
    public CountingState(AutomatonState as, int startFrom) {
        automatonState = as;
        counter = startFrom;
    }

    /**
     * Returns either a new CountingState with the counter one higher, the target of the max
     * transition when the next occurrence reaches max, or throws when max would be exceeded. With
     * max -1 the counter stops growing once it reaches min.
     */
    public State incrementCounter() throws ValidationException {
        int max = automatonState.getMaxOccurs();
        // For example, with max 3 and counter 2, the third occurrence reaches the limit and moves
        // to the max transition's target. If there is no such transition, a CountingState with
        // counter 3 is returned, and a fourth occurrence throws.
        if (max != -1 && counter+1 == max) {
            // we have reached the maxOccurs limit; go to the state accessible via the
            // maxOccurs transition, if there is one
            Edge maxTransition = automatonState.getMaxTransition();
            if (maxTransition != null) {
                return maxTransition.getTargetState();
            }
        } else if (max != -1 && counter == max) {
            // we have exceeded the maxOccurs limit
            ValidationException ve =
                    new ValidationException("Too many occurrences of repeating element: found " + (counter+1) +
                    " occurrences but maxOccurs is " + max);
            ve.setConstraintReference(1, "cvc-particle", "2.2");
            throw ve;
        } else if (max == -1 && counter >= automatonState.getMinOccurs()) {
            // unbounded and minOccurs reached: further occurrences leave the state unchanged
            return this;
        }
        return new CountingState(automatonState, counter+1);
    }

    public void testMinimumReached() throws ValidationException {
        int min = automatonState.getMinOccurs();
        // For a non-counting state min is -1, so this check never fails.
        if (counter < min) {
            ValidationException ve =
                    new ValidationException("Too few occurrences of repeating element: found " + counter +
                    " occurrences but minOccurs is " + min);
            ve.setConstraintReference(1, "cvc-particle", "2.1");
            throw ve;
        }
    }

    public Edge getTransition(int token, Configuration config) {
        return automatonState.getTransition(token, config);
    }

    public boolean isFinalState() {
        // The counter replaces AutomatonState's "min < 1" test; for example, with min 2 the state
        // is final only once the counter is at least 2.
        return (automatonState.isConditionallyFinalState() && counter >= automatonState.getMinOccurs());
    }

    public AutomatonState getUnderlyingState() {
        return automatonState;
    }

    public CharSequence listAllowedElements() {
        return automatonState.listAllowedElements();
    }

    public Edge[] getWildcardEdges() {
        Edge[] baseEdges = automatonState.getWildcardEdges();
        // Below min, only self-loop wildcards are kept, so leaving the repetition early is not
        // possible.
        if (counter < automatonState.getMinOccurs()) {
            int keep = 0;
            for (int i=0; i<baseEdges.length; i++) {
                if (baseEdges[i].getTargetState() == automatonState) {
                    keep++;
                }
            }
            // The array is returned as it is only when nothing needs filtering; otherwise a new
            // filtered array is built.
            if (keep == baseEdges.length) {
                return baseEdges;
            } else {
                Edge[] newEdges = new Edge[keep];
                int j=0;
                for (int i=0; i<baseEdges.length; i++) {
                    if (baseEdges[i].getTargetState() == automatonState) {
                        newEdges[j++] = baseEdges[i];
                    }
                }
                return newEdges;
            }
        } else if (automatonState.getMaxOccurs() != -1 &&
                counter >= automatonState.getMaxOccurs()) {
            int keep = 0;
            for (int i=0; i<baseEdges.length; i++) {
                if (baseEdges[i].getTargetState() != automatonState) {
                    keep++;
                }
            }
            if (keep == baseEdges.length) {
                return baseEdges;
            } else {
                Edge[] newEdges = new Edge[keep];
                int j=0;
                for (int i=0; i<baseEdges.length; i++) {
                    if (baseEdges[i].getTargetState() != automatonState) {
                        newEdges[j++] = baseEdges[i];
                    }
                }
                return newEdges;
            }
        }
        return baseEdges;
    }

    public Iterator<Edge> getEdges() {
        Iterator<Edge> baseEdges = automatonState.getEdges();

        List<Edge> newEdges = new ArrayList<Edge>();
        while (baseEdges.hasNext()) {
            Edge baseEdge = baseEdges.next();
            if (baseEdge.getTargetState() == automatonState) {
                // this is a counting edge; include it only if maxOccurs is unbounded, or bounded
                // and the counter has not yet reached it, nor 1000
                if (automatonState.getMaxOccurs() == -1 ||
                        (counter < 1000 && counter < automatonState.getMaxOccurs())) {
                    newEdges.add(baseEdge);
                }
            } else {
                // Exits are listed only once min is reached; for a non-counting state min is -1,
                // so every exit is listed.
                if (counter >= automatonState.getMinOccurs()) {
                    // this is an exiting edge, and it can only be taken if we have reached minOccurs
                    newEdges.add(baseEdge);
                }
            }
        }
        return newEdges.iterator();
    }


    /**
     * hashCode is not overridden, so equal instances may fall into different buckets of hash-based
     * collections.
     */
    @Override
    public boolean equals(Object obj) {
        // Two CountingStates are equal if they wrap the same state and have the same counter value
        return (obj instanceof CountingState &&
                ((CountingState)obj).automatonState == automatonState &&
                ((CountingState)obj).counter == counter);
    }




}
