package com.welromex.fsa;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.Configuration;

/**
 * A pseudo-state denoting the suffix automaton after completion of the main automaton; all
 * elements are accepted as matching this state
 */

public class SuffixState implements State {

    /**
     * Singleton; the one shared instance is obtained through getInstance.
     */
    private SuffixState() {}    // avoid instantiation

    public static SuffixState getInstance() {
        return THE_INSTANCE;
    }

    private static final SuffixState THE_INSTANCE = new SuffixState();

    /**
     * Get the transition corresponding to a given event.
     * @return always null
     */

    public Edge getTransition(int transitionKey, Configuration config) {
        // Returning null means no specific element edge; every element is still accepted as suffix
        // content.
        return null;
    }

    /**
     * Ask whether this state is a final state. Always true, since everything goes.
     */

    public boolean isFinalState() {
        return true;
    }

    /**
     * List the permitted transitions out of this state, as element names.
     * @return an empty string
     */

    public CharSequence listAllowedElements() {
        return "";
    }

    /**
     * Get the set of wildcard edges
     * @return an empty array
     */

    public Edge[] getWildcardEdges() {
        return new Edge[0];
    }

    /**
     * Get all the transitions as an iterator
     * @return an empty iterator
     */

    public Iterator<Edge> getEdges() {
        // With no edges, the subsumption walk adds no successor pairs for this state.
        return Collections.EMPTY_LIST.iterator();
    }
}
