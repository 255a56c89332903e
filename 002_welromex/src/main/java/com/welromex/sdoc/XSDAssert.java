package com.welromex.sdoc;

import com.welromex.schema.Assertion;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
* An xs:assert element in the schema document
*/

public class XSDAssert extends AnnotationParent {

    private Assertion assertion = null;

    public void prepareAttributes() throws SchemaException {
       AttributeCollection atts = getAttributeList();
       final String allowed[] = {"id", "test", "xpathDefaultNamespace"};
       allowAttributes(atts, allowed);



        String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        // The three special tokens are resolved here; any other value is used as a literal
        // namespace URI.
        if (defaultNamespace.equals("##defaultNamespace")) {
            defaultNamespace = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespace = "";
        }

       String xpath = atts.getValue("", "test");
       // Missing test is reported, then "." stands in so compilation can continue and an Assertion
       // still gets built.
       if (xpath == null) {
           missingAttribute("test");
           xpath = ".";
       }

       XPathStaticContext env = new XPathStaticContext(getConfiguration());
       env.setDefaultElementNamespace(defaultNamespace);
       env.setNamespaceResolver(makeNamespaceContext());
       env.setBaseURI(getBaseURI());

        XPathVariable valueVariable = null;
        boolean isSimple = false;
        NodeInfo anc = this;
        // Walks every ancestor up to the root; any simpleType or simpleContent ancestor, however
        // distant, makes the assertion simple.
        while (true) {
            anc = anc.getParent();
            if (anc == null) {
                break;
            }
            if (anc instanceof XSDSimpleType || anc instanceof XSDSimpleContent) {
                isSimple = true;
                break;
            }
        }
        // $value exists only for simple-type assertions, so an XPath using $value in a
        // complex-type assertion fails to compile.
        if (isSimple) {
            valueVariable = env.declareVariable("", "value");     // Declared only for simple types
        }

       // Compile an expression to test this assertion
       XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
       XPathExpression condition;

       try {
           xpe.setStaticContext(env);
           condition = xpe.createExpression(xpath);
       } catch (XPathException err) {
           // A compile error is reported and "false()" is used instead, so every instance checked
           // against this assertion fails rather than the compiler stopping.
           error(err.getMessage());
           try {
            condition = xpe.createExpression("false()");
            } catch (XPathException e) {
                // "false()" is a constant expression, so failing to compile it means the evaluator
                // itself is broken.
                throw new AssertionError(e.getMessage());
            }
       }

       assertion = new Assertion(getSchema().getConfiguration(), condition, valueVariable, xpath);
       assertion.setStaticContext(env);
        // The message comes from an attribute in the Saxon namespace, which allowAttributes does
        // not cover since it lists only no-namespace names; it may be null.
        String message = atts.getValue("http://saxon.sf.net/", "message");
        assertion.setMessage(message);

       processId();

    }

    /**
     * Static Context for XPath expressions appearing within the scope of the xs:assert element
     * References to namespace prefixes may be to any namespace-prefix valid in the scope of the
     * xs:assert element.
     */

    private class XPathStaticContext extends IndependentContext {

        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
         * Get the namespace URI corresponding to a given prefix. Throws an exception
         *         if the prefix is not declared.
         *
         * @param prefix the namespace prefix
         * @return the uri for the namespace prefix
         */

        public String getURIForPrefix(String prefix) throws XPathException {
            // Look in the in-scope namespaces of the xs:assert element
            String uri = XSDAssert.this.getURIForPrefix(prefix, true);
            // Unlike the outer lookup, an undeclared prefix is a hard error so that the XPath
            // fails to compile.
            if (uri == null) {
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }

    }

    public Assertion getAssertion() {
        return assertion;
    }

}
