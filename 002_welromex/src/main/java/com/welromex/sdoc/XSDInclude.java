/*
 * Handles xs:include. It resolves schemaLocation against the element's base URI, then reuses an
 * already compiled document with the same location and target namespace. It skips a document that
 * is still being read. Otherwise it reads and compiles the included document with this element as
 * referrer and registers it with the compiler as read. The result is kept for getIncludedSchema,
 * and a location that cannot be resolved or found gives an empty no-namespace schema.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:include element in a schema module
 */


public class XSDInclude extends AnnotationParent {

  /**
   * Stays null when schemaLocation is missing or the module includes itself recursively.
   */
  private PreparedSchema includedSchema;

  // These are the attributes in include:
  // id, schemaLocation

  /**
   * Method to do the attribute processing specific to the particular element.
   */

  public void prepareAttributes() throws SchemaException {

      AttributeCollection atts = getAttributeList();
      String[] allowed = {"id", "schemaLocation"};
      allowAttributes(atts, allowed);

      processId();

      String schemaLocation = atts.getValue("", "schemaLocation");
      if (schemaLocation == null) {
          missingAttribute("schemaLocation");
          return;
      }

      SchemaCompiler manager = getXSDSchema().getSchemaCompiler();

      // Load the included module, and convert it to a schema structure.

      Source source;
      try {
          source = SchemaReader.getSource(getBaseURI(), schemaLocation, manager.getPipelineConfiguration(), null);
      } catch (SchemaException e) {
          // A resolution failure is reported at this element's position, and an empty no-namespace
          // schema takes the place of the included module.
          e.setLocator(this);
          error(e);
          includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), "");
          return;
      }

      // The lookup is keyed by this document's own target namespace as well as the system id.
      XSDSchema existing = manager.getExistingSchemaDocument(source.getSystemId(),
              getXSDSchema().getTargetNamespace());
      if (existing != null) {
          includedSchema = existing.getSchema();
          return;
      }

      // This check comes after the reuse lookup, so a finished document is reused and only one
      // still being read triggers the recursion warning.
      if (manager.isBeingRead(source.getSystemId())) {
          warning("Module " + source.getSystemId() + " includes itself recursively");
          return;  // module is already being read
      }

      SchemaDocument includeDocument = null;
      try {
          PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
          SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
          // This element is passed as referrer and also set on the included XSDSchema before its
          // schema is taken.
          includeDocument = SchemaReader.read(source, compiler, pipe, this);
          XSDSchema includedXSDSchema = includeDocument.getXSDSchema();
          includedXSDSchema.setReferrer(this);
          includedSchema = includedXSDSchema.getSchema();

          // Registers the compiled document under its system id with the compiler once reading has
          // succeeded.
          manager.markAsRead(source.getSystemId(), includedXSDSchema);
      } catch (SchemaException e) {
          Throwable cause = e.getException();
          // A document that cannot be located only gives a warning and an empty schema; any other
          // failure is reported and rethrown to the caller.
          if (cause instanceof IOException) {
              warning("Included schema document " + schemaLocation +
                      " cannot be located: " +
                      cause.getClass().getName() + " (" + cause.getMessage() + ")");
              includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), "");
         } else {
              error("Failed to process included schema document " + schemaLocation);
              // Have established that there is an error when building the schema.
              throw e;
         }
      }


  }

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }

}
