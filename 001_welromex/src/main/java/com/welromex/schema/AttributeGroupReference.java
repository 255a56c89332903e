package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Stack;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This object corresponds to an attributeGroup reference in an attributeGroup or complexType declaration.
 *
 */
public final class AttributeGroupReference extends SchemaStructure implements ComponentReference, UserSchemaComponent {

    /**
     * Set to -1 once this reference has been found to be part of a cycle.
     */
    private int fingerprint;
    private AttributeGroupDecl target;

    /**
     * Instantiate the reference to an attribute group
     *
     * @param config the Configuration
     * @param fingerprint the fingerprint of the referenced attribute group
     */

    public AttributeGroupReference(EnterpriseConfiguration config, int fingerprint) {
        setConfiguration(config);
        setFingerprint(fingerprint);
    }

    /**
     * Test whether this symbol has been satisfied by a definition
     *
     * @return true if the symbol has been resolved
     */
    public boolean isResolved() {
        return target != null;
    }

    /**
     * Get the symbol space of the referenced component
     *
     * @return the code identifying the attribute group symbol space
     */

    public int getSymbolSpace() {
        return SymbolSpace.ATTRIBUTE_GROUP;
    }

    /**
     * Set the fingerprint that distinguishes this symbol
     * @param fingerprint the fingerprint
     */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the fingerprint that distinguishes this symbol
     * @return  the fingerprint distinguishing the target symbol
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the attribute wildcard of the AttributeGroup being referenced
     *
     * @param compiler The schema compiler
     * @return the AttributeWildcard that this wildcard refers to.
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws UnresolvedReferenceException {
        // The target is resolved lazily on first use.
        tryToResolve(compiler);
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target.getAttributeWildcard(compiler);
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A null from validateReference means the group could not be found, and the reference is
        // marked failed.
        AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(this, compiler);
        if (decl == null) {
            setFixupStatus(4);
            return false;
        }
        // Throws SchemaException if following this reference leads back to a group already on the
        // path.
        lookForCycles(new Stack(), compiler);
        setFixupStatus(3);
        // A reference that fixes up is marked valid too, since there is nothing further to check.
        setValidationStatus(3);
        return true;
    }

    /**
     * Validate the reference to an attributeGroup for consistency
     *
     * @param compiler The schema compiler
     * @return true if the reference is valid, false if it could not be resolved
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A reference not yet fixed up is validated by running fixup.
        if (getFixupStatus() == 0) {
            boolean fixedOk = fixup(compiler);
            if (fixedOk) {
                setFixupStatus(3);
                setValidationStatus(3);
                return true;
            } else {
                setFixupStatus(4);
                setValidationStatus(4);
                return false;
            }
        
        } else if (getFixupStatus() == 4) {
            setValidationStatus(4);
            return false;
        } else {
            setValidationStatus(3);
            return true;
        }
    }

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // no action needed
    }

    /**
     * Look for cycles in the component and its dependencies.
     *
     * @param references a stack of containing component references in the
     *                   usual case, a one-element stack containing the reference being evaluated.
     * @param compiler   The schema compiler
     */

    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        try {
            // This reference already being on the path means the chain has looped back to it.
            if (references.contains(this)) {
                throw new SchemaException("The definition of attribute group " +
                        Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) + " is circular");
            }
            int fp = getFingerprint();
            // A fingerprint of -1 marks a reference already reported as circular, so it is not
            // followed again.
            if (fp == -1) {
                return;
            }

            // Only the prepared schema is consulted here. If no group is found, nothing is checked
            // beyond this point.
            AttributeGroupDecl group = compiler.getPreparedSchema().getAttributeGroup(fp);
            if (group != null) {
                // Push and pop around the recursion so the stack holds only the current path.
                references.push(this);
                group.lookForCycles(references, compiler);
                references.pop();
            }
        } catch (SchemaException err) {
            // The fingerprint is cleared before rethrowing, so later cycle walks stop at this
            // reference.
            setFingerprint(-1);
            throw err;
        }
    }

    /**
     * Try to resolve an AttributeGroupReference. No action if a target
     * object already exists.  Otherwise an attempt to resolve in the core or
     * imported schema will be made.
     *
     * @param compiler the schema compiler, or null
     */

    public void tryToResolve(SchemaCompiler compiler) {
        // The compiler may be null, as it is during serialization. The prepared schema is tried
        // first, then the configuration's super schema.
        if (compiler != null) {
            PreparedSchema schema = compiler.getPreparedSchema();
            if (target == null) {
                target = schema.getAttributeGroup(getFingerprint());
            }
        }
        if (target == null) {
            target = getConfiguration().getSuperSchema().getAttributeGroup(getFingerprint());
        }
    }

    public SchemaComponent getTarget() {
        // getTarget declares no checked exception, so this exception is unchecked and can reach
        // callers that do not expect it.
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }
}
