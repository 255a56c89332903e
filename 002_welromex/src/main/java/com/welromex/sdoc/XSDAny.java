/*
 * Compiles an xs:any element into an ElementWildcard. prepareAttributes creates a new wildcard on
 * each call and copies into it the namespace constraints, occurrence bounds and processContents
 * mode. validate then checks the notNamespace attribute against the language version.
 * getElementWildcard returns null until prepareAttributes has run.
 */
package com.welromex.sdoc;

import com.welromex.schema.ElementWildcard;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * The xs:any declaration in a complex type definition
 */

public class XSDAny extends AnnotationParent {

    private ElementWildcard wildcard = null;

    @Override
    public void prepareAttributes() throws SchemaException {
        wildcard = new ElementWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);
        AttributeCollection atts = getAttributeList();
        // Under defaultOpenContent, minOccurs and maxOccurs are left off the allowed list, so they
        // are rejected there.
        if (getParent() instanceof XSDDefaultOpenContent) {
            String[] allowed = {"id", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "maxOccurs", "minOccurs", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        }

        // The two attributes are checked for mutual exclusion before either is processed.
        checkMutuallyExclusiveAttributes("namespace", "notNamespace");

        String attValue = atts.getValue("", "namespace");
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
            int min = processMinOccurs(attValue);
            wildcard.setMinOccurs(min);
        }

        // The bounds are read back from the wildcard, so defaults apply when an attribute is
        // absent. A max of -1 skips the check; for example, minOccurs 3 with maxOccurs 2 is
        // reported.
        int max = wildcard.getMaxOccurs();
        if (max != -1 && wildcard.getMinOccurs() > max) {
            error("maxOccurs must not be less than minOccurs");
        }

        attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            // Only the exact lowercase words lax, skip and strict are accepted, so a value such as
            // "Strict" is reported as invalid.
            if (isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }

        processId();

    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);

        // notNamespace is accepted while the attributes are prepared, whatever the language
        // version; the version is only checked here.
        if (getAttributeValue("", "notNamespace") != null && compiler.getLanguageVersion() != Configuration.XSD11) {
            compiler.error("The notNamespace attribute requires XSD 1.1 to be enabled", this);
        }

    }


    public ElementWildcard getElementWildcard() {
        return wildcard;
    }


    protected static boolean isProcessName(String s) {
        return "lax".equals(s) || "skip".equals(s) || "strict".equals(s);
    }


}
