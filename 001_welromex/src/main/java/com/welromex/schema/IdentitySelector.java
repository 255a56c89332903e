package com.welromex.schema;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.type.SchemaException;

/**
 * An XSD identity-constraint (xs:unique, xs:key) has an xs:selector element whose
 * string value is an xpath expression designed to select the nodes to which the
 * constraint applies.
 * <p/>
 * This class allows for the compilation of this expression.
 */

public class IdentitySelector extends SchemaStructure {

    /**
     * The source text of the selector, emitted unchanged when the schema is serialized.
     */
    private String xpath;
    /**
     * Set by the compiler after construction; getSelection returns null until then.
     */
    private Pattern selection;
    private NamespaceResolver namespaceContext;
    private String xpathDefaultNamespace;

    /**
     * Constructor. This constructor should be used by the schema compiler.
     *
     * @param xpath The selection expression
     * @throws net.sf.saxon.type.SchemaException declared by setXPath
     */

    public IdentitySelector(String xpath) throws SchemaException {
        setXPath(xpath);
    }

    /**
     * Returns the source text as given, not the compiled pattern.
     */
    public String getXPath() {
        return xpath;
    }

    /**
     * Get the selection as a pattern
     *
     * @return The selection expression as a pattern of the context node.
     */

    public Pattern getSelection() {
        return selection;
    }

    /**
     * Set the selection expression
     *
     * @param expr The identity selection expression
     */

    public void setXPath(String expr) throws SchemaException {
        // Only stores the text; no parsing or checking happens here despite the declared
        // exception.
        this.xpath = expr;
    }

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    /**
     * Set the namespace context
     * @param resolver the namespace context
     */

    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    /**
     * Get the namespace context
     * @return the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the default namespace for unprefixed QNames
     * @param uri the default namespace
     */

    public void setXPathDefaultNamespace(String uri) {
        xpathDefaultNamespace = uri;
    }

    /**
     * Get the default namespace for unprefixed QNames
     * @return the default namespace
     */

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }
}
