/*
 * Builds the schema components for one xs:attribute element. prepareAttributes reads the
 * attributes, creates an AttributeDecl when name is present and an AttributeUse when the element
 * is local or uses ref, then fills in default, fixed, type, use and a namespace resolver. validate
 * records the nearest enclosing complex type and checks the child elements. postValidate attaches
 * a type reference built from an inline xs:simpleType child. validate reads the typeSpecified and
 * isReference flags set by prepareAttributes, so prepareAttributes must run first.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * An xs:attribute element in the schema.
 */

public class XSDAttribute extends SchemaElement {
    /**
     * Created only when a name attribute is present. It stays null for an element that has only
     * ref.
     */
    private AttributeDecl attributeDecl = null;
    /**
     * Set for a local named attribute, targeting attributeDecl, or for any element with ref. It is
     * null for a top-level declaration.
     */
    private AttributeUse attributeUse = null;
    /**
     * These two flags track the children seen in validate. A second annotation, a second
     * simpleType, or an annotation after a simpleType is reported.
     */
    private boolean foundAnnotation = false;
    private boolean foundSimpleType = false;
    /**
     * Set in prepareAttributes and read in validate to reject an inline xs:simpleType that
     * conflicts with type or ref.
     */
    private boolean typeSpecified = false;
    private boolean isReference = false;

    public void prepareAttributes() throws net.sf.saxon.type.SchemaException {
        AttributeCollection atts = getAttributeList();

        // Validate the attributes

        if (isTopLevel()) {
            final String topAllowed[] = {"default", "fixed", "id", "name", "type"};
            allowAttributes(atts, topAllowed);
            requireAttribute(atts, "name");
        } else {
            final String allowed[] = {"default", "fixed", "form", "id", "name", "ref",
                              "targetNamespace", "type", "use"};
            allowAttributes(atts, allowed);
        }

        // Computed once here and reused below for the form, type and use checks and in validate.
        isReference = atts.getValue("", "ref") != null;

        // Get the form="qualified|unqualified" attribute

        String form = atts.getValue("", "form");

        if (form != null) {
            if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
            }
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("form", form,
                                      "Must be 'qualified' or 'unqualified'");
                // After the bad value is reported, falls back to qualified so that name resolution
                // below still has a form.
                form = "qualified";
            }
        } else {
            // Top-level declarations are always treated as qualified. Local ones take the schema's
            // attributeFormDefault, or unqualified when that is absent.
            if (isTopLevel()) {
                form = "qualified";
            } else {
                form = getXSDSchema().getAttributeFormDefault();
                if (form == null) {
                    form = "unqualified";
                }
            }

        }

        // Get the targetNamespace attribute (allowed only in XSD 1.1)
        String localTargetNamespace = atts.getValue("", "targetNamespace");
        if (localTargetNamespace != null) {
            // Only XSD10 is rejected here. The check for a restriction ancestor of a local
            // targetNamespace happens in validate.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The targetNamespace cannot be defined locally unless XSDL 1.1 is enabled");
            }
            if (atts.getValue("", "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }

        String attValue = atts.getValue("", "name");
        if (attValue != null) {
            attributeDecl = new AttributeDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel());
            attributeDecl.setLocator(this);
            if (attValue.equals("xmlns")) {
                error("The attribute name 'xmlns' is reserved");
            }
            if (atts.getValue("", "ref") != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                int nc;
                try {
                    // The second argument to getNameCode depends on the case. A name with no local
                    // targetNamespace and a non-qualified form takes one mode; a qualified or
                    // locally targeted name takes the other. Example: form='unqualified' with no
                    // targetNamespace takes the first branch.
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
                    // A fixed fallback name code is assigned after the error so that setNameCode
                    // below always receives a value.
                    nc = 574;
                }
                attributeDecl.setNameCode(nc);
            }
            if (!isTopLevel()) {
                attributeUse = new AttributeUse((EnterpriseConfiguration) getConfiguration());
                // The use copies the declaration's name code and targets that declaration, so a
                // local named attribute yields a linked pair.
                attributeUse.setNameCode(attributeDecl.getNameCode());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
            }
        }

        // Get the ref="xxxx" attribute

        attValue = atts.getValue("", "ref");
        if (attValue != null) {
            attributeUse = new AttributeUse((EnterpriseConfiguration) getConfiguration());
            attributeUse.setLocator(this);
            // Stays -1 if the ref QName cannot be resolved, and that -1 is then stored on the use.
            int nc = -1;
            try {
                nc = getNameCode(attValue, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            attributeUse.setNameCode(nc);
        }

        // Get the default="xxxx" attribute

        attValue = atts.getValue("", "default");
        if (attValue != null) {
            // A default goes on the use when one exists (local or ref). Otherwise it goes on the
            // top-level declaration.
            if (attributeUse != null) {
                attributeUse.setDefaultValue(attValue);
            } else if (attributeDecl != null){
                attributeDecl.setDefaultValue(attValue);
            }
        }

        // Get the id= attribute

        processId();

        // Get the fixed="xxxx" attribute

        attValue = atts.getValue("", "fixed");
        if (attValue != null) {
            if (atts.getValue("", "default") != null) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            // Unlike default, fixed prefers the declaration. Example: a local attribute with name
            // and fixed stores the value on attributeDecl, and its AttributeUse gets none.
            if (attributeDecl != null) {
                attributeDecl.setFixedValue(new UntypedAtomicValue(attValue));
            } else if (attributeUse != null) {
                attributeUse.setFixedValue(new UntypedAtomicValue(attValue));
            }
        }

        // Get the type="xxxx" attribute

        attValue = atts.getValue("","type");
        int typeFingerprint = -1;
        // With no type attribute the declaration defaults to AnySimpleType. An inline simpleType
        // child may replace it later in postValidate.
        if (attValue == null) {
            if (attributeDecl != null) {
                attributeDecl.setSimpleType(AnySimpleType.getInstance());
            }
        } else {
            typeSpecified = true;
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                // Returning here skips the use and namespace-resolver steps below for this
                // element. The same happens when the type name fails to resolve.
                return;
            } else {
                try {
                    typeFingerprint = getFingerprint(attValue, 0);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    return;
                }
                checkPermittedType(typeFingerprint, attValue, "an attribute type");
                if (attributeDecl != null) {
                    attributeDecl.setTypeReference(
                            new TypeReference(typeFingerprint, getSchema().getConfiguration(), this));
                }
            }
        }

        // Get the use = ("optional" | "prohibited" | "required") attribute

        attValue = atts.getValue("","use");
        if (attValue != null) {
            boolean hasDefault = atts.getValue("", "default") !=  null;
            // A default combined with required or prohibited is reported, and use is forced to
            // optional before the mapping below.
            if (hasDefault && !attValue.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                attValue = "optional";
            }
            short useAtt;
            // Each keyword maps to a short code passed to setUse, and an unknown keyword is
            // reported and treated as optional. The code is applied only when an AttributeUse
            // exists, so use has no effect on a top-level declaration here.
            if (attValue.equals("required")) {
                useAtt = 5;
            } else if (attValue.equals("optional")) {
                useAtt = 3;
            } else if (attValue.equals("prohibited")) {
                useAtt = 4;
            } else {
                invalidAttributeValue("use", attValue,
                                      "Must be required|optional|prohibited");
                useAtt = 3;
            }
            if (attributeUse != null) {
                attributeUse.setUse(useAtt);
            }
        }

        // If the type may be namespace-sensitive and the attribute has a fixed or default value,
        // capture the namespace context.

        if (atts.getValue("", "fixed") != null ||
                atts.getValue("", "default") != null) {

            // A resolver is captured unless the type is a built-in simple type that is not
            // namespace-sensitive. Example: a default with no type attribute keeps needResolver
            // true, because typeSpecified is false.
            boolean needResolver = true;
            if (typeSpecified) {
                // Only fingerprints below 1024 are looked up as built-in types. A higher
                // fingerprint keeps needResolver true.
                if (typeFingerprint < 1024) {
                    SchemaType type = BuiltInType.getSchemaType(typeFingerprint);
                    if (type instanceof SimpleType) {
                        if (!((SimpleType)type).isNamespaceSensitive()) {
                            needResolver = false;
                        }
                    }
                }
            }
            if (needResolver) {
                if (attributeDecl != null) {
                    // Each component gets its own resolver over this element's in-scope
                    // namespaces.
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

    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (getAttributeValue("", "targetNamespace") != null) {
            // look for an xs:restriction ancestor
            AxisIterator ancestors = iterateAxis(net.sf.saxon.om.Axis.ANCESTOR,
                    new NameTest(Type.ELEMENT, 614, getNamePool()));
            // If there is no matching ancestor, the local targetNamespace is reported.
            if (ancestors.next() == null) {
                error("A local targetNamespace is allowed only for an attribute declared within an xs:restriction");
            }
        }

        // Walks the ancestors outward and links the declaration only to the nearest
        // XSDComplexType. An attribute with no such ancestor leaves the link unset.
        if (attributeDecl != null) {
            AxisIterator ancIter = iterateAxis(net.sf.saxon.om.Axis.ANCESTOR);
            while (true) {
                NodeInfo anc = (NodeInfo) ancIter.next();
                if (anc == null) {
                    break;
                }
                if (anc instanceof XSDComplexType) {
                    attributeDecl.setContainingComplexType(((XSDComplexType)anc).getComplexType());
                    break;
                }
            }
        }
        // Checks the children in document order. The flags enforce at most one annotation, which
        // must come before any simpleType, and at most one simpleType.
        AxisIterator iter = iterateAxis(net.sf.saxon.om.Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            int fp = child.getFingerprint();
            if (fp == 578) {            // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == 619) {     // xs:simpleType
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
                // Any child other than these two kinds is reported.
                illegalElement(child);
            }
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(net.sf.saxon.om.Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            int fp = child.getFingerprint();
            // Acts only on a simpleType child when a declaration exists. It overrides any
            // reference set from a type attribute, which validate has already reported as
            // conflicting.
            if (fp == 619 && attributeDecl != null){     // xs:simpleType
                SimpleTypeDefinition simpleTypeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(simpleTypeDef.getFingerprint(), getSchema().getConfiguration(), this);
                attributeDecl.setTypeReference(ref);
                // Links the inline type back to the declaration's fingerprint.
                simpleTypeDef.setContainingDeclaration(attributeDecl.getFingerprint(), false);
            }
        }
    }
}
