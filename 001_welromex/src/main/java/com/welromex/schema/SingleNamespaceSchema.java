package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.value.Whitespace;

/**
 * A SingleNamespaceSchema represents a schema with a single target namespace.
 */
public class SingleNamespaceSchema extends PreparedSchema {

    /**
     * Target namespace of this schema
     */

    private String targetNamespace;

    /**
     * Create a new SingleNamespaceSchema object in a Configuration.
     *
     * @param config          The configuration this schema belongs to.
     * @param targetNamespace The target namespace; must not be null
     */
    public SingleNamespaceSchema(EnterpriseConfiguration config, String targetNamespace) {
        super(config);
        // Unlike the setter, the constructor rejects null instead of mapping it to the empty
        // string.
        if (targetNamespace == null) {
            throw new NullPointerException("targetNamespace");
        }
        this.targetNamespace = targetNamespace;
    }

    /**
     * Set the target namespace for components compiled using this schema
     *
     * @param targetNamespace the namespace of this schema
     */

    public void setTargetNamespace(String targetNamespace) {
        if (targetNamespace == null) {
            // Null means no namespace, stored as "", and the value is whitespace-trimmed.
            targetNamespace = "";
        }
        this.targetNamespace = Whitespace.trim(targetNamespace);
    }

    /**
     * Get the target namespace for the SchemaDocument
     */

    public String getTargetNamespace() {
        return targetNamespace;
    }


}
