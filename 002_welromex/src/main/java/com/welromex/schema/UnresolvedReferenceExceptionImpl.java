/*
 * Signals that a schema component reference was read before it had a target. It keeps that
 * reference and builds its message from the reference's symbol space, the Clark name of its
 * fingerprint from the configuration's name pool, and its line and system ID.
 */
package com.welromex.schema;

import net.sf.saxon.type.UnresolvedReferenceException;

public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    private ComponentReference reference;

    public UnresolvedReferenceExceptionImpl(ComponentReference ref) {
        super("Unresolved reference to schema component");
        reference = ref;
    }

    public ComponentReference getComponentReference() {
        return reference;
    }

   /**
    * Built on each call instead of in the constructor, so callers see this text and not the
    * generic one passed to super.
    */
   public String getMessage() {
       String space = SymbolSpace.getSymbolSpaceName(reference.getSymbolSpace());
       String component = reference.getConfiguration().getNamePool().getClarkName(reference.getFingerprint());
        return "The schema contains an unresolved reference to " +
                space + ' ' + component +
                " at line " + reference.getLineNumber() +
                " in " + reference.getSystemId();
   }
}
