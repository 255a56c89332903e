package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * This class represents the xs:redefine element in a schema document
 */


public class XSDRedefine extends SchemaElement {

    /**
     * Stays null until validate() runs and succeeds; postValidate() and the xs:schema parent skip
     * the redefine while it is null.
     */
    private SingleNamespaceSchema externalSchema;
    private SingleNamespaceSchema redefinedSchema;
    private String externalSchemaDocumentURI;


	/**
	 * Process the attribute list
	 * @throws net.sf.saxon.type.SchemaException if schema invalid
	*/

    public void prepareAttributes() throws SchemaException {
        // Only id and schemaLocation are accepted. Any other attribute in no namespace is reported
        // by allowAttributes.
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();

        // schemaLocation is required on xs:redefine. Its absence is fatal here, not just an error
        // report.
        String schemaLocation = atts.getValue("", "schemaLocation");

        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            // Without a location there is nothing to redefine, so processing stops rather than
            // continuing with a null externalSchema.
            throw new SchemaException("Processing abandoned");
        }

        String documentBase = getBaseURI();
        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();

        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();
        // The location is resolved against this element's base URI. The resolved system id is used
        // for the recursion check below.
        Source source = SchemaReader.getSource(documentBase, schemaLocation, pipe, null);
        // If the target document is still being read on the current path, reading it again would
        // loop forever. The redefine is reported and abandoned, and externalSchema stays null, so
        // validate() does nothing.
        if (manager.isBeingRead(source.getSystemId())) {
            error("The schema document " + source.getSystemId() + " includes or redefines itself recursively");
            return;
        }

        // A document already loaded for this target namespace by some other include or import
        // cannot be redefined. Its components would already be in the schema unmodified. The
        // lookup uses the resolved system id.
        if (manager.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace()) != null) {
            error("Saxon can't handle redefinition of a schema document that has " +
                    "already been loaded by a different route");
            return;
        }

        try {
            SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
            // Passing this element as the referrer makes the redefined document take this schema's
            // target namespace if it has none (chameleon), and rejects it if its namespace
            // differs.
            SchemaDocument schemaDoc = SchemaReader.read(source, compiler, pipe, this);
            XSDSchema redefined = schemaDoc.getXSDSchema();
            externalSchema = redefined.getSchema();
            externalSchemaDocumentURI = redefined.getSystemId();
        } catch (SchemaException e) {
            // Only a failure to fetch the document is downgraded to a warning. Any other schema
            // error in the redefined document propagates.
            Throwable cause = e.getException();
            if (cause instanceof IOException) {
                warning("Failed to locate redefined schema document " + schemaLocation);
                externalSchema =
                        new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), "");
            } else {
                throw e;
            }
        }


    }

    /**
     * Get the redefined schema (the schema for the target namespace that is obtained by
     * taking the externally-located schema, and redefining components as specified in the
     * redefine element)
     * @return the redefined schema as a PreparedSchema object - that is, a schema in which
     * each component appears separately
     */

    public SingleNamespaceSchema getRedefinedSchema() {
        return redefinedSchema;
    }


    /**
     * Get the external schema (the schema located at the schemaLocation specified on the xs:redefine element,
     * without any redefinitions applied)
     * @return the external schema as a PreparedSchema object - that is, a schema in which
     * each component appears separately
     */

    public SingleNamespaceSchema getExternalSchema() {
        return externalSchema;
    }

    /**
     * Null if the document could not be located or was never read.
     */
    public String getExternalSchemaDocumentURI() {
        return externalSchemaDocumentURI;
    }

    /**
     * Validate the element: check the children of the xs:redefine element, and build the
     * redefined schema as a copy of the external schema.
     *
     * @param compiler The Compiler object
     * @throws net.sf.saxon.type.SchemaException if schema invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Null after an abandoned prepareAttributes() (recursion or prior load). No checks are
        // done and no redefined schema is built, so postValidate() copies nothing.
        if (externalSchema == null) {
            return;
        }

        // Names are compared as the raw attribute strings, not as resolved QNames. Children
        // without a name attribute are not checked for duplicates.
        HashSet redefinedTypes = new HashSet();
        HashSet redefinedAttributeGroups = new HashSet();
        HashSet redefinedModelGroups = new HashSet();

        // check the legality of the redefinitions: each child must be an annotation, a type, a group,
        // or an attributeGroup, and the same type, group, or attribute group must not be redefined
        // more than once

        int nameFP = getNamePool().allocate("", "", "name");
        // Every child is checked even after an error, so all duplicate redefinitions are reported.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION:
                    break;
                case StandardNames.XS_COMPLEX_TYPE:
                // Simple and complex types share one set, because a type name can be redefined
                // only once whichever kind it is.
                case StandardNames.XS_SIMPLE_TYPE:
                    String typeName = child.getAttributeValue(nameFP);
                    if (typeName != null) {
                        if (!redefinedTypes.add(typeName)) {
                            error("Attempting to redefine the same type more than once");
                        }
                    }
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    String attributeGroupName = child.getAttributeValue(nameFP);
                    if (attributeGroupName != null) {
                        if (!redefinedAttributeGroups.add(attributeGroupName)) {
                            error("Attempting to redefine the same attribute group more than once");
                        }
                    }
                    break;
                case StandardNames.XS_GROUP:
                    String modelGroupName = child.getAttributeValue(nameFP);
                    if (modelGroupName != null) {
                        if (!redefinedModelGroups.add(modelGroupName)) {
                            error("Attempting to redefine the same named model group more than once");
                        }
                    }
                    break;
                // Only annotation, simpleType, complexType, group and attributeGroup may appear
                // inside xs:redefine.
                default:
                    illegalElement(child);
                    break;
            }
        }

        // Create the redefined schema as a clone of the external schema

        redefinedSchema = new SingleNamespaceSchema(externalSchema.getConfiguration(),
                externalSchema.getTargetNamespace());
        // The redefined schema is built as a fresh copy, so the external schema keeps its own
        // original components.
        externalSchema.copyTo(redefinedSchema, compiler);

    }

    /**
     * Performs some tidying up after validation: copies the components of the redefined schema
     * into the schema being built, unless this redefine element has errors
     *
     * @param compiler the compiler (for access to the output destination if required)
     * @throws net.sf.saxon.type.SchemaException if errors are found
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // redefinedSchema is null if validate() returned early, so a failed redefine contributes
        // nothing to the including schema.
        if (redefinedSchema != null) {
            redefinedSchema.copyTo(getSchema(), compiler);
        }

    }

}
