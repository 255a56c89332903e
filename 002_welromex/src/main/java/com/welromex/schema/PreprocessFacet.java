package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Specifies a preprocessing action
 */
public class PreprocessFacet extends Facet {
    Configuration config;
    Assertion action;
    Assertion reverseAction;

    /**
     * Create an empty preprocess facet
     */

    public PreprocessFacet() {
    }

    /**
     * Create a preprocess facet with a specific action and an optional reverse action
     * @param action assertion defining the action to be applied on pre-processing
     * @param reverseAction assertion defining the action to be applied on postprocessing
     */

    public PreprocessFacet(Assertion action, Assertion reverseAction) {
        this.action = action;
        this.reverseAction = reverseAction;
    }

    @Override
    public boolean isConstraining() {
        return false;
    }

    @Override
    public String getName() {
        return "preprocess";
    }

    @Override
    public String getValue() {
        return null;
    }

    /**
     * Get the action (the assertion defining the action to be performed on preprocessing)
     * @return the preprocessing action
     */

    public Assertion getAction() {
        return action;
    }

    /**
     * Get the reverse action (the assertion defining the action to be performed on postprocessing)
     * @return the postprocessing action
     */

    public Assertion getReverseAction() {
        return reverseAction;
    }

    /**
     * Set the action (the assertion defining the action to be performed on preprocessing)
     * @param action the preprocessing action
     */

    public void setAction(Assertion action) {
        this.action = action;
    }

    /**
     * Set the reverse action (the assertion defining the action to be performed on postprocessing)
     * @param action the postprocessing action
     */

    public void setReverseAction(Assertion action) {
        this.reverseAction = action;
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException, ValidationException {
    }

    /**
     * Apply the preprocessing action to a supplied input argument
     * @param input the supplied input string
     * @return the output of the preprocessing action
     */

    public CharSequence preprocess(CharSequence input) throws ValidationException {
        XPathExpression exp = action.getCondition();
        // The dynamic context is created with no context item, so the expression can see the input
        // only through the value variable.
        XPathDynamicContext context = exp.createDynamicContext(null);
        try {
            // When the assertion declares no value variable, the input is never bound, and the
            // result does not depend on the input.
            if (action.getValueVariable() != null) {
                context.setVariable(action.getValueVariable(), new StringValue(input));
            }
            // evaluateSingle is expected to yield an item; if the expression returns an empty
            // sequence, this dereference fails with a NullPointerException rather than a
            // ValidationException.
            return exp.evaluateSingle(context).getStringValueCS();
        } catch (XPathException err) {
            // XPath failures are turned into ValidationException, so a failing action counts as
            // invalid input rather than a schema error.
            throw new ValidationException(err);
        }
    }

    /**
     * Apply the postprocessing action to a supplied input argument
     * @param input the supplied input string
     * @return the output of the postprocessing action
     */

    public CharSequence postprocess(CharSequence input) throws ValidationException {
        // With no reverse action, output keeps the internal form unchanged.
        if (reverseAction == null) {
            return input;
        }
        XPathExpression exp = reverseAction.getCondition();
        XPathDynamicContext context = exp.createDynamicContext(null);
        try {
            if (reverseAction.getValueVariable() != null) {
                context.setVariable(reverseAction.getValueVariable(), new StringValue(input));
            }
            return exp.evaluateSingle(context).getStringValueCS();
        } catch (XPathException err) {
            throw new ValidationException(err);
        }
    }

    /**
     * Test whether an atomic value conforms to this facet. Always returns true, since this
     * facet does not constrain the value space.
     * @param value the value to be tested
     * @return true
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        // The action is serialized first and the reverse action second, when present.
        action.serialize(serializer);
        if (reverseAction != null) {
            reverseAction.serialize(serializer);
        }
        serializer.endElement();
    }

}
