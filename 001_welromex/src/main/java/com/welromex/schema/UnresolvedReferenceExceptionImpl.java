/*
 * Thrown by TypeReference and SimpleComponentReference when getTarget is called before resolution.
 * It keeps the failing reference so the message can name the reference's symbol space, qualified
 * name and location.
 */
package com.welromex.schema;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This exception signals that a reference to a schema component cannot be resolved
 */
public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    private ComponentReference reference;

    public UnresolvedReferenceExceptionImpl(ComponentReference ref) {
        super("Unresolved reference to schema component");
        reference = ref;
    }

    public ComponentReference getComponentReference() {
        return reference;
    }

    public String getMessage() {
        try {
            String space = SymbolSpace.getSymbolSpaceName(reference.getSymbolSpace());
            String component = reference.getConfiguration().getNamePool().getClarkName(reference.getFingerprint());
            return "The schema contains an unresolved reference to " + space + ' ' + component
                    + " at line " + reference.getLineNumber() + " in " + reference.getSystemId();
        } catch (Exception e) {
            return super.getMessage();
        }
    }
}
