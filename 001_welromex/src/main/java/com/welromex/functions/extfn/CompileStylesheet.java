package com.welromex.functions.extfn;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:compile-stylesheet() function. It compiles the stylesheet
 * held in a document node, and returns the compiled stylesheet wrapped as an external object,
 * which saxon:transform() can then run.
 */

public class CompileStylesheet extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "compile-stylesheet");

    /**
     * The type of a compiled stylesheet: exactly one external object wrapping a Templates object.
     */
    public static final SequenceType compiledStylesheetType = SequenceType.makeSequenceType(
            new ExternalObjectType(Templates.class), StaticProperty.EXACTLY_ONE);

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.makeSequenceType(NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE)
    };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return compiledStylesheetType;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new CompileStylesheetCall();
    }

    private static class CompileStylesheetCall extends ExtensionFunctionCall {

        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!context.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:compile-stylesheet() is not licensed in this Configuration");
            }
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            NodeInfo stylesheetDoc = (NodeInfo)arguments[0].next();
            // The stylesheet is compiled under the configuration of the calling context, with its
            // default XSLT compiler settings.
            Configuration config = context.getConfiguration();
            try {
                // The document node is itself a Source, so the stylesheet is compiled from the
                // tree in hand without being serialized and parsed again.
                PreparedStylesheet pss = PreparedStylesheet.compile(
                        stylesheetDoc, config, config.getDefaultXsltCompilerInfo());
                // A PreparedStylesheet is a Templates object, so the result matches
                // compiledStylesheetType.
                return SingletonIterator.makeIterator(new ObjectValue(pss));
            } catch (TransformerConfigurationException e) {
                // Compile errors are raised as an XPathException, with the dynamic context of the
                // call added.
                XPathException err = XPathException.makeXPathException(e);
                err.maybeSetContext(context);
                throw err;
            }
        }
    }
}
