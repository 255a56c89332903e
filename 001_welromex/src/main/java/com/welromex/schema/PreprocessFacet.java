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
 * The pre-processing facet: applies an XPath action to a value before validation,
 * and optionally a reverse action afterwards.
 */
public class PreprocessFacet extends Facet {

    Configuration config;
    Assertion action;
    Assertion reverseAction;


    public PreprocessFacet() {
    }

    public PreprocessFacet(Assertion action, Assertion reverseAction) {
        this.action = action;
        this.reverseAction = reverseAction;
    }

    /**
     * Indicates whether the facet is constraining or not
     * @return false always
     */

    public boolean isConstraining() {
        // Not constraining: this facet transforms values rather than restricting the value space.
        return false;
    }

    /**
     * Get the name of the facet
     * @return "preprocess"
     */


    public String getName() {
        return "preprocess";
    }

    /**
     * Get string value; not used
     * @return null (not used)
     */


    public String getValue() {
        return null;
    }

    /**
     * Get the action performed by this facet
     * @return the preprocessing action
     */


    public Assertion getAction() {
        return action;
    }

    /**
     * Get the reverse action performed by this facet
     * @return the postprocessing (reverse preprocessing) action
     */

    public Assertion getReverseAction() {
        return reverseAction;
    }


    /**
     * Set the expression for the action performed by this facet
     * @param action Expression for value
     */


    public void setAction(Assertion action) {
        this.action = action;
    }

    /**
     * Set the expression for the action performed in the reverse direction
     * by this facet
     * @param action Expression for value
     */

    public void setReverseAction(Assertion action) {
        this.reverseAction = action;
    }

    /**
     * Check legality of this facet when cited on a type definition. No checks are made.
     *
     * @param type the type being defined
     * @param base the base type on which the facet is being defined
     * @param schemaCompiler the schema-compiler in use
     */



    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler schemaCompiler)
            throws SchemaException, ValidationException {
        // no-op
    }

    /**
     * Apply the action to a value to produce a new value
     * @param input the input to the action
     * @return the result of applying the action
     * @throws ValidationException if the action fails
     */

    public CharSequence preprocess(CharSequence input) throws ValidationException {
        // The action must have been set; there is no null check here as there is for the reverse
        // action.
        XPathExpression exp = action.getCondition();
        try {
            XPathDynamicContext context = exp.createDynamicContext();
            if (action.getValueVariable() != null) {
                // The input is bound as an xs:string to the action's value variable; with no such
                // variable, the expression is evaluated without sight of the input.
                context.setVariable(action.getValueVariable(), new StringValue(input));
            }
            // Only the first item of the action's result is used, as a string; the result replaces
            // the input value, so validation proceeds on the transformed text.
            return exp.evaluateSingle(context).getStringValueCS();

        } catch (XPathException err) {
            // XPath failures in the action surface as validation failures of the value being
            // processed, not as schema errors.
            throw new ValidationException(err);
        }
    }

    /** Apply the reverse action to a value to produce a new value
     * @param input the input to the action
     * @return the result of applying the reverse action, or the input if there is none
     * @throws ValidationException if the action fails
     */

    public CharSequence postprocess(CharSequence input) throws ValidationException {
        // With no reverse action, postprocessing is the identity, so callers may always call it.
        if (reverseAction == null) {
            return input;
        }
        XPathExpression exp = reverseAction.getCondition();
        try {
            XPathDynamicContext context = exp.createDynamicContext();
            if (reverseAction.getValueVariable() != null) {
                context.setVariable(reverseAction.getValueVariable(), new StringValue(input));
            }
            return exp.evaluateSingle(context).getStringValueCS();

        } catch (XPathException err) {
            throw new ValidationException(err);
        }
    }


    /**
     * Test an atomic value for conformance with this constraint
     *
     * @param value the value to be tested
     * @return always true
     */


    public boolean testAtomicValue(AtomicValue value) {
        // This facet never rejects a value; its effect is only through preprocess and postprocess.
        return true;
    }

    /**
     * Serialize the contents of the facet for the Schema Component Model
     *
     * @param out the output destination
     */


    public void serializeFacet(SchemaModelSerializer out) throws XPathException {
        out.startElement(getName());
        if (this.isFixed()) {
            out.emitAttribute("fixed", "true");
        }
        // The action is written before the optional reverse action, so a reader of the output can
        // tell them apart by position.
        action.serialize(out);
        if (reverseAction != null) {
            reverseAction.serialize(out);
        }
        out.endElement();
    }

}
