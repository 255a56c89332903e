/*
 * Handles an xs:openContent element by recording its mode and, unless the mode is "none", the
 * element wildcard taken from its xs:any child. prepareAttributes reads a trimmed mode attribute
 * that must be interleave, suffix or none. An invalid value is reported, and mode keeps its
 * "interleave" default. validate first checks the children against a three-state content model,
 * then collects the wildcard. If no wildcard is found for a non-none mode, it reports an error and
 * forces the mode to "none". After validate, getMode and getElementWildcard are therefore
 * consistent: a mode other than "none" comes with a wildcard.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.ElementWildcard;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * Handler for xs:openContent element in schema document
 */

public class XSDOpenContent extends AnnotationParent {

    /**
     * Defaults to "interleave" when the attribute is absent or invalid.
     */
    private String mode = "interleave";
    /**
     * Set only by validate, from an xs:any child, when the mode is not "none".
     */
    private ElementWildcard wildcard;

    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "mode"};
        allowAttributes(atts, allowed);

        processId();

        String attValue = Whitespace.trim(atts.getValue("", "mode"));
        if (attValue != null) {
            if (attValue.equals("interleave") || attValue.equals("suffix") || attValue.equals("none")) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix' or 'none");
            }
        }
    }

    @Override
    public void validate(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException {
        // Checks the ordering of children against the state tables below before the wildcard is
        // extracted.
        checkContentModel(stateTerms, stateTargets, false);

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANY:
                    // With mode none, an xs:any child is reported and its wildcard is ignored.
                    if ("none".equals(mode)) {
                        error("When mode='none', the <xs:openContent> element must not have an <xs:any> child element");
                    } else {
                        wildcard = ((XSDAny)child).getElementWildcard();
                        break;
                    }
            }
        }

        // Resetting the mode keeps callers from seeing a non-none mode without a wildcard.
        if (wildcard == null && !"none".equals(mode)) {
            error("Except when mode='none', the <xs:openContent> element must have an <xs:any> child element");
            mode = "none";
        }
    }

    /**
     * From state 0, an annotation moves to state 1 and xs:any moves to state 2.
     */
    private final static int[] state0terms = {
            StandardNames.XS_ANNOTATION,
            StandardNames.XS_ANY};
    private final static int[] state0targets = {
            1,
            2};

    /**
     * After an annotation, only xs:any is accepted.
     */
    private final static int[] state1terms = {
            StandardNames.XS_ANY};
    private final static int[] state1targets = {
            2};

    /**
     * State 2 has no transitions, so any child after xs:any fails the check. For example,
     * annotation then any passes, while any then annotation fails.
     */
    private final static int[] state2terms = {
    };
    private final static int[] state2targets = {
    };

    private final static int[][] stateTerms = {state0terms, state1terms, state2terms};
    private final static int[][] stateTargets = {state0targets, state1targets, state2targets};

    @Override
    protected boolean isFinalState(int state) {
        // Every state is final, so an empty element passes the model check; the requirement for
        // xs:any is enforced separately in validate.
        return state == 0 || state == 1 || state == 2;
    }

    public String getMode() {
        return mode;
    }

    public ElementWildcard getElementWildcard() {
        return wildcard;
    }
}
