package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A ElementWildcard represents an xsd:any element within a content model
 */
public class ElementWildcard extends Particle {

    /**
     * The wildcard is held by reference, so copies made by copy() share it and a change to its
     * namespace constraint or processContents affects every copy.
     */
    private Wildcard wildcard;

    /**
     * Create a ElementWildcard with a new, empty wildcard.
     * @param config the Saxon configuration
     */

    public ElementWildcard(EnterpriseConfiguration config) {
        super();
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
        setConfiguration(config);
    }

    /**
     * Make a copy of this particle
     */

    public ElementWildcard copy(){
        ElementWildcard e = new ElementWildcard(getConfiguration());
        // The wildcard object is shared with the copy rather than duplicated; only minOccurs and
        // maxOccurs are copied as independent values.
        e.wildcard = wildcard;
        e.setMinOccurs(getMinOccurs());
        e.setMaxOccurs(getMaxOccurs());
        return e;
    }

    /**
     * Create a ElementWildcard with a specified wildcard.
     */

    public ElementWildcard(Wildcard wc) {
        super();
        wildcard = wc;
    }

    /**
     * Set the wildcard contained within the ElementWildcard
     */

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }


    /**
     * Get the Wildcard contained within the ElementWildcard
     *
     */

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Check whether the element is emptiable, that is, whether it can match an empty sequence
     *
     * @return true if the element can match an empty sequence
     * Defined in XSD spec: see Particle Valid (Empty), Schema Component Constraint
     */

    @Override
    public boolean isEmptiable() {
        return getMinOccurs()==0;
    }

    /**
     * Check whether the particle is pointless
     * @param container the containing compositor, if any
     * @return false: wildcards are never pointless
     */

    @Override
    public boolean isPointless(ModelGroup container) {
        return false;
    }

    @Override
    public Term getTerm() {
        return wildcard;
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A wildcard refers to no named components, so fixup is complete at once and status 3 is
        // set directly, with no references to resolve.
        setFixupStatus(3);
        return true;
    }

    @Override
    public void compile(SchemaCompiler compiler) throws SchemaException {
        // no action
    }

    /**
     * Get the type of a child element.
     * @param fingerprint fingerprint of the name of the child element
     * @return <ul>
     *   <li>the schema type of the child element identified by the fingerprint, if this is permitted</li>
     *   <li>null if the child element is not permitted</li>
     * </ul>
     */

    @Override
    public SchemaType getElementParticleType(int fingerprint) {
        EnterpriseConfiguration config = getConfiguration();
        // Only a matching name is looked at further; a non-matching name falls through to the null
        // result, meaning the child is not permitted.
        if (wildcard.matches(fingerprint, true, config, null)) {
            // With "skip" the child's content is never validated, so any name matching the
            // wildcard is given xs:anyType without looking for a global declaration.
            if (wildcard.getProcessContents().equals("skip")) {
                return AnyType.getInstance();
            } else if (wildcard.getProcessContents().equals("strict")) {
                // With "strict" a matching name must also have a global element declaration;
                // without one the child is reported as not permitted by returning null.
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fingerprint);
                if (decl == null) {
                    return null;
                } else {
                    try {
                        return decl.getType();
                    } catch (UnresolvedReferenceException e) {
                        // An unresolved type reference here means the schema was not fully
                        // compiled, so it is reported as an unchecked failure rather than as an
                        // absent type.
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            } else {
                // Any other processContents value (that is, "lax") uses the declared type when
                // there is one and falls back to xs:anyType when there is none.
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fingerprint);
                if (decl == null) {
                    return AnyType.getInstance();
                } else {
                    try {
                        return decl.getType();
                    } catch (UnresolvedReferenceException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Get the cardinality of a child element matched by this wildcard
     * @param fingerprint fingerprint of the name of the child element
     * @return the cardinality derived from minOccurs and maxOccurs if the wildcard matches the element,
     * otherwise the code indicating that the element is not permitted
     */

    @Override
    public int getElementParticleCardinality(int fingerprint) {
        EnterpriseConfiguration config = getConfiguration();
        if (wildcard.matches(fingerprint, true, config, null)) {
            // For example, minOccurs=0 with maxOccurs=1 yields the cardinality for zero-or-one; a
            // negative maxOccurs stands for unbounded.
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            // This is the code returned for a child that the wildcard does not permit.
            return StaticProperty.EMPTY;
        }
    }

    @Override
    public boolean containsElementWildcard() {
        return true;
    }

    /**
     * Gather all the element labels that can appear at this level of the containment hierarchy, without going
     * into depth. This includes the element label at this level if it is an element particle or wildcard; if it is
     * a model group, then it includes all the element particles immediately inside the model group, or contained
     * in other model groups immediately within the outer model group. We include anything that can appear inside
     * the particle, taking account of minOccurs=0; but not so if maxOccurs=0.
     *
     * @param result     the set to be used to hold the results (includes existing content)
     * @param ignoreWildcards true if wildcards are to be left out of the result
     * @throws net.sf.saxon.type.SchemaException
     *          if a declaration is found to be ambiguous
     */

    @Override
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
            throws SchemaException {
        // -1 stands for "any element"
        if (!ignoreWildcards) result.add(-1);
    }

    /**
     * Validate the wildcard.
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }

    @Override
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        // The wildcard is written once under its own id and referenced here, so particles that
        // share one wildcard serialize to one definition.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs is how unbounded is held, so it is written as the string
        // "unbounded" instead of a number.
        serializer.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs()));
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }

}
