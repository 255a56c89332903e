/*
 * Builds a Facet object from a facet element such as enumeration, pattern or a bound, and
 * Facet.makeFacet picks the facet kind from the element's local name. prepareAttributes checks the
 * attributes, creates the facet and applies an optional custom message and the fixed flag.
 * validate then rejects explicit-timezone and scale facets when only XSD 1.0 is enabled. getFacet
 * returns the result, which is null if creation failed.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.ExplicitTimezoneFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.ScaleFacet;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Class to process facet elements in the schema
 */

public class XSDFacet extends AnnotationParent {

    private Facet facet = null;

    /**
     * Prepare the attribute list xs:facet
     */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        // Enumeration and pattern facets may not carry @fixed; every other facet may.
        if (getLocalPart().equals("enumeration") || getLocalPart().equals("pattern")) {
            String[] allowed =
                    new String[]{
                            "id",
                            "value"
                    };
            allowAttributes(atts, allowed);
        } else {
            String[] allowed =
                    new String[]{
                            "fixed",
                            "id",
                            "value"
                    };
            allowAttributes(atts, allowed);
        }

        String value = atts.getValue("", "value");
        // A missing @value is reported, and makeFacet is still tried with an empty value.
        if (value == null) {
            missingAttribute("value");
            value = "";
        }

        try {
            facet = Facet.makeFacet(
                    getLocalPart(), value, getSchema().getConfiguration(), makeNamespaceContext());
        } catch (SchemaException err) {
            // If the facet cannot be built, it stays null and the message, the fixed flag and
            // processId are all skipped.
            error(err.getMessage());
            return;
        }

        // A custom error message for the facet may be given in an attribute in the Saxon namespace

        String message = atts.getValue("http://saxon.sf.net/", "message");
        if (message != null) {
            facet.setMessage(message);
        }

        String fixedAtt = atts.getValue("", "fixed");
        // fixed is set on every facet that was built, and defaults to false when the attribute is
        // absent.
        boolean fixed = false;
        if (fixedAtt != null) {
            fixed = parseBooleanAttribute("fixed", fixedAtt);
        }
        facet.setFixed(fixed);



        processId();
    }

    /**
     * Perform first-level validation of the element
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The inherited checks run first. A null facet passes both instanceof tests, so it adds no
        // version error here.
        super.validate(compiler);
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            if (facet instanceof ExplicitTimezoneFacet) {
                error("Timezone facet requires XSD 1.1 to be enabled");
            } else if (facet instanceof ScaleFacet) {
                error("minScale and maxScale facets require XSD 1.1 to be enabled");
            }
        }
    }

    /**
     * Get the facet constructed from this schema element
     * @return the facet
     */

    public Facet getFacet() {
        return facet;
    }

}
