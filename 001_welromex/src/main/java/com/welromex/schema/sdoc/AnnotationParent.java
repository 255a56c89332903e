package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * An abstract class representing any element that can hold an xs:annotation as its only child
 */
public abstract class AnnotationParent extends SchemaElement {

    /**
     * Validate this element
     * @param compiler the Schema compiler
     * @throws SchemaException if a schema error is found
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Any child other than xs:annotation is reported here; a subclass that overrides validate
        // loses this check unless it calls it too.
        checkOnlyChildIsAnnotation();
    }
}
