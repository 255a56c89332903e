/*
 * Serializes a node to a string and returns it. The output properties come either from the second
 * argument as a string literal, fixed when the call is compiled, or from an xsl:output element
 * read at run time. supplyStaticContext checks the licence, records the location and, for a
 * literal, builds and caches the properties. copyLocalData carries that cached state to copies of
 * the call. call then chooses the cached or run-time properties, copies the node through a
 * serializer that writes into a StringWriter, and returns the text as a single string.
 */
package com.welromex.functions.extfn;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This class implements saxon:serialize(). The second argument is either a string literal
 * (an output format name in XSLT, otherwise the output method) or an xsl:output element.
 */

public class Serialize extends ExtensionFunctionDefinition {

    /**
     * The name has an empty prefix and the Saxon namespace, so the function is called as
     * saxon:serialize.
     */
    private final static StructuredQName qName =
                new StructuredQName("", "http://saxon.sf.net/", "serialize");

    public Serialize() {
    }

    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * The minimum and maximum are both 2, so both arguments must always be given.
     */
    public int getMinimumNumberOfArguments() {
        return 2;
    }

    public int getMaximumNumberOfArguments() {
        return 2;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static SequenceType[] argumentTypes = new SequenceType[]{
                SequenceType.OPTIONAL_NODE,
                SequenceType.SINGLE_ITEM
    };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_STRING;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new SerializeCall();
    }

    private static class SerializeCall extends ExtensionFunctionCall {

        /**
         * Stays null when the second argument is not a string literal, and call takes that as the
         * signal to read an xsl:output element at run time.
         */
        Properties outputProperties;
        /**
         * Recorded at compile time and passed to node.copy as the location of the copied events.
         */
        int locationId = 0;

        public SerializeCall() {
        }

        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!env.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:serialize is not licensed in this Configuration");
            }
            this.locationId = locationId;
            // The null check means the properties are computed once per call object. A non-literal
            // second argument leaves them null.
            if (outputProperties == null && arguments[1] instanceof StringLiteral) {
                if (env instanceof ExpressionContext) {
                    String formatString = ((StringLiteral)arguments[1]).getStringValue();
                    StructuredQName formatQName = null;
                    // An empty literal leaves formatQName null instead of parsing "" as a lexical
                    // QName, and null is what gets passed to gatherOutputProperties.
                    if (formatString.length() != 0) {
                        formatQName = ((ExpressionContext)env).getStructuredQName(formatString, false);
                    }
                    outputProperties = ((ExpressionContext)env).getStyleElement().getPrincipalStylesheetModule().gatherOutputProperties(formatQName);
                } else {
                    // Outside a stylesheet the literal is used only as the method; for example
                    // "xml" gives a Properties object whose only entry is method=xml.
                    outputProperties = new Properties();
                    outputProperties.setProperty(OutputKeys.METHOD, ((StringLiteral)arguments[1]).getStringValue());
                }
            }
        }

        /**
         * Without this copy, a copied call would have null properties and take the run-time path,
         * which rejects a literal string and throws.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((SerializeCall)destination).outputProperties = outputProperties;
            ((SerializeCall)destination).locationId = locationId;
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {

            StringWriter result;
            NodeInfo node = (NodeInfo)arguments[0].next();
            // An empty first argument gives a zero-length string rather than an empty sequence,
            // which keeps the declared single-string result type.
            if (node == null) return SingletonIterator.makeIterator(StringValue.EMPTY_STRING);

            Properties props = outputProperties;
            if (props == null) {
                // there was no static options string, so look for an options node
                Item optionsVal = arguments[1].next();
                // A run-time options value is accepted only when it is an xsl:output element;
                // anything else, including a non-literal string, raises an error.
                if (optionsVal instanceof NodeInfo
                        && ((NodeInfo)optionsVal).getNodeKind() == Type.ELEMENT
                        && ((NodeInfo)optionsVal).getFingerprint() == StandardNames.XSL_OUTPUT) {
                    // A new Properties object is built on every call, because the element may
                    // differ from one evaluation to the next.
                    props = new Properties();
                    ResultDocument.processXslOutputElement((NodeInfo)optionsVal, props, context);
                } else {
                    XPathException err = new XPathException("The second argument of saxon:serialize must either be a string literal, or an xsl:output element");
                    err.setXPathContext(context);
                    throw err;
                }
            }

            result = new StringWriter();

            // Redirecting output on a minor context leaves the caller's own output destination
            // unchanged.
            XPathContext minorContext = context.newMinorContext();
            minorContext.setOriginatingConstructType(Location.SAXON_SERIALIZE);

            SerializerFactory serializerFactory = context.getConfiguration().getSerializerFactory();
            PipelineConfiguration pipelineConfiguration = context.getController().makePipelineConfiguration();
            Receiver receiver = serializerFactory.getReceiver(new StreamResult(result), pipelineConfiguration, props);
            // PRESERVE keeps existing type annotations, in line with the TYPE_ANNOTATIONS flag
            // passed to the copy below.
            minorContext.changeOutputDestination(receiver, false, Validation.PRESERVE, null);
            SequenceReceiver out = minorContext.getReceiver();
            // open must come before the copy and close after it. Reading the writer is done only
            // after close, so that everything written is in the returned string.
            out.open();
            node.copy(out, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, locationId);
            out.close();

            return SingletonIterator.makeIterator(new StringValue(result.toString()));
        }

    }
}
