/*
 * Handles an xs:override element across three phases that share the externalSchema and
 * redefinedSchema fields. prepareAttributes resolves schemaLocation. It refuses a document that is
 * being read recursively or was already loaded by another route, then reads the document into
 * externalSchema and requires a matching or absent target namespace. validate requires XML Schema
 * 1.1 and rejects a second override of the same name within one component kind. It then copies the
 * external schema into a fresh redefinedSchema. postValidate adds each overriding component to
 * redefinedSchema, raising its redefinition level when it replaces an existing component. Finally
 * it copies the merged result into this document's schema. A null externalSchema makes the later
 * phases do nothing.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This class represents the &lt;xs:override&gt; element in a schema document
 */

public class XSDOverride extends SchemaElement {

    /**
     * Left null on recursion or prior loading, and set back to null on a namespace mismatch. On an
     * I/O failure it becomes an empty schema.
     */
    private SingleNamespaceSchema externalSchema;         // the schema being overridden

    /**
     * Created in validate and null until then, or when validate returns early.
     */
    private SingleNamespaceSchema redefinedSchema;   // the result of processing this override element


    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            error("Processing abandoned");
        }

        String documentBase = getBaseURI();
        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();

        // Unlike XSDInclude, a failure to resolve the location propagates directly out of this
        // method.
        Source source = SchemaReader.getSource(documentBase, schemaLocation, pipe, null);

        // The recursion check runs before the existing-document lookup, because a document still
        // being read is reported as a cycle.
        if (manager.isBeingRead(source.getSystemId())) {
            error("The schema document " + source.getSystemId() + " includes or overrides itself recursively");
            return;
        }

        // The lookup uses the resolved system ID, like the check above.
        XSDSchema existing = manager.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace());

        if (existing != null) {
            error("Saxon can't handle overriding of a schema document that has already been loaded by a different route");
            return;
        }

        try {
            SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
            SchemaDocument schemaDoc = SchemaReader.read(source, compiler, pipe, this);
            externalSchema = schemaDoc.getXSDSchema().getSchema();
            // A document in the same namespace, or one with no namespace, is accepted. For
            // example, an overriding document in urn:a accepts an external document in urn:a or
            // "". An external document in urn:b is refused.
            if (getSchema().getTargetNamespace().equals(externalSchema.getTargetNamespace()) ||
                    (externalSchema.getTargetNamespace().equals(""))) {
                // no action
            } else {
                error("The targetNamespace of the overridden schema document differs from that of the overriding schema document");
                // Clearing the field makes validate and postValidate skip all of their work.
                externalSchema = null;
            }

        } catch (SchemaException e) {
            Throwable cause = e.getException();
            if (cause instanceof IOException) {
                warning("Failed to locate overridden schema document " + schemaLocation);
                // An empty schema lets the later phases still run, with nothing in it to override.
                externalSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
            } else {
                // Errors other than I/O failures abort the whole override.
                throw e;
            }
        }
    }

    /*@Nullable*/

    public SingleNamespaceSchema getRedefinedSchema() {
        return redefinedSchema;
    }

    /*@Nullable*/
    public SingleNamespaceSchema getExternalSchema() {
        return externalSchema;
    }

    /**
     * Validate this element - the first time around only.  The redefinition of a named component
     * in the overriding schema may only be used to override a component of the relevant
     * kind (if any) in the external schema, and then only once.
     *
     * @param compiler the schema compiler
     * @throws SchemaException
     *          if there are schema errors (not all errors are exposed here)
     */

    @Override
    public void validate(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException {

        // xs:override exists only in XML Schema 1.1, so under 1.0 nothing is checked or copied.
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            error("xs:override requires XML Schema 1.1 to be enabled");
            return;
        }

        if (externalSchema == null) {
            // the overridden schema could not be used, e.g. its target namespace differs
            return;
        }

        // Each component kind has its own set, so an element and a type may share a name. Names
        // are compared as literal attribute strings.
        HashSet redefinedTypes = new HashSet();
        HashSet redefinedAttributeGroups = new HashSet();
        HashSet redefinedModelGroups = new HashSet();
        HashSet redefinedElements = new HashSet();
        HashSet redefinedAttributes = new HashSet();
        HashSet redefinedNotations = new HashSet();

        // Fingerprint of the unqualified name attribute, used to read each child's name.
        int nameFP = getNamePool().allocate("", "", "name");
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION:
                    break;

                case StandardNames.XS_ATTRIBUTE:
                    String attributeName = child.getAttributeValue(nameFP);
                    // Children without a name attribute are not counted here.
                    if (attributeName != null) {
                        if (!redefinedAttributes.add(attributeName)) {
                            error("Attempting to override the same attribute declaration more than once");
                        }
                    }
                    break;

                case StandardNames.XS_ATTRIBUTE_GROUP:
                    String attributeGroupName = child.getAttributeValue(nameFP);
                    if (attributeGroupName != null) {
                        if (!redefinedAttributeGroups.add(attributeGroupName)) {
                            error("Attempting to override the same attribute group more than once");
                        }
                    }
                    break;

                case StandardNames.XS_COMPLEX_TYPE:
                // Complex and simple types share one set, so a complexType and a simpleType both
                // named T count as a duplicate.
                case StandardNames.XS_SIMPLE_TYPE:
                    String typeName = child.getAttributeValue(nameFP);
                    if (typeName != null) {
                        if (!redefinedTypes.add(typeName)) {
                            error("Attempting to override the same type more than once");
                        }
                    }
                    break;

                case StandardNames.XS_ELEMENT:
                    String elementName = child.getAttributeValue(nameFP);
                    if (elementName != null) {
                        if (!redefinedElements.add(elementName)) {
                            error("Attempting to override the same element declaration more than once");
                        }
                    }
                    break;

                case StandardNames.XS_GROUP:
                    String modelGroupName = child.getAttributeValue(nameFP);
                    if (modelGroupName != null) {
                        if (!redefinedModelGroups.add(modelGroupName)) {
                            error("Attempting to override the same named model group more than once");
                        }
                    }
                    break;

                case StandardNames.XS_notation:
                    String notationName = child.getAttributeValue(nameFP);
                    if (notationName != null) {
                        if (!redefinedNotations.add(notationName)) {
                            error("Attempting to override the same notation declaration more than once");
                        }
                    }
                    break;

                default:
                    // Any other child element, such as xs:import, is not allowed inside
                    // xs:override.
                    illegalElement(child);
            }
        }

        // The copy carries the external namespace and components. postValidate looks up originals
        // in externalSchema while adding replacements here.
        redefinedSchema = new SingleNamespaceSchema(externalSchema.getConfiguration(), externalSchema.getTargetNamespace());
        externalSchema.copyTo(redefinedSchema, compiler);

    }

    @Override
    public void postValidate(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException {

        // Also covers the case where validate returned early under XML Schema 1.0.
        if (externalSchema == null || redefinedSchema == null) {
            // the overridden schema could not be used, e.g. its target namespace differs
            return;
        }

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) break;
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_ANNOTATION: {
                    break;
                }
                case StandardNames.XS_ATTRIBUTE: {
                    AttributeDecl attribute = ((XSDAttribute)child).getAttributeDeclaration();
                    // A child whose declaration could not be built is skipped.
                    if (attribute != null) {
                        AttributeDecl existing = externalSchema.getAttributeDecl(attribute.getFingerprint());
                        if (existing == null) {
                            warning("The attribute declaration " + attribute.getName() + " does not override anything in the target schema");
                        } else {
                            // The new level is one above the replaced declaration's level. For
                            // example, if the existing declaration reports level 1, the override
                            // gets level 2.
                            attribute.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                        }
                        // Added even when nothing was overridden; the warning above is the only
                        // consequence.
                        redefinedSchema.addAttributeDecl(attribute);
                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE_GROUP: {
                    AttributeGroupDecl ag = ((XSDAttributeGroup)child).getAttributeGroupDecl();
                    if (ag != null) {
                        AttributeGroupDecl existing = externalSchema.getAttributeGroup(ag.getFingerprint());
                        if (existing == null) {
                            warning("The attribute group " + ag.getName() + " does not override anything in the target schema");
                        } else {
                            ag.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                        }
                        redefinedSchema.addAttributeGroup(ag);
                    }
                    break;
                }
                case StandardNames.XS_COMPLEX_TYPE: {
                    UserComplexType typeDef;
                    try {
                        typeDef = ((XSDComplexType)child).getComplexType();
                    } catch (SchemaException e) {
                        // A failure to build the complex type stops postValidate, so later
                        // children and the final copy into this schema are skipped.
                        error(e.getMessage());
                        return;
                    }
                    if (typeDef != null) {
                        int fingerprint = typeDef.getFingerprint();
                        SchemaType existing = externalSchema.getType(fingerprint);
                        if (existing == null) {
                            warning("The complex type " + typeDef.getName() + " does not override anything in the target schema");
                        } else if (existing.isSimpleType()) {
                            // The type is still added below despite this error.
                            error("A complex type cannot override a simple type");
                        } else {
                            typeDef.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                        }
                        redefinedSchema.addType(typeDef);
                    }
                    break;
                }
                case StandardNames.XS_ELEMENT: {
                    ElementDecl element = ((XSDElement)child).getElementDeclaration();
                    if (element != null) {
                        ElementDecl existing = externalSchema.getElementDecl(element.getFingerprint());
                        if (existing == null) {
                            warning("The element declaration " + element.getName() + " does not override anything in the target schema");
                        } else {
                            element.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                        }
                        redefinedSchema.addElementDecl(element);
                    }
                    break;
                }
                case StandardNames.XS_GROUP: {
                    ModelGroupDefinition group = ((XSDGroup)child).getGroupDeclaration();
                    if (group != null) {
                        ModelGroupDefinition existing = externalSchema.getGroup(group.getFingerprint());
                        if (existing == null) {
                            warning("The model group definition " + group.getName() + " does not override anything in the target schema");
                        } else {
                            group.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                        }
                        redefinedSchema.addGroup(group);
                    }
                    break;
                }
                case StandardNames.XS_notation: {
                    Notation n = ((XSDNotation)child).getNotation();
                    if (n != null) {
                        Notation existing = externalSchema.getNotation(n.getFingerprint());
                        if (existing == null) {
                            warning("The notation declaration " + n.getName() + " does not override anything in the target schema");
                        } else {
                            n.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                        }
                        redefinedSchema.addNotation(n);
                    }
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: {
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        return;
                    }
                    if (typeDef != null) {
                        int fingerprint = typeDef.getFingerprint();
                        SimpleType existing = externalSchema.getSimpleType(fingerprint);
                        if (existing == null) {
                            // No simple type but some type under this fingerprint means the
                            // existing type is complex. The break skips adding the replacement.
                            if (externalSchema.getType(fingerprint) != null) {
                                error("The simple type " + typeDef.getName() + " cannot override a complex type");
                                break;
                            }
                            warning("The simple type " + typeDef.getName() + " does not override anything in the target schema");
                        } else if (existing.isBuiltInType()) {
                            error("Cannot override a built-in type");
                        } else {
                            typeDef.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                        }
                        redefinedSchema.addType(typeDef);
                    }

                    break;
                }
            }
        }

        if (redefinedSchema != null) {
            // Merges the external components and their replacements into this document's own
            // schema, which makes the override take effect.
            redefinedSchema.copyTo(getSchema(), compiler);
        }

    }
}
