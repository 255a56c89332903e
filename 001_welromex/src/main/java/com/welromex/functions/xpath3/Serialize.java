package com.welromex.functions.xpath3;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * Implements the XPath 3.0 function serialize($arg, $params), which serializes a node and returns
 * the serialized result as a string. The parameters, if any, are output:serialization-parameters
 * elements: each child element names a serialization parameter and gives its value in a value
 * attribute. Children in the output namespace are the standard parameters; children in any other
 * namespace are taken as extension parameters.
 */

public class Serialize extends SystemFunction {

    /**
     * The namespace of the serialization parameter elements
     */

    public final static String OUTPUT = "http://www.w3.org/2010/xslt-xquery-serialization";

    public Item evaluateItem(XPathContext context) throws XPathException {
        NodeInfo node = (NodeInfo)argument[0].evaluateItem(context);
        Properties props = new Properties();
        if (argument.length > 1) {
            SequenceIterator params = argument[1].iterate(context);
            while (true) {
                NodeInfo param = (NodeInfo)params.next();
                if (param == null) {
                    break;
                }
                // Each item of the second argument must be an output:serialization-parameters
                // element; an element with any other name is a type error XPTY0004.
                if (param.getNodeKind() != Type.ELEMENT || !OUTPUT.equals(param.getURI())
                        || !"serialization-parameters".equals(param.getLocalPart())) {
                    XPathException err = new XPathException(
                            "The second argument of serialize() must be an output:serialization-parameters element", "XPTY0004");
                    err.setXPathContext(context);
                    throw err;
                }
                // Fingerprint of the value attribute in no namespace; -1 means the name pool has
                // no such name, so no child can carry the attribute.
                int valueFP = context.getNamePool().getFingerprint("", "value");
                AxisIterator children = param.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
                while (true) {
                    NodeInfo child = (NodeInfo)children.next();
                    if (child == null) {
                        break;
                    }
                    // Parameters in the output namespace are passed with an empty URI as standard
                    // ones; any other namespace is kept, marking an extension parameter.
                    String uri = (OUTPUT.equals(child.getURI()) ? "" : child.getURI());
                    String value = (valueFP == -1 ? null : child.getAttributeValue(valueFP));
                    // A parameter element with no value attribute sets its parameter to the empty
                    // string.
                    if (value == null) {
                        value = "";
                    }
                    // The child's in-scope namespaces are used to resolve prefixed names inside
                    // the value.
                    ResultDocument.setSerializationProperty(props, uri, child.getLocalPart(), value,
                            new InscopeNamespaceResolver(child), false, context.getConfiguration());
                }
            }
        }

        StringWriter result = new StringWriter();
        // A minor context is redirected so the caller's output destination stays unchanged.
        XPathContext minorContext = context.newMinorContext();
        minorContext.setOriginatingConstructType(Location.SAXON_SERIALIZE);
        SerializerFactory sf = context.getConfiguration().getSerializerFactory();
        // there is no controller when the call is evaluated early, at compile time
        PipelineConfiguration pipe = (context.getController() == null
                ? context.getConfiguration().makePipelineConfiguration()
                : context.getController().makePipelineConfiguration());
        Receiver receiver = sf.getReceiver(new StreamResult(result), pipe, props);
        // Output of the minor context now goes through the serializer into the string writer.
        minorContext.changeOutputDestination(receiver, false, Validation.PRESERVE, null);
        SequenceReceiver out = minorContext.getReceiver();
        out.open();
        // The node is copied with all its namespaces and type annotations, so the serializer sees
        // them as in the source.
        node.copy(out, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, 0);
        out.close();
        return new StringValue(result.toString());
    }
}
