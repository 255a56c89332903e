/*
 * Turns an xs:any element into an ElementWildcard. prepareAttributes creates the wildcard, checks
 * which attributes are allowed, and copies the namespace constraints, occurrence bounds and
 * processContents mode into it. validate checks the annotations and reports the XSD 1.1-only
 * attributes when the compiler is set to another language version. isProcessName is also called by
 * XSDAnyAttribute.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.ElementWildcard;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

public class XSDAny extends AnnotationParent {

    private ElementWildcard wildcard = null;

    public XSDAny() {
    }

    /**
     * Prepare the attributes on the element: check the attributes and their values, and
     * initialize the state of this component from them.
     */

    public void prepareAttributes() throws SchemaException {

        wildcard = new ElementWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);
        AttributeCollection atts = getAttributeList();
        String[] allowed;
        // Inside XSDDefaultOpenContent, minOccurs and maxOccurs are left out of the allowed list,
        // so allowAttributes treats them as not permitted there.
        if (getParent() instanceof XSDDefaultOpenContent) {
            allowed = new String[]{"id", "namespace", "notNamespace", "notQName", "processContents"};
        } else {
            allowed = new String[]{"id", "maxOccurs", "minOccurs", "namespace", "notNamespace", "notQName", "processContents"};
        }

        allowAttributes(atts, allowed);
        // Reports the case where both namespace and notNamespace are given on the same element.
        checkMutuallyExclusiveAttributes("namespace", "notNamespace");

        String attValue;

        attValue = atts.getValue("", "namespace");
        if (attValue != null) {
            processAllowedNamespaces(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue("", "notNamespace");
        if (attValue != null) {
            processDisallowedNamespaces(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue("", "notQName");
        if (attValue != null) {
            processDisallowedQNames(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue("", "maxOccurs");
        if (attValue != null) {
            int max = processMaxOccurs(attValue);
            wildcard.setMaxOccurs(max);
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null) {
            int minOccurs = processMinOccurs(attValue);
            wildcard.setMinOccurs(minOccurs);
        }

        // The comparison runs after both bounds are read, so a bound that is not given keeps the
        // wildcard's own default. A maxOccurs of -1 skips the check. Example: minOccurs="3" with
        // maxOccurs="2" is reported.
        int maxOccurs = wildcard.getMaxOccurs();
        if (maxOccurs != -1 && wildcard.getMinOccurs()>maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            // Only "lax", "skip" and "strict" are stored. Any other value is reported as invalid,
            // and the wildcard's existing setting stays.
            if (isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }

        processId();
    }

    /**
     * Validate this element
     *
     * @param compiler the schema compiler
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);  // check the annotations

        // The language version is checked here in validate, not while the attributes are read, so
        // the notNamespace value has already been applied to the wildcard.
        if (getAttributeValue("", "notNamespace") != null &&
                compiler.getLanguageVersion() != Configuration.XSD11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }

        if (getAttributeValue("", "notQName") != null &&
                compiler.getLanguageVersion() != Configuration.XSD11) {
            error("The notQName attribute requires XSD 1.1 to be enabled");
        }
    }

    public ElementWildcard getElementWildcard() {
        return wildcard;
    }

    protected static boolean isProcessName(String name) {
        return ("lax".equals(name) || "skip".equals(name) || "strict".equals(name));
    }

}
