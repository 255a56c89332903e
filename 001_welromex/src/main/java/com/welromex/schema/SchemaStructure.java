package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.io.Serializable;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Schema components all extend this abstract class
 */
public abstract class SchemaStructure implements Serializable, SourceLocator {

    /**
     * Filled from a SourceLocator or set directly; used with lineNumber when reporting errors
     * against this component.
     */
    private String systemId;
    private int lineNumber;
    private String schemaDocumentURI;
    /**
     * Both statuses start at 0 and hold whatever int a caller sets; TypeAlternative.fixup sets 4
     * when its type reference cannot be resolved.
     */
    private int fixupStatus = 0;
    private int validationStatus = 0;
    /**
     * Needed by references to reach the name pool and super-schema when resolving or reporting.
     */
    private EnterpriseConfiguration config;
    private int redefinitionLevel = 0;

    public SchemaStructure() {
    }

    /**
     * Return the URL of the entity within which this schema component appears
     */

    public String getSystemId() {
        return systemId;
    }

    /**
     * Return the public ID of the document within which this schema component appears.
     */

    public String getPublicId() {
        // Public IDs are never recorded, so this is always null.
        return null;
    }

    /**
     * Return the line number of this component within the document containing it
     */

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Return the column number within the document containing this schema component.
     * The column number is currently not maintained.
     */

    public int getColumnNumber() {
        // Always -1, the SourceLocator value for an unknown column.
        return -1;
    }

    /**
     * A null locator leaves the current system ID and line number unchanged rather than clearing
     * them.
     */
    public void setLocator(SourceLocator locator) {
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
        }
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Kept apart from systemId, which setLocator may overwrite with the locator's entity.
     */
    public void setSchemaDocumentURI(String uri) {
        schemaDocumentURI = uri;
    }

    public String getSchemaDocumentURI() {
        return schemaDocumentURI;
    }

    /**
     * Returns the validation status of the schema component.
     */

    public int getValidationStatus() {
        return validationStatus;
    }

    /**
     * Sets the validation status of the schema component.
     */

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    /**
     * Returns the fixup status of the schema component.
     */

    public int getFixupStatus() {
        return fixupStatus;
    }

    /**
     * Sets the fixup status of the schema component.
     */

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    /**
     * This method is called to identify any cycles in the schema component hierarchy
     * that contain references. The default implementation does nothing.
     *
     * @param references the sequence of references already traversed, represented as a stack of
     *                   ComponentReference objects
     * @param compiler   the schema compiler
     * @throws UnresolvedReferenceException
     */


    public void lookForCycles(Stack references, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
    }

    /**
     * This method is called once all references to other schema components have been
     * resolved. The default implementation does nothing and reports success.
     *
     * @return true if fixup succeeds, false if an error is recovered.
     * @throws net.sf.saxon.type.SchemaException
     *          if a fatal error occurs.
     */

    public boolean fixup(SchemaCompiler compiler)
            throws SchemaException {
        // Subclasses that depend on other components override this; returning false reports a
        // recovered error, throwing a fatal one.
        return true;
    }

    /**
     * Set the configuration to which this schema component belongs
     *
     * @param config the configuration
     */

    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Called to perform optional additional actions on the schema component.
     * The default implementation does nothing.
     *
     * @param compiler the schema compiler
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Set the redefinition level.
     *
     * @param level The redefinition level
     */

    public void setRedefinitionLevel(int level) {
        // Stored as given; no range is enforced here.
        redefinitionLevel = level;
    }

    /**
     * Get the redefinition level.
     */

    public int getRedefinitionLevel() {
        return redefinitionLevel;
    }

}
