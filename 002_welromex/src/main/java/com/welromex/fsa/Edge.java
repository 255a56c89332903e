package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Term;
import com.welromex.schema.Unique;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.Wildcard;

import java.util.Iterator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Represents an edge in the finite-state automaton that defines the schema validation
 * semantics of a complex type. The edge is labelled with a Term representing the
 * element or wildcard that must be matched in the input for the edge to be traversed.
 * This class also defines the matching rules used to decide whether the content model
 * of a derived type is a valid restriction of the content model of its base type.
 */

public class Edge {

    private Term term;
    private AutomatonState targetState;

    public Edge() {
    }

    /**
     * Set the target state of the edge
     *
     * @param targetState the state reached by traversing this edge
     */

    public void setTargetState(AutomatonState targetState) {
        this.targetState = targetState;
    }

    /**
     * Get the target state of the edge
     *
     * @return the state reached by traversing this edge
     */

    public AutomatonState getTargetState() {
        return targetState;
    }

    /**
     * Computes the state reached by following this edge from previousState. If previousState is a
     * CountingState on the same underlying state as this edge's target, the edge is a repeat, so
     * its counter is incremented in place of a new state. Leaving a counting state for a different
     * state first calls testMinimumReached, so the transition throws a ValidationException if too
     * few repetitions were seen.
     */
    public State makeTransition(State previousState) throws ValidationException {
        if (previousState instanceof CountingState) {
            if (((CountingState) previousState).getUnderlyingState() == targetState) {
                return ((CountingState) previousState).incrementCounter();
            } else {
                ((CountingState) previousState).testMinimumReached();
            }
        }
        // A target that needs a counter gets a fresh CountingState starting at 1, because
        // traversing this edge is its first occurrence.
        if (targetState.requiresCounter()) {
            return new CountingState(targetState, 1);
        } else {
            // no numeric properties that need to be tracked in the new state
            return targetState;
        }
    }

    /**
     * Set the term that labels the edge
     *
     * @param term the label of the edge
     */

    public void setTerm(Term term) {
        this.term = term;
    }

    /**
     * Get the term that labels the edge
     *
     * @return the label of the edge
     */

    public Term getTerm() {
        return term;
    }

    /**
     * Determine whether this Edge (taken from the base FSA) matches another Edge (taken
     * from a derived FSA).
     *
     * @param compiler the schema compiler details
     * @param derivedEdge the edge in the derived FSA
     * @return a string giving a detailed reason, if match fails; null if match
     *         succeeds.
     */

    public String matches(Edge derivedEdge, SchemaCompiler compiler) {

        // The same Term object on both edges is always a match, and the detailed checks below are
        // skipped.
        if (term == derivedEdge.term) {
            return null;
        }
        // Two element declarations correspond only when their fingerprints are equal. Element
        // declarations with different names, or any other pairing of term kinds, fall through to
        // the wildcard branches or to "No match".
        if (term instanceof ElementDecl &&
                derivedEdge.term instanceof ElementDecl && 
                ((ElementDecl)term).getFingerprint()
                    == ((ElementDecl)derivedEdge.term).getFingerprint()) {

            // compare local element declarations

            ElementDecl base = (ElementDecl) term;
            ElementDecl sub = (ElementDecl) derivedEdge.term;
            SchemaType baseType = base.getType();
            SchemaType subType = sub.getType();

            // A derived element may drop nillability but may not add it.
            if (sub.isNillable() && !base.isNillable()) {
                return "Element in derived type is nillable but element in base type is not";
            }
            // When the base has a fixed value, the derived element must have one that compares
            // equal. Because of this, the sub fixed value dereferenced further down is never null
            // when the base one is set.
            if (base.getFixedValue() != null) {
                if (sub.getFixedValue() == null) {
                    return "Element in base type has a fixed value, but element in derived type does not";
                } else if (!sub.getFixedValue().getSchemaComparable().equals(base.getFixedValue().getSchemaComparable())) {
                    return "Element in derived type has a different fixed value from element in base type";
                }
            }

            boolean elementTypeOK;

            search:
            {
                // A simple derived type is checked with UserSimpleType.isTypeDerivationOK, where a
                // null reason means the derivation is acceptable.
                if (subType.isSimpleType()) {
                    String reason = UserSimpleType.isTypeDerivationOK ((SimpleType) subType, baseType, 0);
                    elementTypeOK = (reason == null);
                } else {
                    // complex type - must be a restriction
                    do {
                        // Walks up the base-type chain of the derived type while each step has
                        // derivation method 1. Reaching the base type means success; any other
                        // derivation method, or the end of the chain, means failure.
                        if (baseType.isSameType(subType)) {
                            elementTypeOK = true;
                            break search;
                        }
                        if (subType.getDerivationMethod() != 1) {
                            elementTypeOK = false;
                            break search;
                        }
                        subType = subType.getBaseType();
                    } while (subType != null);
                    elementTypeOK = false;
                }
            }

            if (!elementTypeOK) {
                return "Type of element in restricted content model is not derived by restriction from the type of the corresponding element in base content model";
            }

            // This repeats the fixed-value comparison made above, so with an unchanged earlier
            // check it cannot fail.
            if (base.getFixedValue() != null &&
                    !base.getFixedValue().getSchemaComparable().equals(sub.getFixedValue().getSchemaComparable())) {
                return "Fixed value of element in base content model is not reflected in the corresponding element of the restricted content model";
            }

            // Identity constraints are compared only by counting those of each kind:
            // the derived element must have at least as many of each kind as the base element
            int baseUniqueCount = 0;
            int baseKeyCount = 0;
            int baseKeyRefCount = 0;
            int derivedUniqueCount = 0;
            int derivedKeyCount = 0;
            int derivedKeyRefCount = 0;

            // TODO: for now, the check isn't good enough to test whether all the constraints
            // in the derived type are strong enough to meet those in the base type.

            Iterator iter = base.getIdentityConstraints();
            while (iter.hasNext()) {
                IdentityConstraint ic = (IdentityConstraint)iter.next();
                if (ic instanceof Unique) {
                    baseUniqueCount++;
                } else if (ic instanceof Key) {
                    baseKeyCount++;
                } else if (ic instanceof KeyRef) {
                    baseKeyRefCount++;
                }

            }
            iter = sub.getIdentityConstraints();
            while (iter.hasNext()) {
                IdentityConstraint ic = (IdentityConstraint)iter.next();
                if (ic instanceof Unique) {
                    derivedUniqueCount++;
                } else if (ic instanceof Key) {
                    derivedKeyCount++;
                } else if (ic instanceof KeyRef) {
                    derivedKeyRefCount++;
                }
            }
            // Only the counts are compared: for example, one base key against one derived key
            // passes even if the two keys differ. Any base constraint therefore also triggers the
            // warning below.
            if (baseUniqueCount > derivedUniqueCount) {
                return "Element in base content model has a uniqueness constraint that is not present in the corresponding element of the restricted content model";
            }
            if (baseKeyCount > derivedKeyCount) {
                return "Element in base content model has a key constraint that is not present in the corresponding element of the restricted content model";
            }
            if (baseKeyRefCount > derivedKeyRefCount) {
                return "Element in base content model has a keyref constraint that is not present in the corresponding element of the restricted content model";
            }
            if (baseUniqueCount > 0 || baseKeyCount > 0 || baseKeyRefCount > 0) {
                compiler.warning("Saxon is not able to verify that the identity constraints defined on element " + base.getDisplayName() + " are compatible between the base type and the derived type", sub);
            }

            // A target state that is final in the derived model must be (conditionally) final in the base model
            if (derivedEdge.getTargetState().isFinalState() &&
                    !this.getTargetState().isFinalState() &&
                    !this.getTargetState().isConditionallyFinalState()) {
                return "Not final";
            }

            // Every block bit set on the base element must also be set on the derived one. For
            // example, base 0b011 with derived 0b001 leaves 0b010, which is rejected.
            if ((((ElementDecl)term).getBlock() & ~((ElementDecl)derivedEdge.term).getBlock()) != 0) {
                return "Disallowed substitutions of element in restricted content model (@block) must be a superset of those in the base content model";
            }

            return null;

        } else if (term instanceof Wildcard &&
                    derivedEdge.term instanceof ElementDecl &&
                   ((Wildcard)term).matches(((ElementDecl)derivedEdge.term).getTargetNamespace())) {

            // check the processContents here for skip
            String mode = ((Wildcard)term).getProcessContents();
            PreparedSchema schema = compiler.getPreparedSchema();
            // A skip wildcard accepts any derived element in its namespace without further checks.
            if (mode.equals("skip")) {
                return null;
			} else if (mode.equals("strict")) {

                // A strict wildcard only warns when there is no matching global declaration, or
                // when the local type does not reach the global type through a chain of derivation
                // method 1. In every case it returns null, so it never fails the match.
                ElementDecl globalDecl = schema.getElementDecl(((ElementDecl)derivedEdge.term).getFingerprint());
                if (globalDecl == null) {
                    compiler.warning("There is no global element declaration named " + Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                            ", so the strict wildcard in the base type can never be satisfied", (ElementDecl)derivedEdge.term);
                    return null;
                } else {
                    SchemaType globalType = globalDecl.getType();
                    SchemaType localType = ((ElementDecl)derivedEdge.term).getType();
                    // Types are compared by identity here, unlike the isSameType call in the
                    // element-to-element check.
                    while (localType != null) {
                        if (localType == globalType) {
                            return null;
                        }
                        if (localType.getDerivationMethod() != 1) {
                            break;
                        } else {
                            localType = localType.getBaseType();
                        }
                    }
                    compiler.warning("The type of the local element declaration named " + Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                            " is not derived by restriction from that of the global element" +
                            " with the same name, so the strict wildcard in the base type can never be satisfied", (ElementDecl)derivedEdge.term);
                    return null;
                    }


				} else if (mode.equals("lax")) {
                // A lax wildcard with no global declaration matches without a warning. Otherwise
                // it is checked like strict, and a type mismatch still only produces a warning.
                ElementDecl globalDecl = schema.getElementDecl(((ElementDecl)derivedEdge.term).getFingerprint());
                if (globalDecl == null) {
                    return null;
                } else {
                    SchemaType globalType = globalDecl.getType();
                    SchemaType localType = ((ElementDecl)derivedEdge.term).getType();
                    while (localType != null) {
                        if (localType == globalType) {
                            return null;
                        }
                        if (localType.getDerivationMethod() != 1) {
                            break;
                        } else {
                            localType = localType.getBaseType();
                        }
                    }
                    compiler.warning("The type of the local element declaration named " + Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                            " is not derived by restriction from that of the global element" +
                            " with the same name, so the lax wildcard in the base type can never be satisfied", (ElementDecl)derivedEdge.term);
                    return null;
                }
                } else {
                    {
                        // Any other processContents value is accepted without checks.
                        return null;
                    }
                }
            }
        else if (term instanceof Wildcard && derivedEdge.term instanceof Wildcard) {
            // The derived wildcard must allow a subset of the namespaces of the base wildcard,
            // compared using the compiler's NamePool.
            if (!((Wildcard)derivedEdge.getTerm()).isSubset((Wildcard)this.getTerm(), compiler.getNamePool())) {
                return "The xs:any wildcard in the restricted type allows namespaces that are not permitted by the wildcard in the base type";
            }
            // A positive compareStrength means the base wildcard is stricter than the derived one,
            // which a restriction may not allow.
            if (((Wildcard)term).compareStrength((Wildcard)derivedEdge.term) > 0) {
                return "The xs:any wildcard in the restricted type has a processContents that is less strict than the processContents in the base type";
            }
                return null;
        }
        else return "No match";
    }

    /**
     * Writes the edge as an "edge" element whose term attribute is the term's id and whose to
     * attribute is the number of the target state. The term must be a SchemaComponent, or the cast
     * fails.
     */
    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("edge");
        out.emitAttribute("term", out.getId((SchemaComponent)term, false));
        out.emitAttribute("to", targetState.getStateNumber()+"");
        out.endElement();
    }

    /**
     * Singleton Term with a private constructor; getInstance always returns the same object, so it
     * can be compared by identity.
     */
    public static class MaxOccursTerm implements Term {
        private MaxOccursTerm() {
        }
        private static MaxOccursTerm THE_INSTANCE = new MaxOccursTerm();
        public static MaxOccursTerm getInstance() {
            return THE_INSTANCE;
        }
    }
}
