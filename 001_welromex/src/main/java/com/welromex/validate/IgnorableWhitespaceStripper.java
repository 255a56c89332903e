package com.welromex.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
 * An IgnorableWhitespaceStripper removes whitespace-only text nodes whose parent element has
 * element-only content. It sits after the validator in the pipeline, so it decides from the type
 * annotation that validation has put on each element.
 */

public class IgnorableWhitespaceStripper extends ProxyReceiver {

    /**
     * One entry per open element: true when that element's type has element-only content.
     */
    private boolean[] stripStack = new boolean[50];
    private int level = 0;

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // The stack doubles when full, for example from 50 to 100 entries at depth 50.
        if (level == stripStack.length) {
            boolean[] s2 = new boolean[level * 2];
            System.arraycopy(stripStack, 0, s2, 0, level);
            stripStack = s2;
        }
        // The type code is masked to its fingerprint before the schema type is looked up.
        SchemaType type = getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK);
        // Simple types, and complex types with mixed, empty or simple content, push false, so
        // their text is kept.
        stripStack[level++] = type instanceof ComplexType &&
                ((ComplexType)type).getVariety() == ComplexType.VARIETY_ELEMENT_ONLY;
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // Popping the level is enough; the stale entry is overwritten by the next start tag at
        // that depth.
        level--;
        nextReceiver.endElement();
    }

    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Text outside any element, and text in simple or mixed content, is kept.
        if (level > 0 && stripStack[level - 1] && Whitespace.isWhite(chars)) {
            return;
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Ask whether this Receiver makes any use of the type annotations supplied on element events.
     * @return true: stripping depends on the element's type
     */

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }
}
