/*
 * Handles xs:import and leaves the resulting schema in importedSchema for getImportedSchema. A
 * document the compiler already has is reused. A document still being read is left alone. The XML
 * namespace comes from a built-in builder. A namespace that cannot be located gets an empty
 * SingleNamespaceSchema. Anything else is read and compiled through SchemaReader and then added to
 * the configuration. Loading only goes ahead when the configuration's status for the namespace is
 * 1.
 */
package com.welromex.sdoc;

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
 * An xs:import element in a schema module
 */


public class XSDImport extends AnnotationParent {

  private PreparedSchema importedSchema;


  // These are the attributes in import:
  // id, namespace, schemaLocation

  /**
   * Method to do the attribute processing specific to the particular element.
   */

  public void prepareAttributes() throws SchemaException {

      AttributeCollection atts = getAttributeList();
      String[] allowed = {"id", "namespace", "schemaLocation"};
      allowAttributes(atts, allowed);

      processId();

      String schemaLocation = atts.getValue("", "schemaLocation");
      String namespace = atts.getValue("", "namespace");

      // With neither attribute there is nothing to load, and importedSchema stays null.
      if (schemaLocation == null && namespace == null) {
          // no action: schema is not imported
          return;
      }

      XSDSchema thisSchemaDocument = getXSDSchema();
      EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
      SchemaCompiler manager = thisSchemaDocument.getSchemaCompiler();

      // Load the imported namespace and convert it to a schema structure.

      if (namespace == null) {
          namespace = "";
      }

      String documentBase = getBaseURI();
      Source source = null;
      if (schemaLocation != null) {
          // Only a schemaLocation yields a source; without one, the namespace alone decides what
          // is imported.
          source = SchemaReader.getSource(documentBase, schemaLocation, manager.getPipelineConfiguration(), namespace);
      }

      // It's an error to import the current namespace

      if (namespace.equals(thisSchemaDocument.getTargetNamespace())) {
          error("The 'namespace' attribute in the 'import' element cannot be the same as the 'targetNamespace' of the containing schema");
          return;
      }

      if (source != null) {

          // A document that is still being read, as when imports form a cycle, is not read again,
          // and importedSchema stays null.
          if (manager.isBeingRead(source.getSystemId())) {
              return;  // module is already being read
          }

          // An already compiled document with the same system id and namespace is reused instead
          // of being read again.
          XSDSchema existing = manager.getExistingSchemaDocument(source.getSystemId(), namespace);
          if (existing != null) {
              importedSchema = existing.getSchema();
              return;
          }
      }

      // Every status other than 1 ends the import here with importedSchema left null.
      int status = config.getNamespaceStatus(namespace);

      // Only go on with the import when the configuration reports status 1 for this namespace

      if (status == 2) {
          return;
      }
      if (status != 1) {
          return;
      }

      if (schemaLocation == null) {
          // With no location, only the XML namespace gets a real schema, built in and added to the
          // configuration; every other namespace gets a warning and an empty schema for that
          // namespace.
          if (namespace.equals("http://www.w3.org/XML/1998/namespace")) {
              importedSchema = XMLNamespaceSchema.buildSchema(config);
              config.addSchema(importedSchema);
              return;
          }
          warning("Cannot locate a schema for namespace " + namespace);
          importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), namespace);
          return;
      }

      SchemaDocument importee = null;
      boolean valid = false;
      int errors = 0;
      try {
          PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
          SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
          // Unlike xs:include, the imported document is read without a referrer.
          importee = SchemaReader.read(source, compiler, pipe, null);
          XSDSchema importedXSDSchema = importee.getXSDSchema();
          errors = importee.getXSDSchema().getErrorCount();
          importedSchema = importedXSDSchema.getSchema();
          // The imported document counts as valid only when it reported no errors of its own.
          valid = (errors == 0);

      } catch (SchemaException e) {
          // A cause of type IOException means the document could not be found and is only a
          // warning; any other failure is an error. Both give an empty schema for the namespace.
          Throwable cause = e.getException();
          if (cause instanceof IOException) {
              warning("Imported schema document " + schemaLocation +
                      " cannot be located: " +
                      cause.getClass().getName() + " (" + cause.getMessage() + ")");
          } else {
              error("Failed to process imported schema document: " + e.getMessage());
          }
          importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), namespace);
         return;
      }

      // Any schema already registered for the namespace is removed first; this happens whether or
      // not the new one is valid.
      config.removeSchema(namespace);
      if (valid) {
          String importedNamespace = importee.getTargetNamespace();
          // Namespace mismatches are reported, but the imported schema is still added to the
          // configuration.
          if (thisSchemaDocument.getTargetNamespace().equals(importedNamespace)) {
              error("The targetNamespace of the imported schema must not be the same as the targetNamespace of the importing schema");
          }
          if (!namespace.equals(importedNamespace)) {
              error("The namespace attribute in xs:import differs from the targetNamespace of the imported schema");
          }
          try {
              config.addSchema(importedSchema);
          } catch (TransformerConfigurationException e) {
              throw new AssertionError(e);  // can't happen
          }
          return;
      } else {
          throw new SchemaException("Imported schema is invalid");

      }

  }

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    /**
     * Reads the namespace attribute on each call and returns "" when it is absent.
     */
    public String getTargetNamespace() {
        String uri = getAttributeList().getValue("", "namespace");
        if (uri == null) {
            return "";
        } else {
            return uri;
        }
    }
}
