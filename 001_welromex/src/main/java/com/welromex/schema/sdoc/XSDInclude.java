/*
 * Handles an include element of a schema document by resolving its schemaLocation attribute,
 * finding or reading the schema document it points to, and exposing the result through
 * getIncludedSchema. If a document with the same system ID and target namespace was already
 * loaded, that document's schema is reused. If the document is currently being read, the include
 * is recursive: it is skipped with a warning and the schema stays null. Otherwise the document is
 * read with SchemaReader and registered with the compiler. A failure whose cause is an IOException
 * gives a warning and an empty schema, and any other read failure is reported and rethrown.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

public class XSDInclude extends AnnotationParent {

    /**
     * Remains null when schemaLocation is missing or the include is recursive. Otherwise it holds
     * a reused, freshly read or empty schema.
     */
    private PreparedSchema includedSchema;

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();

        // A missing schemaLocation is reported and nothing is loaded, so getIncludedSchema returns
        // null.
        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return;
        }

        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();

        Source source;
        try {
            // Resolves the location against this element's base URI. The resolved system ID is the
            // key for both the reuse lookup and the recursion check.
            source = SchemaReader.getSource(getBaseURI(), schemaLocation, manager.getPipelineConfiguration(), null);
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            // An empty no-namespace schema stands in when the location cannot be resolved, so
            // callers still receive a non-null schema.
            includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
            return;
        }

        // The lookup is keyed by the resolved system ID together with the including document's
        // target namespace.
        XSDSchema existing = manager.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace());

        // See whether the document has already been processed by a different route
        if (existing != null) {

            includedSchema = existing.getSchema();

        } else {
            // A document that is still being read but not yet loaded can only be reached again
            // through a cycle of includes.
            if(manager.isBeingRead(source.getSystemId())) {
                // If we are already including the document, then by definition
                // we have included ourselves recursively
                warning("Module " + source.getSystemId() + " includes itself recursively");
                return;
            }

            try {
                PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
                SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
                // Reads through the node factory's compiler and pipeline, with this element passed
                // as the referrer.
                SchemaDocument inc = SchemaReader.read(source, compiler, pipe, this);
                XSDSchema includedXSDSchema = inc.getXSDSchema();
                includedXSDSchema.setReferrer(this);
                includedSchema = includedXSDSchema.getSchema();

                // Registers the newly read document with the compiler under its system ID.
                manager.markAsRead(source.getSystemId(), includedXSDSchema);

            } catch (SchemaException e) {
                // Only an I/O cause is downgraded to a warning. Every other cause aborts with an
                // error and rethrows.
                Throwable cause = e.getException();
                if (cause instanceof IOException) {
                    warning("Included schema document " + schemaLocation + " cannot be located: " + cause.getClass().getName() + " (" + cause.getMessage() + ")");
                    includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
                } else {
                    error("Failed to process included schema document " + schemaLocation);
                    throw e;
                }
            }
        }
    }

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }

}
