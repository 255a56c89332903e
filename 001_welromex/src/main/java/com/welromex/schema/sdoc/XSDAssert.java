/*
 * Compiles the test of an assertion element into an XPath expression and wraps it in an Assertion
 * that getAssertion returns, which stays null until prepareAttributes has run. prepareAttributes
 * resolves the default element namespace and builds a static context. It declares $value only when
 * there is a simple type or simple content ancestor. When the test does not compile, it uses
 * false() instead.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.Assertion;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

public class XSDAssert extends AnnotationParent {
    
    private Assertion assertion = null;
    
    public XSDAssert() {
    }
    
    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        final String[] allowed = {"id", "test", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        String xpathDefaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (xpathDefaultNamespace == null) {
            xpathDefaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        // The three ##-tokens are turned into a URI, and any other value is used as given; for
        // example ##local becomes the empty string and ##targetNamespace becomes the schema's
        // target namespace.
        if (xpathDefaultNamespace.equals("##defaultNamespace")) {
            xpathDefaultNamespace = getURIForPrefix("", true);
        } else if (xpathDefaultNamespace.equals("##targetNamespace")) {
            xpathDefaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (xpathDefaultNamespace.equals("##local")) {
            xpathDefaultNamespace = "";
        }
        String xpath = atts.getValue("", "test");
        // A missing test is reported and then replaced by "." so that compilation goes on and an
        // Assertion is still built.
        if (xpath == null) {
            missingAttribute("test");
            xpath = ".";
        }
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setDefaultElementNamespace(xpathDefaultNamespace);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());

        // Declare the variable if and only if this is one of the contexts where $value is known
        boolean isSimple = false;
        // Climbs one parent at a time and stops at the first simple type or simple content
        // ancestor; reaching the root without one leaves isSimple false, so $value stays
        // undeclared and valueVariable stays null.
        NodeInfo anc = this;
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
        XPathVariable valueVariable = null;
        if (isSimple) {
            valueVariable = env.declareVariable("", "value");
        }
        XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
        XPathExpression condition;
        try {
            xpe.setStaticContext(env);
            condition = xpe.createExpression(xpath);
        } catch (XPathException err) {
            error(err.getMessage());
            // After a compile error the condition becomes false(), so the assertion can never be
            // satisfied rather than being left unset; a failure to compile false() itself is
            // treated as impossible.
            try {
                condition = xpe.createExpression("false()");
            } catch (XPathException err2) {
                throw new AssertionError(err2.getMessage());
            }
        }

        assertion = new Assertion(getSchema().getConfiguration(), condition, valueVariable, xpath);
        assertion.setStaticContext(env);

        // The message is read from an attribute in the Saxon namespace, not from the no-namespace
        // attributes allowed above, and a null result is passed on unchanged.
        String message = atts.getValue("http://saxon.sf.net/", "message");
        assertion.setMessage(message);
        
        processId();
    }
    
    public Assertion getAssertion() {
        return assertion;
    }
}
