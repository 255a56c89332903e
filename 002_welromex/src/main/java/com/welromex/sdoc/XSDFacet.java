/*
 * Builds one Facet from a facet element such as xs:enumeration or xs:pattern. prepareAttributes
 * checks the attributes by local name, creates the Facet with Facet.makeFacet from that name and
 * @value, and then applies an optional message and the fixed flag. validate rejects an explicit
 * timezone facet under XSD 1.0. getFacet returns the result, which is null if makeFacet failed.
 */
package com.welromex.sdoc;

import com.welromex.schema.ExplicitTimezoneFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
* This class represents any of the xs:XXX facet elements in a schema document.
*/

public class XSDFacet extends AnnotationParent {

    private Facet facet = null;

   /**
    * Prepare attributes of this element
    */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        // enumeration and pattern do not accept @fixed; every other facet does.
        if (getLocalPart().equals("enumeration") || getLocalPart().equals("pattern")) {
            String[] allowed = {"id", "value"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"fixed", "id", "value"};
            allowAttributes(atts, allowed);
        }
        String value = atts.getValue("", "value");
        // A missing value is reported, and the empty string is used so makeFacet still runs.
        if (value==null) {
            missingAttribute("value");
            value = "";
        }

        try {
            facet = Facet.makeFacet(
                    getLocalPart(),
                    value,
                    getSchema().getConfiguration(),
                    makeNamespaceContext());
        } catch (SchemaException err) {
            error(err.getMessage());
            // Returning here leaves facet null, so getFacet returns null.
            return;
        }

        // check for assertion message

        String message = atts.getValue("http://saxon.sf.net/", "message");
        if (message != null) {
            facet.setMessage(message);
        }

        // An invalid fixed value is reported and the facet is left not fixed.
        String fixedAtt = Whitespace.trim(atts.getValue("", "fixed"));
        boolean fixed = false;
        if (fixedAtt != null) {
            if (fixedAtt.equals("true") || fixedAtt.equals("1")) {
                fixed = true;
            } else if (fixedAtt.equals("false") || fixedAtt.equals("0")) {
                fixed = false;
            } else {
                invalidAttributeValue("fixed", fixedAtt, "Must be true(1) or false(0)");
            }
        }
        facet.setFixed(fixed);
        processId();
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The inherited validation runs first; the version check only adds one more error on top
        // of it.
        super.validate(compiler);
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            if (facet instanceof ExplicitTimezoneFacet) {
                compiler.error("Timezone facet requires XSD 1.1 to be enabled", this);
            }
        }
    }

   /**
    * Get the Facet object
    * @return the object representing this facet
    */

    public Facet getFacet() {
        return facet;
    }
}
