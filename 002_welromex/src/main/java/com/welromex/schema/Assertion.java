package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.StandardURIResolver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.functions.Existence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;

/**
 * Represents the "assertion" property, whether defined as an assertion on a complex type,
 * or as a facet on a simple type
 */

public class Assertion extends SchemaStructure implements SerializableSchemaComponent {

    /**
     * An xs:assert condition, holding both its compiled expression and its source text; equality
     * depends only on the compiled expression.
     */
    private XPathExpression condition;
    private XPathVariable valueVariable;
    private String conditionText;
    private String message;
    private XPathStaticContext staticContext;

    /**
     * Create an Assertion object
     * @param config the Saxon configuration
     * @param condition the condition to be tested
     * @param valueVariable used to hold the item against which the assertion is to be evaluated
     * @param text the text of the assertion condition, for use in diagnostic messages
     */
    public Assertion(EnterpriseConfiguration config, XPathExpression condition, XPathVariable valueVariable, String text) {
        this.setConfiguration(config);
        this.condition = condition;
        this.valueVariable = valueVariable;
        this.conditionText = text;
    }

    /**
     * Get the XPath expression representing the condition to be tested
     * @return the test condition
     */

    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Get the expression that is to be used to represent the value being tested
     * @return the variable reference representing the value to be tested
     */

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    /**
     * Get the textual form of the test expression
     * @return the textual form of the test expression
     */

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
     * Evaluate the assertion
     * @param contextItem the input to the assertion: the item under test
     * @param value the value to bind to the value variable, if any
     * @param controller the controller, if any
     * @return null if the assertion succeeds; otherwise a list of the items causing the assertion to fail
     */

    public List<Item> test(Item contextItem, ValueRepresentation value, Controller controller) {

        XPathDynamicContext context = null;
        try {
            // Failure to create the context is turned into an unchecked exception, so callers only
            // ever see a list or null returned.
            context = condition.createDynamicContext(controller, contextItem);
            if (controller != null) {
                // When a controller is given, every document lookup through this resolver fails
                // with FODC0005, which blocks doc() inside assertions.
                context.setURIResolver(new StandardURIResolver(controller.getConfiguration()) {
                    public Source resolve(String href, String base) throws XPathException {
                        throw new XPathException("Use of doc() function within xs:assert facet is not allowed", "FODC0005");
                    }
                });
            }
        } catch (XPathException err) {
            throw new IllegalStateException(err.getMessage());
        }

        try {
            if (value != null && getValueVariable() != null) {
                context.setVariable(getValueVariable(), value);
            }
            Expression exp = condition.getInternalExpression();
            // An empty(...) condition is evaluated directly on its argument, so the items that
            // break it can be reported. Null means the argument was empty and the assertion holds.
            // The list stops at 100 items; the counter test runs after next(), so one extra item
            // is read.
            if (exp instanceof Existence &&
                    ((Existence)exp).getFunctionName().getLocalName().equals("empty")) {
                Expression sequence = ((Existence)exp).getArguments()[0];
                SequenceIterator nodes = sequence.iterate(context.getXPathContextObject());
                // Return a sequence of failing nodes (at most 100)
                int i=0;
                List<Item> offendingItems = null;
                while (true) {
                    Item item = nodes.next();
                    if (item == null || i++ >= 100) break;
                    if (offendingItems == null) {
                        offendingItems = new ArrayList<Item>(20);
                    }
                    offendingItems.add(item);
                }
                return offendingItems;
            } else {
                // Any other condition gives null on success or an empty list on failure, with no
                // offending items reported.
                if (ExpressionTool.effectiveBooleanValue(condition.iterate(context))) {
                    return null;
                } else {
                    return Collections.EMPTY_LIST;
                }
            }
        } catch (XPathException err) {
            // report the error as a warning; the assertion is treated as failed
            try {
                // context is not null here, because a failure while creating it has already
                // thrown.
                context.getErrorListener().warning(err);
            } catch (TransformerException err2) {
                // ignore
            }
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Kept consistent with equals(): both use only the internal expression, so the message and
     * static context play no part.
     */
    public int hashCode() {
        return condition.getInternalExpression().hashCode();
    }

    public boolean equals(Object other) {
        return other instanceof Assertion &&
                condition.getInternalExpression().equals(((Assertion)other).condition.getInternalExpression());
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assertion");
        // staticContext must have been set before serialization, or these calls fail.
        serializer.emitNamespaceContext(staticContext.getNamespaceResolver());
        serializer.emitAttribute("test", getConditionText());
        serializer.emitAttribute("defaultNamespace", staticContext.getDefaultElementNamespace());
        serializer.emitAttribute("xml:base", staticContext.getBaseURI());
        serializer.endElement();
    }

}
