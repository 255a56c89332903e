package com.welromex.sdoc;

import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.SchemaStructure;
import com.welromex.stream.PathSelection;
import com.welromex.stream.Selection;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:field and xs:selector children of an identity constraint; the element's local
 * name decides which structure is built.
 */
public class XSDFieldOrSelector extends AnnotationParent {

    // Holds either an IdentityField or an IdentitySelector, depending on the element name.

    private SchemaStructure fieldOrSelector = null;

    public void prepareAttributes() throws SchemaException {
        boolean isField = getLocalPart().equals("field");
        AttributeCollection atts = getAttributeList();

        // check for invalid attributes

        String[] allowed = {"id", "xpath"};
        allowAttributes(atts, allowed);

        // get the value of the xpath attribute

        String xpath = atts.getValue("", "xpath");
        if (xpath == null) {
           missingAttribute("xpath");
           // Parsing continues with "." after reporting the missing attribute, so later steps
           // still get a usable expression.
           xpath = ".";
        }

        // Now analyse the XPath expression

        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        Selection selector;
        try {
            // The third argument tells the parser whether the stricter selector grammar or the
            // field grammar applies.
            selector = new SelectionParser().parseSelector(xpath,
                     env, isField);
        } catch (XPathException err) {
            error(err.getMessage());
            // On a parse error an empty PathSelection stands in, so the field or selector object
            // is still created and later stages never see a null selection.
            NodeTest[] tests = new NodeTest[0];
            selector = new PathSelection(tests, 3, null, Literal.makeEmptySequence());
        }

        // Runs whatever the parse outcome, so the id is recorded even when the XPath is in error.
        processId();

    	if (isField) {
    	    // Both branches keep the original xpath text and capture the in-scope namespaces of
    	    // this element for use at validation time.
    	    fieldOrSelector = new IdentityField(xpath);
            ((IdentityField)fieldOrSelector).setSelection(selector);
            ((IdentityField)fieldOrSelector).setNamespaceContext(makeNamespaceContext());
    	} else {
    	    fieldOrSelector = new IdentitySelector(xpath);
    	    ((IdentitySelector)fieldOrSelector).setSelection(selector);
            ((IdentitySelector)fieldOrSelector).setNamespaceContext(makeNamespaceContext());
    	}

    }


    /**
     * Returns null when this element is an xs:selector.
     */
    public IdentityField getIdentityField() {
        if (fieldOrSelector instanceof IdentityField) {
            return (IdentityField)fieldOrSelector;
        } else {
            return null;
        }
    }

    /**
     * Returns null when this element is an xs:field.
     */
    public IdentitySelector getIdentitySelector() {
        if (fieldOrSelector instanceof IdentitySelector) {
            return (IdentitySelector)fieldOrSelector;
        } else {
            return null;
        }
    }

    /**
     * A StaticContext for analysing an XPath expression used as the selector or field in
     * an identity constraint. The context doesn't actually contain any information relevant
     * to analysing the XPath expression, except the association between prefixes and URIs. That association
     * is established by getURIForPrefix(), which invokes getURIForPrefix() on the containing
     * schema element
     */

    private class XPathStaticContext extends IndependentContext {

        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
        * Given a prefix, return the corresponding namespace URI.
        * @param prefix      - the namespace prefix, or zero-length-string for the default namespace
        * @return the namespace URI
        * @throws XPathException if the prefix is not declared
        */

        public String getURIForPrefix(String prefix) throws XPathException {
            // Delegates to the schema element so prefixes resolve against namespace declarations
            // in scope on the xs:field or xs:selector.
            String uri = XSDFieldOrSelector.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                // A null URI means the prefix is undeclared; throwing makes the parse fail, which
                // prepareAttributes reports as an error.
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }



    }
}
