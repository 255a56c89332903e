package com.welromex.xsltextn;

import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.XSLCallTemplate;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:call-template element in the stylesheet. <br>
 */

public class SaxonCallTemplate extends XSLCallTemplate {


    /**
     * Test whether attribute values containing curly braces are allowed. This
     * is true for extension elements. Is is also true for saxon:call-template,
     * so we override the method that normally returns false
     */

    protected boolean allowAVT() {
        // Returning true lets attributes of this element be written as attribute value templates.
        return true;
    }

    /**
     * Return true if this element may contain xsl:fallback
     */

    public boolean mayContainFallback() {
        return true;
    }


    /**
     * Check that the stylesheet element is valid. This is called once for each
     * element, after the entire tree has been built. As well as validation,
     * it can perform first-time initialisation. Here it also checks that the
     * Saxon extensions feature (feature 8) is licensed.
     *
     * @param decl the declaration whose source element is this element, or that contains it
     * @throws XPathException if any error is found during validation
     */

    public void validate(Declaration decl) throws XPathException {
        super.validate(decl);
        // Runs after the superclass checks, so a structural error is reported before a licensing
        // failure.
        if (!getConfiguration().isLicensedFeature(8)) {
            throw new XPathException("saxon:call-template is not licensed in this Configuration");
        }
    }


}
