/*
 * Turns an xs:alternative element of a schema document into a TypeAlternative. prepareAttributes
 * checks which attributes are allowed, resolves the XPath default namespace, compiles the test
 * expression and records any type attribute as a type reference. validate checks the child
 * sequence and reports an inline type child that appears alongside a type attribute. postValidate
 * then points the alternative at the compiled inline type. The alternative field is created in
 * prepareAttributes, so validate and postValidate rely on that step having run first.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDAlternative extends AnnotationParent {

    private TypeAlternative alternative = null;

    public XSDAlternative() {
    }

    /**
     * Prepare the attributes on the element: check the attributes and their values, and
     * initialize the state of this component from them.
     */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        String[] allowed = new String[]{"id", "test", "type", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // If the attribute is absent, the schema-level default applies. Three special tokens are
        // resolved: "##defaultNamespace" becomes the in-scope default namespace,
        // "##targetNamespace" becomes the schema's target namespace, and "##local" becomes "" (no
        // namespace). Any other value is used unchanged as a URI.
        String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNamespace==null) {defaultNamespace = getXSDSchema().getXPathDefaultNamespace();}
        if (defaultNamespace.equals("##defaultNamespace")) {
            defaultNamespace = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespace = "";
        }

        String xpath = atts.getValue("", "test");
        XPathExpression condition = null;
        // Without a test attribute, condition stays null, and the TypeAlternative is built with a
        // null condition and null source text.
        if (xpath != null) {
            XPathStaticContext env = new XPathStaticContext(getConfiguration());
            env.setDefaultElementNamespace(defaultNamespace);
            env.setBaseURI(getBaseURI());
            XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
            try {
                xpe.setStaticContext(env);
                // If compilation fails, the message is reported and false() is compiled in its
                // place. The alternative still gets a condition, and the failing source text is
                // kept in xpath.
                condition = xpe.createExpression(xpath);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    condition = xpe.createExpression("false()");
                } catch (XPathException e2) {
                    // not expected to happen
                }
            }
        }
        EnterpriseConfiguration config = getSchema().getConfiguration();
        alternative = new TypeAlternative(config, condition, xpath);
        alternative.setLocator(this);
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setDefaultElementNamespace(defaultNamespace);
        alternative.setBaseURI(getBaseURI());

        String attValue = atts.getValue("", "type");
        if (attValue != null) {
            try {
                // The type QName is resolved to a fingerprint. A resolution failure is reported
                // through error() in the catch below.
                int fp = getFingerprint(attValue, 0);
                // xs:anyAtomicType and xs:untyped are reported as unusable element types, but the
                // reference is still set on the next line.
                if (fp == StandardNames.XS_ANY_ATOMIC_TYPE || fp == StandardNames.XS_UNTYPED) {
                    error("Type " + attValue + " cannot be used as an element type");
                }
                alternative.setTypeReference(new TypeReference(fp, config, this));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        processId();
    }


    /**
     * Validate this element
     *
     * @param compiler the schema compiler
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The state tables allow an optional xs:annotation child first, followed by at most one
        // xs:simpleType or xs:complexType child. Every state is final, so empty content is accepted.
        checkContentModel(stateTerms, stateTargets, false);

        // The content model has already limited the children to at most one type child, so this
        // loop only checks for a clash between an inline type and the type attribute.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int childFp = child.getFingerprint();
            switch (childFp) {
                case StandardNames.XS_SIMPLE_TYPE:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
                case StandardNames.XS_COMPLEX_TYPE:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
            }
        }
    }

    /**
     * Parallel tables: stateTerms[s][i] is a child name allowed in state s, and stateTargets[s][i]
     * is the state entered after it. Example: annotation then simpleType moves 0→1→2. A second
     * type child finds no term in state 2 and breaks the model.
     */
    private static final int[] state0terms = new int[] {
                         StandardNames.XS_ANNOTATION, 	// 0
                         StandardNames.XS_SIMPLE_TYPE,
                         StandardNames.XS_COMPLEX_TYPE };
    private static final int[] state0targets = new int[] {1, 2, 2};
    private static final int[] state1terms = new int[] {
                         StandardNames.XS_SIMPLE_TYPE,   // 1
                         StandardNames.XS_COMPLEX_TYPE };
    private static final int[] state1targets = new int[] {2, 2};
    private static final int[] state2terms = new int[0];   // 2
    private static final int[] state2targets = new int[0];

    private static final int[][] stateTerms = new int[][]{
                         state0terms,
                         state1terms,
                         state2terms
    };

    private static final int[][] stateTargets = new int[][]{
                         state0targets,
                         state1targets,
                         state2targets
    };

    /**
     * Every state is final, so the content may stop after any allowed prefix, including no
     * children at all.
     */
    protected boolean isFinalState(int state) {
        return (state == 0 || state == 1 || state == 2);
    }

    /**
     * Do more detailed checks on the content of this element.
     *
     * @param compiler the schema compiler
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int childFp = child.getFingerprint();
            switch (childFp) {
                // The reference is targeted directly at the already built complex type and
                // replaces any reference taken from the type attribute. The type is tied to the
                // enclosing element's name, with the parent cast to XSDElement.
                case StandardNames.XS_COMPLEX_TYPE: {
                    UserDefinedType schemaType = ((XSDComplexType)child).getComplexType();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, (XSDComplexType)child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(((XSDElement)getParent()).getElementNameCode(), true);
                    break;
                }
                // Same as the complex case, using the simple type definition built by the
                // XSDSimpleType child.
                case StandardNames.XS_SIMPLE_TYPE: {
                    UserDefinedType schemaType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), config, (XSDSimpleType)child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(((XSDElement)getParent()).getElementNameCode(), true);
                    break;
                }
            }
        }
    }

    /**
     * Returns null until prepareAttributes has run.
     */
    public TypeAlternative getTypeAlternative() {
        return alternative;
    }
}
