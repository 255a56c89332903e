/*
 * Turns an xs:anyAttribute element into an AttributeWildcard, following the same steps as the
 * element wildcard but without occurrence bounds. prepareAttributes creates the wildcard and
 * copies the namespace constraints and processContents mode into it. validate checks the
 * annotations and reports notNamespace when the compiler is not set to XSD 1.1.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

public class XSDAnyAttribute extends AnnotationParent {

    private AttributeWildcard wildcard = null;

    public XSDAnyAttribute() {
    }

    /**
     * Prepare the attributes on the element: check the attributes and their values, and
     * initialize the state of this component from them.
     */

    public void prepareAttributes() throws SchemaException {
        wildcard = new AttributeWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);
        AttributeCollection atts = getAttributeList();
        // The allowed list has no minOccurs or maxOccurs, so those are reported if present.
        String[] allowed = new String[]{"id", "namespace", "notNamespace", "notQName", "processContents"};
        allowAttributes(atts, allowed);
        // namespace and notNamespace may not appear together.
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

        attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            // Uses the same three-value check as xs:any. An invalid value is reported and leaves
            // the wildcard's existing mode in place.
            if (XSDAny.isProcessName(attValue)) {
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

        // notNamespace is accepted while reading attributes but is reported here unless XSD 1.1 is
        // enabled.
        if (getAttributeValue("", "notNamespace") != null &&
                compiler.getLanguageVersion() != Configuration.XSD11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }
    }


    public AttributeWildcard getWildcard() {
        return wildcard;
    }
}
