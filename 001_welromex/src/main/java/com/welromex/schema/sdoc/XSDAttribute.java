/*
 * Reads an xs:attribute element of a schema document and builds the schema objects it stands for:
 * an AttributeDecl when a name is given, and an AttributeUse for a local named attribute or a
 * reference. prepareAttributes checks which attributes are permitted and works out the name's form
 * and name code. It also settles the default or fixed value, type, use and inheritability, and
 * records whether type or ref was given. validate reads those flags to check the children and
 * links a named declaration to its nearest enclosing complex type, so it must run after
 * prepareAttributes. postValidate attaches an inline simple type to the declaration.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Handler for xs:attribute elements in the schema
 */

public class XSDAttribute extends SchemaElement {
    /**
     * Non-null only when the name attribute is present.
     */
    private AttributeDecl attributeDecl = null;
    /**
     * Created for a named attribute that is not top-level, and again whenever ref is present.
     */
    private AttributeUse attributeUse = null;

    private boolean foundAnnotation = false;
    private boolean foundSimpleType = false;
    private boolean typeSpecified = false;
    private boolean isReference = false;

    public XSDAttribute() {
    }

    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        if (isTopLevel()) {
            String[] allowed = {"default", "fixed", "id", "inheritable", "name", "type"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");

        } else {
            String[] allowed = {"default", "fixed", "form", "id", "inheritable", "name", "ref", "targetNamespace", "type", "use"};
            allowAttributes(atts, allowed);
        }

        isReference = atts.getValue("", "ref") != null;

        // An explicit form must be qualified or unqualified, and anything else is reported and
        // treated as qualified. Without one, a top-level attribute is qualified and a local one
        // follows the schema's attributeFormDefault, falling back to unqualified when that is
        // null.
        String form = atts.getValue("", "form");
        if (form != null) {
            if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
            }
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
                form = "qualified";
            }
        } else if (isTopLevel()) {
            form = "qualified";
        } else {
            form = getXSDSchema().getAttributeFormDefault();
            if (form == null) {
                form = "unqualified";
            }
        }

        // A local targetNamespace is reported unless XSD 1.1 is in use, and also when there is no
        // name or when form is present.
        String localTargetNamespace = atts.getValue("", "targetNamespace");
        if (localTargetNamespace != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            }
            if (atts.getValue("", "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }

        String attValue;
        attValue = atts.getValue("", "name");
        if (attValue != null) {
            attributeDecl = new AttributeDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel());
            attributeDecl.setLocator(this);
            int nc;
            // The reserved name is reported but processing continues, so a declaration is still
            // built.
            if (attValue.equals("xmlns")) {
                error("The attribute name 'xmlns' is reserved");
            }
            if (atts.getValue("", "ref") != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                try {
                    // An unqualified name with no local targetNamespace goes through getNameCode
                    // with mode 2. Every other case first reports a target namespace of the xsi
                    // namespace and then uses mode 1.
                    if (localTargetNamespace == null && !"qualified".equals(form)) {
                        nc = getNameCode(attValue, 2);
                    } else {
                        if (getXSDSchema().getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema-instance")) {
                            error("Attributes cannot be declared in the 'xsi:' namespace");
                        }
                        nc = getNameCode(attValue, 1);
                    }
                } catch (SchemaException err) {
                    error(err.getMessage());
                    // An unresolvable name is reported and recorded as the invalid-name code, so
                    // the declaration still gets a name code.
                    nc = StandardNames.XS_INVALID_NAME;
                }
                attributeDecl.setNameCode(nc);
            }
            // A local declaration is wrapped in an AttributeUse that copies its name code and
            // points at it as its target.
            if (!isTopLevel()) {
                attributeUse = new AttributeUse((EnterpriseConfiguration)getConfiguration());
                attributeUse.setNameCode(attributeDecl.getNameCode());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
            }
        }

        // A reference gets an AttributeUse with no target; if its name cannot be resolved the name
        // code stays -1.
        attValue = atts.getValue("", "ref");
        if (attValue != null) {
            attributeUse = new AttributeUse((EnterpriseConfiguration) getConfiguration());
            attributeUse.setLocator(this);
            int nc = -1;
            try {
                nc = getNameCode(attValue, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            attributeUse.setNameCode(nc);
        }

        attValue = atts.getValue("", "default");
        if (attValue != null) {
            // A default prefers the use over the declaration, so a local attribute keeps its
            // default on the use and a top-level one on the declaration.
            if (attributeUse != null) {
                attributeUse.setDefaultValue(attValue);
            } else if (attributeDecl != null) {
                attributeDecl.setDefaultValue(attValue);
            }
        }

        processId();

        attValue = atts.getValue("", "fixed");
        if (attValue != null) {
            if (atts.getValue("", "default") != null) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            // Unlike default, a fixed value prefers the declaration over the use, and it is stored
            // as an untypedAtomic value.
            if (attributeDecl != null) {
                attributeDecl.setFixedValue(new UntypedAtomicValue(attValue));
            } else if (attributeUse != null) {
                attributeUse.setFixedValue(new UntypedAtomicValue(attValue));
            }
        }

        attValue = atts.getValue("", "type");
        int typeFingerprint = -1;
        // With no type attribute the declaration starts as anySimpleType, which postValidate
        // replaces if there is an inline simpleType child.
        if (attValue == null) {
            if (attributeDecl != null) {
                attributeDecl.setSimpleType(AnySimpleType.getInstance());
            }
        } else {
            typeSpecified = true;
            // Type together with ref is reported and the method returns here, so use, inheritable
            // and the namespace resolver are never processed for that element; the same early
            // return follows an unresolvable type name.
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                return;
            }
            try {
                typeFingerprint = getFingerprint(attValue, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(typeFingerprint, attValue, "an attribute type");
            if (attributeDecl != null) {
                attributeDecl.setTypeReference(new TypeReference(typeFingerprint,
                        getSchema().getConfiguration(), this));
            }

        }


        attValue = atts.getValue("", "use");
        if (attValue != null) {
            boolean hasDefault = atts.getValue("", "default") != null;
            // With a default present, any use other than optional is reported and then treated as
            // optional.
            if (hasDefault && !attValue.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                attValue = "optional";
            }
            short useFlag;
            // The keyword becomes the flag stored on the AttributeUse: required 5, optional 3,
            // prohibited 4; an unknown keyword is reported and treated as optional (3).
            if (attValue.equals("required")) {
                useFlag = 5;
            } else if (attValue.equals("optional")) {
                useFlag = 3;
            } else if (attValue.equals("prohibited")) {
                useFlag = 4;
            } else {
                invalidAttributeValue("use", attValue, "Must be required|optional|prohibited");
                useFlag = 3;
            }
            // With no AttributeUse, as for a top-level declaration, the computed flag is
            // discarded.
            if (attributeUse != null) {
                attributeUse.setUse(useFlag);
            }
        }

        String inheritAtt = atts.getValue("", "inheritable");
        if (inheritAtt != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The inheritable attribute cannot be used unless XSD 1.1 is enabled");
            }
            boolean inherit = parseBooleanAttribute("inheritable", inheritAtt);
            if (attributeUse != null) {
                // The use takes the flag as an int, 1 for true and 0 for false, while the
                // declaration takes the boolean itself.
                attributeUse.setInheritable(inherit ? 1 : 0);
            }
            if (attributeDecl != null) {
                attributeDecl.setInheritable(inherit);
            }
        }

        // A default or fixed value may depend on the in-scope namespaces, as a QName does. The
        // resolver is skipped only when a type attribute gives a fingerprint below 1024 that
        // BuiltInType maps to a simple type that is not namespace-sensitive. With no type
        // attribute, a type at or above 1024, or a namespace-sensitive type, both objects get an
        // InscopeNamespaceResolver on this element.
        if (atts.getValue("", "fixed") != null || atts.getValue("", "default") != null) {
            boolean needResolver = true;
            if (typeSpecified && typeFingerprint < 1024) {
                SchemaType type = BuiltInType.getSchemaType(typeFingerprint);
                if (type instanceof SimpleType && !((SimpleType)type).isNamespaceSensitive()) {
                    needResolver = false;
                }
            }

            if (needResolver) {
                if (attributeDecl != null) {
                    attributeDecl.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
            }
        }
    }

    public AttributeDecl getAttributeDeclaration() {
        return attributeDecl;
    }

    public AttributeUse getAttributeUse() {
        return attributeUse;
    }

    /**
     * Runs the local target namespace check only when targetNamespace differs from the schema's
     * own. For a named attribute it records the first complex type ancestor as the declaration's
     * containing type. The child loop allows at most one annotation and at most one simpleType,
     * rejects a simpleType next to type or ref, and reports any other child as illegal.
     */
    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        String localTargetNamespace = getAttributeValue("", "targetNamespace");
        if (localTargetNamespace != null && !localTargetNamespace.equals(getXSDSchema().getTargetNamespace())) {
            checkLocalTargetNamespace("attribute");
        }
        if (attributeDecl != null) {
            AxisIterator ancIter = iterateAxis(Axis.ANCESTOR);
            NodeInfo anc;
            while (true) {
                anc = (NodeInfo)ancIter.next();
                if (anc == null) {
                    break;
                }
                if (anc instanceof XSDComplexType) {
                    attributeDecl.setContainingComplexType(((XSDComplexType)anc).getComplexType());
                    break;
                }
            }
        }

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_ANNOTATION) {
                // If foundSimpleType is already set, the annotation came after the simpleType,
                // which breaks the rule that annotation must come first.
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == StandardNames.XS_SIMPLE_TYPE) {
                if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                }
                if (isReference) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                foundSimpleType = true;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Each simpleType child becomes the declaration's type through a TypeReference to its
     * fingerprint, replacing the anySimpleType set in prepareAttributes. The child is also told
     * which declaration contains it. When there is no declaration, as for a ref, the child is
     * ignored here.
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();

            if (fp == StandardNames.XS_SIMPLE_TYPE) {
                if (attributeDecl != null) {
                    SimpleTypeDefinition simpleTypeDef =
                        ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(simpleTypeDef.getFingerprint(),
                            getSchema().getConfiguration(), this);
                    attributeDecl.setTypeReference(ref);
                    simpleTypeDef.setContainingDeclaration(attributeDecl.getFingerprint(), false);
                }
            }
        }
    }
}
