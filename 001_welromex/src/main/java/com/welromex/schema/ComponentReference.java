package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A ComponentReference represents a named reference to a component defined elsewhere
 */

public interface ComponentReference extends SourceLocator {

    /**
     * Get the configuration (and hence the name pool)
     */

    public EnterpriseConfiguration getConfiguration();

    /**
     * Try to resolve the reference
     * @param compiler The compiler holding the whole schema
     */

    public void tryToResolve(SchemaCompiler compiler);

    /**
     * Determine whether the reference has been resolved
     * @return true if the reference has been resolved
     */

    public boolean isResolved();

    /**
     * Get the component referenced, if it has been resolved
     * @return the referenced component
     * @throws UnresolvedReferenceException If the reference cannot be resolved
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException;

    /**
     * Get the fingerprint of the name of the referenced component
     * @return the fingerprint
     */

    public int getFingerprint();

    /**
     * Get the symbolic identity of the symbol space in which this component sits.
     * @return the symbolic identifier of the symbol space that the component sits in
     */

    public int getSymbolSpace();
}
