/*
 * Runs a compiled stylesheet against a source node and returns the document root of the result.
 * Optional parameters are given as nodes: each element or attribute sets one parameter, and each
 * document node sets one parameter per element child. If the stylesheet or the source is empty the
 * result is empty. Each call builds its own Transformer, applies the parameters, and transforms
 * into a TinyBuilder whose root is returned. TransformerException is rethrown as XPathException.
 */
package com.welromex.functions.extfn;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/** This class implements the saxon:transform() function. It runs a pre-compiled
* stylesheet against a source node, optionally with stylesheet parameters, and
* returns the root of the result tree.
*/

public class TransformFn extends ExtensionFunctionDefinition {

    private final static StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "transform");

    public TransformFn() {
    }

    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Two arguments are required, the stylesheet and the source, and the parameter sequence is
     * optional.
     */
    public int getMinimumNumberOfArguments() {
        return 2;
    }

    public int getMaximumNumberOfArguments() {
        return 3;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static SequenceType[] argumentTypes = new SequenceType[]{
        CompileStylesheet.compiledStylesheetType,
        SequenceType.OPTIONAL_NODE,
        SequenceType.NODE_SEQUENCE
    };

    /**
     * The result is optional: it is empty when either the stylesheet or the source is empty, and
     * otherwise it is one document node.
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.OPTIONAL_NODE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new TransformFnCall();
    }

    private static class TransformFnCall extends ExtensionFunctionCall {

        public TransformFnCall() {
        }

        /**
         * Doing the licence check here makes an unlicensed call fail when the expression is
         * compiled, not when it is first evaluated.
         */
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!context.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:transform() is not licensed in this Configuration");
            }
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            try {
                // invoke the compiled stylesheet with the supplied parameters

                // First argument is the compiled stylesheet
                ObjectValue stylesheetObject = (ObjectValue)arguments[0].next();
                // Either argument being empty gives an empty result.
                if (stylesheetObject==null) return EmptyIterator.getInstance();
                // The wrapped object must be a JAXP Templates, as held by values of
                // CompileStylesheet.compiledStylesheetType.
                Templates stylesheet = (Templates)stylesheetObject.getObject();

                // Second argument is the source node
                NodeInfo source = (NodeInfo)arguments[1].next();
                if (source == null) return EmptyIterator.getInstance();

                // A new Transformer per call means parameters set here never reach other
                // invocations.
                Transformer transformer = stylesheet.newTransformer();

                // Remaining arguments are parameters to the stylesheet. Each is defined by a node
                // (attribute, element, or document). The name of the top-level node gives the
                // parameter name.

                if (arguments.length==3) {
                    Item param = arguments[2].next();
                    // For example, a document node with element children a and b sets parameters a
                    // and b. A text node in the sequence throws.
                    while (param != null) {
                        if (!(param instanceof NodeInfo)) {
                            throw new XPathException("Parameters passed to saxon:transform() must be nodes");
                        }
                        switch (((NodeInfo)param).getNodeKind()) {
                            case Type.ATTRIBUTE:
                            case Type.ELEMENT: {
                                setTransformerParameter(param, transformer, source);
                                break;
                            }
                            case Type.DOCUMENT:
                                AxisIterator kids = ((NodeInfo)param).iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
                                NodeInfo kid = (NodeInfo)kids.next();
                                while (kid != null) {
                                    setTransformerParameter(kid, transformer, source);
                                    kid = (NodeInfo)kids.next();
                                }
                                break;
                            default:
                                throw new XPathException(
                                  "Parameters passed to saxon:transform() must be element, attribute, or document nodes");
                        }
                        param = arguments[2].next();
                    }
                }

                // invoke the compiled stylesheet
                TinyBuilder builder = new TinyBuilder();
                // The builder shares the calling controller's pipeline configuration, so the
                // result tree is built under the caller's configuration.
                builder.setPipelineConfiguration(context.getController().makePipelineConfiguration());
                transformer.transform(source, builder);
                // getCurrentRoot returns the root built during the transform above, so it must be
                // read only after transform has returned.
                return SingletonIterator.makeIterator(builder.getCurrentRoot());
            } catch (TransformerException e) {
                // Converts JAXP failures, including those thrown by newTransformer and transform,
                // into the XPathException that call declares.
                throw XPathException.makeXPathException(e);
            }
        }

        /**
         * The parameter name comes from the node's fingerprint, resolved in the source node's name
         * pool. The value is the node's atomized content; for example, an element <n>3</n> sets
         * parameter n to "3".
         */
        private static void setTransformerParameter(Item param, Transformer transformer, NodeInfo source)
                    throws XPathException {
            // A fingerprint of -1 means the node has no name, and then no parameter is set.
            int fingerprint = ((NodeInfo)param).getFingerprint();
            if (fingerprint != -1) {
                Value value = ((NodeInfo)param).atomize();
                ((Controller)transformer).setParameter(new StructuredQName(source.getNamePool(), fingerprint), value);
            }
        }

    }
}
