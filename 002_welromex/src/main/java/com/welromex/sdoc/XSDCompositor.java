/*
 * Builds the model group for an xs:sequence, xs:choice or xs:all schema element in two passes.
 * prepareAttributes picks the group kind from the element's fingerprint, wraps the group in a
 * particle carrying minOccurs and maxOccurs, and rejects bad occurrence values. validate checks
 * which children may appear and where the annotation goes, without building anything. postValidate
 * then adds each child's particle, wildcard or group reference to the group in document order. The
 * particle is created in prepareAttributes, so it is null until that method has run, and a parent
 * compositor reads it through getModelGroupParticle.
 */
package com.welromex.sdoc;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SequenceModelGroup;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
* This class implements the element that represents any of the three kinds of model group, namely
sequence, choice, and all.
*/

public class XSDCompositor extends SchemaElement {

    /**
     * The group kind chosen from the element name; it stays null when the name is not one of the
     * three compositors, and prepareAttributes stops after reporting that.
     */
    private ModelGroup modelGroup = null;

    // created in prepareAttributes(); its model group is populated in postValidate()
    private ModelGroupParticle particle = null;

    public XSDCompositor() {
    }

    /**
    * Prepare attributes of this node
    */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "maxOccurs", "minOccurs"};
        allowAttributes(atts, allowed);

        // The fingerprint identifies the element name, e.g. an xs:choice element yields a
        // ChoiceModelGroup.
        int fp = getFingerprint();
        switch(fp) {
            case 576: // xs:all
                modelGroup = new AllModelGroup();
                break;
            case 586: // xs:choice
                modelGroup = new ChoiceModelGroup();
                break;
            case 617: // xs:sequence
                modelGroup = new SequenceModelGroup();
                break;
            default:
                error("Invalid compositor element name: " + Err.wrap(getLocalPart(), 1));
                // Returning here leaves both modelGroup and particle null, so none of the
                // occurrence checks below ever run without a group.
                return;
        }
        modelGroup.setLocator(this);

        // occurrence indicators
        particle = new ModelGroupParticle(getSchema().getConfiguration(), this);
        particle.setTarget(modelGroup);

        // The parent decides whether occurrence attributes are allowed: directly inside xs:group,
        // an all or choice compositor may not carry them.
        NodeInfo parent = getParent();

        String attValue = atts.getValue("", "maxOccurs");
        if (attValue != null) {
            if (parent.getFingerprint() == 596) { // parent is xs:group
                if (modelGroup instanceof AllModelGroup) {
                    error("Cannot specify 'maxOccurs' on an 'all' compositor within a group");
                }
                if (modelGroup instanceof ChoiceModelGroup) {
                    error("Cannot specify 'maxOccurs' on a 'choice' compositor within a group");
                }
            }
            // processMaxOccurs turns the attribute text into an int; the later comparison treats
            // -1 as unbounded.
            int max = processMaxOccurs(attValue);
            particle.setMaxOccurs(max);
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null) {
            if (parent.getFingerprint() == 596) { // parent is xs:group
                if (modelGroup instanceof AllModelGroup) {
                    error("Cannot specify 'minOccurs' on an 'all' compositor within a group");
                }
                if (modelGroup instanceof ChoiceModelGroup) {
                    error("Cannot specify 'minOccurs' on a 'choice' compositor within a group");
                }
            }
            int minOccurs = processMinOccurs(attValue);
            particle.setMinOccurs(minOccurs);
        }

        // Do a basic check that maxOccurs >= minOccurs
        int maxOccurs = particle.getMaxOccurs();
        // -1 means unbounded and is skipped, e.g. minOccurs=3 with maxOccurs=2 is rejected while
        // minOccurs=3 with unbounded passes; when neither attribute is given, the particle's own
        // defaults are compared.
        if (maxOccurs != -1 && particle.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        // In XSD 1.0, xs:all must have maxOccurs 1 and minOccurs 0 or 1
        if (modelGroup instanceof AllModelGroup &&
                getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            // Under XSD 1.0 an xs:all particle may occur at most once, e.g. maxOccurs='unbounded'
            // (stored as -1) is reported with the text 'unbounded', and minOccurs='2' fails the
            // second test.
            int max = particle.getMaxOccurs();
            if (max != 1) {
                invalidAttributeValue("maxOccurs", (max == -1 ? "unbounded" : max + ""), "Must be 1");
                return;
            }
            if (particle.getMinOccurs() > 1) {
                invalidAttributeValue("minOccurs", particle.getMinOccurs() + "", "Must be 0 or 1");
                return;
            }
        }

        // Id
        processId();

     }

     /**
     * Method that can be called by this object or by the parent element to obtain the object representing
     * the compositor within this compositor (without taking any occurrence indicators into account)
     */

    public ModelGroup getModelGroup() {
        // Null until prepareAttributes has recognised the element name.
        return modelGroup;
    }

    /**
     * Method that can be called by this object or by the parent element to obtain the particle
     * representing this compositor, including its occurrence indicators
     */

    public ModelGroupParticle getModelGroupParticle() {
        // Null until prepareAttributes has run; it carries the occurrence indicators that
        // getModelGroup leaves out.
        return particle;
    }


    /**
     * The flags record what has been seen so far, so an annotation after any element, group or
     * compositor is reported as out of place, and a second annotation as a duplicate.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundElement = false;
        boolean foundCompositor = false;
        boolean foundGroup = false;
        boolean foundAnnotation = false;

        NodeInfo child;
        for (AxisIterator iter=iterateAxis((byte) 3);;) { // child axis
            child = (NodeInfo)iter.next();
            if (child == null) break;
            switch (child.getFingerprint()) {
            case 586: // xs:choice
            case 617: // xs:sequence
                // xs:all may not nest choice, sequence or group children; under XSD 1.0 it may not
                // hold xs:any either, while XSD 1.1 allows the wildcard.
                if (modelGroup instanceof AllModelGroup) {
                    illegalElement(child);
                }
                foundCompositor = true;
                break;
            case 578: // xs:annotation
                 if (foundElement || foundCompositor || foundGroup) {
                     mustBeFirstElement("annotation");
                 }
                 if (foundAnnotation) {
                     duplicateElement("annotation");
                 }
                 foundAnnotation = true;
                 break;
            case 596: // xs:group
                 if (modelGroup instanceof AllModelGroup) {
                     illegalElement(child);
                 }
                 foundGroup = true;
                 break;
            case 591: // xs:element
                 foundElement = true;
                 break;
            case 579: // xs:any
                 if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == Configuration.XSD10) {
                     illegalElement(child);
                 }
                 break;
            default:
                    // Any other child, including a nested xs:all, is illegal here.
                    illegalElement(child);
                    break;
            }
        }
    }

    /**
     * The postValidate() method does fixup after the subtree has been validated.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Children are added in document order, so a sequence keeps the order written in the
        // schema; annotation children match no case and are skipped.
        NodeInfo child;
        for (AxisIterator iter=iterateAxis((byte) 3);;) { // child axis
            child = (NodeInfo)iter.next();
            if (child == null) break;
            switch (child.getFingerprint()) {
            case 579: // xs:any
                ElementWildcard wildcard = (((XSDAny)child).getElementWildcard());
                modelGroup.addParticle(wildcard);

                break;
            case 591: // xs:element
                ElementParticle element = (((XSDElement)child).getElementParticle());
                // XSD 1.0 further limits elements inside xs:all: minOccurs above 1, or maxOccurs
                // above 1 or unbounded (-1), is reported, e.g. maxOccurs='unbounded' fails the
                // second test.
                if (modelGroup instanceof AllModelGroup && compiler.getLanguageVersion() == Configuration.XSD10) {
                    if (element.getMinOccurs() > 1) {
                        error("Within <xs:all>, an <xs:element> must have @minOccurs equal to 0 or 1");
                    }
                    if (element.getMaxOccurs() > 1 || element.getMaxOccurs() == -1) {
                        error("Within <xs:all>, an <xs:element> must have @maxOccurs equal to 0 or 1");
                    }

                }
                modelGroup.addParticle(element);

                break;
            case 596:

                //<xsd:group>
                ModelGroupParticle modelGroup = (((XSDGroup)child).getGroupReference());
                this.modelGroup.addParticle(modelGroup);
                break;

            case 617: // xs:sequence
            case 576: // xs:all
            case 586: // xs:choice

                // A nested compositor contributes its whole particle, so its own occurrence
                // indicators stay attached to it.
                ModelGroupParticle nested = (((XSDCompositor)child).getModelGroupParticle());
                this.modelGroup.addParticle(nested);
                break;

            }
        }
    }
}
