/*
 * Turns an xs:sequence, xs:choice or xs:all element of a schema document into a model group of the
 * matching kind, wrapped in a particle that carries its minOccurs and maxOccurs. prepareAttributes
 * must run first, because it creates the group and particle that the getters return and that
 * postValidate fills. validate only checks which kinds of child appear and in what order.
 * postValidate walks the children again and adds each child's particle to the group, so nested
 * compositors, wildcards, elements and group references must have built their own particles by
 * then.
 */
package com.welromex.schema.sdoc;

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
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:sequence, xs:choice, or xs:all in the schema document
 */

public class XSDCompositor extends SchemaElement {


    /**
     * Created in prepareAttributes from the element name; stays null if the name is not all,
     * choice or sequence, and postValidate needs it non-null.
     */
    private ModelGroup modelGroup = null;
    /**
     * Wraps modelGroup and holds its occurrence bounds; a parent compositor adds this particle,
     * not the group itself, to its own group.
     */
    private ModelGroupParticle particle = null;

    /**
     * Process the attributes of this element, creating the model group and its particle
     * @throws SchemaException
     */
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        String[] allowed = new String[]{
            "id", "maxOccurs", "minOccurs"};
        allowAttributes(atts, allowed);

        // The element name's fingerprint picks the group kind, e.g. xs:choice gives a
        // ChoiceModelGroup; any other name is reported and nothing is created, so both getters
        // keep returning null.
        int fp = getFingerprint();
        switch (fp) {
            case StandardNames.XS_ALL:
                modelGroup = new AllModelGroup();
                break;
            case StandardNames.XS_CHOICE:
                modelGroup = new ChoiceModelGroup();
                break;
            case StandardNames.XS_SEQUENCE:
                modelGroup = new SequenceModelGroup();
                break;
            default:
                error("Invalid compositor element name: " + Err.wrap(getLocalPart(), Err.ELEMENT) + "(fp = " + fp + ")");
                return;
        }
        modelGroup.setLocator(this);
        modelGroup.setConfiguration(getSchema().getConfiguration());

        particle = new ModelGroupParticle(getSchema().getConfiguration(), this);
        particle.setTarget(modelGroup);

        NodeInfo parent = getParent();
        String attValue = atts.getValue("", "maxOccurs");
        // Inside an xs:group definition, xs:all and xs:choice may not carry occurrence attributes;
        // after reporting this, the value is still read into the particle.
        if (attValue != null) {
            if (parent.getFingerprint() == StandardNames.XS_GROUP) {
                if (modelGroup instanceof AllModelGroup) {
                    error("Cannot specify 'maxOccurs' on an 'all' compositor within a group");
                }
                if (modelGroup instanceof ChoiceModelGroup) {
                    error("Cannot specify 'maxOccurs' on a 'choice' compositor within a group");
                }
            }
            // -1 stands for unbounded here, as the bounds check below and the xs:all message both
            // treat it that way.
            int max = processMaxOccurs(attValue);
            particle.setMaxOccurs(max);
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null) {
            if (parent.getFingerprint() == StandardNames.XS_GROUP) {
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
        // Reading both bounds back from the particle covers attributes set above and whatever the
        // particle already held; e.g. minOccurs=3 with maxOccurs=2 is reported, while
        // maxOccurs=unbounded (-1) has no upper limit and skips the test.
        int maxOccurs = particle.getMaxOccurs();
        if (maxOccurs != -1 && particle.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        // An xs:all particle must have maxOccurs 1 and minOccurs 0 or 1, with -1 shown as
        // "unbounded" in the message; on the first violation the method returns before processId
        // runs.
        if (modelGroup instanceof AllModelGroup) {
            int max = particle.getMaxOccurs();
            if (max != 1) {
                invalidAttributeValue("maxOccurs", (max==-1) ? "unbounded" : max + "", "Must be \"1\"");
                return;
            }
            if (particle.getMinOccurs() > 1) {
                invalidAttributeValue("minOccurs", particle.getMinOccurs() + "", "Must be \"0\" or \"1\"");
                return;
            }
        }

        processId();

    }

    public ModelGroup getModelGroup() {
        return modelGroup;
    }

    public ModelGroupParticle getModelGroupParticle() {
        return particle;
    }

    /**
     * Check the children of this element
     *
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if this element is invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The flags record which kinds of child have appeared so far, so an annotation that
        // follows an element, compositor or group is reported as misplaced and a second annotation
        // as a duplicate.
        boolean foundElement = false;
        boolean foundCompositor = false;
        boolean foundGroup = false;
        boolean foundAnnotation = false;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:
                    if (foundElement || foundCompositor || foundGroup) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                // Under XSD 1.0, xs:all may not hold wildcards or group references, while
                // xs:choice and xs:sequence are refused inside xs:all under every version.
                case StandardNames.XS_ANY:
                    if (modelGroup instanceof AllModelGroup &&
                            compiler.getLanguageVersion() == Configuration.XSD10) {
                        illegalElement(child);
                    }
                    break;
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_SEQUENCE:
                    if (modelGroup instanceof AllModelGroup) {
                        illegalElement(child);
                    }
                    foundCompositor = true;
                    break;
                case StandardNames.XS_ELEMENT:
                    foundElement = true;
                    break;
                case StandardNames.XS_GROUP:
                    if (modelGroup instanceof AllModelGroup &&
                            compiler.getLanguageVersion() == Configuration.XSD10) {
                        illegalElement(child);
                    }
                    foundGroup = true;
                    break;
                // Any other child, including an xs:all nested inside a compositor, is reported as
                // illegal.
                default:
                    illegalElement(child);
                    break;
            }
        }
    }


    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            // Children are added in document order, so the group's particles keep the order
            // written in the schema; annotations match no case and are skipped.
            switch (child.getFingerprint()) {
                case StandardNames.XS_SEQUENCE:
                case StandardNames.XS_ALL:
                case StandardNames.XS_CHOICE:
                    // The casts rely on the tree building these child nodes as XSDCompositor,
                    // XSDAny, XSDElement or XSDGroup according to their names.
                    ModelGroupParticle p = ((XSDCompositor)child).getModelGroupParticle();
                    modelGroup.addParticle(p);
                    break;

                case StandardNames.XS_ANY:
                    ElementWildcard wildcard = ((XSDAny)child).getElementWildcard();
                    modelGroup.addParticle(wildcard);
                    break;

                case StandardNames.XS_ELEMENT:
                    ElementParticle element = ((XSDElement)child).getElementParticle();
                    // Under language version 10 an element inside xs:all may occur at most once; a
                    // maxOccurs of -1 (unbounded) is rejected as well.
                    if (modelGroup instanceof AllModelGroup &&
                            compiler.getLanguageVersion() == Configuration.XSD10) {
                        // E.g. an element with minOccurs=2 inside xs:all is reported under 1.0 but
                        // added unchanged under later language versions.
                        if (element.getMinOccurs() > 1) {
                            error("Within <xs:all>, an <xs:element> must have @minOccurs equal to 0 or 1");
                        }
                        if (element.getMaxOccurs() > 1 || element.getMaxOccurs() == -1) {
                            error("Within <xs:all>, an <xs:element> must have @maxOccurs equal to 0 or 1");
                        }
                    }
                    modelGroup.addParticle(element);
                    break;

                case StandardNames.XS_GROUP:
                    // This local variable shadows the field, which is why the next line must write
                    // this.modelGroup.
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                    this.modelGroup.addParticle(modelGroup);
                    break;
            }
        }
    }
}
