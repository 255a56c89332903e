/*
 * Reads the optional mixed flag and id of a complex-content element and checks its children
 * against a three-state content model. The flag is kept as a nullable Boolean so that
 * XSDComplexType.validate, which reads it through getMixedAttribute after prepareAttributes has
 * run, can tell an explicit false from an absent attribute.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

public class XSDComplexContent extends SchemaElement {

    private Boolean mixed = null;

    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        String[] allowed = {"id", "mixed"};
        allowAttributes(atts, allowed);

        processId();

        String mixedAtt = Whitespace.trim(atts.getValue("", "mixed"));
        // Only true, 1, false and 0 are accepted; any other value is reported and mixed stays
        // null.
        if (mixedAtt != null) {
            if (mixedAtt.equals("true") || mixedAtt.equals("1")) {
                mixed = Boolean.TRUE;
            } else if (mixedAtt.equals("false") || mixedAtt.equals("0")) {
                mixed = Boolean.FALSE;
            } else {
                invalidAttributeValue("mixed", mixedAtt, "Must be true(1) or false(0)");
            }
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
    }

    // Content model state machine: for each state, the permitted child element
    // fingerprints and the state reached after each of them
    private static final int[] state0terms = {
        614,  593,  578,
    };
    /**
     * Each target is paired by position with the term in state0terms, so 578 moves to state 2
     * while 614 and 593 move straight to state 1.
     */
    private static final int[] state0targets = {
        1,  1,  2,
    };

    private static final int[] state1terms = {
    };
    private static final int[] state1targets = {
    };

    private static final int[] state2terms = {
        614,  593,
    };
    private static final int[] state2targets = {
        1,  1,
    };

    private static final int[][] stateTerms = {
        state0terms,  
        state1terms,  
        state2terms,
    };
    private static final int[][] stateTargets = {
        state0targets,  
        state1targets,  
        state2targets,
    };

    @Override
    protected boolean isFinalState(int state) {
        // Only state 1 is final, and it permits no further children. The element therefore needs
        // exactly one 614 or 593 child, which may be preceded by one 578. An empty element ends in
        // state 0 and a lone 578 ends in state 2, and neither of those states is final.
        return state == 1;
    }

    public Boolean getMixedAttribute() {
        return mixed;
    }

}
