/*
 * Defines an automaton state that subsumesMachine walks through getEdges, matching each edge by
 * element fingerprint or wildcard.
 */
package com.welromex.fsa;

import java.io.Serializable;
import java.util.Iterator;

import net.sf.saxon.Configuration;

public interface State extends Serializable {

    /**
     * Returns null when nothing matches; subsumesMachine passes an element fingerprint as the key.
     */
    Edge getTransition(int transitionKey, Configuration config);

    boolean isFinalState();

    CharSequence listAllowedElements();

    Edge[] getWildcardEdges();

    Iterator<Edge> getEdges();

}
