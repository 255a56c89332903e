/*
 * Builds a Key, Unique or KeyRef from an xs:key, xs:unique or xs:keyref element. prepareAttributes
 * creates the constraint, names it and registers it with the schema. validate checks the order and
 * number of annotation, selector and field children. postValidate copies into the constraint the
 * selector and fields that the XSDFieldOrSelector children prepared, so it depends on
 * prepareAttributes having created the constraint.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Unique;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:unique, xs:key, and xs:keyref elements in schema document.
 */

public class XSDIdentityConstraint extends SchemaElement {

    /**
     * Stays null when a keyref lacks refer; postValidate then does nothing.
     */
    private IdentityConstraint identityConstraint = null;

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        
        // Only a keyref may carry the refer attribute.
        if (getFingerprint() == 600) {    // xs:keyref
            String[] allowed = {"id", "name", "refer"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
        }

        int nameCode = -1;
        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
            // A missing name is reported and replaced by a name made from the element's local
            // name, such as "saxon-error-key-name", so the constraint can still be built.
            name = "saxon-error-" + getLocalPart() + "-name";
        }
        nameCode = getNameCode(name, 1);


        // Now process the refer attribute of a keyref

        if (getFingerprint() == 600) {    // xs:keyref
             String refer = atts.getValue("", "refer");
             if (refer == null) {
                 missingAttribute("refer");
                 return;
             }

            int ref;
            try {
                // If refer does not resolve, the error is reported and the keyref is given a name
                // allocated for a nonexistent key definition, so a KeyRef is still created.
                ref = getFingerprint(refer, 0);
            } catch (SchemaException err) {
                ref = getNamePool().allocate("", "http://saxon.sf.net/", "_nonexistent_key_definition_");
                error(err.getMessage());
            }

            identityConstraint = new KeyRef(ref);

        } else if (getFingerprint() == 623) {    // xs:unique
            identityConstraint = new Unique();
        } else {
            identityConstraint = new Key();
        }

        PreparedSchema schema = getSchema();
        identityConstraint.setConfiguration((EnterpriseConfiguration)getConfiguration());
        identityConstraint.setLocator(this);
        identityConstraint.setNameCode(nameCode);

        // A duplicate name is reported, but the constraint is still registered below.
        if (schema.getIdentityConstraint(nameCode & 0xfffff) != null) {
            duplicate("identity constraint", name);
        }

        processId();

        // At this stage, we just register the IdentityConstraint with the schema.

        schema.addIdentityConstraint(identityConstraint);
    }

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // The children must be: an optional annotation first and only once, then exactly one
        // selector, then one or more fields; a selector after a field is reported.
        boolean foundAnnotation = false;
        boolean foundSelector = false;
        boolean foundField = false;
		AxisIterator iter = iterateAxis((byte) 3);    // child axis
		while (true) {
		    NodeInfo child = (NodeInfo)iter.next();
		    if (child == null) break;

            switch (child.getFingerprint()) {
            case 578:    // xs:annotation
                if (foundAnnotation) { duplicateElement("annotation"); }
                if (foundSelector || foundField) { mustBeFirstElement("annotation"); }
                foundAnnotation = true;
                break;

            case 594:    // xs:field
                foundField = true;
                break;

            case 616:    // xs:selector
                if (foundField) mustPrecede("selector", "field");
                if (foundSelector) { duplicateElement("selector"); }
                foundSelector = true;
                break;

            default:
                illegalElement(child);
                break;
            }
        }

        if (!foundSelector) {
            missingChildElement("selector");
        }
        if (!foundField) {
            missingChildElement("field");
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (identityConstraint == null) {
            return;
        }

        AxisIterator iter = iterateAxis((byte) 3);    // child axis
		while (true) {
		    NodeInfo child = (NodeInfo)iter.next();
		    if (child == null) break;

            switch (child.getFingerprint()) {
            case 616:    // xs:selector
                IdentitySelector selector = ((XSDFieldOrSelector)child).getIdentitySelector();
                identityConstraint.setSelector(selector);
                break;

            case 594:    // xs:field
                IdentityField field = ((XSDFieldOrSelector)child).getIdentityField();
                // Fields are added in document order, which gives the order of the constraint's
                // fields.
                identityConstraint.addField(field);
                break;

            default:
                break;
            }
        }
    }


}
