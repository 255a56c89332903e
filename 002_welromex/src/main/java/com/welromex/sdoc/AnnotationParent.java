package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
  * The class contains no content of its own, but simply acts as a superclass for any
  * kind of element whose only content can be an annotation.
  */

public abstract class AnnotationParent extends SchemaElement {

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Validation here consists only of checking that no child other than an annotation is
        // present; subclasses inherit this rule unless they override it.
        checkOnlyChildIsAnnotation();
    }

}
