package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

import org.xml.sax.XMLReader;

public class ParseHtml extends Parse {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "parse-html");

    public StructuredQName getFunctionQName() {
        return qName;
    }


    public ExtensionFunctionCall makeCallExpression() {
        return new ParseHtmlCall();
    }

    private static class ParseHtmlCall extends ParseCall {

        /**
         * Use the TagSoup parser, with no validation and no whitespace stripping.
         */
        protected void setXMLReader(Configuration config, ParseOptions options) throws XPathException {
            // The TagSoup parser is loaded by class name through the configuration; anything that
            // is not an XMLReader is rejected.
            Object parser = config.getInstance("org.ccil.cowan.tagsoup.Parser", null);
            if (parser instanceof XMLReader) {
                options.setXMLReader((XMLReader) parser);
            } else {
                throw new XPathException("Loaded org.ccil.cowan.tagsoup.Parser, but it is not an XMLReader");
            }
            options.setDTDValidationMode(Validation.STRIP);
            // Both DTD and schema validation use mode STRIP, and whitespace stripping is off, so the
            // HTML is kept as TagSoup produces it.
            options.setSchemaValidationMode(Validation.STRIP);
            options.setStripSpace(Whitespace.NONE);
        }
    }
}
