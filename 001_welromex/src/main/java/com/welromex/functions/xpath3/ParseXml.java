package com.welromex.functions.xpath3;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Implements the XPath 3.0 function parse-xml($arg, $baseURI?), which parses a string
 * containing a well-formed XML document and returns the document node of the resulting tree.
 * The base URI of the document is the second argument if given, otherwise the static base URI.
 */

public class ParseXml extends SystemFunction {

    /**
     * Captured from the static context when arguments are checked, and used whenever the second
     * argument is absent or empty.
     */
    private String staticBaseURI;

    public void checkArguments(ExpressionVisitor visitor) throws XPathException {
        super.checkArguments(visitor);
        // A base URI already set, such as one carried over by copy(), is kept if arguments are
        // checked again.
        if (staticBaseURI == null) {
            staticBaseURI = visitor.getStaticContext().getBaseURI();
        }
    }

    public Expression copy() {
        // Without this the copy would have a null static base URI until its own arguments were
        // checked.
        ParseXml p = (ParseXml)super.copy();
        p.staticBaseURI = staticBaseURI;
        return p;
    }

    /**
     * Not evaluated at compile time: each call creates new nodes
     */

    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    /**
     * Each call creates new nodes, so calls are not moved out of loops or shared
     */

    public int computeSpecialProperties() {
        return super.computeSpecialProperties() & ~StaticProperty.NON_CREATIVE;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        String content = argument[0].evaluateAsString(context).toString();
        String baseURI = staticBaseURI;
        if (argument.length > 1) {
            Item base = argument[1].evaluateItem(context);
            // An empty second argument falls back to the static base URI rather than clearing it.
            if (base != null) {
                baseURI = base.getStringValue();
            }
        }
        StreamSource source = new StreamSource(new StringReader(content), baseURI);
        try {
            return context.getConfiguration().buildDocument(source);
        } catch (XPathException e) {
            // Every build failure is reported as FODC0006, keeping the parser's message after the
            // prefix.
            XPathException err = new XPathException(
                    "The string supplied to parse-xml() is not a well-formed XML document: " + e.getMessage(), "FODC0006");
            err.setXPathContext(context);
            throw err;
        }
    }
}
