package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:alternative element in the schema document.
 */

public class XSDAlternative extends AnnotationParent {

    private TypeAlternative alternative = null;

    /**
     * prepareAttributes(): Get and validate attribute values.
     *
     * @throws SchemaException if invalid attributes are present or if
     *                         attribute values are invalid.
     */
    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "test", "type", "xpathDefaultNamespace"};


        allowAttributes(atts, allowed);

        String xpathDefaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        // A missing attribute falls back to the xs:schema default; the ## keywords are then
        // resolved to real URIs, ##local meaning no namespace.
        if (xpathDefaultNamespace == null) {
            xpathDefaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        if (xpathDefaultNamespace.equals("##defaultNamespace")) {
            // ##defaultNamespace takes the URI bound to the empty prefix in scope of this element.
            xpathDefaultNamespace = getURIForPrefix("", true);
        } else if (xpathDefaultNamespace.equals("##targetNamespace")) {
            xpathDefaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (xpathDefaultNamespace.equals("##local")) {
            xpathDefaultNamespace = "";
        }

        String condition = atts.getValue("", "test");
        XPathExpression conditionExpr = null;
        if (condition != null) {
            XPathStaticContext env = new XPathStaticContext(getConfiguration());
            env.setDefaultElementNamespace(xpathDefaultNamespace);
            XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
            try {
                xpe.setStaticContext(env);
                // The static context resolves prefixes through this element's in-scope namespaces,
                // so prefixes in the test expression follow the schema document.
                conditionExpr = xpe.createExpression(condition);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    // After a compile error is reported, a test of false() keeps the alternative
                    // usable so compilation can go on and collect further errors.
                    conditionExpr = xpe.createExpression("false()");
                } catch (XPathException e) {
                }
            }
        }

        EnterpriseConfiguration config = getSchema().getConfiguration();
        alternative = new TypeAlternative(config, conditionExpr, condition);
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setDefaultElementNamespace(xpathDefaultNamespace);
        alternative.setBaseURI(getBaseURI());

        String typename = atts.getValue("", "type");
        if (typename != null) {
            try {
                int typefp = getFingerprint(typename, 0);
                // Types 634 and 633 are accepted with a warning; 632 and 630 are reported as
                // errors, but the reference is still set either way.
                if (typefp == 634 || typefp == 633) {
                    warning("Type " + typename + " is recognized by Saxon but is not interoperable");
                } else if (typefp == 632 || typefp == 630) {
                    error("Type " + typename + " cannot be used as an element type");
                }
                alternative.setTypeReference(new TypeReference(typefp, config, this));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        processId();

    }


    /**
     * validate(): Check that the content of the element satisfies all XSD constraints,
     * and set the type annotation for the element.
     *
     * @throws SchemaException if the document or its contents
     *                         fail to meet XSD constraints
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // The content model is checked first so the child loop below sees only annotation,
        // simpleType or complexType children.
        checkContentModel(stateTerms, stateTargets);

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo curr = (NodeInfo) iter.next();
            if (curr == null) {
                break;
            }
            final int fp = curr.getFingerprint();
            switch (fp) {
                case 588:
                    // An anonymous complexType child and a type attribute are mutually exclusive
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case 619:
                    // An anonymous simpleType child and a type attribute are mutually exclusive
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
            }
        }

    }

    /**
     * Permitted content is annotation?, (simpleType | complexType)?
     */
    private static final int[] state0terms = {578, 619, 588};
    private static final int[] state0targets = {1, 2, 2};


    /**
     * State 1, reached after an annotation: a simpleType or complexType may follow.
     */
    private static final int[] state1terms = {619, 588};
    private static final int[] state1targets = {2, 2};


    /**
     * State 2, reached after a simpleType or complexType. Nothing is allowed
     * from state 2.
     */
    private static final int[] state2terms = new int[0];
    private static final int[] state2targets = new int[0];


    /**
     * The transitions for all three states.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};


    /**
     * isFinalState(): Determine if a given state is one where it is acceptable
     * to end processing.
     *
     * @param state is the index value state number.
     * @return true if it is acceptable to end processing in the given "state".
     *         False otherwise.
     */
    @Override
    protected boolean isFinalState(int state) {
        // Every state is final, so content may end after nothing, after an annotation, or after a
        // type.
        return state == 0 || state == 1 || state == 2;
    }


    /**
     * postValidate: set the type of the alternative from an anonymous
     * simpleType or complexType child.
     *
     * @throws SchemaException if rule checks fail
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo curr = (NodeInfo) iter.next();
            if (curr == null) {
                break;
            }
            final int fp = curr.getFingerprint();
            switch (fp) {
                case 588:
                    {
                        // Assumes the child is an XSDComplexType and the parent an XSDElement; the
                        // anonymous type is tied to that element's name.
                        UserDefinedType schemaType = ((XSDComplexType) curr).getComplexType();
                        TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, ((XSDComplexType) curr));
                        ref.setTarget(schemaType);
                        alternative.setTypeReference(ref);
                        schemaType.setContainingDeclaration(((XSDElement) getParent()).getElementNameCode(), true);
                        break;
                    }
                case 619:
                    {
                        UserDefinedType schemaType = ((XSDSimpleType) curr).getSimpleTypeDefinition();
                        TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, ((XSDSimpleType) curr));
                        ref.setTarget(schemaType);
                        alternative.setTypeReference(ref);
                        schemaType.setContainingDeclaration(((XSDElement) getParent()).getElementNameCode(), true);
                        break;
                    }
            }
        }
    }

    public TypeAlternative getTypeAlternative() {
        return alternative;
    }

    private class XPathStaticContext extends IndependentContext {
        /**
         * Create an XPathStaticContext object
         *
         * @param config the Saxon configuration
         */
        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
         * Get the URI for a prefix, using the in-scope namespaces of the schema element
         */

        @Override
        public String getURIForPrefix(String prefix) throws XPathException {
            String s = XSDAlternative.this.getURIForPrefix(prefix, true);
            if (s == null) {
                // An unknown prefix in the test expression becomes a compile error instead of a
                // null URI.
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return s;
        }
    }


}
