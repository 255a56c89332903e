/*
 * Implemented by schema components that can write themselves to a SchemaModelSerializer.
 */
package com.welromex.schema;

import net.sf.saxon.trans.XPathException;

public interface SerializableSchemaComponent {

    void serialize(SchemaModelSerializer out) throws XPathException;

}
