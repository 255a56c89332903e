package com.welromex.schema;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * An XSD identity-constraint (xs:unique, xs:key) has an xs:field element whose
 * string value is an xpath expression designed to select the nodes which are the fields of the constraint.
 * <p/>
 * This class allows for the compilation of these xpath expressions.
 */

public class IdentityField extends SchemaStructure {

    /**
     * The source text is kept for serialization; selection and equivalentExpression hold the
     * compiled forms.
     */
    private String xpath;
    /**
     * Each call to getCardinality replaces this with the simplified, checked and optimized result.
     */
    private Expression equivalentExpression;
    /**
     * Pattern form of the field, used for analysis and for its node test.
     */
    private Pattern selection;
    private NamespaceResolver namespaceContext;
    private String xpathDefaultNamespace;

    /**
     * Constructor used by the schema compiler.
     *
     * @param xpath The field xpath expression.
     */

    public IdentityField(String xpath) {
        // The compiled forms are attached later through setSelection and setEquivalentExpression.
        this.setXPath(xpath);
    }

    /**
     * Get the xpath expression.
     *
     * @return the expression
     */

    public String getXPath() {
        return xpath;
    }

    /**
     * Get the field as a Pattern
     *
     * @return The field as a pattern
     */

    public Pattern getSelection() {
        return selection;
    }

    /**
     * Set the selection expression
     *
     * @param expr The identity selection expression
     */

    public void setXPath(String expr) {
        this.xpath = expr;
    }

    /**
     * Set the equivalent expression, to be used when determining the cardinality of the selection
     * @param exp the equivalent expression
     */

    public void setEquivalentExpression(Expression exp) {
        equivalentExpression = exp;
    }

    /**
     * Set the selection as a pattern
     *
     * @param selection the selection pattern
     */

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    /**
     * Set the namespace context
     *
     * @param resolver the namespace context
     */

    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    /**
     * Get the namespace context
     *
     * @return the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the default namespace for unprefixed QNames
     *
     * @param uri the default namespace
     */

    public void setXPathDefaultNamespace(String uri) {
        xpathDefaultNamespace = uri;
    }

    /**
     * Get the default namespace for unprefixed QNames
     *
     * @return the default namespace
     */

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Compute the cardinality of the field expression, so that callers can check
     * that it does not return more than one node
     * @param visitor the expression visitor
     * @param contextItemType The ItemType of the context node against which the field is to be evaluated
     * @return the cardinality allowed
     * @throws XPathException if failure occurs
     */

    public int getCardinality(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // The order matters: simplify, then type-check against the context type, then optimize, so
        // the cardinality reflects the static type information. equivalentExpression must already
        // be set, or this fails.
        equivalentExpression = equivalentExpression.simplify(visitor);
        equivalentExpression = equivalentExpression.typeCheck(visitor, contextItemType);
        equivalentExpression = equivalentExpression.optimize(visitor, contextItemType);
        return equivalentExpression.getCardinality();
    }
}
