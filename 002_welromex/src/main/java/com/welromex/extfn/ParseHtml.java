package com.welromex.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ParseOptions;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.XMLReader;

/**
* This class implements the parse-html() function that parses HTML and
 * returns a document node for the parsed result.
*/
public class ParseHtml extends Parse {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "parse-html");

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Construct a call-expression that invokes this function
     * @return an expression that invokes the function
     */

    public ExtensionFunctionCall makeCallExpression() {
        return new ParseHtmlCall();
    }

    private static class ParseHtmlCall extends Parse.ParseCall {
        
        protected void setXMLReader(Configuration config, ParseOptions options) throws XPathException {
            // TagSoup is loaded by name through the configuration, so it is required only when
            // parse-html() is actually called.
            Object parser = config.getInstance("org.ccil.cowan.tagsoup.Parser", null);
            if (!(parser instanceof XMLReader)) {
                throw new XPathException("Loaded org.ccil.cowan.tagsoup.Parser, but it is not an XMLReader");
            }
            options.setXMLReader((XMLReader)parser);
            // no DTD or schema validation, no whitespace stripping
            options.setDTDValidationMode(4);
            options.setSchemaValidationMode(4);
            options.setStripSpace(0);
        }
    }
}
