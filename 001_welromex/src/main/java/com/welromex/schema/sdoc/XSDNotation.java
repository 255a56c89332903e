/*
 * Handles an xs:notation element by building a Notation object and filling in its name code and
 * its public and system identifiers from the attributes. A missing name is reported and replaced
 * with a placeholder. A name that fails to convert becomes XS_INVALID_NAME. At least one of public
 * or system is required, and having both draws only a warning. getNotation hands the object to
 * callers such as XSDOverride.postValidate.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.Notation;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
* This class represents the &lt;xs:notation&gt; element in a schema document.
*/

public class XSDNotation extends AnnotationParent {

    /**
     * Created at the start of prepareAttributes, so it is non-null once that method has run.
     */
    private Notation notation;

    @Override
    public  void prepareAttributes() throws SchemaException {
        notation = new Notation(getSchema().getConfiguration(), this);

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "name", "public", "system"};
        allowAttributes(atts, allowed);

        processId();

        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
            // hashCode makes the placeholder name distinct for each notation element.
            name = "unnamed-notation-" + hashCode();        // to avoid further message later
        }
        if (name != null) {
            int nc;
            try {
                nc = getNameCode(name, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                // Falls back to the invalid-name code so the notation still carries a name code
                // after the error.
                nc = StandardNames.XS_INVALID_NAME;
            }
            notation.setNameCode(nc);
        }

        String publicAtt = atts.getValue("", "public");
        String systemAtt = atts.getValue("", "system");

        if (publicAtt != null) {
            notation.setNotationPublicId(publicAtt);
        }

        if (systemAtt != null) {
            notation.setNotationSystemId(systemAtt);
        }

        // Neither identifier is an error, both is a warning, and exactly one passes silently.
        if (publicAtt == null) {
            if (systemAtt == null) {
                error("A notation must have either a public identifier or a system identifier");
            }
        } else if (systemAtt != null) {
            warning("For compatibility, a notation should not have both a public identifier and a system identifier");
        }
    }

    public Notation getNotation() {
        return notation;
    }

}
