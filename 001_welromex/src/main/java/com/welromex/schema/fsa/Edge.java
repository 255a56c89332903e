package com.welromex.schema.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityConstraintReference;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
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
 * An edge in the Finite State Automaton, which corresponds to a particle in the
 * original model group definition.
 */

public class Edge {

    private Term term;
    private Particle particle;
    private AutomatonState targetState;

    public void setTargetState(AutomatonState state) {
        this.targetState = state;
    }

    public AutomatonState getTargetState() {
        return targetState;
    }

    /**
     * Move from one state to another via this edge
     *
     * @param state the current state
     * @return the new state
     * @throws ValidationException if an error occurs
     */

    public State makeTransition(State state) throws ValidationException {
        // A counting state wraps the underlying state to track how many times a repeated particle
        // has been matched. If the edge leads back into the same underlying state, the counter is
        // incremented instead of a new state being built.
        if (state instanceof CountingState) {
            if (((CountingState) state).getUnderlyingState() == targetState) {
                // we're looping within a counting state
                return ((CountingState) state).incrementCounter();
            } else {
                // we are exiting the counting state
                ((CountingState) state).testMinimumReached();
            }
        }
        // On entry to a state that needs a counter, a new CountingState starts at 1 because the
        // transition itself is the first occurrence. Each entry gets a fresh counter, so a count
        // from an earlier visit never carries over.
        if (targetState.requiresCounter()) {
            return new CountingState(targetState, 1);
        }
        return targetState;
    }

    public void setTerm(Term term) {
        this.term = term;
    }

    public Term getTerm() {
        return term;
    }

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    public Particle getParticle() {
        return particle;
    }

    /**
     * Check whether this edge (in the base content model) matches another edge (in the derived
     * content model), and if so, whether the other edge is a valid restriction of this one.
     *
     * @param otherEdge another edge which is compared with the current edge
     * @param compiler  the schema compiler
     * @return null if a match is found; an error message if these are equivalent edges but the other type isn't
     * considered a valid derivation; or the string "No match" if the edges are not equivalent
     */

    public String matches(Edge otherEdge, SchemaCompiler compiler) {
        // An identical term object on both sides matches outright, so none of the element,
        // wildcard or derivation checks are run.
        if (term == otherEdge.term) {
            return null;
        } else if (term instanceof ElementDecl && otherEdge.term instanceof ElementDecl &&
                ((ElementDecl) term).getFingerprint() == ((ElementDecl) otherEdge.term).getFingerprint()) {
            ElementDecl e1 = (ElementDecl) term;
            ElementDecl e2 = (ElementDecl) otherEdge.term;
            SchemaType t1 = e1.getType();
            SchemaType t2 = e2.getType();
            if (e2.isNillable() && !e1.isNillable()) {
                return "Element in derived type is nillable but element in base type is not";
            }
            if (e1.getFixedValue() != null) {
                if (e2.getFixedValue() == null) {
                    return "Element in base type has a fixed value, but element in derived type does not";
                } else if (!e2.getFixedValue().getSchemaComparable().equals(e1.getFixedValue().getSchemaComparable())) {
                    return "Element in derived type has a different fixed value from element in base type";
                }
            }
            boolean typeOK = true;
            String simpleTypeMessage = null;
            // A simple derived type is checked with the simple-type derivation rules, and the
            // reason for any failure is appended to the returned message. Otherwise the derived
            // type's chain is walked up by restriction steps until it reaches the base type. The
            // walk fails at the first non-restriction step or when the chain runs out.
            if (t2.isSimpleType()) {
                simpleTypeMessage = UserSimpleType.isTypeDerivationOK((SimpleType) t2, t1, 0);
                typeOK = simpleTypeMessage == null;
            } else {
                do {
                    if (t1.isSameType(t2)) {
                        break;
                    } else if (t2.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        typeOK = false;
                        break;
                    } else {
                        t2 = t2.getBaseType();
                        if (t2 == null) {
                            typeOK = false;
                            break;
                        }
                    }
                } while (true);

            }
            if (!typeOK) {
                return "Type of element in restricted content model is not validly derived from the type of the corresponding element in base content model" +
                        (simpleTypeMessage == null ? "" : ". " + simpleTypeMessage);
            }

            // This check repeats the fixed-value test made further up, so it can never fail when
            // reached. That earlier test has already returned if e2 has no fixed value.
            if (e1.getFixedValue() != null &&
                    !e1.getFixedValue().getSchemaComparable().equals(e2.getFixedValue().getSchemaComparable())) {
                return "Fixed value of element in base content model is not reflected in the corresponding element of the restricted content model";
            }
            // Identity constraints on each element are counted by kind. The derived element must
            // have at least as many of each kind as the base element. For example, base with 2
            // keys and derived with 1 is rejected. Only the counts are compared and not the
            // constraints themselves, which is why a warning is still issued whenever the base
            // element has any.
            int u1 = 0;
            int k1 = 0;
            int r1 = 0;
            int u2 = 0;
            int k2 = 0;
            int r2 = 0;
            Iterator i = e1.getIdentityConstraints();
            while (i.hasNext()) {
                IdentityConstraintReference ref = (IdentityConstraintReference) i.next();
                IdentityConstraint c = ref.getTarget();
                if (c instanceof Unique) {
                    u1++;
                } else if (c instanceof Key) {
                    k1++;
                } else if (c instanceof KeyRef) {
                    r1++;
                }
            }
            i = e2.getIdentityConstraints();
            while (i.hasNext()) {
                IdentityConstraintReference ref = (IdentityConstraintReference) i.next();
                IdentityConstraint c = ref.getTarget();
                if (c instanceof Unique) {
                    u2++;
                } else if (c instanceof Key) {
                    k2++;
                } else if (c instanceof KeyRef) {
                    r2++;
                }
            }
            if (u1 > u2) {
                return "Element in base content model has a uniqueness constraint that is not present in the corresponding element of the restricted content model";
            }
            if (k1 > k2) {
                return "Element in base content model has a key constraint that is not present in the corresponding element of the restricted content model";
            }
            if (r1 > r2) {
                return "Element in base content model has a keyref constraint that is not present in the corresponding element of the restricted content model";
            }
            if (u1 > 0 || k1 > 0 || r1 > 0) {
                compiler.warning("Saxon is not able to verify that the identity constraints defined on element " + 
                        e1.getDisplayName() + " are compatible between the base type and the derived type", e2);
            }

            // If the derived content model may end after this element, the base content model must be able to end too

            if (otherEdge.getTargetState().isFinalState() &&
                    !getTargetState().isFinalState() &&
                    !getTargetState().isConditionallyFinalState()) {
                return "Not final";
            }
            
            // Every substitution that the base element's block value disallows must also be
            // disallowed in the derived element. Any bit set in the base and clear in the derived
            // gives a non-zero result, which is rejected.
            if ((e1.getBlock() & ~e2.getBlock()) != 0) {
                return "Disallowed substitutions of element in restricted content model (@block) must be a superset of those in the base content model";
            }

            return null;
        } else if (term instanceof Wildcard && otherEdge.term instanceof ElementDecl &&
                ((Wildcard) term).matches(((ElementDecl) otherEdge.term).getTargetNamespace())) {
            // Wildcard in base matches element in derived
            String processContents = ((Wildcard) term).getProcessContents();
            PreparedSchema schema = compiler.getPreparedSchema();
            if (processContents.equals("skip")) {
                return null;   
            } else if (processContents.equals("strict")) {
                // The wildcard matches this element. But is there a global declaration of the element?
                ElementDecl decl = schema.getElementDecl(((ElementDecl) otherEdge.term).getFingerprint());
                if (decl == null) {
                    compiler.warning("There is no global element declaration named " +
                            Err.wrap(((ElementDecl) otherEdge.term).getDisplayName()) +
                            ", so the strict wildcard in the base type can never be satisfied", (ElementDecl) otherEdge.term);
                    return null;
                }
                // Wildcard matches (globally-declared) element. Is the element type a valid restriction?
                SchemaType globalType = decl.getType();
                SchemaType localType = ((ElementDecl) otherEdge.term).getType();

                // The local type is walked up by restriction steps until it reaches the global
                // type, using identity comparison. The first non-restriction step or the end of
                // the chain leads to a warning, but null is still returned, so the edge is treated
                // as matching.
                while (localType != null) {
                    if (localType == globalType) {
                        return null;
                    }
                    if (localType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        break;
                    }
                    localType = localType.getBaseType();
                }
                compiler.warning("The type of the local element declaration named " +
                        Err.wrap(((ElementDecl) otherEdge.term).getDisplayName()) +
                        " is not derived by restriction from that of the global element" +
                        " with the same name, so the strict wildcard in the base type can never be satisfied", (ElementDecl) otherEdge.term);
                return null;
            } else if (processContents.equals("lax")) {
                // The wildcard matches this element. But is there a global declaration of the element?
                ElementDecl decl = schema.getElementDecl(((ElementDecl) otherEdge.term).getFingerprint());
                // Under "lax", an undeclared element is accepted without any warning.
                if (decl == null) {
                    // absence of global element declaration not an error
                    return null;
                }
                // But if the element is declared, then the local type must be a valid restriction
                SchemaType globalType = decl.getType();
                SchemaType localType = ((ElementDecl) otherEdge.term).getType();

                while (localType != null) {
                    if (localType == globalType) {
                        return null;
                    }
                    if (localType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        break;
                    }
                    localType = localType.getBaseType();
                }
                compiler.warning("The type of the local element declaration named " +
                        Err.wrap(((ElementDecl) otherEdge.term).getDisplayName()) +
                        " is not derived by restriction from that of the global element" +
                        " with the same name, so the lax wildcard in the base type can never be satisfied", (ElementDecl) otherEdge.term);
                return null;
            } else {
                return null;
            }

        } else if (term instanceof Wildcard && otherEdge.term instanceof Wildcard) {
            // Wildcard in derived matches wildcard in base
            if (!((Wildcard) otherEdge.term).isSubset((Wildcard) term, compiler.getNamePool())) {
                return "The xs:any wildcard in the restricted type allows namespaces that are not permitted by the wildcard in the base type";
            }
            if (((Wildcard) term).compareStrength((Wildcard) otherEdge.term) > 0) {
                return "The xs:any wildcard in the restricted type has a processContents that is less strict than the processContents in the base type";
            }
            return null;
        }
        // Otherwise return a standard message
        return "No match";
    }

    /**
     * An "edge" which is inserted when maxOccurs of a given particle is greater than 1,
     * to allow the edge to be repeated
     */

    public static class MaxOccursTerm implements Term {

        private MaxOccursTerm() {
        }

        private static MaxOccursTerm THE_INSTANCE = new MaxOccursTerm();

        public static MaxOccursTerm getInstance() {
            return THE_INSTANCE;
        }

    }

    /**
     * MAX_OCCURS_PARTICLE and getInstance() are two distinct instances of this class, so an
     * identity test against one will not match the other. Its term is always the shared
     * MaxOccursTerm.
     */
    public static final MaxOccursParticle MAX_OCCURS_PARTICLE = new MaxOccursParticle();

    public static class MaxOccursParticle extends ModelGroupParticle {

        private MaxOccursParticle() {
            super(null, null);
        }

        private static MaxOccursParticle THE_INSTANCE = new MaxOccursParticle();

        public static MaxOccursParticle getInstance() {
            return THE_INSTANCE;
        }

        @Override
        public Term getTerm() {
            return MaxOccursTerm.getInstance();
        }

    }

    /**
     * The term is written as the component id looked up through the serializer, and the target is
     * written as its state number. This assumes the term is a SchemaComponent and that the target
     * state has been set.
     */
    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("edge");
        out.emitAttribute("term", out.getId((SchemaComponent) term, false));
        out.emitAttribute("to", targetState.getStateNumber() + "");
        out.endElement();
    }


}
