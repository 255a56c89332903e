package com.welromex.jaxp;

import javax.xml.validation.TypeInfoProvider;

import net.sf.saxon.dom.TypeInfoImpl;
import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.TypeInfo;

/**
 * The last stage of the pipeline behind a ValidatorHandler: it passes the validated events to the
 * user's ContentHandler, and keeps the type annotations of the open elements so that the
 * TypeInfoProvider can report them while the ContentHandler is being called.
 */

public class TypedContentHandler extends ContentHandlerProxy {

    /**
     * The type codes of the open elements, innermost last.
     */
    private int[] elementTypes = new int[50];
    /**
     * Number of open elements; elementTypes[depth - 1] is the innermost one.
     */
    private int depth = 0;
    private TypeInfoProvider typeInfoProvider = new TypedInfoProvider();

    /**
     * Get the TypeInfoProvider that gives the types of the current element and of its attributes
     * @return the TypeInfoProvider
     */

    public TypeInfoProvider getTypeInfoProvider() {
        return typeInfoProvider;
    }

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // The stack doubles when full, 50, 100, 200 and so on, so nesting depth has no fixed
        // limit.
        if (depth == elementTypes.length) {
            int[] t2 = new int[depth * 2];
            System.arraycopy(elementTypes, 0, t2, 0, depth);
            elementTypes = t2;
        }
        // Pushed before forwarding, so getElementTypeInfo reports this element during the user's
        // startElement.
        elementTypes[depth++] = typeCode;
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // The element stays on the stack while the ContentHandler's endElement is called.
        super.endElement();
        depth--;
    }

    private TypeInfo makeTypeInfo(int typeCode) {
        // Masking with FP_MASK leaves the fingerprint of the schema type, dropping any other bits
        // of the code.
        return new TypeInfoImpl(getConfiguration(), getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK));
    }

    /**
     * The TypeInfoProvider: the element is the one whose startElement or endElement the
     * ContentHandler is receiving; the attributes are those passed with its startElement.
     */

    private class TypedInfoProvider extends TypeInfoProvider {

        public TypeInfo getElementTypeInfo() {
            // Outside every element there is no type to report, so this is an illegal state.
            if (depth == 0) {
                throw new IllegalStateException("No element is being processed");
            }
            return makeTypeInfo(elementTypes[depth - 1]);
        }

        public TypeInfo getAttributeTypeInfo(int index) {
            checkIndex(index);
            return makeTypeInfo(pendingAttributes.getTypeAnnotation(index));
        }

        public boolean isIdAttribute(int index) {
            checkIndex(index);
            // Whether an attribute is an ID is decided from its type annotation.
            return getConfiguration().getTypeHierarchy().isIdCode(pendingAttributes.getTypeAnnotation(index));
        }

        public boolean isSpecified(int index) {
            checkIndex(index);
            // Attributes added from a schema default carry the DEFAULTED_ATTRIBUTE property.
            return (pendingAttributes.getProperties(index) & ReceiverOptions.DEFAULTED_ATTRIBUTE) == 0;
        }

        private void checkIndex(int index) {
            // Valid indices run from 0 to getLength() - 1, as in SAX Attributes; any other index
            // throws.
            if (index < 0 || index >= pendingAttributes.getLength()) {
                throw new IndexOutOfBoundsException("Attribute index " + index);
            }
        }
    }
}
