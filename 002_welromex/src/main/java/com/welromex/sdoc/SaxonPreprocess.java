package com.welromex.sdoc;

import com.welromex.schema.Assertion;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
  * This class represents a Saxon-specific preprocessing extension in a schema,
  * defining an action expression and an optional reverse action expression.
 */


public class SaxonPreprocess extends AnnotationParent {
    private Assertion action = null;
    private Assertion reverseAction = null;

    /**
      * Prepare attributes (note, attributes are in no namespace)
      */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = new String[4];
        allowed[0] = "action";
        allowed[1] = "id";
        allowed[2] = "reverse";
        allowed[3] = "xpathDefaultNamespace";
        allowAttributes(atts, allowed);

        String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNamespace==null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }

        // The special values are mapped to real URIs: the default namespace in scope here, the
        // schema's target namespace, or no namespace at all.
        if (defaultNamespace.equals("##defaultNamespace")) {
            defaultNamespace = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespace = "";
        }

        String xpath = atts.getValue("", "action");
        if (xpath==null) {
            missingAttribute("action");
            // After reporting the missing attribute, "." is used so compilation can continue and
            // later errors are still reported.
            xpath = ".";
        }

        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setDefaultElementNamespace(defaultNamespace);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());
        // Both expressions share this single variable, named "value" in no namespace, to receive
        // the value being preprocessed.
        XPathVariable valueVariable = env.declareVariable("", "value");

        XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
        XPathExpression expression;
        try {
            // The static context is set before any expression is compiled, so the reverse
            // expression compiled later picks up the same namespaces and variable.
            xpe.setStaticContext(env);
            expression = xpe.createExpression(xpath);
        } catch (XPathException err) {
            error(err.getMessage());
            try {
                // A string-literal placeholder keeps the action non-null after a reported error;
                // compiling this literal cannot fail, hence the AssertionError below.
                expression = xpe.createExpression("'*error*'");
            } catch (XPathException e2) {
                throw new AssertionError(e2.getMessage());
            }
        }

        action = new Assertion(getSchema().getConfiguration(), expression, valueVariable, xpath);
        action.setStaticContext(env);

        xpath = atts.getValue("", "reverse");
        // The reverse attribute is optional; when absent, getReverseAction returns null.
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
      * Get the action expression.
      * @return the action expression
      */

    public Assertion getAction() {
        return action;
    }

    /**
      * Get the reverse action expression.
      * @return the reverse action expression
      */

    public Assertion getReverseAction() {
        return reverseAction;
    }

    /**
     * Static context for the action expressions, resolving namespace prefixes
     * against the namespaces in scope on the containing schema element.
     */

    private class XPathStaticContext extends IndependentContext {


        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
         * Get the namespace URI corresponding to a given prefix.
         *
         * @param prefix the namespace prefix
         * @return the corresponding namespace URI
         * @throws XPathException if the prefix has not been declared
         */

        @Override
        public String getURIForPrefix(String prefix) throws XPathException {
            // Passing true to the outer lookup presumably makes the unprefixed case use the
            // default namespace; a null result means the prefix is undeclared.
            String uri = SaxonPreprocess.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }
    }
}
