/*
 * Refers to a named type by its fingerprint. It resolves built-in types when constructed and
 * others later in tryToResolve. Until it is resolved, getTarget throws an
 * UnresolvedReferenceExceptionImpl naming this reference.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This class represents a reference from a schema component to a named type
 */
public class TypeReference extends SchemaStructure implements ComponentReference {

    /**
     * Below 1024 is taken as a built-in type number, except xs:precisionDecimal under XSD 1.0,
     * which is left to normal resolution.
     */
    private int fingerprint;
    private SchemaType target;

    /**
     * Takes the locator, if given, for the line and system id that appear in error messages. A
     * fingerprint below 1024 is bound straight away, so for example 1500 stays unresolved until
     * tryToResolve. Because of the short-circuit, config is read here only for
     * xs:precisionDecimal.
     */
    public TypeReference(int fingerprint, EnterpriseConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        if (locator != null) {
            setLocator(locator);
        }
        if (fingerprint < 1024 && ! (fingerprint==StandardNames.XS_PRECISION_DECIMAL &&
            config.getXsdVersion()==Configuration.XSD10)) {
            // built-in type
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }
        setConfiguration(config);
    }

    public boolean isResolved() {
        return target != null;
    }

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getSymbolSpace() {
        return SymbolSpace.TYPE;
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Looks in the schema being compiled first, then in the super-schema of the configuration
     * stored at construction. A target that is already set is never replaced.
     */
    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null) {
            target = compiler.getPreparedSchema().getType(getFingerprint());
        }
        if (target == null) {
            target = getConfiguration().getSuperSchema().getType(getFingerprint());
        }
    }
}
