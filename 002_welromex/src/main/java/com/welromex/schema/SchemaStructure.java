package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.io.Serializable;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Provides common functionality for all objects in the schema object model, that is, schema components
 * and their constituent elements such as particles.
 *
 * <p>This class also plays a marker role, allowing the compile-time model to be distinguished
 * from the runtime representation of the schema.</p>
 */

public abstract class SchemaStructure implements Serializable, SourceLocator {

    private String systemId;
    private int lineNumber;

    /**
     * Both status fields start at 0; their other values are set by callers.
     */
    private int fixupStatus = 0;
    private int validationStatus = 0;

    private EnterpriseConfiguration config;


    /**
     * @serial
     */

    private int redefinitionLevel = 0;
    // used to determine which declaration of a redefinable component wins.

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return null;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Column numbers are not recorded, so -1 is always reported.
     */
    public int getColumnNumber() {
        return -1;
    }

    /**
     * A null locator leaves the existing location unchanged.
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
     * Get the validation status.
     *
     * @return the validation status code.
     */

    public int getValidationStatus() {
        return validationStatus;
    }

    /**
     * Set the validation status.
     *
     * @param status the validation status code.
     */

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    /**
     * Get the internal fixup status.
     *
     * @return the internal fixup status code.
     */

    public int getFixupStatus() {
        return fixupStatus;
    }

    /**
     * Set the internal fixup status.
     *
     * @param status the internal fixup status code.
     */

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    /**
     * Set the configuration
     * @param config the enterprise configuration
     */

    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the configuration
     * @return the enterprise configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Set redefinition level.
     *
     * @param level the redefinition level.
     */

    public void setRedefinitionLevel(int level) {
        redefinitionLevel = level;
    }

    /**
     * Get redefinition level.
     *
     * @return the redefinition level.
     */


    public int getRedefinitionLevel() {
        return redefinitionLevel;
    }

    /**
     * Collect information about cycles. This is done in phase 2: there can be
     * multiple calls on this method
     * The default implementation is a no-op.
     *
     * @param references the stack of references.
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {}

    /**
     * Resolve references to named schema components within this component.
     *
     * Used in phase 2.
     *
     * @return boolean true if all constraints were satisfied.
     * @exception SchemaException if there is a fatal error.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
           // Default for structures with no references: nothing to resolve, so always successful.
           return true;
       }

    /**
     * This method carries out inheritance, transformation and elaboration of the schema's
     * component declarations. It makes no changes to the schema definition but
     * prepares the way for obtaining information about the schema.
     * The default implementation is a no-op.
     *
     * used in phase 3.
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {}


}
