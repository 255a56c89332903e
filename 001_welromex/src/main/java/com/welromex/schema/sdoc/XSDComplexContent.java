/*
 * Handles a complexContent element: prepareAttributes records the optional mixed flag, and
 * validate runs the state tables below to check that the children are an optional annotation
 * followed by exactly one restriction or extension.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:complexContent elements in schema documents
 */

public class XSDComplexContent extends SchemaElement {

    /**
     * Left null when the mixed attribute is absent, so callers of getMixedAttribute can tell a
     * missing attribute from an explicit false.
     */
    private Boolean mixed = null;

    public XSDComplexContent() {
    }

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        final String[] allowed = {"id", "mixed"};
        allowAttributes(atts, allowed);
        processId();
        String mixedAtt = atts.getValue("", "mixed");
        if (mixedAtt != null) {
            mixed = parseBooleanAttribute("mixed", mixedAtt);
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    // State 0: initial state     allowed values: restriction|extension, annotation?

    private static final int[] state0terms = {StandardNames.XS_RESTRICTION, StandardNames.XS_EXTENSION,
            StandardNames.XS_ANNOTATION};
    /**
     * Each target is the next state for the term at the same position: restriction or extension
     * moves to state 1, and annotation moves to state 2.
     */
    private static final int[] state0targets = {1, 1, 2};

    // State 1: final state after restriction/extension

    private static final int[] state1terms = {};
    private static final int[] state1targets = {};

    // State 2: state after annotation

    private static final int[] state2terms = {StandardNames.XS_RESTRICTION, StandardNames.XS_EXTENSION};
    private static final int[] state2targets = {1, 1};

    /**
     * Row n of each table lists the children allowed in state n and where each one leads; for
     * example annotation then extension goes from 0 to 2 to 1, and any child after that has no
     * entry in state 1.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    @Override
    protected boolean isFinalState(int state) {
        // Only state 1 counts as final, so ending with no children or with only an annotation
        // leaves the check in a non-final state.
        return state == 1;
    }

    public Boolean getMixedAttribute() {
        return mixed;
    }

}
