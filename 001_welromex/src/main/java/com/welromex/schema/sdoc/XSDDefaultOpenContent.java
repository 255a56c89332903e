/*
 * Reads an xs:defaultOpenContent element and registers its wildcard, mode and appliesToEmpty flag
 * with the enclosing schema. prepareAttributes sets the mode and flag, so it has to run before
 * validate, which passes them on when it meets the xs:any child. The permitted children are
 * described by small transition tables given to checkContentModel.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Wildcard;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * An xs:defaultOpenContent element in the schema document
 */

public class XSDDefaultOpenContent extends AnnotationParent {

    /**
     * Values kept when the attribute is absent: appliesToEmpty false and mode interleave.
     */
    private boolean appliesToEmpty = false;
    private String mode = "interleave";
    private Wildcard wildcard;

    /**
     * Process the attributes of this element
     */
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        String[] allowed = new String[]{
                "appliesToEmpty", "id", "mode"};
        allowAttributes(atts, allowed);
        processId();

        String attValue = atts.getValue("", "appliesToEmpty");
        if (attValue != null) {
            appliesToEmpty = parseBooleanAttribute("appliesToEmpty", attValue);
        }

        // The value is trimmed first, so " suffix " is accepted; any other value is reported and
        // the interleave default stays in place.
        attValue = Whitespace.trim(atts.getValue("", "mode"));
        if (attValue != null) {
            if (attValue.equals("interleave") || attValue.equals("suffix")) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix'");
            }
        }
    }

    /**
     * Check the content model and register the default open content with the schema
     *
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if this element is invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Content is checked against the state tables before the child walk that registers the
        // wildcard.
        checkContentModel(stateTerms, stateTargets, false);

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANY:
                    wildcard = ((XSDAny) child).getElementWildcard().getWildcard();
                    getXSDSchema().setDefaultOpenContent(wildcard, mode, appliesToEmpty);
                    break;
            }
        }
    }

    /**
     * Row i lists the child names accepted in state i and the state each one leads to: annotation
     * then any goes 0, 2, 1; any alone goes 0 to 1; state 1 accepts nothing more.
     */
    private static final int[] state0terms = new int[]{StandardNames.XS_ANY, StandardNames.XS_ANNOTATION};
    private static final int[] state0targets = new int[]{1, 2};
    private static final int[] state1terms = new int[]{};
    private static final int[] state1targets = new int[]{};
    private static final int[] state2terms = new int[]{StandardNames.XS_ANY};
    private static final int[] state2targets = new int[]{1};
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Only state 1 is final, so a missing xs:any, or an annotation alone, leaves the content
     * unfinished.
     */
    protected boolean isFinalState(int state) {
        return state == 1;
    }

}
