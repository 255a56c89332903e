package com.welromex.schema.fsa;

import com.welromex.schema.UserComplexType;

import java.util.Collections;
import java.util.Iterator;

/**
 * A special final state used to expand the set of hidden states after determinization
 */

public class SuffixState implements State {

    /**
     * Private constructor, so the single shared instance is the only one.
     */
    private SuffixState() {}

    /**
     * Get the singular instance of this class
     * @return the singular instance
     */
    public static SuffixState getInstance() {
        return THE_INSTANCE;
    }

    private static final SuffixState THE_INSTANCE = new SuffixState();


    /**
     * The <code>getTransition</code> method is used to return the state reached
     * when the next input is some specified element. (Or null if this element cannot be matched.
     * If the finite state machine is nondeterministic, the result returned is the edge leading
     * to the first state in the state set that reacts to the event, if any.)
     *
     * @param token      an <code>int</code> value which is the name representing the element.
     * @param subjectType The UserComplexType whose content model is being tested
     * @return the Edge corresponding to the supplied token, or null
     */

    public Edge getTransition(int token, final UserComplexType subjectType) {
        // No element can follow a suffix state.
        return null;
    }

    /**
     * The <code>isFinalState</code> method is used to determine if the state is
     * one in which processing may stop
     *
     * @return a <code>boolean</code> value which is true if processing can stop
     * on being at this state
     */

    public boolean isFinalState() {
        // Always final: content may always end here.
        return true;
    }

    /**
     * The <code>listAllowedElements</code> method is used to list the names of elements
     * that are allowed to follow this point. If there is a wildcard that allows anything,
     * the result will be an empty string. If there is an "allow anything" wildcard,
     * the method may return just a subset of the possible allowed elements.
     *
     * @return a <code>CharSequence</code> which is a string containing each of the allowed elements
     */

    public CharSequence listAllowedElements() {
        return "";
    }

    public Edge[] getWildcardEdges() {
        // An empty array rather than null, so callers can loop over it directly.
        return new Edge[0];
    }

    /**
     * Get the exit transitions from this state.
     *
     * @return an Iterator over the transitions leading from this state to other states.
     */

    public Iterator<Edge> getEdges() {
        // No outgoing edges, so a walk over the edges ends at this state.
        return Collections.EMPTY_LIST.iterator();
    }


}
