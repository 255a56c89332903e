package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference from an element declaration to a named identity constraint (xs:key, xs:keyref or
 * xs:unique). The constraint may be defined on this element or, under XSD 1.1, referred to by
 * name with a ref attribute, in which case it is resolved once the whole schema is known.
 */
public class IdentityConstraintReference extends SchemaStructure implements ComponentReference {

    /**
     * -1 means no name given (a reference rebuilt from an exported model, whose target is set
     * directly).
     */
    private int fingerprint = -1;
    /**
     * Fingerprint of the element that made the reference (xs:key, xs:keyref or xs:unique); the
     * target must be of the same kind. 0 when the kind is not known.
     */
    private int expectedKind = 0;
    private IdentityConstraint target;

    /**
     * Constructor for a reference whose target is supplied later by setTarget
     */

    public IdentityConstraintReference() {
    }

    /**
     * Constructor
     *
     * @param fingerprint  the fingerprint of the name of the identity constraint
     * @param expectedKind the fingerprint of the xs:key, xs:keyref or xs:unique element making the reference
     * @param config       the configuration
     * @param locator      the location of the reference in the schema document
     */

    public IdentityConstraintReference(int fingerprint, int expectedKind,
                                       EnterpriseConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        this.expectedKind = expectedKind;
        // A null locator leaves the location as the superclass set it.
        if (locator != null) {
            setLocator(locator);
        }
        setConfiguration(config);
    }

    public boolean isResolved() {
        return target != null;
    }

    public void setTarget(IdentityConstraint target) {
        this.target = target;
    }

    public IdentityConstraint getTarget() throws UnresolvedReferenceException {
        // An unresolved reference throws here rather than returning null; isResolved lets a caller
        // check first.
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getSymbolSpace() {
        return SymbolSpace.IDENTITY_CONSTRAINT;
    }

    /**
     * Get the kind of constraint that the reference requires
     *
     * @return the fingerprint of xs:key, xs:keyref or xs:unique, or 0 if not known
     */

    public int getExpectedKindOfConstraint() {
        return expectedKind;
    }

    public void tryToResolve(SchemaCompiler compiler) {
        // The schema being compiled is searched first, then the configuration's super-schema.
        if (target == null) {
            // A target already set, for example by setTarget, is kept. The compiled schema takes
            // precedence over the super-schema.
            target = compiler.getPreparedSchema().getIdentityConstraint(fingerprint);
        }
        if (target == null) {
            // If neither schema has the name, target stays null and getTarget keeps throwing.
            // expectedKind is not compared with the target here.
            target = compiler.getConfiguration().getSuperSchema().getIdentityConstraint(fingerprint);
        }
    }
}
