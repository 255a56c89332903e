package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.Arrays;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.SavedNamespaceContext;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.Whitespace;

/**
 * Abstract class representing an element in a schema document
 */

public abstract class SchemaElement extends ElementImpl {

    private SchemaNodeFactory factory;

    public final static int USE_DEFAULT_NS = 0;
    public final static int REQUIRE_TARGET_NS = 1;
    public final static int REQUIRE_NULL_NS = 2;
    public final static int USE_DEFAULT_NS_WITHOUT_IMPORT = 3;

    protected final static String NAMESPACE_ANY = "##any";
    protected final static String NAMESPACE_LOCAL = "##local";
    protected final static String NAMESPACE_OTHER = "##other";
    protected final static String NAMESPACE_TARGET = "##targetNamespace";

    /**
     * Children of xs:redefine and xs:override count as top-level, like children of xs:schema.
     */
    protected boolean isTopLevel() {
        NodeInfo parent = getParent();
        return parent instanceof XSDSchema || parent instanceof XSDRedefine ||
                parent instanceof XSDOverride;
    }

    /**
     * Set the SchemaNodeFactory used for creating nodes and managing the containing package
     * @param factory the factory to be used
     */

    public void setSchemaNodeFactory(SchemaNodeFactory factory) {
        this.factory = factory;
    }

    /**
     * Get the SchemaNodeFactory used for creating nodes and managing the containing package
     * @return the SchemaNodeFactory used for creating nodes and managing the containing package
     */

   public SchemaNodeFactory getSchemaNodeFactory() {
        return factory;
    }

    /**
     * Do attribute preparation on this element and all its children
     * @throws SchemaException if the schema is invalid
     */

    public void processAllAttributes() throws SchemaException {
        // This element's attributes are prepared before its children's, so a child can rely on its
        // parent's prepared values.
        prepareAttributes();
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if(child == null) {
                break;
            }
            if (child instanceof SchemaElement) {
                ((SchemaElement)child).processAllAttributes();
            }
        }
    }


    /**
     * Prepare the attributes of this node
     * @throws SchemaException if the schema is invalid
     */

    public abstract void prepareAttributes() throws SchemaException;


    /**
     * PRE-VALIDATION: verify that all attributes of this element are allowed.
     * This is called during the setup phase, before processing any attributes or children
     *@param atts The attributes of this element
     * @param allowed The names of the attributes that are allowed
     * @throws SchemaException if an error occurs
     */

    public void allowAttributes(AttributeCollection atts, String[] allowed) throws SchemaException {
        for (int i = 0; i < atts.getLength(); i++) {
            String uri = atts.getURI(i);
            if ("".equals(uri)) {
                String local = atts.getLocalName(i);
                // Arrays.binarySearch requires the allowed array to be sorted in ascending order;
                // an unsorted array can reject a permitted attribute.
                if (Arrays.binarySearch(allowed, local) < 0) {
                    error("Attribute " + Err.wrap(atts.getLocalName(i), Err.ATTRIBUTE) +
                            " is not allowed on element " + Err.wrap(getDisplayName(), Err.ELEMENT));
                }
            } else {
                // Attributes in other namespaces are allowed, but never those in the XML Schema
                // namespace.
                if (NamespaceConstant.SCHEMA.equals(uri)) {
                    error("Attributes in the XML Schema namespace are not allowed");
                }
            }
        }
    }

    /**
     * PRE-VALIDATION: verify that a required attribute is present.
     * @param atts The attributes of this element
     * @param name The required attribute name
     * @throws SchemaException if an error occurs
     */

    public void requireAttribute(AttributeCollection atts, String name) throws SchemaException {
        // Only the attribute in no namespace satisfies the requirement.
        if (atts.getValue("", name) == null) {
            missingAttribute(name);
        }
    }

    /**
     * VALIDATION PHASE: Validate the components contained within this schema subtree.
     * Invoked on the uppermost element of the subtree
     * @throws net.sf.saxon.type.SchemaException
     *          if an error occurs
     * @param compiler the schema compiler
     */

    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        // Text nodes are rejected first, then this element is validated before its children, and
        // postValidate runs only after the whole subtree has been validated.
        checkNoTextNodes();
        validate(compiler);
        validateChildren(compiler);
        postValidate(compiler);
    }

    /**
     * Check that we don't contain any text node children
     * @throws SchemaException if any text nodes are found
     */

    private void checkNoTextNodes() throws SchemaException {
        // prev tracks the most recent SchemaElement child so that a text node is reported at a
        // nearby element's location; text before any element child is reported on this element.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        SchemaElement prev = this;
        int kind;
        while(true) {
            NodeInfo n = (NodeInfo)iter.next();
            if(n == null) {
                break;
            }
            if (n instanceof SchemaElement) {
                prev = (SchemaElement)n;
            }
            kind = n.getNodeKind();
            if (kind == Type.TEXT) {
                prev.error("Character data is not allowed as a child of " +
                    Err.wrap(getDisplayName()));
            }
        }
    }

    /**
     * Validate the children of this node
     * @param compiler the schema compiler
     * @throws SchemaException if the schema is invalid
     */

    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if(child == null) {
                break;
            }
            if (child instanceof SchemaElement) {
                ((SchemaElement)child).validateSubtree(compiler);
            }
        }
    }

    /**
     * Validate
     * @param compiler the schema compiler
     * @throws SchemaException if the schema is invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {}

    /**
     * Post-Validate
     * @param compiler the schema compiler
     * @throws SchemaException if the schema is invalid
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {}


    /**
     * Search up the tree to find the containing SchemaDocument
     * @return the XSDSchema object this element is contained in
     */

    protected XSDSchema getXSDSchema() throws SchemaException {
        NodeInfo n = this;
        do {
            // The search includes this element itself, so an XSDSchema returns itself.
            if (n instanceof XSDSchema) break;
            n = n.getParent();
        } while (n != null);
        if (n == null) {
            throw new SchemaException("Node does not have an xs:schema ancestor");
        }

        return (XSDSchema)n;
    }

    /**
     * Search up the tree to find the containing SingleNamespaceSchema
     * @return the SingleNamspaceSchema object this element is contained in
     */

    protected SingleNamespaceSchema getSchema() throws SchemaException {
        return getXSDSchema().getSchema();
    }


    /**
     * Search up the tree to find the containing UserComplexType
     * @return the UserComplexType object this element is contained in
     */

    protected UserComplexType getContainingComplexType() throws SchemaException {
        // The search starts at the parent, so an xs:complexType element does not find itself.
        NodeInfo parent = getParent();
        while (true) {
            if (parent == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                    " with no xs:complexType ancestor");
            }
            else if (parent instanceof XSDComplexType) {
                break;
            }
            parent = parent.getParent();
        }
        return ((XSDComplexType)parent).getComplexType();
    }

    /**
     * Search up the tree to find the containing compiled SimpleTypeDefinition
     * @return the SimpleTypeDefinition object this element is contained in
     */

    protected SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        NodeInfo parent = getParent();
        while (true) {
            if (parent == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName()) +
                    " with no xs:simpleType ancestor");
            }
            else if (parent instanceof XSDSimpleType) {
                break;
            }
            parent = parent.getParent();
        }
        return ((XSDSimpleType)parent).getSimpleTypeDefinition();
    }

    /**
     * Get a NamespaceResolver for the in-scope namespaces of this element (used for constructing
     * XPath expressions)
     * @return a NamespaceResolver
     */

    protected SavedNamespaceContext makeNamespaceContext() {
        // The namespace context holds the in-scope namespace codes of this element when it is
        // built.
        return new SavedNamespaceContext(getInScopeNamespaceCodes(), getNamePool());
    }

    /**
     * Test whether a given type is of the permitted kind.
     * @param fp The fingerprint of the type
     * @param name The displayable name of the type
     * @param role The role of the type, as a string ("list item" or "union member")
     * @throws SchemaException if the type is not permitted in this context
     */

    public void checkPermittedType(int fp, String name, String role) throws SchemaException {
        if (fp == StandardNames.XS_DAY_TIME_DURATION || fp == StandardNames.XS_YEAR_MONTH_DURATION) {
            if (getConfiguration().getXsdVersion()==Configuration.XSD10) {
                warning("Type " + name + " is recognized by Saxon but is not interoperable");
            }
        } else if (fp == StandardNames.XS_DATE_TIME_STAMP) {
            if (getConfiguration().getXsdVersion()==Configuration.XSD10) {
                error("Type xs:dateTimeStamp requires XSD 1.1 support to be enabled");
            }
        } else if (fp == StandardNames.XS_UNTYPED_ATOMIC ||
                   fp == StandardNames.XS_UNTYPED) {
            error("Type " + name + " cannot be used as " + role);
        } else if (fp == StandardNames.XS_ANY_ATOMIC_TYPE && getConfiguration().getXsdVersion()==Configuration.XSD10) {
            error("Type xs:anyAtomicType requires XSD 1.1 support to be enabled");
        }
    }

    /**
     * Parse a boolean attribute
     * @param name the name of the attribute, to be used in error messages
     * @param value the lexical value of the attribute
     * @return the boolean value of the attribute
     * @throws SchemaException if the value is not a valid xs:boolean value
     */

    public boolean parseBooleanAttribute(String name, String value) throws SchemaException {
        value = Whitespace.trim(value);
        // Whitespace around the value is removed first, so " true " is accepted.
        if (value.equals("true") || value.equals("1")) {
            return true;
        } else if (value.equals("false") || value.equals("0")) {
            return false;
        } else {
            invalidAttributeValue(name, value, "Must be true(1) or false(0)");
            // This return is reached only when error() lets processing continue; false is then
            // used as the value.
            return false;
        }
    }

    /**
     * Report an error on the standard error listener for the schema processor
     * @param err the error message to be reported
     * @throws SchemaException in all cases (unless continuing errors after errors are allowed);
     *                         the same exception is passed to the error listener
     */

    protected void error(String err) throws SchemaException {
        SchemaException exception = new SchemaException(err, this);
        error(exception);
    }

    /**
     * Report an error on the standard error listener for the schema processor
     * @param exception the error to be reported
     * @throws SchemaException in all cases (unless continuing errors after errors are allowed);
     *                         the same exception is passed to the error listener
     */

    protected void error(SchemaException exception) throws SchemaException {
        ErrorListener errorListener = getSchemaNodeFactory().getPipelineConfiguration().getErrorListener();
        try {
            // The error count is incremented even when the listener later lets processing
            // continue, so the schema can still be marked invalid afterwards.
            getXSDSchema().incrementErrorCount();
        } catch (SchemaException e) {
            throw new IllegalStateException("Schema document contains no xs:schema element. " +
            "Problem occurred while reporting error: " + exception.getMessage());
        }
        // With no error listener the exception is always thrown; with one, the listener decides
        // whether processing continues.
        if (errorListener != null) {
            try {
                errorListener.fatalError(exception);
            } catch (TransformerException e) {
                // A SchemaException raised by the listener is rethrown as it is; any other
                // TransformerException is wrapped.
                if (e instanceof SchemaException) {
                    throw (SchemaException)e;
                } else {
                    throw new SchemaException(e);
                }
            }
        } else {
            throw exception;
        }
    }

    /**
     * Report a warning on the standard error listener for the schema processor
     * @param err the warning message to be reported
     */

    protected void warning(String err) {
        SchemaException exception = new SchemaException(err, this);
        // A warning is never fatal: with no listener it is dropped, and failures in the listener
        // are ignored.
        ErrorListener errorListener = getSchemaNodeFactory().getPipelineConfiguration().getErrorListener();
        if (errorListener != null) {
            try {
                errorListener.warning(exception);
            } catch (TransformerException e) {
                // a failure while reporting a warning is ignored
            }
        }
    }

    /**
     * Get the fingerprint of a named element or type, given a QName used for its
     * name, the kind of the expected component, and the handling of the default namespace.
     * @param name the lexical QName of the named component
     * @param option the option for determining the default namespace
     * @return the fingerprint
     */

    protected int getFingerprint(String name, int option) throws SchemaException {
        // Masking with FP_MASK drops the prefix part of the name code, so names that differ only
        // in prefix give the same fingerprint.
        return getNameCode(name, option) & NamePool.FP_MASK;
    }

    /**
     * Get the nameCode of a named element or type, given a QName used for its
     * name, the kind of the expected component, and the handling of the default namespace.
     * @param name the lexical QName of the named component
     * @param option the option for determining the default namespace
     * @return the nameCode
     */

    protected int getNameCode(String name, int option) throws SchemaException {

        try {
            XSDSchema root = getXSDSchema();
            NameChecker checker = getConfiguration().getNameChecker();
            String[] parts = checker.getQNameParts(Whitespace.trimWhitespace(name));
            String uri = null;
            // An unprefixed name resolves according to the option: the default namespace (or the
            // target namespace of a chameleon include when it is empty), the targetNamespace
            // attribute or schema target namespace, or no namespace.
            if (parts[0].length() == 0) {
                if (option == USE_DEFAULT_NS || option == USE_DEFAULT_NS_WITHOUT_IMPORT) {
                    uri = getURIForPrefix("", true);
                    if ("".equals(uri) && root.isChameleon()) {
                        uri = root.getTargetNamespace();
                    }
                } else if (option == REQUIRE_TARGET_NS) {
                    uri = getAttributeValue("", "targetNamespace");
                    if (uri == null) {
                        uri = root.getTargetNamespace();
                    }
                } else if (option == REQUIRE_NULL_NS) {
                    uri = "";
                }
            } else {
                // Names resolved with REQUIRE_TARGET_NS or REQUIRE_NULL_NS must be unprefixed.
                if (option == REQUIRE_TARGET_NS || option == REQUIRE_NULL_NS) {
                    throw new SchemaException("No namespace prefix is allowed in this name " + Err.wrap(name));
                }
                uri = getURIForPrefix(parts[0], true);
            }
            if (uri == null) {
                throw new SchemaException("Undeclared namespace prefix in " + Err.wrap(name));
            }

            // check that the namespace is imported, if it is used for a component reference
            if (option == USE_DEFAULT_NS &&
                    !root.getTargetNamespace().equals(uri) &&
                    !root.isImportedNamespace(uri) &&
                    !uri.equals(NamespaceConstant.SCHEMA)) {
                throw new SchemaException("Cannot reference schema components in " +
                        ("".equals(uri) ? "the null namespace" : "namespace " + uri) +
                        " as it has not been imported");
            }

            int nc = getNamePool().allocate(parts[0], uri, parts[1]);
            return nc;
        } catch (QNameException err) {
            throw new SchemaException(err.getMessage());
        }

    }

    /**
     * Check that there is at most one child, and that it is an annotation
     * @throws SchemaException in case of error
     */

    protected void checkOnlyChildIsAnnotation() throws SchemaException {
        boolean foundAnnotation = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                return;
            }
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_ANNOTATION) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Report an element that is not allowed in this context
     * @param child the nodeInfo for the illegal element
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void illegalElement(NodeInfo child) throws SchemaException {
        // Text nodes are ignored here because checkNoTextNodes reports them.
        if (child.getNodeKind() != Type.TEXT) {
            if (child instanceof XSDSchema) {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            } else if (child instanceof SchemaElement) {
                ((SchemaElement)child).error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            } else {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
    }

    /**
     * Report an illegally duplicated element
     * @param name the name of the element that should not be duplicated
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void duplicateElement(String name) throws SchemaException {
        error("Only one " + Err.wrap(name, Err.ELEMENT) + " is allowed as a child of "
             + Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Report an illegally duplicated component
     * @param category the name of the kind of component that should not be duplicated
     * @param name the name of the component
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void duplicate(String category, String name) throws SchemaException {
        error("The schema already contains " + indefiniteArticle(category, "a") +
             ' ' + category + " named " + Err.wrap(name));
    }

    /**
     * Report two conflicting elements that must not both appear
     * @param name1 one element that must not appear
     * @param name2 the other element that must not appear
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void mutuallyExclusive(String name1, String name2) throws SchemaException {
        // When both names are the same, the problem is reported as a duplicated element.
        if (name1.equals(name2)) {
            duplicateElement(name1);
        } else {
            error("The " + Err.wrap(name1, Err.ELEMENT) + " and " +
                    Err.wrap(name2, Err.ELEMENT) + " elements " +
                "must not both appear as children of the same " +
                Err.wrap(getDisplayName(), Err.ELEMENT));
        }
    }

    /**
     * Report an element and an attribute that must not appear in the same context,
     * e.g. @name and ref
     * @param elem the name of the element that must not appear, e.g. ref
     * @param att the name of the attribute that must not appear, e.g. name
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void mutuallyExclusiveElementAndAttribute(String elem, String att) throws SchemaException {
         error(indefiniteArticle(elem, "A") + ' ' + Err.wrap(elem, Err.ELEMENT)
                 + " element must not appear as a child of "
                 + indefiniteArticle(getDisplayName(), "a") + ' '
                 + Err.wrap(getDisplayName(), Err.ELEMENT) + " with "
                 + indefiniteArticle(att, "a") + ' ' + Err.wrap(att, Err.ATTRIBUTE) + " attribute");
    }

    /**
     * Report two conflicting attributes that must not both appear
     * @param name1 one element that must not appear
     * @param name2 the other element that must not appear
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void mutuallyExclusiveAttributes(String name1, String name2) throws SchemaException {
            error("The " + Err.wrap(name1, Err.ATTRIBUTE) + " and " +
                    Err.wrap(name2, Err.ATTRIBUTE) + " attributes " +
                "must not both appear on the same " +
                Err.wrap(getDisplayName(), Err.ELEMENT) + " element");
    }

    /**
     * Conditionally report two conflicting attributes that must not both appear
     * @param name1 one element that must not appear
     * @param name2 the other element that must not appear
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void checkMutuallyExclusiveAttributes(String name1, String name2) throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // The check fires only when both attributes are present, in no namespace.
        if (atts.getValue("", name1) != null && atts.getValue("", name2) != null) {
            mutuallyExclusiveAttributes(name1, name2);
        }
    }

    /**
     * Report two elements in the wrong order
     * @param name1 the element that must precede the other
     * @param name2 the element that must precede the other
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void mustPrecede(String name1, String name2) throws SchemaException {
            error("The " + Err.wrap(name1, Err.ELEMENT) + " must come before the "
               + Err.wrap(name2, Err.ELEMENT) + " element");
    }


    /**
     * Report a required first element that is missing
     * @param name the element that must appear first
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    protected void mustBeFirstElement(String name) throws SchemaException {
        error(indefiniteArticle(name, "A") + ' ' + Err.wrap(name, Err.ELEMENT) +
            " element is allowed only as the first child of " +
            Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Return "a" or "an" depending on the initial letter of a word
     * @param word the word before which the article is to be used
     * @param start the word "a" or "A" according to requirements
     * @return the correct article (possibly the input letter unchanged)
     */

    protected String indefiniteArticle(String word, String start) {
        String article = start;
        // word.charAt(0) throws for an empty string, so word must be non-empty.
        if  ("aeiouAEIOU".indexOf(word.charAt(0)) >= 0) {
            article += "n";
        } else if (word.startsWith("xs") || word.startsWith("xml")) {
            article += "n";
        }
        return article;
    }

    /**
     * Report a required final element that is missing
     * @param name the element that must appear last
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    public void mustBeLastElement(String name) throws SchemaException {
        error(indefiniteArticle(name, "A") + ' ' + Err.wrap(name, Err.ELEMENT) +
                " is allowed only as the last child of " +
                Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Report an invalid value for an attribute
     * @param name the name of the attribute
     * @param value the supplied value
     * @param message message giving details of the error (may be null)
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    public void invalidAttributeValue(String name, String value, String message) throws SchemaException {
        String s = "The value " + Err.wrap(value, Err.VALUE) + " is not valid for the "
           + Err.wrap(name, Err.ATTRIBUTE) + " attribute of " + Err.wrap(getDisplayName(), Err.ELEMENT);
        if (message != null) {
            s += ". " + message;
        }
        error(s);
    }

    /**
     * Report a missing required attribute
     * @param name the name of the attribute
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    public void missingAttribute(String name) throws SchemaException {
        String s = "The required attribute " + Err.wrap(name, Err.ATTRIBUTE) +
                " is missing from the " + Err.wrap(getDisplayName(), Err.ELEMENT) + " element";
        error(s);
    }


    /**
     * Report a missing required child element
     * @param name the name of the child element
     * @throws SchemaException always thrown (if not in continue-on-error mode)
     */

    public void missingChildElement(String name) throws SchemaException {
        String s = "The " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                " element must have a child " + Err.wrap(name, Err.ELEMENT) + " element";
        error(s);
    }

    /**
     * Combine a "final" or similar attribute with a default value
     * @param attrName the name of the attribute, for use in error messages
     * @param finalValue the value of the attribute as written, if any
     * @param allowed the set of permitted values
     * @return a bit-significant integer with values for list, restriction etc included according
     * to the values in the input and the default. Set to 0 for invalid input
     * @throws SchemaException in case of invalid input
     */

    public int parseFinalOrBlock(String attrName, String finalValue, int allowed) throws SchemaException {
        // "#all" returns the whole allowed mask, with no check of individual tokens.
        if (Whitespace.trim(finalValue).equals("#all")) {
            return allowed;
        }
        int result = 0;
        // Example: "restriction extension" gives 1|2 = 3. An empty or all-whitespace value gives
        // 0.
        StringTokenizer tokenizer = new StringTokenizer(finalValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String token = (String)tokenizer.nextToken();
            // bit values of the derivation methods
            int v;
            if (token.equals("union")) {
                v = SchemaType.DERIVATION_UNION;
            } else if (token.equals("list")) {
                v = SchemaType.DERIVATION_LIST;
            } else if (token.equals("restriction")) {
                v = SchemaType.DERIVATION_RESTRICTION;
            } else if (token.equals("extension")) {
                v = SchemaType.DERIVATION_EXTENSION;
            } else if (token.equals("substitution")) {
                v = SchemaType.DERIVE_BY_SUBSTITUTION;
            } else {
                String err = "Invalid " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE);
                error(err);
                // After a reported error the result is 0, not the bits collected so far.
                return 0;
            }
            // A token whose bit is not in allowed is rejected; for example "substitution" (16)
            // when allowed is 3.
            if ((v & ~allowed) != 0) {
                String err = "The " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE) + " is not allowed here";
                error(err);
                return 0;
            }
            result |= v;
        }
        return result;
    }

    /**
     * Process the "id" attribute, if present.
     * @throws SchemaException if the id value is invalid or duplicated
     */
     public void processId() throws SchemaException {
         String id = getAttributeList().getValue("", "id");
         if (id != null) {
             // registerId returns an error for an invalid or duplicate id and does not throw it;
             // the error gets this element's location before it is reported.
             SchemaException err = getSchemaNodeFactory().registerId(id, this);
             if (err != null) {
                 err.setLocator(this);
                 error(err);
             }
         }
     }

    /**
     * Allocate a unique code to identify an anonymous type. This code is used only
     * for purposes of generating diagnostic messages, and so it is not critical that
     * it should be truly unique. It represents the position of the element within
     * the schema module: specifically, we generate a composite name comprising
     * the system ID of the module, the count of the preceding and ancestor elements
     * up to the enclosing top-level element, the name of that enclosing top-level element,
     * and the line number of the element defining the anonymous type.
     * @return the integer code that was allocated
     */

     protected int allocateAnonymousTypeCode() {
         AxisIterator iter = iterateAxis(Axis.PRECEDING_OR_ANCESTOR, NodeKindTest.ELEMENT);
         String moduleName = getSystemId();
         while (true) {
             // This loop strips the system ID down to its last path segment, dropping a trailing
             // slash first; for example "a/b/c.xsd" becomes "c.xsd". A slash at index 0 stops the
             // loop.
             int slash = moduleName.indexOf('/');
             if (slash <= 0) {
                 break;
             } else if (slash == moduleName.length()-1) {
                 moduleName = moduleName.substring(0, slash);
             } else {
                 moduleName = moduleName.substring(slash+1);
             }
         }
         // A segment that is not a valid NMTOKEN is replaced by a hash-based name, so the
         // generated name stays usable as a local name.
         if (!(Name10Checker.getInstance().isValidNmtoken(moduleName))) {
             moduleName = "module" + moduleName.hashCode();
         }
         int count = 0;
         String topname = "";
         while (true) {
             // The cast assumes that every preceding or ancestor element is a SchemaElement.
             SchemaElement node = (SchemaElement)iter.next();
             // count is incremented before the null check, so it counts the preceding and ancestor
             // elements visited, plus one.
             count++;
             if (node == null) {
                 break;
             } else if (node.isTopLevel()) {
                 AttributeCollection atts = node.getAttributeList();
                 topname = atts.getValue("", "name");
                 if (topname == null) {
                     topname = "";
                 }
                 break;
             }
         }

         int tries = 0;
         NamePool pool = getNamePool();
         // Make sure the name we choose doesn't clash (e.g with the same local file name
         // but in a completely different directory tree)
         String baseName = topname + "_anonymous_type_" + count +
                              "_at_line_" + getLineNumber() +
                              "_of_" + moduleName;
         String name = baseName;
         // A numeric suffix is added until the name is unused in the ANONYMOUS namespace; for
         // example baseName, then baseName_1, then baseName_2.
         while (true) {
             int f = pool.getFingerprint(NamespaceConstant.ANONYMOUS, name);
             if (f != -1) {
                 tries++;
                 name = baseName + "_" + tries;
             } else {
                 break;
             }
         }

         int nc = getNamePool().allocate("anon", NamespaceConstant.ANONYMOUS, name);
         return nc;
     }

    /**
     * Process the maxOccurs attribute. This is a number, or the value "unbounded".
     * The value "unbounded" is indicated by the integer value -1.
     * @param attValue the value of the maxOccurs attribute
     * @return the numeric value of the maxOccurs attribute
     * @throws SchemaException in the event of an invalid value (of course, if continue-after-error
     * is activated, no exception will be thrown, but a diagnostic error will be reported)
     */

    public int processMaxOccurs(String attValue) throws SchemaException {
        attValue = Whitespace.trim(attValue);
        // -1 stands for "unbounded" and is also returned after an error or warning, so an invalid
        // value ends up treated as unbounded.
        if (attValue.equals("unbounded")) {
            return -1;
        }
        try {
            ConversionResult maxOccursValue = IntegerValue.stringToInteger(attValue);
            if (maxOccursValue instanceof ValidationFailure) {
                invalidAttributeValue("maxOccurs", attValue, "Must be numeric or 'unbounded'");
                return -1;
            } else if (((IntegerValue)maxOccursValue).compareTo(Integer.MAX_VALUE) > 0) {
                warning("maxOccurs value exceeds Saxon limits: taken as unbounded");
                return -1;
            } else if (((IntegerValue)maxOccursValue).compareTo(0) < 0) {
                invalidAttributeValue("maxOccurs", attValue, "The value is negative");
                return -1;
            } else {
                return (int)((IntegerValue)maxOccursValue).longValue();
            }
        } catch (XPathException e) {
            invalidAttributeValue("maxOccurs", attValue, "Must be numeric or 'unbounded'");
            return -1;
        }
    }

    /**
     * Process a minOccurs attribute. This is a number, or possibly an invalid value
     * @param attValue the value of the minOccurs attribute
     * @return the numeric value of the minOccurs attribute.
     * @throws SchemaException if this produces an error (which means it is a fatal error)
     */

    public int processMinOccurs(String attValue) throws SchemaException {
        attValue = Whitespace.trim(attValue);
        try {
            ConversionResult minOccursValue = IntegerValue.stringToInteger(attValue);
            if (minOccursValue instanceof ValidationFailure) {
                invalidAttributeValue("minOccurs", attValue, "Must be numeric");
                return -1;
            } else if (((IntegerValue)minOccursValue).compareTo(Integer.MAX_VALUE) > 0) {
                // An oversized minOccurs is clamped to Integer.MAX_VALUE, while invalid or
                // negative values give -1.
                warning("minOccurs value exceeds Saxon limits: taken as 2147483647");
                return Integer.MAX_VALUE;
            } else if (((IntegerValue)minOccursValue).compareTo(0) < 0) {
                invalidAttributeValue("minOccurs", attValue, "The value is negative");
                return -1;
            } else {
                int result = (int)((IntegerValue)minOccursValue).longValue();
                return result;
            }
        } catch (XPathException e) {
            invalidAttributeValue("minOccurs", attValue, "Must be numeric");
            return -1;
        }
    }

    /**
     * Check the content model of this element - typically a group or complexType.
     * This is done by checking the sequence of child element names against a DFA finite
     * state machine.
     * @param stateTerms for each state, an array of element fingerprints; -1 means "any element"
     * @param stateTargets for each state, an array of target states. The array for each state
     * is the same length as the array of terms; each element in one array corresponds to the
     * equivalent element in the other.
     * @param allowWildcards true if the construct allows wildcards, namely xs:any
     * (otherwise, false, as allowing any element is not permitted simply because an element
     * happens to be in another namespace: it must be xs:any)
     * @throws net.sf.saxon.type.SchemaException if the element sequence does not conform to the content model
     */

    protected void checkContentModel(int[][] stateTerms, int[][] stateTargets, boolean allowWildcards) throws SchemaException {
        // The DFA starts in state 0; each child element must match a term of the current state, or
        // else an error is reported and the state is left unchanged.
        NamePool pool = getNamePool();
        int state = 0;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            int[] terms = stateTerms[state];
            int[] targets = stateTargets[state];
            int i;
            for (i = 0; i < terms.length; i++) {
                if (fp == terms[i]) {
                    state = targets[i];
                    break;
                }
            }
            if (i < terms.length) continue;
            // Wildcard terms (-1) are tried only after exact matches fail, and never for elements
            // in the XML Schema namespace, so a misplaced xs:element cannot slip through as "any
            // element".
            if (allowWildcards && !NamespaceConstant.SCHEMA.equals(pool.getURI(fp))) {
                for (i = 0; i < terms.length; i++) {
                    if (terms[i] == -1) {
                        state = targets[i];
                        break;
                    }
                }
                if (i < terms.length) continue;
            }
            FastStringBuffer msg = new FastStringBuffer(64);
            msg.append("Element " + child.getDisplayName() + " cannot appear here: expected ");
            // An empty terms array means the current state accepts no further children, so the
            // message says "no more elements".
            if (terms.length == 0) {
                msg.append("no more elements");
            } else if (terms.length != 1) {
                msg.append("one of {");
            }
            for (i = 0; i < terms.length; i++) {
                msg.append(terms[i]==-1 ? "*" : pool.getDisplayName(terms[i]));
                msg.append(i == terms.length-1 ? (terms.length > 1 ? "}" : "") : ", ");
            }
            // The error is reported on the child element when possible, so it carries the child's
            // location.
            if (child instanceof SchemaElement) {
                ((SchemaElement)child).error(msg.toString());
            } else {
                error(msg.toString());
            }
        }
        // Since isFinalState() returns false by default, a subclass that calls this method must
        // override it, or every content model is reported incomplete.
        if (!isFinalState(state)) {
            throw new SchemaException("Content of element is incomplete");
        }

    }

    /**
     * Test whether a given state of the DFA is a final state
     * @param state the state number
     * @return true if this is considered a valid final state
     */

    protected boolean isFinalState(int state) {
        return false;
    }

    /**
     * Process the {@code namespace} attribute of a wildcard, which takes a set of namespaces
     * @param attValue the attribute value
     * @param wildcard the wildcard in question
     * @throws SchemaException if errors occur
     */

    protected void processAllowedNamespaces(String attValue, Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        // An empty or all-whitespace namespace attribute means no namespace is allowed.
        int count = tokenizer.countTokens();
        if (count == 0) {
            wildcard.setNoNamespacesAllowed();
        } else {
            while (tokenizer.hasMoreTokens()) {
                String ns = (String)tokenizer.nextToken();
                // ##any and ##other must appear alone; the first offending token stops processing,
                // so the namespaces before it may already have been added.
                if(count > 1 && (NAMESPACE_ANY.equals(ns) || NAMESPACE_OTHER.equals(ns))){
                    error(ns + " is not valid when multiple namespaces are listed.");
                    return;
                }
                if (ns.equals(NAMESPACE_TARGET)) {
                    wildcard.addAllowedNamespace(getXSDSchema().getTargetNamespace());
                } else if (ns.equals(NAMESPACE_LOCAL)) {
                    wildcard.addAllowedNamespace("");
                } else if (ns.equals(NAMESPACE_OTHER)) {
                    // ##other excludes both the null namespace and the target namespace.
                    wildcard.addDisallowedNamespace("");
                    wildcard.addDisallowedNamespace(getXSDSchema().getTargetNamespace());
                } else if (ns.equals(NAMESPACE_ANY)) {
                    // no action
                } else {
                    // Any other token containing "##" is an unrecognized keyword, not a URI, and
                    // is rejected.
                    if (ns.indexOf("##") >= 0) {
                        error("Invalid namespace URI " + Err.wrap(ns));
                    } else {
                        wildcard.addAllowedNamespace(ns);
                    }
                }
            }
        }
    }

       /**
     * Process the attribute notNamespace="list-of-namespace-uris|##targetNamespace|##local"
     * @param attValue the value of the notNamespace attribute
     * @param wildcard the wildcard components to be initialized
     */

    protected void processDisallowedNamespaces(String attValue, Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String ns = (String)tokenizer.nextToken();
            if (ns.equals(NAMESPACE_TARGET)) {
                wildcard.addDisallowedNamespace(getXSDSchema().getTargetNamespace());
            } else if (ns.equals(NAMESPACE_LOCAL)) {
                wildcard.addDisallowedNamespace("");
            } else {
                if (ns.indexOf("##") >= 0) {
                    error("Invalid namespace URI " + Err.wrap(ns));
                } else {
                    wildcard.addDisallowedNamespace(ns);
                }
            }
        }
    }

    /**
     * Process the attribute notQName="QName ##defined ##definedSibling"
     * @param attValue the value of the notQName attribute
     * @param wildcard the wildcard components to be initialized
     */

    protected void processDisallowedQNames(String attValue, Wildcard wildcard) throws SchemaException {
        StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String qname = (String)tokenizer.nextToken();
            if (qname.equals("##defined")) {
                wildcard.setDisallowDefinedNames(true);
            } else if (qname.equals("##definedSibling")) {
                wildcard.setDisallowDefinedSiblings(true);
            } else {
                int fp = -1;
                try {
                    fp = getNameCode(qname, USE_DEFAULT_NS_WITHOUT_IMPORT) & NamePool.FP_MASK;
                } catch (SchemaException e) {
                    error(e.getMessage());
                    continue;
                }
                String uri = getNamePool().getURI(fp);
                // The name is added as disallowed even after the namespace error is reported,
                // since error() may return normally.
                if (!wildcard.matches(uri)) {
                    error("QName " + Err.wrap(qname, Err.GENERAL) +
                            " is in a namespace that is not allowed by the wildcard");
                }
                wildcard.addDisallowedQName(fp);
            }
        }
    }

    /**
     * Check that a local targetNamespace attribute is allowed here
     * @param elementOrAttribute either "element" or "attribute"
     * @throws SchemaException if statically invalid
     */

    public void checkLocalTargetNamespace(String elementOrAttribute) throws SchemaException {
        NameTest restrictionName = new NameTest(Type.ELEMENT, StandardNames.XS_RESTRICTION, getNamePool());
        AxisIterator ancestors = iterateAxis(Axis.ANCESTOR, restrictionName);
        // Only the nearest xs:restriction ancestor is tested; being inside one is required before
        // the complex-type checks.
        NodeInfo restriction = (NodeInfo)ancestors.next();
        if (restriction == null) {
            error("A local targetNamespace is allowed only for an " + elementOrAttribute +
                    " declared within an xs:restriction");
        } else {
            NameTest complexTypeName = new NameTest(Type.ELEMENT, StandardNames.XS_COMPLEX_TYPE, getNamePool());
            ancestors = iterateAxis(Axis.ANCESTOR, complexTypeName);
            NodeInfo complexType = (NodeInfo)ancestors.next();
            if (complexType == null) {
                error("A local targetNamespace is allowed only within a complex type restriction");
            } else {
                // The cast assumes that the xs:complexType ancestor is an XSDComplexType; ct may
                // be null before the type is compiled, and in that case the anyType check is
                // skipped.
                UserComplexType ct = ((XSDComplexType)complexType).getComplexType();
                if (ct != null && ct.getBaseTypeFingerprint() == StandardNames.XS_ANY_TYPE) {
                    error("A local targetNamespace is not allowed on an " + elementOrAttribute +
                          " within a restriction of xs:anyType");
                }
            }
        }
    }

    /**
     * Inner class providing the static context for XPath expressions in the schema:
     * namespace prefixes are resolved against this element, and variable references
     * are bound to the global parameters of the schema.
     */

    protected class XPathStaticContext extends DedicatedStaticContext {

        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
         * Prefixes are resolved against the in-scope namespaces of the enclosing schema element.
         */
        public String getURIForPrefix(String prefix) throws XPathException {
            // resolve the prefix using the in-scope namespaces of the schema element
            String uri = SchemaElement.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }

        public Expression bindVariable(StructuredQName qName) throws XPathException {
            try {
                // Variables are first bound to the schema's global parameters; other names are
                // left to the default binding.
                GlobalParam param = getXSDSchema().getGlobalParam(qName);
                if (param != null) {
                    return new VariableReference(param);
                } else {
                    return super.bindVariable(qName);
                }
            } catch (SchemaException e) {
                throw XPathException.makeXPathException(e);
            }
        }
    }

}
