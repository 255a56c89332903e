package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * This class represents the xs:simpleContent element in a schema document
 */

public class XSDSimpleContent extends SchemaElement {


    /**
     * Process the attribute list for the element
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed =
                {"id"};
        allowAttributes(atts, allowed);

        processId();
    }


    /**
     * Validate the element: check that its children match the permitted content model.
     *
     * @param compiler a SchemaCompiler that controls warn/error handling
     * @throws SchemaException if children are invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The content model is at most one optional leading annotation followed by exactly one
        // extension or restriction.
        checkContentModel(stateTerms, stateTargets, false);
    }


    /**
     * Get the content model, as a regular expression (or a specification of one)
     */


    private static final int[] state0terms = {
            StandardNames.XS_EXTENSION,
            StandardNames.XS_RESTRICTION,
            StandardNames.XS_ANNOTATION,
    };
    /**
     * Annotation leads to state 2, which accepts only extension or restriction. Extension or
     * restriction leads to state 1.
     */
    private static final int[] state0targets = {
            1, 1, 2,
    };
    /**
     * State 1 has no terms, so any child after the extension or restriction is rejected.
     */
    private static final int[] state1terms = {
    };
    private static final int[] state1targets = {
    };
    private static final int[] state2terms = {
            StandardNames.XS_EXTENSION,
            StandardNames.XS_RESTRICTION,
    };
    private static final int[] state2targets = {
            1, 1,
    };
    private static final int[][] stateTerms = {
            state0terms, state1terms, state2terms,
    };

    private static final int[][] stateTargets = {
            state0targets, state1targets, state2targets,
    };

    /**
     * Only state 1 is final. An empty xs:simpleContent, or one holding just an annotation, is
     * invalid.
     */
    protected boolean isFinalState(int state) {
        return state == 1;
    }
}
