package com.welromex.xsltextn;

/**
 * ExtensionElementFactory that returns the extension class for the extension
 * instructions defined in the principle namespace (currently saxon:try, 
 * saxon:catch, saxon:iterate, saxon:break, saxon:continue, saxon:finally,
 * saxon:mode)
 */

public class SaxonElementFactoryEE extends SaxonElementFactory {


    public SaxonElementFactoryEE() {}

    /**
    * Get the class corresponding to a given element name.
    * @param localname local name of the element type
    * @return the corresponding element class
    */

    public Class getExtensionClass(String localname) {
        Class c = super.getExtensionClass(localname);
        if (c!=null) return c;
        // Consulted only when the superclass returns null, so a name it already maps keeps that
        // mapping.
        if (localname.equals("break")) return SaxonBreak.class;
        if (localname.equals("catch")) return SaxonCatch.class;
        if (localname.equals("continue")) return SaxonContinue.class;
        if (localname.equals("finally")) return SaxonFinally.class;
        if (localname.equals("iterate")) return SaxonIterate.class;
        if (localname.equals("mode")) return SaxonMode.class;
        if (localname.equals("try")) return SaxonTry.class;
        // Null tells the caller the name is not an extension element here, and it builds the node
        // by the standard route.
        return null;
    }
}
