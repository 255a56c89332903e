/*
 * Checks only the attributes of an xs:documentation element and never its content: source must be
 * a valid anyURI, and xml:lang must convert to the built-in language type.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.StringValue;

/**
* This class represents the xs:documentation element
*/

public class XSDDocumentation extends SchemaElement {

    public void processAllAttributes() throws SchemaException {
        // get the attributes individually, no children involved
        prepareAttributes();
    }

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] permitted = { "source" };
        allowAttributes(atts, permitted);

        String source = atts.getValue("", "source");
        if (source != null && !AnyURIValue.isValidURI(source)) {
            error("Value of source attribute must be a valid anyURI value");
        }

        // xml:lang is looked up in the XML namespace; conversion reports a malformed code as a
        // ValidationFailure result rather than a value, e.g. 'en-GB' converts but 'en GB' does
        // not.
        String lang = atts.getValue("http://www.w3.org/XML/1998/namespace", "lang");
        if (lang != null) {
            ConversionResult val =
                StringValue.convertStringToBuiltInType(
                    lang, BuiltInAtomicType.LANGUAGE, getConfiguration().getNameChecker());
            if (val instanceof ValidationFailure) {
                error("Value of xml:lang attribute is not a valid language code");
            }
        }

    }

    public void validateSubtree(SchemaCompiler compiler) {
        // the content of xs:documentation is not validated
    }


    /**
     * Left empty because the element's content is never checked.
     */
    public void validate(SchemaCompiler compiler) {
    }
}
