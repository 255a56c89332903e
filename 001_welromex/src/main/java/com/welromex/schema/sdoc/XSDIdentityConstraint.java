/*
 * Compiles xs:key, xs:unique and xs:keyref elements. With @ref (accepted only under XSD 1.1),
 * prepareAttributes just records the referenced name. Otherwise it builds a Key, Unique or KeyRef,
 * names it, and registers it with the schema, reporting duplicate names. validate checks the child
 * elements, and postValidate fills a built constraint with the selector and fields taken from the
 * XSDFieldOrSelector children. getIdentityConstraint wraps the name in an
 * IdentityConstraintReference, targeted at the built constraint when there is one.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityConstraintReference;
import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Unique;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * Handles the xs:key, xs:unique, and xs:keyref elements in an XML Schema document
 */
public class XSDIdentityConstraint extends SchemaElement {

    private boolean isRef = false;
    private IdentityConstraint identityConstraint = null;
    /**
     * The fingerprint (nameCode masked with FP_MASK) of the referenced or declared name, set only
     * when prepareAttributes reaches its last line.
     */
    private int constraintName;


    public XSDIdentityConstraint() {}


    /**
    * Process the attributes of the xs:key, xs:unique, or xs:keyref element
    */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        // xs:keyref is the only kind of constraint that allows refer.
        if (getFingerprint() == StandardNames.XS_KEYREF) {
            final String[] allowed = {"id", "name", "ref", "refer"};
            allowAttributes(atts, allowed);
        } else {
            final String[] allowed = {"id", "name", "ref"};
            allowAttributes(atts, allowed);
        }

        processId();

        // ref excludes both name and refer; if they appear together anyway, the code below takes
        // ref.
        checkMutuallyExclusiveAttributes("ref", "name");
        checkMutuallyExclusiveAttributes("ref", "refer");

        String refAtt = atts.getValue("", "ref");
        int nameCode = -1;
        if (refAtt != null) {
            // Under XSD 1.0 the error is reported, but the element is still treated as a
            // reference.
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
                error("The @ref attribute cannot be used on an integrity constraint unless XSD 1.1 is enabled");
            }
            // A SchemaException from resolving ref propagates, unlike the recovery applied to
            // refer below.
            nameCode = getFingerprint(refAtt, 0);
            isRef = true;
        } else {
            String name = atts.getValue("", "name");
            if (name == null) {
                missingAttribute("name");
                name = "saxon-error-" + getLocalPart() + "-name";     // for error recovery
            }
            // With the placeholder, an unnamed xs:unique gets the name "saxon-error-unique-name",
            // which still goes through the duplicate check.
            nameCode = getNameCode(name, 1);
            if (getFingerprint() == StandardNames.XS_KEYREF) {
                String referAtt = atts.getValue("", "refer");
                if (referAtt == null) {
                    missingAttribute("refer");
                    // Returning here leaves identityConstraint null, so postValidate does nothing
                    // and getIdentityConstraint returns null. constraintName also stays at its
                    // default of 0.
                    return;     // for error recovery
                }
                int referFingerprint;
                try {
                    referFingerprint = getFingerprint(referAtt, 0);
                } catch (SchemaException err) {
                    // for error recovery
                    referFingerprint = getNamePool().allocate("",
                            "http://saxon.sf.net/", "_nonexistent_key_definition_");
                    // The fallback fingerprint lets a KeyRef still be built after the error is
                    // reported.
                    error(err.getMessage());
                }
                identityConstraint = new KeyRef(referFingerprint);
            } else if (getFingerprint() == StandardNames.XS_UNIQUE) {
                identityConstraint = new Unique();
            } else {
                identityConstraint = new Key();
            }
            PreparedSchema schema = getSchema();

            identityConstraint.setConfiguration((EnterpriseConfiguration)getConfiguration());
            identityConstraint.setLocator(this);
            identityConstraint.setNameCode(nameCode);

            // Duplicates are found by fingerprint, so two names that differ only in prefix clash.
            // The duplicate is still added below.
            if (schema.getIdentityConstraint(nameCode & NamePool.FP_MASK) != null) {
                duplicate("identity constraint", name);
            }
            schema.addIdentityConstraint(identityConstraint);
        }
        constraintName = (((int)nameCode) & NamePool.FP_MASK);
    }

    public boolean isReference() {
        return isRef;
    }

    public IdentityConstraintReference getIdentityConstraint() {
        IdentityConstraintReference ref = new IdentityConstraintReference(
                constraintName, getFingerprint(), (EnterpriseConfiguration) getConfiguration(), this);

        if (isRef) {
            return ref;
        }
        if (identityConstraint == null) {
            return null;
        } else {
            ref.setTarget(identityConstraint);
            return ref;
        }
    }

    public int getConstraintFingerprint() {
        return constraintName;
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundAnnotation = false;
        boolean foundSelector = false;
        boolean foundField = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundSelector || foundField) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case StandardNames.XS_SELECTOR:
                    if (foundField) {
                        mustPrecede("selector", "field");
                    }
                    if (foundSelector) {
                        duplicateElement("selector");
                    }
                    foundSelector = true;
                    break;
                case StandardNames.XS_FIELD:
                    foundField = true;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
        if (isRef) {
            if (foundSelector) {
                mutuallyExclusiveElementAndAttribute("selector", "ref");
            }
            if (foundField) {
                mutuallyExclusiveElementAndAttribute("field", "ref");
            }
        } else {
            if (!foundSelector) {
                missingChildElement("selector");
            }
            if (!foundField) {
                missingChildElement("field");
            }
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (identityConstraint == null) {
            // the reference cannot be fully validated yet. Or,  the xs:key etc was in error
            // and there's nothing further to do.
            return;
        }

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                case StandardNames.XS_SELECTOR:
                    // The casts rely on these children being XSDFieldOrSelector nodes. Fields are
                    // added in document order, which fixes the order of the constraint's fields.
                    IdentitySelector selector = ((XSDFieldOrSelector)child).getIdentitySelector();
                    identityConstraint.setSelector(selector);
                    break;
                case StandardNames.XS_FIELD:
                    IdentityField field = ((XSDFieldOrSelector)child).getIdentityField();
                    identityConstraint.addField(field);
                    break;
                default:
                    break;
            }
        }
    }
}
