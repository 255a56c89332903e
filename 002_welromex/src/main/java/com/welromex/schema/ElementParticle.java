package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Class ElementParticle represents a Particle within a content model that is pointing to an ElementDecl
*/

public class ElementParticle extends Particle {

    /**
    * Constructor for ElementParticle.
     * @param config the configuration
    * @param locator the source location of the particle
     */

    public ElementParticle(EnterpriseConfiguration config, SourceLocator locator) {
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(locator);
        setConfiguration(config);
        symbolSpace = 801;
    }

    /**
     * Get the display name of the particle
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public String getNamespaceURI() {
        return getDeclaration().getTargetNamespace();
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public ElementDecl getDeclaration() throws UnresolvedReferenceException {
        return (ElementDecl)getTarget();
    }

    public void setReference(ElementDecl declaration) {
        setNameCode(declaration.getNameCode());
        setTarget(declaration);
    }

    /**
    * Determine whether the particle can match the empty sequence
    */

    public boolean isEmptiable() {
        return (getMinOccurs() == 0);
    }

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
    * Perform second-pass validation: for an element particle, identifying the underlying element declaration
    * @exception SchemaException if the schema is invalid
    * @exception UnresolvedReferenceException if an internal reference
     * within the schema cannot be resolved
    */

    public boolean fixup(SchemaCompiler compiler)
    throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // Status 0 means not yet fixed up. Setting status 2 first marks the particle as in
        // progress, so a recursive fixup that reaches it again does not re-enter.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(this, compiler);
            // If the reference cannot be resolved, status 4 records the failure and the
            // declaration is not fixed up.
            if (decl == null) {
                setFixupStatus(4);
                return false;
            } else {
                result &= decl.fixup(compiler);
            }
        }
        // This is reached both after a fresh fixup and when fixup was already started or done. In
        // every such case the status ends at 3 and the result is true unless the declaration's
        // fixup failed.
        setFixupStatus(3);
        return result;
    }


    /**
    * Perform validation logic specific to this component. Called during
    * validate().
    * @exception SchemaException if the schema is not valid
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        int action = getValidationStatus();
        // Status 2 (in progress) and status 3 (valid) return true, which stops recursion through
        // cyclic content models. Status 4 and 5 are earlier failures and are not reported again.
        switch (action) {
        case 2:
            return true;
        case 3:
            return true;
        case 4:
        case 5:
            return false;
        default:
            if (!isResolved()) {
                tryToResolve(compiler);
                if (!isResolved()) {
                    String err = "Element " + Err.wrap(getDisplayName()) + " is referenced, but has not been declared";
                    compiler.error(err, this);
                    setValidationStatus(5);
                    return false;
                }
            }
            // Status 2 is set before the declaration is validated, so a cycle leading back to this
            // particle sees "in progress" and returns true.
            setValidationStatus(2);
            boolean result = getDeclaration().validate(compiler);
            setValidationStatus(result ? 3 : 4);
            return result;
        }
    }

    /**
    * Perform compile-time optimization and bind references to run-time variables
    * @exception SchemaException if the schema is not valid
    */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Only particles that validated successfully (status 3) are compiled, so getDeclaration is
        // never reached for an unresolved reference.
        if (getValidationStatus() != 3) {
            return;
        }
        SchemaType type = getDeclaration().getType();
        if (type instanceof UserComplexType) {
            UserComplexType complexType = (UserComplexType)type;
            complexType.compile(compiler);
        }
    }

    /**
    * Get the underlying Term (that is, the ElementDecl)
    */

    public Term getTerm() {
        return getDeclaration();
    }

    public SchemaType getElementParticleType(int fp) {
        try {
            ElementDecl decl = (ElementDecl) getTarget();
            // The low 20 bits of the name code are the fingerprint; the same mask is used when
            // gathering permitted elements.
            if (fp==(nameCode&0xfffff)) return decl.getType();
            // A member of the substitution group may appear in place of the declared element, and
            // it takes its own type.
            Set subsGroup = decl.getSubstitutionGroupMembers();
            for (Iterator iter = subsGroup.iterator(); iter.hasNext();) {
                ElementDecl mem = (ElementDecl)iter.next();
                if (mem.getFingerprint()==fp) {
                    return mem.getType();
                }
            }
            return null;
        } catch (UnresolvedReferenceException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Members of the substitution group share this particle's minOccurs and maxOccurs.
     */
    public int getElementParticleCardinality(int fp) {
        if (fp==(nameCode&0xfffff)) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        ElementDecl decl = (ElementDecl) getTarget();
        Set subsGroup = decl.getSubstitutionGroupMembers();
        for (Iterator iter = subsGroup.iterator(); iter.hasNext();) {
            ElementDecl mem = (ElementDecl)iter.next();
            if (mem.getFingerprint()==fp) {
                return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
            }
        }
        // This is returned for a name that neither the element nor its substitution group matches;
        // the method's callers treat it as "not permitted here".
        return 8192;
    }

    public boolean containsElementWildcard() {
        return false;
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // The substitution-group members are added alongside the head element, because each
            // may appear wherever the head is allowed.
            result.add(nameCode & 0xfffff);
            Set subsGroup = decl.getSubstitutionGroupMembers();
            for (Iterator iter = subsGroup.iterator(); iter.hasNext();) {
                ElementDecl mem = (ElementDecl)iter.next();
                result.add(mem.getNameCode() & 0xfffff);
            }
        } catch (UnresolvedReferenceException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }


    /**
    * Get the string representation (the local name of the element)
    */

    public String toString() {
        return "ElementParticle " + getName();
    }

    /**
    * Serialize this particle to the schema model
    */

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {

        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", "" +getMinOccurs());
        // A negative maxOccurs stands for unbounded.
        serializer.emitAttribute("maxOccurs", getMaxOccurs()<0 ? "unbounded" : ""+getMaxOccurs() );
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();

    }
}
