package com.welromex.schema.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A state in a finite state automaton representing a schema content model.
 */

public abstract class AutomatonState implements State {

    /**
     * Specific transitions. The value is a single Edge, or a list/map of Edges; see {@link #addSpecificTransition}
     */

    private Object specificTransitions = null;

    /**
     * Transitions involving a wildcard
     */

    protected Edge[] wildcardEdges;

    /**
     * Transition to a new state when rising above maxOccurs
     */

    private Edge maxTransition;


    /**
     * Flag indicating whether this is a final state
     */

    private boolean isFinalState = false;

    /**
     * minimum and maximum number of occurrences for this state and its self-transition
     */

    private int min = -1;

    int stateNumber;

    private int max = -1;

    /**
     * Constructor
     *
     * @param machine the finite state machine this state is part of
     */

    public AutomatonState(FiniteStateMachine machine) {
        machine.allocateStateNumber(this);
    }

    /**
     * Determine whether this is a final state
     *
     * @return true if this is a final state
     */

    public boolean isFinalState() {
        return isFinalState && min < 1;
    }

    public boolean isConditionallyFinalState() {
        return isFinalState;
    }

    /**
     * Declare that this is a final state
     *
     * @param finalState true if this is to be a final state
     */

    public void setFinalState(boolean finalState) {
        isFinalState = finalState;
    }

    /**
     * Get the state number
     *
     * @return the state number, for example in a version of the
     * content model output tree
     */

    public int getStateNumber() {
        return stateNumber;
    }

    /**
     * Add a specific (element name, type name) transition out of this state
     *
     * @param transition the new transition
     * @throws SchemaException if the transition cannot be added, because it would create ambiguity
     */

    public void addSpecificTransition(Edge transition, SchemaCompiler compiler) throws SchemaException {
        // Only element declarations reach this path, so the cast holds. Fingerprint equality alone
        // finds a clash; the checks below decide whether it is a duplicate or an ambiguity.
        ElementDecl name = (ElementDecl) transition.getTerm();
        int fingerprint = name.getFingerprint();
        // A repeated name is accepted only when it has the same declaration object and, if both
        // particles are known, the same particle. Any other repeat is rejected as ambiguous.
        Edge existing = getSpecificTransition(fingerprint);
        if (existing != null) {
            // need to check whether the two edges are for different particles
            // (that is, whether they arise from an element appearing in more than one place in the
            // content model).
            if (existing.getTerm() != name) {
                throw new SchemaException("Ambiguous content model, element " +
                        Err.wrap(name.getDisplayName(), Err.ELEMENT) + " appears more than once");
            }
            if (existing.getParticle() != null &&
                    transition.getParticle() != null &&
                    existing.getParticle() != transition.getParticle()) {
                String msg = "Ambiguous content model: element particle " +
                        Err.wrap(name.getDisplayName(), Err.ELEMENT) +
                        " appears in more than one place in the content model";
                // The two descriptions are added only when they differ. A clash reached twice
                // through the same substitution group would otherwise give a redundant message.
                String one = termParticleMessage(name, existing.getParticle());
                String two = termParticleMessage(name, transition.getParticle());
                if (!one.equals(two)) {
                    msg += ", once " + one + ", and once " + two;
                }

                throw new SchemaException(msg);
            }
        }

        // Only under language version 10 is an element that a wildcard also matches rejected here.
        // Other versions accept it, and getTransition then prefers the specific edge.
        if (wildcardEdges != null && compiler.getLanguageVersion() == Configuration.XSD10) {
            String required = name.getTargetNamespace();
            for (int i = 0; i < wildcardEdges.length; i++) {
                Edge wild = wildcardEdges[i];
                Wildcard wc = (Wildcard) wild.getTerm();
                if (wc.matches(required)) {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(name.getDisplayName(), Err.ELEMENT) +
                            " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // Storage grows with the number of transitions: one Edge, then a List of up to 8, then an
        // IntHashMap keyed by fingerprint. Every reader must handle all three forms.
        if (specificTransitions == null) {
            // start with a single-edge transition
            specificTransitions = transition;

        } else if (specificTransitions instanceof Edge) {
            // add a second edge: convert to an array list
            List list = new ArrayList(4);
            list.add(specificTransitions);
            list.add(transition);
            specificTransitions = list;

        } else if (specificTransitions instanceof List) {
            List list = (List) specificTransitions;
            // The list holds at most 8 edges. The 9th transition moves all 9 into the map.
            if (list.size() < 8) {
                list.add(transition);
            } else {
                // more than 8 transitions; switch to using a HashMap
                IntHashMap map = new IntHashMap(8);
                for (int i = 0; i < list.size(); i++) {
                    Edge e = (Edge) list.get(i);
                    ElementDecl elementDecl = (ElementDecl) e.getTerm();
                    map.put(elementDecl.getFingerprint(), e);
                }
                map.put(fingerprint, transition);
                specificTransitions = map;
            }

        } else {
            ((IntHashMap) specificTransitions).put(fingerprint, transition);
        }
    }

    /**
     * If the particle's own term has the element's fingerprint, the element appears directly.
     * Otherwise it was reached through the substitution group of the particle's element.
     */
    private String termParticleMessage(ElementDecl name, Particle particle) {
        if (((ElementDecl) particle.getTerm()).getFingerprint() == name.getFingerprint()) {
            return "in its own right";
        } else {
            return "as a member of the substitution group of element " +
                    Err.wrap(((ElementDecl) particle.getTerm()).getDisplayName(), Err.ELEMENT);
        }
    }

    /**
     * Add a wildcard transition out of this state
     *
     * @throws SchemaException if the transition cannot be added, because it would create ambiguity;
     *                         specifically if it overlaps another wildcard transition
     */

    public void addWildcardTransition(SchemaCompiler compiler, Edge transition) throws SchemaException {
        // The first wildcard has nothing to overlap with, so the overlap check runs only from the
        // second one on.
        if (wildcardEdges == null) {
            // start with an empty sequence of transitions
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            Wildcard newWild = (Wildcard) transition.getTerm();
            for (int i = 0; i < wildcardEdges.length; i++) {
                Edge wild = wildcardEdges[i];
                Wildcard oldWild = (Wildcard) wild.getTerm();
                if (newWild.overlaps(oldWild)) {
                    throw new SchemaException("Ambiguous content model, there are two <xs:any> wildcards that match overlapping sets of namespaces");
                }
            }

        }
        Wildcard newWild = (Wildcard) transition.getTerm();

        // This is the same language-version-10 element/wildcard check as in addSpecificTransition,
        // run from the wildcard side, so the order of adding does not matter.
        if (specificTransitions != null && compiler.getLanguageVersion() == Configuration.XSD10) {
            for (Iterator iter = iterateSpecificTransitions(); iter.hasNext();) {
                Edge edge = (Edge) iter.next();
                Wildcard wc = newWild;
                String uri = ((ElementDecl)edge.getTerm()).getTargetNamespace();
                if (wc.matches(uri)) {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(((ElementDecl)edge.getTerm()).getDisplayName(), Err.ELEMENT) +
                            " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }
        // The array grows by exactly one on each call. Arrays already handed out by
        // getWildcardEdges keep their old contents.
        Edge[] w2 = new Edge[wildcardEdges.length + 1];
        System.arraycopy(wildcardEdges, 0, w2, 0, wildcardEdges.length);
        w2[w2.length - 1] = transition;
        wildcardEdges = w2;
    }

    /**
     * Set minOccurs and maxOccurs values for this particular state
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
     * Tell whether this state has occurrence limits, and therefore needs a counter
     */

    public boolean requiresCounter() {
        return min != -1;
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
        // A specific transition always wins over a wildcard. Among wildcards, the first match in
        // insertion order is chosen.
        Edge sedge = getSpecificTransition(nameCode);
        if (sedge != null) {
            return sedge;
        }
        Configuration config = complexType.getConfiguration();
        if (wildcardEdges != null) {
            for (int i = 0; i < wildcardEdges.length; i++) {
                Edge wild = wildcardEdges[i];
                Wildcard wc = (Wildcard) wild.getTerm();
                if (wc.matches(nameCode, true, config, complexType)) {
                    return wild;
                }
            }
        }
        return null;
    }

    /**
     * Search for an edge representing a specific transition, to obtain the state reachable by making a transition
     * on a given element name.
     *
     * @param fingerprint the fingerprint of the element name
     * @return the edge representing the transition, if any; null if there is no specific transition with
     *         the given element name.
     */

    private Edge getSpecificTransition(int fingerprint) {
        // Each branch handles one of the three storage forms set up by addSpecificTransition.
        if (specificTransitions != null) {
            if (specificTransitions instanceof Edge) {
                if (((ElementDecl) ((Edge) specificTransitions).getTerm()).getFingerprint() == fingerprint) {
                    return (Edge) specificTransitions;
                }
            } else if (specificTransitions instanceof List) {
                List list = (List) specificTransitions;
                for (int i = 0; i < list.size(); i++) {
                    if (((ElementDecl) ((Edge) list.get(i)).getTerm()).getFingerprint() == fingerprint) {
                        return ((Edge) list.get(i));
                    }
                }
            } else {
                Edge edge = (Edge) ((IntHashMap) specificTransitions).get(fingerprint);
                if (edge != null) {
                    return edge;
                }
            }
        }
        return null;
    }

    /**
     * Search for a transition from this state using a given term.
     *
     * @param s the term (element declaration, wildcard, or maxOccurs)
     * @return the edge corresponding to the term, if found, or null if not
     */

    Edge getEdge(Term s) {
        // The lookup is by fingerprint, so the found edge may belong to another declaration with
        // the same name. The identity test turns that into null.
        if (s instanceof ElementDecl && specificTransitions != null) {
            int fp = ((ElementDecl) s).getFingerprint();
            Edge e = getSpecificTransition(fp);
            if (e == null) return null;
            if (e.getTerm() != s) return null;
            return e;
        } else if (s instanceof Wildcard && wildcardEdges != null) {
            for (int i = 0; i < wildcardEdges.length; i++) {
                if (wildcardEdges[i].getTerm() == s) {
                    return wildcardEdges[i];
                }
            }
        }
        // we don't currently allow searching for the MaxOccursTerm term
        return null;
    }

    /**
     * Add a transition from this state.
     *
     * @param term   the term being matched on the transition
     * @param target the target state of the transition
     */

    void addEdge(SchemaCompiler compiler, Term term, Particle particle, AutomatonState target) throws SchemaException {
        // Each call builds a new Edge. A MaxOccursTerm replaces any existing max transition
        // instead of adding to it.
        Edge e = new Edge();
        e.setTerm(term);
        e.setParticle(particle);
        e.setTargetState(target);
        if (term instanceof ElementDecl) {
            addSpecificTransition(e, compiler);
        } else if (term instanceof Wildcard) {
            addWildcardTransition(compiler, e);
        } else if (term instanceof Edge.MaxOccursTerm) {
            setMaxTransition(e);
        } else {
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }
    }

    /**
     * List all the elements that can appear in this state
     */

    public CharSequence listAllowedElements() {
        // Specific element names come first, in Clark notation, followed by the wildcard
        // descriptions. With none, a fixed message is returned.
        List list = new ArrayList(10);
        getAllowedElements(list);
        if (list.isEmpty()) {
            return "No further elements are allowed at this position";
        }
        // The 30 characters per entry is only the initial capacity; the buffer grows if names are
        // longer.
        StringBuffer buff = new StringBuffer(list.size() * 30);
        buff.append("Expected");
        if (list.size() > 1) buff.append(" one of");
        buff.append(": ");
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            String s = (String) iter.next();
            buff.append(s);
            if (iter.hasNext()) {
                buff.append(", ");
            }
        }
        return buff;
    }

    /**
     * Append the list of allowed elements to a Collection
     *
     * @param list the collection to which strings identifying the allowed elements are to be added
     */

    private void getAllowedElements(List list) {
        if (specificTransitions != null) {
            for (Iterator iter = iterateSpecificTransitions(); iter.hasNext();) {
                Edge edge = (Edge) iter.next();
                ElementDecl decl = (ElementDecl) edge.getTerm();
                Configuration config = decl.getConfiguration();
                String name = config.getNamePool().getClarkName(decl.getFingerprint());
                list.add(name);
            }
        }
        if (wildcardEdges != null) {
            for (int i = 0; i < wildcardEdges.length; i++) {
                Wildcard wc = (Wildcard) wildcardEdges[i].getTerm();
                list.add(wc.toString());
            }
        }
    }

    /**
     * Iterate over the (specific) transitions from this state
     *
     * @return an iterator giving the transitions
     */

    private Iterator iterateSpecificTransitions() {
        if (specificTransitions == null) {
            return Collections.EMPTY_LIST.iterator();
        } else if (specificTransitions instanceof Edge) {
            return new MonoIterator(specificTransitions);
        } else if (specificTransitions instanceof List) {
            return ((List) specificTransitions).iterator();
        } else {
            return ((IntHashMap) specificTransitions).valueIterator();
        }

    }

    /**
     * Get the wildcard transitions from this state
     *
     * @return the wildcard transitions
     */

    public Edge[] getWildcardEdges() {
        // Callers never see null. The returned array is the internal one when wildcards exist, so
        // it must not be modified.
        return (wildcardEdges == null ? EMPTY_EDGE_ARRAY : wildcardEdges);
    }

    /**
     * Get a sequence of the transitions from this state
     *
     * @return an iterator over Edge objects. The data used by this iterator is shared with the
     *         private data of this class.
     */

    public Iterator<Edge> getEdges() {
        // Specific transitions are always yielded before wildcard transitions. This matches the
        // precedence in getTransition.
        if (specificTransitions == null) {
            if (wildcardEdges == null) {
                return Collections.EMPTY_LIST.iterator();
            } else {
                return Arrays.asList((Edge[])wildcardEdges).iterator();
            }
        } else {
            if (wildcardEdges == null) {
                return iterateSpecificTransitions();
            } else {
                return new EdgeIterator(iterateSpecificTransitions(), Arrays.asList((Edge[])wildcardEdges).iterator());
            }
        }
    }

    /**
     * Internal class: iterator over the specific transitions followed by the wildcard transitions
     */

    private static class EdgeIterator implements Iterator {

        Iterator[] iter;
        int which;

        public EdgeIterator(Iterator specific, Iterator wild) {
            iter = new Iterator[2];
            iter[0] = specific;
            iter[1] = wild;
            which = 0;
        }

        /**
         * Moves to the wildcard iterator once the specific one is exhausted. next() relies on
         * hasNext() having advanced which.
         */
        public boolean hasNext() {
            do {
                if (iter[which].hasNext()) {
                    return true;
                }
                which++;
            } while (which < iter.length);
            return false;
        }

        public Object next() {
            return iter[which].next();
        }

        public void remove() {
            throw new UnsupportedOperationException("remove() not supported on EdgeIterator");
        }
    }

    /**
     * Static variable for an empty edge array
     */

    public final static Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    /**
     * Provide a textual display of a finite state machine
     */

    public void display(HashMap stateNumbers) {
        // The header is printed only at the top-level call, while the shared map is still empty.
        if (stateNumbers.isEmpty()) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }

        // The state is numbered before its edges are followed. A cycle back to it then finds the
        // number, and the recursion ends.
        int use = stateNumbers.size();
        stateNumbers.put(this, use);
        for (Iterator iter = getEdges(); iter.hasNext();) {
            Edge edge = (Edge) iter.next();
            Term term = edge.getTerm();
            String name;
            if (term instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                Configuration config = decl.getConfiguration();
                name = config.getNamePool().getDisplayName(decl.getFingerprint());
            } else {
                Wildcard wild = (Wildcard) edge.getTerm();
                name = wild.toString();
            }
            AutomatonState target = edge.getTargetState();
            Integer nextState = (Integer) stateNumbers.get(target);
            if (nextState == null) {
                // The next free number is the map size. Example: with states 0 and 1 recorded, the
                // target becomes 2 when it recurses and registers itself.
                nextState = stateNumbers.size();
                System.err.println(use + " " + name + " -> " + nextState + finalMarker(target));
                target.display(stateNumbers);
            } else {
                System.err.println(use + " " + name + " -> " + nextState + finalMarker(target));
            }
        }
    }


    /**
     * "(F)" marks a state that is final now. "(F?)" marks one that is final only once its
     * minOccurs counter is satisfied.
     */
    private static String finalMarker(AutomatonState target) {
        String fFlag = "";
        if (target.isFinalState()) {
            fFlag = "(F)";
        } else if (target.isConditionallyFinalState()) {
            fFlag = "(F?)";
        }
        return fFlag;
    }

    public void displayState(PrintStream out) {
        out.println("State " + stateNumber + finalMarker(this));
        displayLambdaTransitions();
        for (Iterator iter = getEdges(); iter.hasNext();) {
            Edge edge = (Edge) iter.next();
            Term term = edge.getTerm();
            String name;
            if (term instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl) edge.getTerm();
                Configuration config = decl.getConfiguration();
                name = config.getNamePool().getDisplayName(decl.getFingerprint());
            } else {
                Wildcard wild = (Wildcard) edge.getTerm();
                name = wild.toString();
            }
            AutomatonState target = edge.getTargetState();
            String counters = "";
            // The min/max limits apply to the self-transition, so they are shown only on the edge
            // back to this state.
            if (requiresCounter() && target == this) {
                counters = " (min=" + getMinOccurs() + ", max=" + getMaxOccurs() + ")";
            }
            out.println("    " + name + counters + " -> " + target.stateNumber + finalMarker(target));
        }
        if (maxTransition != null) {
            AutomatonState target = maxTransition.getTargetState();
            out.println("    onMax -> " + target.getStateNumber() + finalMarker(target));
        }
    }

    public void displayLambdaTransitions() {
        // no action
    }

    /**
     * Set a transition for use when maxOccurs is exceeded
     *
     * @param edge the maxOccurs transition
     */

    public void setMaxTransition(Edge edge) {
        maxTransition = edge;
    }

    /**
     * Get the maxOccurs transition for this state (may be null)
     *
     * @return the maxOccurs transition, if any; null if none exists
     */

    public Edge getMaxTransition() {
        return maxTransition;
    }

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("state");
        out.emitAttribute("nr", stateNumber + "");
        // Uses the raw flag, not isFinalState(), so a state that is final only under the counter
        // condition is still marked final.
        if (isFinalState) {
            out.emitAttribute("final", "true");
        }
        if (requiresCounter()) {
            out.emitAttribute("minOccurs", "" + getMinOccurs());
            // -1 for max is written as "unbounded".
            out.emitAttribute("maxOccurs", getMaxOccurs() == -1 ? "unbounded" : "" + getMaxOccurs());
            if (maxTransition != null) {
                out.emitAttribute("afterMax", maxTransition.getTargetState().getStateNumber() + "");
            }
        }
        for (Iterator iter = iterateSpecificTransitions(); iter.hasNext();) {
            Edge edge = (Edge) iter.next();
            edge.serialize(out);
        }
        if (wildcardEdges != null) {
            for (int i = 0; i < wildcardEdges.length; i++) {
                Edge edge = wildcardEdges[i];
                edge.serialize(out);
            }
        }
        out.endElement();
    }

}
