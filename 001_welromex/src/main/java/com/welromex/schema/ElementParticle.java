package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * The XSD-compiled representation of a Particle in a Content Model that is a reference to an element.
 */

public class ElementParticle extends Particle {

    /**
     * Construct an uninitialised ElementParticle.
     * @param config The enterprise configuration
     * @param locator A SourceLocator pointing to the XML representation within the schema document of the schema component
     * that this object represents.
     */

    public ElementParticle(EnterpriseConfiguration config, SourceLocator locator) {
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(locator);
        setConfiguration(config);
        // Symbol space code used when resolving this reference.
        symbolSpace = SymbolSpace.ELEMENT;
    }

    /**
     * Make a copy of this particle
     */

    public ElementParticle copy() {
        // The copy shares the declaration but gets no locator.
        ElementParticle p = new ElementParticle(getConfiguration(), null);
        p.nameCode = nameCode;
        // setReference also resets the name code from the declaration, so it overwrites the value
        // copied just above.
        p.setReference(getDeclaration());
        p.setMinOccurs(getMinOccurs());
        p.setMaxOccurs(getMaxOccurs());
        return p;
    }

    /**
    * Get the display name of this element. Intended only for use in error messages including the prefix
    */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Get the namespace part of the element name
     *
     * @return the namespace URI
     */

    public String getNamespaceURI() {
        return getDeclaration().getTargetNamespace();
    }

    /**
     * Get the local part of the element name
     *
     * @return the local name
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }
    /**
     * Get the element declaration for this particle
     */

    public ElementDecl getDeclaration() throws UnresolvedReferenceException {
        return (ElementDecl)getTarget();
    }

    /**
     * Set a reference to the element declaration for this particle
     * @param declaration The element Declaration to which this particle points
     */

    public void setReference(ElementDecl declaration) {
        setNameCode(declaration.getNameCode());
        setTarget(declaration);
    }

    /**
     * Determine whether the particle is emptiable, that is, whether it
     * can match an empty sequence.
     */

    public boolean isEmptiable () {
        // Emptiability depends only on minOccurs; the declaration's type is not consulted.
        return getMinOccurs() == 0;
    }

    /**
     * Determine whether the particle is pointless. An element particle never is.
     */

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * Look for cycles in the contentModel
     * @param references A stack of particles referenced so far, to check for pointless self-references
     * @param compiler The schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler)
    throws SchemaException, UnresolvedReferenceException {
        // This only resolves the reference; it does not recurse into the declaration's content.
        tryToResolve(compiler);
    }

    /**
     * Do fixup (resolve references to element and attribute declarations)
     * @param compiler The schema Compiler
     * @return true unless validation errors were detected
     * @throws net.sf.saxon.type.SchemaException
     *
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // Status 0 means not yet fixed up. Status 2 marks work in progress, so a recursive
        // re-entry skips straight to 3 and returns true. A failed reference leaves status 4.
        if (getFixupStatus()==0) {
            setFixupStatus(2);
            ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(this, compiler);
            if (decl == null) {
                setFixupStatus(4);
                return false;
            }
            result &= decl.fixup(compiler);
        }
        setFixupStatus(3);
        return result;
    }

    /**
     * Check particle validity
     * @throws net.sf.saxon.type.SchemaException if invalid in any way
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Status memo: 2 returns true so that cyclic references terminate, 3 means valid, and 4 or
        // 5 mean a failure was already reported.
        switch (getValidationStatus()) {
            case 2:
                // validation already in progress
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
                // The status is set to in progress before recursing into the declaration, so a
                // cycle back to this particle stops.
                setValidationStatus(2);
                boolean result = getDeclaration().validate(compiler);
                setValidationStatus(result ? 3 : 4);
                return result;
        }
    }

    /**
     * Compile the particle contents. This may recursively compile
     * contained complex types, then their children
     *
     * @throws net.sf.saxon.type.SchemaException
     *
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Compilation proceeds only after successful validation.
        if (getValidationStatus() != 3) {
            return;
        }
        net.sf.saxon.type.SchemaType type = getDeclaration().getType();
        if (type instanceof UserComplexType) {
            UserComplexType complexType = (UserComplexType) type;
            complexType.compile(compiler);
        }
    }

    /**
     * Get the Term represented by this particle
     * @return the element declaration
     */

    public Term getTerm() {
        return getDeclaration();
    }

    /**
     * Given an element name, determine the Type of children of this particle with that name.
     * A null value indicates that there is no such child.
     *
     * @param fingerprint identifies the required element name
     * @return the type of such a child, if found, or null otherwise.
     */

    public net.sf.saxon.type.SchemaType getElementParticleType(int fingerprint) {
        try {
            ElementDecl decl = getDeclaration();
            // The low 20 bits of the name code are compared against the requested fingerprint.
            if (fingerprint == (nameCode & NamePool.FP_MASK)) {
                return decl.getType();
            } else {
                // Members of the substitution group also match this particle.
                Set subsGroup = decl.getSubstitutionGroupMembers();
                for (Iterator iter = subsGroup.iterator(); iter.hasNext();) {
                    ElementDecl mem = (ElementDecl) iter.next();
                    if (mem.getFingerprint() == fingerprint) {
                        return mem.getType();
                    }
                }
                return null; // neither the element nor a member of its substitution group
            }
        } catch (UnresolvedReferenceException err) {
            // An unresolved reference is turned into an unchecked error; callers here expect the
            // reference to be resolved already.
            throw new IllegalStateException(err.getMessage());
        }
    }

    /**
     * Given an element name, determine the cardinality of children of this particle with that name.
     *
     * @param fingerprint identifies the required element name
     * @return the cardinality of such a child.
     */

    public int getElementParticleCardinality(int fingerprint) {
        if (fingerprint == (nameCode & NamePool.FP_MASK)) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        ElementDecl decl = getDeclaration();
        Set subsGroup = decl.getSubstitutionGroupMembers();
        for (Iterator iter = subsGroup.iterator(); iter.hasNext();) {
            ElementDecl mem = (ElementDecl) iter.next();
            if (mem.getFingerprint() == fingerprint) {
                // A substitution-group member gets the particle's own cardinality.
                return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
            }
        }
        return StaticProperty.EMPTY;
    }

    /**
     * Determine whether the model contains wildcards
     */

    public boolean containsElementWildcard() {
        return false;
    }


    /**
     * Add any element names derived from this particle to a hash set, including the
     * members of the element's substitution group.
     *
     * @param result   a set of integer fingerprints to which the element names should be added
     * @param ignoreWildcards specifies whether wildcards should be ignored or included
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        try {
            ElementDecl decl = getDeclaration();
            // The head name is added first, then every member of its substitution group.
            result.add(this.nameCode & NamePool.FP_MASK);
            Set subsGroup = decl.getSubstitutionGroupMembers();
            for (Iterator iter = subsGroup.iterator(); iter.hasNext();) {
                ElementDecl mem = (ElementDecl) iter.next();
                result.add(mem.getNameCode() & NamePool.FP_MASK);
            }

        } catch (UnresolvedReferenceException err) {
            throw new IllegalStateException(err.getMessage());
        }
    }


    /**
     * Return a string representation of the particle, for diagnostics
     */

    public String toString() {
        return "ElementParticle " + getName();
    }

    /**
     * Serialize the particle to the schema document
     */

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs is emitted as "unbounded".
        serializer.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs()));
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();
    }

}
