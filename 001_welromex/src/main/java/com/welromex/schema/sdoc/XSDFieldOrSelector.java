/*
 * Turns the xpath attribute of an xs:field or xs:selector element into an identity-constraint
 * component. prepareAttributes first works out the XPath default namespace and parses the
 * expression. It then builds a selection pattern, either from the parsed expression when the
 * "id-xpath-syntax" extension is allowed or from the restricted selector/field grammar. Finally it
 * stores an IdentityField or IdentitySelector in fieldOrSelector. The owning constraint element
 * reads the result through getIdentityField or getIdentitySelector.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.SchemaStructure;
import com.welromex.stream.StreamingPatternMaker;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Token;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.pattern.EmptySequenceTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.EmptySequence;

/**
 * Handles both the xs:field and xs:selector elements in an XML Schema document
 */
public class XSDFieldOrSelector extends AnnotationParent {
    
    /**
     * Set by prepareAttributes and null until then; the two getters return it only when it is of
     * the kind they ask for.
     */
    private SchemaStructure fieldOrSelector = null;


    public XSDFieldOrSelector() {}


    /**
    * Process the attributes of the xs:field or xs:selector element
    */

    public void prepareAttributes() throws SchemaException {

        // Any local name other than "field" is treated as a selector; isField also tells
        // SelectionParser which grammar to enforce.
        boolean isField = getLocalPart().equals("field");
        AttributeCollection atts = getAttributeList();
        

        final String[] allowed = {"id", "xpath", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // The element's own attribute overrides the schema-level setting. For example,
        // "##targetNamespace" in a schema with target namespace T becomes T, while "##local" or no
        // setting at all both become the empty string.
        String xpathDefaultNS = atts.getValue("", "xpathDefaultNamespace");
        if (xpathDefaultNS == null) {
            xpathDefaultNS = getXSDSchema().getXPathDefaultNamespace();
        }
        if (xpathDefaultNS != null) {
            if (xpathDefaultNS.equals("##defaultNamespace")) {
                // Takes the URI bound to the empty prefix in scope on this element.
                xpathDefaultNS = getURIForPrefix("", true);
            } else if (xpathDefaultNS.equals("##targetNamespace")) {
                xpathDefaultNS = getXSDSchema().getTargetNamespace();
            } else if (xpathDefaultNS.equals("##local")) {
                xpathDefaultNS = "";
            }
        } else {
            xpathDefaultNS = "";
        }

        String xpath = atts.getValue("", "xpath");
        if (xpath == null) {
            missingAttribute("xpath");
            // The substitute "." still parses, so the rest of the method runs and a component is
            // still built.
            xpath = ".";    // for error recovery
        }

        // parse the expression, and make a selection pattern from it
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setDefaultElementNamespace(xpathDefaultNS);
        Expression exp;
        Pattern selector;
        try {
            ExpressionParser parser = new ExpressionParser();
            // The expression is parsed in every case, and exp is kept as the field's equivalent
            // expression even when the pattern comes from SelectionParser.
            exp = parser.parse(xpath, 0, Token.EOF, 0, env);
            boolean allowExtensions = getXSDSchema().getAllowedExtensions().contains("id-xpath-syntax");
            if (allowExtensions) {
                selector = StreamingPatternMaker.fromExpression(exp, getConfiguration());
            } else {
                // The xpath is parsed again under the restricted grammar, so text that parsed
                // above can still be rejected here.
                selector = new SelectionParser().parseSelector(xpath, env, isField);
            }
        } catch (XPathException err) {
            // The fallbacks give a pattern that matches no node and an empty-sequence expression,
            // so the component below can still be constructed.
            error(err.getMessage());
            // for error recovery:
            selector = new NodeTestPattern(EmptySequenceTest.getInstance());
            exp = new Literal(EmptySequence.getInstance());
        }

        processId();

        // Only a field records the equivalent expression; a selector keeps just the pattern, the
        // namespace context and the default namespace.
        if (isField) {
            fieldOrSelector = new IdentityField(xpath);
            fieldOrSelector.setLocator(this);
            ((IdentityField)fieldOrSelector).setSelection(selector);
            ((IdentityField)fieldOrSelector).setEquivalentExpression(exp);
            ((IdentityField)fieldOrSelector).setNamespaceContext(makeNamespaceContext());
            ((IdentityField)fieldOrSelector).setXPathDefaultNamespace(xpathDefaultNS);
        } else {
            fieldOrSelector = new IdentitySelector(xpath);
            fieldOrSelector.setLocator(this);
            ((IdentitySelector)fieldOrSelector).setSelection(selector);
            ((IdentitySelector)fieldOrSelector).setNamespaceContext(makeNamespaceContext());
            ((IdentitySelector)fieldOrSelector).setXPathDefaultNamespace(xpathDefaultNS);
        }

    }

    /**
     * Returns null for a selector element, or before prepareAttributes has run.
     */
    public IdentityField getIdentityField() {
        if (fieldOrSelector instanceof IdentityField) {
            return (IdentityField)fieldOrSelector;
        } else {
            return null;
        }
    }

    public IdentitySelector getIdentitySelector() {
        if (fieldOrSelector instanceof IdentitySelector) {
            return (IdentitySelector)fieldOrSelector;
        } else {
            return null;
        }
    }


}
