/*
 * Reads an xs:defaultOpenContent element and registers it with the enclosing schema.
 * prepareAttributes parses appliesToEmpty and mode, keeping false and interleave when they are
 * absent. validate then checks the children against the small state table below and passes the
 * xs:any child's wildcard, together with those two settings, to the schema as its default open
 * content. validate reads the fields that prepareAttributes sets, so prepareAttributes must run
 * first.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Wildcard;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
* This class implements the xs:defaultOpenContent element.
*/

public class XSDDefaultOpenContent extends AnnotationParent {

    private boolean appliesToEmpty = false;
    /**
     * Only 'interleave' or 'suffix' are accepted, so an invalid value never replaces this default.
     */
    private String mode = "interleave";
    private Wildcard wildcard;

    /**
    * Prepare the attributes for this element
    */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"appliesToEmpty", "id", "mode"};
        allowAttributes(atts, allowed);

        processId();

        // Values are trimmed first, so ' true ' is accepted; both the words and the digits 1 and 0
        // are allowed.
        String attValue = Whitespace.trim(atts.getValue("", "appliesToEmpty"));
        if (attValue != null) {
            if (attValue.equals("false") || attValue.equals("0")) {
                appliesToEmpty = false;
            } else if (attValue.equals("true") || attValue.equals("1")) {
                appliesToEmpty = true;
            } else {
                invalidAttributeValue("appliesToEmpty", attValue, "Must be true(1) or false(0)");
            }
        }

        attValue = Whitespace.trim(atts.getValue("", "mode"));
        if (attValue != null) {
            if (attValue.equals("interleave") || attValue.equals("suffix")) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix'");
            }
        }
    }


    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Child order is checked against the state tables before any wildcard is taken.
        checkContentModel(stateTerms, stateTargets);

        NodeInfo child;
        for (AxisIterator iter=iterateAxis((byte) 3);;) { // child axis
            child = (NodeInfo)iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            switch (fp) {
                case 579: // xs:any
                    wildcard = ((XSDAny)child).getElementWildcard().getWildcard();
                    getXSDSchema().setDefaultOpenContent(wildcard, mode, appliesToEmpty);
            }
        }
    }


    // content model: (annotation?, any)
    private static final int[] state0terms = new int[] {
        579, // xs:any
        578  // xs:annotation
    };
    /**
     * State 0 is the start: xs:any leads to state 1 and xs:annotation to state 2, where only
     * xs:any may follow; state 1 has no terms, so no child may come after xs:any, e.g. annotation
     * then any goes 0, 2, 1.
     */
    private static final int[] state0targets = new int[] {1, 2};
    private static final int[] state1terms = new int[] {
    };
    private static final int[] state1targets = new int[] {
    };
    private static final int[] state2terms = new int[] {
        579  // xs:any
    };
    private static final int[] state2targets = new int[] {1};

    private static final int[][] stateTerms = new int[][] { state0terms, state1terms, state2terms };
    private static final int[][] stateTargets = new int[][] { state0targets, state1targets, state2targets };

    /**
     * Only state 1, reached after xs:any, is accepting, so the xs:any child is required.
     */
    protected boolean isFinalState(int state) {
        return (state == 1);
    }

}
