package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
  * A TypeReference is a substitute for a Schema Component (a type) within a
  * Schema object model. Used primarily to handle circular references, a
  * TypeReference can be used in the structure of a schema component until such time
  * as its ultimate target is available to be used. After completion of the
  * constructing of schema components from the Schema DOM, an "Ultimate reference resolver"
  * scans the schema components and resolves any references. So TypeReference
  * is an intermediate state.
  */

public class TypeReference extends SchemaStructure implements ComponentReference {
    private int fingerprint;
    private SchemaType target;

    /**
     * Construct a TypeReference for a new type
     * @param fingerprint The fingerprint of the type
     * @param config The Saxon configuration
     * @param locator The source location of the reference
     */
    public TypeReference(int fingerprint, EnterpriseConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        if (locator!=null) {
            setLocator(locator);
        }
        // Fingerprints below 1024 are taken to be built-in types, so the target is bound at once
        // and tryToResolve never needs to look them up.
        if (fingerprint<1024) { //              For a built-in type, bind immediately
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }
        setConfiguration(config);
    }

    /**
     * False until a target is set, either in the constructor for built-in types or by tryToResolve
     * or setTarget.
     */
    public boolean isResolved() {
        return target!=null;
    }


    /**
     * Set the target of the reference
     * @param target the referenced type
     */
    public void setTarget(SchemaType target) {
        this.target = target;
    }

    /**
     * Get the fingerprint of the referenced type
     */
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Return symbol space to which the structure refers
     */
    public int getSymbolSpace() {
        return 803; // symbol space of types
    }

    /**
     * Get the target of the reference. If the target has not yet been resolved (because of
     * circularities in the schema) then this will cause a failure (exception).
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        // A null target means resolution has not run yet or found nothing; callers get an
        // exception naming this reference rather than a null.
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Resolve the reference at the ultimate reference resolver stage. All components have
     * been constructed at this stage.
     */

    public void tryToResolve(SchemaCompiler compiler) {

        // An already bound target is kept, so calling this more than once does no extra lookups.
        if (target==null) {
            // The labelled block lets a hit in the prepared schema skip the super schema lookup;
            // if neither finds the type, target stays null and getTarget will throw.
            targ1:
            {
                // first look in the schema being compiled

                target = compiler.getPreparedSchema().getType(getFingerprint());
                if (target != null) break targ1;
                // if not found, look in the super schema

                target = getConfiguration().getSuperSchema().getType(getFingerprint());

            }
        }
    }

}
