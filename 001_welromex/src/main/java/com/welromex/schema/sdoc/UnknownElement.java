/*
 * Stands for a schema element whose attribute preparation and both validation methods do nothing,
 * so checking passes over it with no effect.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

public class UnknownElement extends SchemaElement {

    @Override
    public void prepareAttributes() throws SchemaException {}

    /**
     * Validate an element in a schema document
     */
    @Override
    public void validateSubtree(SchemaCompiler compiler) {
    }

    @Override
    public void validate(SchemaCompiler compiler) {
    }
}
