package com.welromex.schema.fsa;

import com.welromex.schema.UserComplexType;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A state of a finite state machine. Implemented by {@link AutomatonState} and
 * {@link SuffixState}
 */

public interface State extends Serializable {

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

    public Edge getTransition(int token, final UserComplexType subjectType);

    /**
     * The <code>isFinalState</code> method is used to determine if the state is
     * one in which processing may stop
     *
     * @return a <code>boolean</code> value which is true if processing can stop
     * on being at this state
     */

    public boolean isFinalState();


    /**
     * The <code>listAllowedElements</code> method is used to list the names of elements
     * that are allowed to follow this point. If there is a wildcard that allows anything,
     * the result will be an empty string. If there is an "allow anything" wildcard,
     * the method may return just a subset of the possible allowed elements.
     *
     * @return a <code>CharSequence</code> which is a string containing each of the allowed elements
     */

    public CharSequence listAllowedElements();

    /**
     * Returns the wildcard edges leaving this state; subsumesMachine expects an array, possibly
     * empty, never null.
     */
    public Edge[] getWildcardEdges();

    /**
     * Get the exit transitions from this state.
     *
     * @return an Iterator over the transitions leading from this state to other states.
     */

    public Iterator<Edge> getEdges();


}
