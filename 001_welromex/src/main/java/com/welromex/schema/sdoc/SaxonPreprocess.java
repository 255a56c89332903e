package com.welromex.schema.sdoc;

import com.welromex.schema.Assertion;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Saxon preprocessing action on a schema component.
 */
public class SaxonPreprocess extends AnnotationParent {

    // An assertion object containing the compiled XPath expression representing the action
    private Assertion action = null;
    // A compiled expression defining the reverse action.
    private Assertion reverseAction = null;


    /**
     * Process the attributes of this element
     *
     * @throws SchemaException if attributes are invalid
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        String[] allowed = {"action", "id", "reverse", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // xpathDefaultNamespace on this element overrides the one from the schema document. The ##
        // keywords are then mapped to a namespace URI, and any other value is used as given.
        String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        if (defaultNamespace.equals("##defaultNamespace")) {
            // ##defaultNamespace takes the default namespace in scope on this element.
            defaultNamespace = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespace = "";
        }

        String xpath = atts.getValue("", "action");
        // After the missing attribute is reported, "." is compiled in its place so that an action
        // is still built.
        if (xpath == null) {
            missingAttribute("action");
            xpath = ".";
        }

        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setDefaultElementNamespace(defaultNamespace);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());

        // action and reverse are both compiled against this context, so each can refer to the
        // value being processed as $value.
        XPathVariable valueVariable = env.declareVariable("", "value");

        XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
        XPathExpression expression;

        try {
            // The static context is set only once; the reverse expression below reuses xpe with
            // the same context.
            xpe.setStaticContext(env);
            expression = xpe.createExpression(xpath);
        } catch (XPathException err) {
            // On a compile error the literal '*error*' is compiled instead, so processing goes on
            // and further errors can be reported. If even that literal fails to compile, the
            // inconsistency is internal, hence AssertionError.
            error(err.getMessage());
            try {
                expression = xpe.createExpression("'*error*'");
            } catch (XPathException e2) {
                throw new AssertionError(e2.getMessage());
            }
        }

        // Both assertions share valueVariable, so the same variable object supplies $value to each
        // of them.
        action = new Assertion(getSchema().getConfiguration(), expression, valueVariable, xpath);
        action.setStaticContext(env);

        // reverse is optional; without it, reverseAction stays null.
        xpath = atts.getValue("", "reverse");

        if (xpath != null) {
            try {
                expression = xpe.createExpression(xpath);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    expression = xpe.createExpression("'*error*'");
                } catch (XPathException e2) {
                    throw new AssertionError(e2.getMessage());
                }
            }

            reverseAction = new Assertion(getSchema().getConfiguration(), expression, valueVariable, xpath);
            reverseAction.setStaticContext(env);
        }

        processId();
    }


    /**
     * Get the action to be performed during preprocessing (as specified by
     * the {@code action} attribute)
     *
     * @return the compiled expression to be executed
     */

    public Assertion getAction() {
        return action;
    }

    /**
     * Get the reverse action (as specified by the {@code reverse} attribute)
     *
     * @return the compiled expression to be executed, or null if none was specified
     */

    public Assertion getReverseAction() {
        return reverseAction;
    }


}
