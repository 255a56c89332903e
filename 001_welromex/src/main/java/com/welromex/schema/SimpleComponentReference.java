package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference within a schema component to an element or attribute declaration. In Saxon these use a
 * fingerprint/nameCode/symbolSpace reference rather than the Namespace/LocalName reference used in the
 * schema component model.
 */
public class SimpleComponentReference extends SchemaStructure implements ComponentReference {

    /**
     * -1 means no name set yet; the low 20 bits carry the fingerprint.
     */
    protected int nameCode = -1;
    protected SchemaComponent target;
    /**
     * Only ELEMENT and ATTRIBUTE are resolvable; other values make resolution throw
     * IllegalStateException.
     */
    protected int symbolSpace;  // for components other than types

    protected SimpleComponentReference() {
    }

    public SimpleComponentReference(int symbolSpace, int fingerprint, EnterpriseConfiguration config) {
        this.symbolSpace = symbolSpace;
        nameCode = fingerprint;
        setConfiguration(config);
    }

    public boolean isResolved() {
        return target != null;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        // Masks to the low 20 bits, e.g. 0x300123 gives 0x00123.
        return nameCode & NamePool.FP_MASK;
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getSymbolSpace() {
        return symbolSpace;
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }


    /**
     * Try to resolve the reference, first in the schema being compiled and then in the
     * super-schema of the configuration
     *
     * @param compiler the schema compiler
     */

    public void tryToResolve(SchemaCompiler compiler) {

        // The schema being compiled is searched first so its declarations win over the
        // super-schema.
        if (target == null) {
            tryToResolve(compiler.getPreparedSchema());
        }
        if (target == null) {
            tryToResolve(compiler.getConfiguration().getSuperSchema());
        }
    }

    private void tryToResolve(PreparedSchema schema) {
        switch (symbolSpace) {
            case SymbolSpace.ELEMENT:
                target = schema.getElementDecl(getFingerprint());
                break;
            case SymbolSpace.ATTRIBUTE:
                target = schema.getAttributeDecl(getFingerprint());
                break;
            default:
                // Reached for any symbol space other than element or attribute.
                throw new IllegalStateException();
        }
    }


}
