package com.welromex.functions.extfn;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:parse() function, which parses a string holding an XML
 * document and returns the document node of the result.
 */

public class Parse extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "parse");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.OPTIONAL_STRING
    };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.OPTIONAL_DOCUMENT_NODE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ParseCall();
    }

    /**
     * Implementation of the call; subclasses change the parser by overriding setXMLReader.
     */

    protected static class ParseCall extends ExtensionFunctionCall {

        /**
         * The static base URI of the call, used as the system id of the parsed document
         */
        String baseURI;

        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!context.getConfiguration().isLicensedFeature(64)) {
                // The name comes from the definition, so subclasses report their own function
                // name.
                throw new XPathException(getDefinition().getFunctionQName().getDisplayName() +
                        " is not licensed in this Configuration");
            }
            // Captured at compile time; without a static base URI the parsed document has no
            // system id.
            baseURI = context.getBaseURI();
        }

        /**
         * A copied call never receives supplyStaticContext, so without this the copy would parse
         * with a null system id.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((ParseCall)destination).baseURI = baseURI;
        }

        /**
         * Choose the parser and the parse options. Here the configuration's own XML parser is
         * used, with the configuration's validation and whitespace settings.
         * @param config the configuration
         * @param options the parse options to be filled in
         * @throws XPathException if no parser can be had
         */

        protected void setXMLReader(Configuration config, ParseOptions options) throws XPathException {
            options.setXMLReader(config.getSourceParser());
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            Item text = arguments[0].next();
            // An empty argument gives an empty result, not an error.
            if (text == null) {
                return EmptyIterator.getInstance();
            }
            Configuration config = context.getConfiguration();
            // The system id is the base against which relative references inside the parsed text,
            // such as a DTD, are resolved.
            StreamSource source = new StreamSource(new StringReader(text.getStringValue()));
            source.setSystemId(baseURI);
            // New options are built on every call, so whatever setXMLReader sets is not carried
            // over from one call to the next.
            ParseOptions options = new ParseOptions();
            setXMLReader(config, options);
            try {
                DocumentInfo doc = config.buildDocument(source, options);
                return SingletonIterator.makeIterator(doc);
            } catch (XPathException e) {
                XPathException err = new XPathException("First argument to " +
                        getDefinition().getFunctionQName().getDisplayName() +
                        " is not a well-formed document: " + e.getMessage());
                err.setErrorCode("FODC0006");
                err.setXPathContext(context);
                throw err;
            }
        }
    }
}
