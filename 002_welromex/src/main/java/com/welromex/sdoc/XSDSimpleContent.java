package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:simpleContent elements in schema documents
 */

public class XSDSimpleContent extends SchemaElement {


    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = { "id" };
        allowAttributes(atts, allowed);

        processId();
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // The content model allows an optional annotation followed by exactly one restriction or
        // extension.
        checkContentModel(stateTerms, stateTargets);
    }

    // Content model as a state machine: for each state, the permitted
    // child element fingerprints and the state that each one leads to
    static private final int[] state0terms =
            {593, 614, 578};
    /**
     * From state 0, an annotation leads to state 2; restriction or extension lead to state 1.
     */
    static private final int[] state0targets =   {1, 1, 2};
    static private final int[] state1terms = {};
    static private final int[] state1targets =    {};
    static private final int[] state2terms =
            {593, 614};
    static private final int[] state2targets =    {1,1};
    static private final int[][] stateTerms =
            {state0terms, state1terms, state2terms};
    static private final int[][] stateTargets =
            {state0targets, state1targets, state2targets};

    @Override
    protected boolean isFinalState(int state) {
        // Only state 1 is accepted, so an empty simpleContent, or one holding only an annotation,
        // is rejected.
        return state == 1;
    }

}
