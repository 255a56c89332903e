package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;

/**
 * Represents a validation assertion (xs:assert or xs:assertion) in an XML Schema 1.1 document.
 * The assertion holds a compiled XPath condition, an optional $value variable, and the source
 * text of the condition.
 */

public class Assertion extends SchemaStructure  implements SerializableSchemaComponent {

    /**
     * Compiled form of the test; hashCode and equals compare its internal expression, so two
     * assertions with the same compiled test are equal whatever their message or static context.
     */
    private XPathExpression condition;

    private XPathVariable valueVariable;

    private String conditionText;

    private String message;

    /**
     * Must be set before serialize() is called, which reads the namespace bindings, default
     * element namespace and base URI from it.
     */
    private XPathStaticContext staticContext;


    /**
     * Constructor
     * @param config the Configuration
     * @param exp the assertion expression, as a compiled expression
     * @param v the context variable ($value)
     * @param text the source text of the expression
     */

    public Assertion(EnterpriseConfiguration config, XPathExpression exp, XPathVariable v, String text) {
        setConfiguration(config);
        condition = exp;
        valueVariable = v;
        conditionText = text;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    public String getConditionText() {
        return conditionText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setStaticContext(XPathStaticContext staticContext) {
        this.staticContext = staticContext;
    }

    public XPathStaticContext getStaticContext() {
        return staticContext;
    }

    /**
     * Test whether the assertion is satisfied
     * @param contextItem the context item for evaluating the assertion (may be null)
     * @param value the value to be bound to the $value variable (may be null)
     * @param controller the controller, or null
     * @return null if the assertion is satisfied; otherwise a list of the offending items (capped
     * at 100), which is empty if no offending items can be identified or if evaluation failed
     */

    public List<Item> test(Item contextItem, ValueRepresentation value, Controller controller) {
        // If creating the context fails, the checked XPathException becomes an unchecked
        // IllegalStateException carrying only its message, so callers get no checked exception
        // from this step.
        XPathDynamicContext context = null;
        URIResolver previousResolver = controller == null ? null : controller.getURIResolver();
        try {
            context = condition.createDynamicContext(controller, contextItem);
            if (controller != null) {
                // With a controller, any document request made through this context fails with
                // FODC0002. That error is caught below and counts as an assertion failure. The
                // resolver is set on the controller, so the previous one is put back at the end.
                context.setURIResolver(new StandardURIResolver(controller.getConfiguration()) {
                    public Source resolve(String href, String base) throws XPathException {
                        throw new XPathException(
                                "Use of doc() function within an assertion is not allowed", "FODC0002");
                    }
                });
            }
        } catch (XPathException err) {
            throw new IllegalStateException(err.getMessage());
        }
        try {
            // $value is bound only when both the value and the variable exist.
            if (value != null && getValueVariable() != null) {
                context.setVariable(getValueVariable(), value);
            }

            // If the assertion is of the form empty(X), the items of X are the offending items;
            // only up to 100 of them are returned.

            Expression exp = condition.getInternalExpression();
            if (exp instanceof Empty) {
                Expression sequence = ((Empty)exp).getArguments()[0];
                SequenceIterator nodes = sequence.iterate(context.getXPathContextObject());
                Item item;
                int i = 0;
                // Stays null when X is empty, so an empty X means the assertion holds. Otherwise
                // at most 100 items are collected and iteration stops at the 101st.
                List<Item> offendingItems = null;
                while ((item = nodes.next()) != null) {
                    if (i++ < 100) {
                        if (offendingItems == null) {
                            offendingItems = new ArrayList<Item>(20);
                        }
                        offendingItems.add(item);
                    } else {
                        break;
                    }
                }
                return offendingItems;
            }

            // otherwise, the offending items cannot be identified

            if (ExpressionTool.effectiveBooleanValue(condition.iterate(context))) {
                return null; // assertion satisfied
            } else {
                return Collections.EMPTY_LIST; // assertion failed, no offending items known
            }

        } catch (XPathException err) {
            // A dynamic error is reported as a warning and the assertion counts as failed with no
            // known offending items. A failure to deliver the warning is ignored.
            try {
                context.getErrorListener().warning(err);
            } catch (TransformerException err2) {
            }
            return Collections.EMPTY_LIST;
        } finally {
            if (controller != null) {
                controller.setURIResolver(previousResolver);
            }
        }
    }

    public int hashCode() {
        return condition.getInternalExpression().hashCode();
    }

    public boolean equals(Object other) {
        return other instanceof Assertion &&
                condition.getInternalExpression().equals(
                ((Assertion)other).condition.getInternalExpression());
    }

    /**
     * Serialize the object
     * @param serializer the class that handles the serialization
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assertion");
        // Namespace bindings are emitted first so that prefixes in the test text can be resolved
        // when the model is read back.
        serializer.emitNamespaceContext(staticContext.getNamespaceResolver());
        serializer.emitAttribute("test", getConditionText());
        if (message != null) {
            serializer.emitAttribute("message", message);
        }
        serializer.emitAttribute("defaultNamespace", staticContext.getDefaultElementNamespace());
        serializer.emitAttribute("xml:base", staticContext.getBaseURI());
        serializer.endElement();
    }
}
