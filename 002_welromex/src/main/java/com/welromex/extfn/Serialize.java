package com.welromex.extfn;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SerializerFactory;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.functions.ExtensionFunctionDefinition;
import net.sf.saxon.instruct.ResultDocument;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This extension function takes two arguments. The first must be a single node
 * (or empty). It serializes the supplied node, and returns a string
 * containing the serialized result.
 *
 * There are two possible forms of the second argument:
 * <ul><li>A literal string indicating the name of an xsl:output element, for instance
 * "my:xml" (outside a stylesheet, the string is taken as the output method)</li>
 * <li>An xsl:output element</li>
 * </ul>
 *
 */

public class Serialize extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "serialize");

    /**
     * Get the name of the function as a structured QName
     *
     * @return the function name
     */

    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments required
     *
     * @return the minimum number of arguments required
     */

    public int getMinimumNumberOfArguments() {
        return 2;
    }

    /**
     * Get the maximum number of arguments permitted
     *
     * @return the maximum number of arguments required
     */

    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * Get the static types of the arguments
     *
     * @return the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static SequenceType[] argumentTypes = new SequenceType[] {
            SequenceType.OPTIONAL_NODE, SequenceType.SINGLE_ITEM};

    /**
     * Get the static type of the result
     *
     * @param suppliedArgumentTypes - not used
     * @return the result type
     */

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_STRING;
    }

    /**
     * Construct a call-expression that invokes this function
     *
     * @return an expression that invokes the function
     */

    public ExtensionFunctionCall makeCallExpression() {
        return new SerializeCall();
    }


    private static class SerializeCall extends ExtensionFunctionCall {

        /*@Nullable*/ Properties outputProperties;
        int locationId = 0;

        /**
         * The license check runs before anything else, so an unlicensed configuration fails at
         * compile time even when the second argument is dynamic.
         */
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            if (!env.getConfiguration().isLicensedFeature(7)) {
                throw new XPathException("saxon:serialize is not licensed in this Configuration");
            }
            this.locationId = locationId;            
            // Inside a stylesheet a literal names an xsl:output declaration, and the empty string
            // selects the unnamed one; elsewhere the literal is used directly as the output
            // method.
            if (outputProperties == null && (arguments[1] instanceof StringLiteral)) {
                if (env instanceof ExpressionContext) {
                    String formatString = ((StringLiteral)arguments[1]).getStringValue();
                    StructuredQName formatQName = null;
                    if (formatString.length() != 0) {
                        formatQName = ((ExpressionContext)env).getStructuredQName(formatString, false);
                    }
                    outputProperties = ((ExpressionContext)env).getXSLStylesheet().gatherOutputProperties(formatQName);
                } else {
                    outputProperties = new Properties();
                    outputProperties.setProperty(OutputKeys.METHOD, ((StringLiteral)arguments[1]).getStringValue());
                }
            }
        }

        public void copyLocalData(ExtensionFunctionCall destination) {
            // Copy the information taken from the static context to the new call
            ((SerializeCall)destination).outputProperties = outputProperties;
            ((SerializeCall)destination).locationId = locationId;
        }

        /**
         * The call method is invoked at run-time. It serializes the supplied node using the
         * output properties, and returns the serialized result as a string.
         * @param arguments the dynamic instances of the actual arguments supplied in the function call:
         *                  the node to be serialized, and the second argument, which is read
         *                  as an xsl:output element when the output properties were not known statically
         * @param context   the XPath dynamic evaluation context
         * @return a SequenceIterator over a single string holding the serialized node
         * @throws XPathException if a dynamic error occurs during the evaluation of the extension function
         */

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            // An empty first argument yields a zero-length string, not an empty sequence.
            NodeInfo node = (NodeInfo)arguments[0].next();
            if (node==null) {
                return SingletonIterator.makeIterator(StringValue.EMPTY_STRING);
            }

            Properties props = outputProperties;
            // Null here means the second argument was not a string literal, so it must be an
            // xsl:output element supplied at run time.
            if (props==null) {
                // the output properties were not available at compile time, so come from an xsl:output element

                Item secondArg = arguments[1].next();
                if (secondArg instanceof NodeInfo &&
                        ((NodeInfo)secondArg).getNodeKind()== Type.ELEMENT &&
                        ((NodeInfo)secondArg).getFingerprint() == 165) {
                    props = new Properties();
                    ResultDocument.processXslOutputElement((NodeInfo)secondArg, props, context);
                } else {
                    XPathException err = new XPathException(
                            "The second argument of saxon:serialize must either be a string literal, or an xsl:output element");
                    err.setXPathContext(context);
                    throw err;
                }
            }

            StringWriter result = new StringWriter();
            // A minor context is used so that redirecting the output does not change the caller's
            // output destination.
            XPathContext c2 = context.newMinorContext();
            c2.setOriginatingConstructType(2053);
            SerializerFactory sf = context.getConfiguration().getSerializerFactory();
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            Receiver receiver = sf.getReceiver(new StreamResult(result), pipe, props);
            // The node is written to a StringWriter through the serializer, so the serialized text
            // is captured and returned as the string result.
            c2.changeOutputDestination(receiver, false, 3, null);
            SequenceReceiver out = c2.getReceiver();
            
            out.open();
            // All in-scope namespaces are copied, so the serialized fragment stays well-formed on
            // its own.
            node.copy(out, NodeInfo.ALL_NAMESPACES, true, locationId);
            out.close();

            return SingletonIterator.makeIterator(new StringValue(result.toString()));
        }

    }
}
