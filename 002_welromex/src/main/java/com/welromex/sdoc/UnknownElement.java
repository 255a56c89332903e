package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * This class represents an unknown element in the schema document, that is, one
 * which has the XML Schema namespace but an unrecognized local name, or one
 * in the wrong context. Its attributes and content are not processed or validated.
 */

public class UnknownElement extends SchemaElement {

    public UnknownElement() {}

    /**
     * Attributes of an unknown element are deliberately left unprocessed.
     */
    public void prepareAttributes() throws SchemaException {
    }

	/**
	 * Content of an unknown element is not validated.
	 */
	public void validateSubtree(SchemaCompiler compiler) {
	}

	public void validate(SchemaCompiler compiler) {
	}

}
