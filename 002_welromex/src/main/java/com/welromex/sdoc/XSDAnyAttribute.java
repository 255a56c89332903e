/*
 * Turns an xs:anyAttribute element's attributes into an AttributeWildcard held in a field.
 * prepareAttributes builds the wildcard and fills in its namespace, excluded-name and
 * processContents settings. validate then checks the notNamespace attribute against the compiler's
 * language version. getWildcard hands the result to enclosing elements such as
 * XSDAttributeGroup.postValidate, and it returns null until prepareAttributes has run.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:anyAttribute element in the schema document
 */

public class XSDAnyAttribute extends AnnotationParent {

    private AttributeWildcard wildcard = null;

    public void prepareAttributes() throws net.sf.saxon.type.SchemaException {
       AttributeCollection atts = getAttributeList();
       wildcard = new AttributeWildcard(getSchema().getConfiguration());
       wildcard.setLocator(this);

       final String allowed[] =
       {"id", "namespace", "notNamespace", "notQName", "processContents"};
       allowAttributes(atts, allowed);

       // Reports when both namespace and notNamespace are present. Both blocks below still run,
       // and each writes into the same wildcard.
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

       attValue = atts.getValue("", "processContents");
       if (attValue != null) {
            // Only a value accepted by XSDAny.isProcessName is stored. Any other value is
            // reported, and the wildcard keeps its own setting.
            if (XSDAny.isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
       }

       processId();
    }

    public void validate(SchemaCompiler compiler) throws net.sf.saxon.type.SchemaException {
        super.validate(compiler);

        if (getAttributeValue("", "notNamespace") != null) {
            int languageVersion = compiler.getLanguageVersion();
            // notNamespace passes prepareAttributes whatever the version, so the language-version
            // check happens only here.
            if(languageVersion != Configuration.XSD11){
                compiler.error("The notNamespace attribute requires XSD 1.1 to be enabled", this);
            }
        }
        
    }

    public AttributeWildcard getWildcard() {
        return wildcard;
    }


}
