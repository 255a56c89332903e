package com.welromex.xsltextn;

/**
 * ExtensionElementFactory that returns the extension class for the extension
 * instructions of the Professional edition defined in the principle namespace
 * (currently saxon:call-template)
 */

public class SaxonElementFactory implements ExtensionElementFactory {


    public SaxonElementFactory() {}

    /**
    * Get the class corresponding to a given element name.
    * @param localname local name of the element type
    * @return the corresponding element class, or null if the name is not an extension element
    */

    public Class getExtensionClass(String localname) {
        // Only call-template is recognised; any other local name returns null, and the node
        // factory then builds the element by the standard route.
        if (localname.equals("call-template")) return SaxonCallTemplate.class;
        return null;
    }
}
