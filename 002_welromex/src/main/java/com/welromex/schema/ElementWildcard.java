package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Class ElementWildcard represents a content model particle pointing to a wildcard
*/

public class ElementWildcard extends Particle {

    private Wildcard wildcard;   // the schema component holding the wildcard information

    public ElementWildcard(EnterpriseConfiguration config) {
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
        setConfiguration(config);
    }

    /**
    * Construct an ElementWildcard referencing an identified Wildcard
    * @param wc the referenced Wildcard
    */

    public ElementWildcard(Wildcard wc) {
        wildcard = wc;
    }

    /**
    * Bind the ElementWildcard to a Wildard
    * @param wildcard the referenced wildcard
    */

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
    * Get the Wildard bound to this ElementWildcard
    * @return the bound wildcard
    */

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
    * Determine whether the particle can match the empty sequence
    */

    public boolean isEmptiable() {
        return (getMinOccurs() == 0);
    }

    /**
    * Ask whether the ELementWildcard is a pointless particle within a given container (always false)
    */

     public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
    * Get the underlying Term (that is, the Wildcard)
     * @return the Wildcard
    */

    public Term getTerm() {
        return wildcard;
    }

    /**
     * Perform second-pass validation
    */

    public boolean fixup(SchemaCompiler compiler)
    throws SchemaException {
        // A wildcard holds no reference to resolve, so fixup always succeeds at once.
        setFixupStatus(3);
        return true;
    }

    /**
     * Perform compile-time optimization and bind references to run-time variables
     * @exception net.sf.saxon.type.SchemaException if the schema is not valid
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
    }


    /**
    * Perform validation logic specific to this component. Called during
    * validate(). Delegates to the underlying wildcard.
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }



    /**
     * Return the type to which a child of this particle with a given name fingerprint is assigned
     */

    public SchemaType getElementParticleType(int fp) {
        EnterpriseConfiguration config = getConfiguration();
        // The second argument to matches is passed as true, so this match is on element names.
        if (wildcard.matches(fp, true, config)) {
            // With skip processing the content is not validated, so any matching name is given
            // AnyType.
            if (wildcard.getProcessContents().equals("skip")) return AnyType.getInstance();
            if (wildcard.getProcessContents().equals("strict")) {
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fp);
                // Under strict processing a matching name with no global declaration gets no type,
                // and null is returned.
                if (decl == null) {
                    return null;
                }
                try {
                    return decl.getType();
                } catch (UnresolvedReferenceException e) {
                    throw new IllegalStateException(e.getMessage());  
                }
            } else {
                // lax processing
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fp);
                // Under lax processing an undeclared name is accepted and given AnyType; a
                // declared name uses its declared type.
                if (decl == null) {
                    return AnyType.getInstance();
                }
                try {
                    return decl.getType();
                } catch (UnresolvedReferenceException e) {
                    throw new IllegalStateException(e.getMessage());  
                }
            }
        }        
        // Names that the wildcard does not match have no type from this particle.
        return null;
    }

    /**
     * Return the cardinality of the wildcard for elements with a given fingerprint
     * @return the cardinality computed from minOccurs and maxOccurs if the wildcard
     * matches the name, otherwise a cardinality allowing only zero occurrences
     */

    public int getElementParticleCardinality(int fp) {
        EnterpriseConfiguration config = getConfiguration();
        if (wildcard.matches(fp, true, config)) {
            return Particle.computeParticleCardinality(
                        getMinOccurs(),
                        getMaxOccurs());
        } else {
            // This is the same "not permitted" cardinality that ElementParticle returns for a name
            // it does not match.
            return 8192;
        }
    }


    public boolean containsElementWildcard() {
        return true;
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        if (!ignoreWildcards) {
            // -1 stands for "any element" in the permitted set. It is left out when the caller
            // wants only explicitly named elements.
            result.add(-1);
        }
    }

    /**
    * Serialize this particle to the schema model
    */

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {

        // The id is fetched before the element is started, so any output that getId produces is
        // not nested inside this element.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", "" +getMinOccurs());
        serializer.emitAttribute("maxOccurs", getMaxOccurs()<0 ? "unbounded" : ""+getMaxOccurs() );
        serializer.emitAttribute("ref", id);
        serializer.endElement();

    }
}
