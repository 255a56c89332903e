package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Term;
import com.welromex.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An AutomatonState represents a state in the finite state machine (automaton).
 * There is no need to record which state an edge emanates from, since this
 * information is known from the state to which the edge belongs.
 * <br>
 * Each state may have two types of edges: specific element transitions labeled with
 * an element declaration, which correspond to ElementDecls appearing explicitly in the
 * content model, and wildcard edges labelled with a wildcard declaration. A state may
 * also have a transition to follow when a maxOccurs limit is reached.
 */

public abstract class AutomatonState implements State {

    /**
     * Assigned by the FiniteStateMachine when the state is constructed; it identifies the state in
     * diagnostics, in serialized output and in DeterminizedState provenance sets.
     */
    int stateNumber;

    // a specific transition is a transition for a specific element declaration. This can be
    // represented as a single Edge object, as an ArrayList of such objects, or as an
    // IntHashMap of Edge objects keyed on fingerprint.
    private Object specificTransitions = null;

    // a wildcard transition is a transition defined by an xs:any declaration.
    protected Edge[] wildcardEdges;

    /**
     * Taken only when a counter reaches max; CountingState.incrementCounter follows it, and
     * serialize emits it as "afterMax" only for counting states.
     */
    private Edge maxTransition;
    // if the maxOccurs limit is reached, an edge to follow.

    private boolean isFinalState = false;
    // set explicitly during automaton construction; isFinalState() additionally requires
    // that no minimum count (min >= 1) is outstanding.

    private int min = -1;
    private int max = -1;
    // min and max are -1 unless the state has counters attached

    public AutomatonState(FiniteStateMachine fsa) {
        // Registration happens in the constructor, so a subclass is numbered before its own
        // constructor body runs.
        fsa.allocateStateNumber(this);
    }

    public boolean isFinalState() {
        // A state with min >= 1 is final only once its counter satisfies min, so it is reported as
        // non-final here; CountingState.isFinalState applies the counter test instead.
        return isFinalState && min < 1;
    }

    /**
     * Returns the raw flag without the min test; finalMarker shows such a state as "(F?)".
     */
    public boolean isConditionallyFinalState() {
        return isFinalState;
    }

    public void setFinalState(boolean value) {
        isFinalState = value;
    }

    public int getStateNumber() {
        return stateNumber;
    }

    /**
     * Rejects a second edge with the same fingerprint but a different declaration, and under XSD
     * 1.0 rejects an element whose namespace some existing wildcard matches. Storage grows from a
     * single Edge to a List and then to an IntHashMap.
     */
    public void addSpecificTransition(Edge transition, SchemaCompiler compiler) throws SchemaException {
        ElementDecl elem = (ElementDecl)transition.getTerm();
        int fingerprint = elem.getFingerprint();
        Edge existing = getSpecificTransition(fingerprint);
        if (existing != null) {
            // Identity test: the same declaration reached again is ignored, so adding an edge
            // twice is harmless and the first target state is kept.
            if (existing.getTerm() == elem) {
                // then it's probably the same edge arriving by the same route - harmless
                return;
            } else {
                throw new SchemaException("Ambiguous content model, element " +
                        Err.wrap(elem.getDisplayName(), 1) + " appears more than once");
            }
        }
        // we've made sure there isn't already an edge to an element with the same name,
        // now check that there isn't an edge to a wildcard that would also match this
        // element: but only the 1.0 rules matter here
        if (wildcardEdges != null && compiler.getLanguageVersion() == Configuration.XSD10) {
            String uri = elem.getTargetNamespace();
            for (int e=0; e<wildcardEdges.length; e++) {
                Edge wedge = wildcardEdges[e];
                Wildcard wild = (Wildcard)wedge.getTerm();
                // Only the element's namespace is tested, so a wildcard covering the namespace
                // conflicts even if its local-name rules would not match.
                if (wild.matches(uri)) {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(elem.getDisplayName(), 1) + " appears in its own right, " +
                            "and also matches an <xs:any> wildcard");
                }
            }
        }

        // Storage grows as edges arrive: one edge is held directly, 2 to 9 edges in a list, and 10
        // or more in a map keyed on fingerprint.
        if (specificTransitions == null) {
            specificTransitions = transition;
        } else if (specificTransitions instanceof Edge) {
            List list = new ArrayList(4);
            list.add(specificTransitions);
            list.add(transition);
            specificTransitions = list;
        } else if (specificTransitions instanceof List) {
            List list = (List)specificTransitions;
            // The list accepts edges until it holds 8, so it can reach 9 entries; the 10th edge
            // converts it to a map. Lookup in the list is a linear scan by fingerprint.
            if (list.size() < 8) {
                list.add(transition);
            } else {
                IntHashMap map = new IntHashMap(8);
                for (int i=0; i<list.size(); i++) {
                    Edge edge = (Edge)list.get(i);
                    ElementDecl decl = (ElementDecl)edge.getTerm();
                    map.put(decl.getFingerprint(), edge);
                }
                // Fingerprints are unique within the state (checked above), so the put cannot
                // overwrite an existing edge.
                map.put(fingerprint, transition);
                specificTransitions = map;
            }
        } else {
            IntHashMap map = (IntHashMap)specificTransitions;
            map.put(fingerprint, transition);
        }
    }

    /**
     * Rejects a wildcard that overlaps an existing wildcard on this state, and under XSD 1.0 one
     * that matches the namespace of an existing element edge. Wildcards are kept in insertion
     * order, which getTransition relies on.
     */
    public void addWildcardTransition(SchemaCompiler compiler, Edge transition) throws SchemaException {
        if (wildcardEdges == null) {
            // The first wildcard needs no overlap check; the empty array lets the append below run
            // unchanged.
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            // check that there are no other wildcards that this one could overlap with
            Wildcard thiscard = (Wildcard)transition.getTerm();
            for (int e=0; e<wildcardEdges.length; e++) {
                Edge existing = wildcardEdges[e];
                Wildcard existcard = (Wildcard)existing.getTerm();
                if (thiscard.overlaps(existcard)) {
                    throw new SchemaException("Ambiguous content model, there are two " +
                            "<xs:any> wildcards that match overlapping sets of namespaces");
                }
            }
        }

        // check that there are no specific transitions that overlap with this one

        Wildcard thiscard = (Wildcard)transition.getTerm();
        if (specificTransitions != null && compiler.getLanguageVersion() == Configuration.XSD10) {
            // Under the 1.0 rules, the new wildcard must not match any existing element particle
            Iterator specificIter = iterateSpecificTransitions();
            while (specificIter.hasNext()) {
                Edge edge = (Edge)specificIter.next();
                if (thiscard.matches(((ElementDecl)edge.getTerm()).getTargetNamespace())){
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(((ElementDecl)edge.getTerm()).getDisplayName(), 1) +
                            " appears in its own right, and also matches an <xs:any> wildcard");

                }
            }
        }

        // Copy-on-append with one slot per wildcard; getWildcardEdges hands out this array
        // directly, so it is replaced rather than modified in place.
        Edge[] e2 = new Edge[wildcardEdges.length+1];
        System.arraycopy(wildcardEdges, 0, e2, 0, wildcardEdges.length);
        e2[e2.length-1] = transition;
        wildcardEdges = e2;
    }

    /**
    * set the min and max occurs information on the state
    */

    public void setLimits(int min, int max) {
        this.min = min;
        this.max = max;
    }

    int getMinOccurs() {
        return min;
    }

    int getMaxOccurs() {
        return max;
    }

    /**
    * Does this state have minOccurs/maxOccurs counters attached?
    */

    public boolean requiresCounter() {
        // This relies on setLimits always being called with both values.
        return min != -1; // if one is specified, both will be
    }

    /**
     * Get a transition (without regard to Unique Particle Attribution rules) on a given element token
     * @param token the element's fingerprint
     * @return an Edge for the matched element, or null if none exists
     */

    public Edge getTransition(int token, Configuration config) {
        // 1. check for a specific transition on this token
        Edge sedge = getSpecificTransition(token);
        // A specific edge always takes precedence over a wildcard; for XSD 1.0 the construction
        // checks keep the two from overlapping.
        if (sedge != null) {
            return sedge;
        }

        // 2. check for wildcards that match this token
        if (wildcardEdges != null) {
            for (int i=0; i<wildcardEdges.length; i++) {
                Edge wedge = wildcardEdges[i];
                Wildcard wild = (Wildcard)wedge.getTerm();
                // The first matching wildcard in insertion order wins. Because overlapping
                // wildcards are rejected when added, at most one can match.
                if (wild.matches(token, true, config)) {
                    return wedge;
                }

            }
        }
        return null;
    }

    /**
     * Get a specific transition on a given element token (no wildcards)
     * @param token the element's fingerprint
     * @return an Edge for the matched specific transition, or null if none exists
     */

    private Edge getSpecificTransition(int token) {
        if (specificTransitions != null) {
            if (specificTransitions instanceof Edge) {
                // A single stored edge matches only if its fingerprint equals the token.
                if (((ElementDecl)((Edge)specificTransitions).getTerm()).getFingerprint() == token) {
                    return (Edge)specificTransitions;
                }
            } else if (specificTransitions instanceof List) {
                List list = (List)specificTransitions;
                for (int i=0; i<list.size(); i++) {
                    if (((ElementDecl)((Edge)list.get(i)).getTerm()).getFingerprint() == token) {
                        return (Edge)list.get(i);
                    }
                }
            } else {
                // IntHashMap.get returns null for an absent key, which falls through to the final
                // return null.
                Edge edge = (Edge)((IntHashMap)specificTransitions).get(token);
                if (edge != null) {
                    return edge;
                }
            }
        }
        return null;
    }

    /**
     * Get the edge for a specific Term
     * @param t the Term to search for
     * @return the corresponding Edge if found; otherwise null.
     */

    Edge getEdge(Term t) {
        // The fingerprint lookup alone is not enough: the edge found must carry this exact
        // declaration.
        if (t instanceof ElementDecl && specificTransitions != null) {
            // Look up by fingerprint, then confirm by identity, since an edge with the same
            // fingerprint may be labelled with a different declaration

            Edge e = getSpecificTransition(((ElementDecl)t).getFingerprint());
            // Identity comparison means that an equal but distinct declaration returns null.
            if (e != null && e.getTerm() == t) {
                return e;
            } else {
                return null;
            }
        } else if (t instanceof Wildcard && wildcardEdges != null) {
            // Wildcards are also matched by identity, not by overlap or equality.
            for (int e=0; e<wildcardEdges.length; e++) {
                if (wildcardEdges[e].getTerm() == t) {
                    return wildcardEdges[e];
                }
            }
        }
        return null;
    }


    /**
     * Add an edge
     * @param compiler the schema compiler
     * @param t the Term that will label the edge
     * @param s the target state of the edge
     */

    void addEdge(SchemaCompiler compiler, Term t, AutomatonState s) throws SchemaException {
        // Each call builds a new Edge. A duplicate ElementDecl is ignored by
        // addSpecificTransition, but MaxOccursTerm simply replaces any earlier max transition.
        Edge e = new Edge();
        e.setTerm(t);
        e.setTargetState(s);
        if (t instanceof ElementDecl) {
            addSpecificTransition(e, compiler);
        } else if (t instanceof Wildcard) {
            addWildcardTransition(compiler, e);
        } else if (t instanceof Edge.MaxOccursTerm) {
            setMaxTransition(e);
        } else {
            // Edge.MaxOccursTerm is also accepted, although the message names only the other two
            // kinds.
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }


    }

    public static final Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    /**
     * List the elements and wildcards that are allowed to follow this state
     * @return a list of elements and wildcards
     */

    public CharSequence listAllowedElements() {
        List allowed = new ArrayList(10);
        getAllowedElements(allowed);
        // With no specific or wildcard edges, a fixed message is returned; the max transition is
        // not listed.
        if (allowed.isEmpty()) {
            return "No further elements are allowed at this position";
        }
        // Rough capacity estimate of about 30 characters per name; for example, 3 names reserve
        // 90.
        StringBuffer sb = new StringBuffer(allowed.size()*30);
        sb.append("Expected");
        // Produces "Expected: a" for one entry and "Expected one of: a, b" for several.
        if (allowed.size() > 1) {
            sb.append(" one of");
        }
        sb.append(": ");
        Iterator iter = allowed.iterator();
        while (iter.hasNext()) {
            String s = (String)iter.next();
            sb.append(s);
            if (iter.hasNext()) sb.append(", ");
        }
        return sb;
    }

    private void getAllowedElements(List list) {
        if (specificTransitions != null) {
            Iterator iter = iterateSpecificTransitions();
            while (iter.hasNext()) {
                Edge edge = (Edge)iter.next();
                ElementDecl decl = (ElementDecl)edge.getTerm();
                // Clark names have the form {uri}local, so elements from different namespaces stay
                // distinct in the message.
                String name = decl.getConfiguration().getNamePool().getClarkName(decl.getFingerprint());
                list.add(name);
            }
        }
        if (wildcardEdges != null) {
            for (int e=0; e<wildcardEdges.length; e++) {
                Wildcard w = (Wildcard)wildcardEdges[e].getTerm();
                list.add(w.toString());
            }
        }
    }

    private Iterator iterateSpecificTransitions() {
        if (specificTransitions == null) {
            return Collections.EMPTY_LIST.iterator();
        } else if (specificTransitions instanceof Edge) {
            // A single stored edge is wrapped so that callers see every storage form as an
            // Iterator.
            return new MonoIterator(specificTransitions);
        } else if (specificTransitions instanceof List) {
            return ((List)specificTransitions).iterator();
        } else {
            // Map iteration order is not insertion order, so diagnostics and serialization can
            // order edges differently once a state has 10 or more element edges.
            return ((IntHashMap)specificTransitions).valueIterator();
        }
    }

    /**
     * Get the edges from this state corresponding to wildcard matches
     * @return an array containing the edges
     */

    public Edge[] getWildcardEdges() {
        // Never returns null, so callers can loop over the result without checking.
        return (wildcardEdges == null ? EMPTY_EDGE_ARRAY : wildcardEdges);
    }

    public Iterator<Edge> getEdges() {
        if (specificTransitions == null) {
           if (wildcardEdges == null) {
               return Collections.EMPTY_LIST.iterator();
           } else {
               return Arrays.asList(wildcardEdges).iterator();
           }
        }
        if (wildcardEdges == null) {
            return iterateSpecificTransitions();
        }
        // Specific edges come first, then wildcards; the max transition is not included in either.
        return new EdgeIterator(iterateSpecificTransitions(),
                Arrays.asList(wildcardEdges).iterator());
    }

    /**
    * display for diagnostics
    */

    public void display(HashMap seen) {
        // An empty map marks the top-level call, so the banner prints once.
        if (seen.isEmpty()) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }
        // Keys are assigned in visiting order, so the numbering can differ from stateNumber.
        int key = seen.size();
        seen.put(this, new Integer(key));
        Iterator iter = getEdges();
        while (iter.hasNext()) {
            Edge edge = (Edge)iter.next();

            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl)edge.getTerm();
                symbol = decl.getConfiguration().getNamePool().getDisplayName(decl.getFingerprint());
            } else {
                Wildcard card = (Wildcard)edge.getTerm();
                symbol = card.toString();
            }
            AutomatonState target = edge.getTargetState();
            Integer endKey = (Integer)seen.get(target);
            // The key the target will take is predicted as seen.size(), which holds because the
            // recursive call registers the target next. Already-seen targets are not revisited, so
            // cycles terminate.
            if (endKey==null) {
                endKey = new Integer(seen.size());
                System.err.println(key + " " + symbol + " -> " + endKey + finalMarker(target));
                ((AutomatonState)target).display(seen);
            } else {
                System.err.println(key + " " + symbol + " -> " + endKey + finalMarker(target));
            }
        }
    }

    private static String finalMarker(AutomatonState state) {
        String finalFlag = "";
        if (state.isFinalState()) {
            finalFlag = "(F)";
        } else if (state.isConditionallyFinalState()) {
            finalFlag = "(F?)";
        }
        return finalFlag;
    }

    /**
     * Display the state on standard error output for diagnostics
     */

    public void displayState() {
        System.err.println("State " + stateNumber + finalMarker(this));
        displayLambdaTransitions();
		Iterator iter = getEdges();
		while (iter.hasNext()) {
			Edge edge = (Edge)iter.next();
			String symbol;
			if (edge.getTerm() instanceof ElementDecl) {
				ElementDecl decl = (ElementDecl)edge.getTerm();
				symbol = decl.getConfiguration().getNamePool().getDisplayName(decl.getFingerprint());
			} else {
				Wildcard card = (Wildcard)edge.getTerm();
				symbol = card.toString();
			}
			AutomatonState target = edge.getTargetState();

            // Display the transition

            String counting = (requiresCounter() && target==this ?
                    " (min=" + getMinOccurs() + ", max=" + getMaxOccurs() + ")" : "");
            System.err.println("    " + symbol + counting + " -> " + target.stateNumber + finalMarker(target));
		}
        if (maxTransition != null) {
            AutomatonState target = maxTransition.getTargetState();
            System.err.println("    onMax -> " + target.getStateNumber() + finalMarker(target));
        }
    }

    public void displayLambdaTransitions() {
        // ignore it if there aren't any
    }

    public void setMaxTransition(Edge edge) {
        maxTransition = edge;
    }

    public Edge getMaxTransition() {
        return maxTransition;
    }
    /**
     * Iterator over the specific edges followed by the wildcard edges. remove() is not supported.
     */

    private static class EdgeIterator implements Iterator {
        Iterator[] iter;
        int which;

        public EdgeIterator(Iterator specific, Iterator wild) {
            iter = new Iterator[] {specific, wild};
            which = 0;
        }

        /**
         * Moves on to the wildcard iterator once the specific one is exhausted; after the last
         * iterator is exhausted it returns false without stepping past the end.
         */
        public boolean hasNext() {
            while (true) {
                if (iter[which].hasNext()) return true;
                which++;
                if (which >= iter.length) return false;
            }
        }

        /**
         * Valid only after hasNext() has returned true; otherwise which may point past the last
         * element.
         */
        public Object next() {
            return iter[which].next();
        }

        public void remove() {
            throw new UnsupportedOperationException("remove() not supported on EdgeIterator");
        }
    }

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("state");
        out.emitAttribute("nr", stateNumber + "");
        // Emits the raw flag, not isFinalState(), so the min condition is carried by the minOccurs
        // attribute instead.
        if (isFinalState) {
            out.emitAttribute("final", "true");
        }
        if (requiresCounter()) {
            out.emitAttribute("minOccurs", "" + getMinOccurs());
            // A max of -1 serializes as "unbounded".
            out.emitAttribute("maxOccurs", (getMaxOccurs() == -1 ? "unbounded" : "" + getMaxOccurs()));
            if (maxTransition != null) {
                out.emitAttribute("afterMax", "" + maxTransition.getTargetState().getStateNumber());
            }
        }

        Iterator iter = iterateSpecificTransitions();
        while (iter.hasNext()) {
			Edge edge = (Edge)iter.next();
            edge.serialize(out);
		}
        if (wildcardEdges != null) {
            for (int i=0; i<wildcardEdges.length; i++) {
                Edge edge = wildcardEdges[i];
                edge.serialize(out);
            }
        }
        out.endElement();
    }


}
