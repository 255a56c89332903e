/*
 * Handles xs:import: prepareAttributes checks the attributes, finds the imported schema and stores
 * it in importedSchema. It reuses a document the compiler already holds, ignores one that is still
 * being read, and builds built-in schemas for the XML and XPath functions namespaces when no
 * location is given. Otherwise it reads the document, checks its target namespace and registers it
 * in the configuration. getImportedSchema returns the result, which is null when processing
 * stopped before a schema was found.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
* xs:import element in XML Schema document
*/
public class XSDImport extends AnnotationParent {

    /**
     * Remains null when the import is skipped or ends before a schema is found.
     */
    private PreparedSchema importedSchema;

    /**
    * Create an xs:import element node
    */

    public XSDImport(){}

    /**
    * Process the attributes of the xs:import element
    */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        final String[] allowed = {"id", "namespace", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        String namespace = atts.getValue("", "namespace");
        // With neither attribute, nothing is loaded and importedSchema stays null.
        if (schemaLocation == null && namespace == null) {
            return;
        }

        XSDSchema thisSchemaDocument = getXSDSchema();
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();

        SchemaCompiler manager = thisSchemaDocument.getSchemaCompiler();
        if (namespace == null) {
            namespace = "";
        }
        String documentBase = getBaseURI();
        Source source = null;
        if (schemaLocation != null) {
            // schemaLocation is resolved against this element's base URI.
            source = SchemaReader.getSource(documentBase, schemaLocation, manager.getPipelineConfiguration(), namespace);
        }

        if (namespace.equals(thisSchemaDocument.getTargetNamespace())) {
            error("The 'namespace' attribute in the 'import' element cannot be " +
                    "the same as the 'targetNamespace' of the containing schema");
            return;
        }

        XSDSchema existing;
        if (source != null) {
            // Returning avoids reading a document again while its reading is still in progress.
            if (manager.isBeingRead(source.getSystemId())) {
                // the document is already being read: ignore this import
                return;
            } else {
                existing = manager.getExistingSchemaDocument(source.getSystemId(), namespace);
                if (existing != null) {
                    importedSchema = existing.getSchema();
                }
            }
        }

        // Only status 1 goes on to load; any other status ends processing here, keeping any
        // existing schema found above.
        int status = config.getNamespaceStatus(namespace);
        if (status == 2) {
            return;
        }

        if (status != 1) {
            return;
        }

        // Without a location, the two namespaces below get built-in schemas; any other namespace
        // gets an empty SingleNamespaceSchema after a warning.
        if (schemaLocation == null) {
            if (namespace.equals("http://www.w3.org/XML/1998/namespace")) {
                importedSchema = XMLNamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
                return;
            } else if (namespace.equals("http://www.w3.org/2005/xpath-functions")) {
                importedSchema = FnNamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
                return;
            } else {
                warning("Cannot locate a schema for namespace " + namespace);
                importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), namespace);
                return;
            }
        }

        SchemaDocument importee = null;
        boolean valid = false;
        try {
            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
            // Errors in the imported document are counted rather than thrown; valid is true only
            // when the count is zero.
            importee = SchemaReader.read(source, compiler, pipe, null);
            XSDSchema importedDocument = importee.getXSDSchema();
            int errors = importee.getXSDSchema().getErrorCount();
            importedSchema = importedDocument.getSchema();
            valid = errors == 0;
        } catch (SchemaException e) {
            // An IOException cause lowers the problem to a warning. Either way an empty schema for
            // the namespace is put in importedSchema.
            Throwable cause = e.getException();
            if (cause instanceof IOException) {
                warning("Imported schema document " + schemaLocation + " cannot be located: " +
                        cause.getClass().getName() + " (" + cause.getMessage() + ')');
            } else {
                error("Failed to process imported schema document: " + e.getMessage());
            }
            importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), namespace);
            return;
        }

        // The configuration entry for the namespace is removed before the validity check and added
        // again at the end only for a valid import.
        config.removeSchema(namespace);

        if (!valid) {
            throw new SchemaException("Imported schema is invalid");
        }

        String importedNamespace = importee.getTargetNamespace();
        // These namespace mismatches are reported, but the schema is still added below.
        if (thisSchemaDocument.getTargetNamespace().equals(importedNamespace)) {
            error("The targetNamespace of the imported schema must not be the same as the targetNamespace of the importing schema");
        }
        if (!namespace.equals(importedNamespace)) {
            error("The namespace attribute in xs:import differs from the targetNamespace of the imported schema");
        }
        try {
            config.addSchema(importedSchema);
        } catch (TransformerConfigurationException e) {
            // A failure in addSchema at this point is treated as impossible.
            throw new AssertionError(e);
        }

    }

    /**
    * Get the PreparedSchema defining the imported namespace
    */

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    /**
     * An absent namespace attribute gives "", the same default prepareAttributes uses.
     */
    public String getTargetNamespace() {
        String uri = getAttributeList().getValue("", "namespace");
        if (uri == null) {
            uri = "";
        }
        return uri;
    }

}
