package com.welromex.schema;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * This class represents an identity constraint of the type xs:keyref. It refers, by name, to
 * an xs:key or xs:unique constraint whose values its own rows must match.
 */

public class KeyRef extends IdentityConstraint {

    /**
     * Fingerprint of the name held in the refer attribute.
     */
    private int referFingerprint = -1;
    /**
     * The key or unique constraint named by the refer attribute; null until fixup finds it, or
     * until the model loader sets it.
     */
    private IdentityConstraint targetKey = null;

    /**
     * Constructor used when the referenced key is supplied later (by setReferFingerprint and
     * setTargetKey)
     */

    public KeyRef() {
    }

    /**
     * Constructor
     *
     * @param referFingerprint the fingerprint of the name of the referenced key or unique constraint
     */

    public KeyRef(int referFingerprint) {
        // Stays -1 under the no-argument constructor until setReferFingerprint is called.
        this.referFingerprint = referFingerprint;
    }

    /**
     * Set the fingerprint of the name of the referenced key or unique constraint
     *
     * @param fingerprint the fingerprint of the name in the refer attribute
     */

    public void setReferFingerprint(int fingerprint) {
        referFingerprint = fingerprint;
    }

    /**
     * Get the fingerprint of the name of the referenced key or unique constraint
     *
     * @return the fingerprint of the name in the refer attribute
     */

    public int getReferFingerprint() {
        return referFingerprint;
    }

    /**
     * Set the key or unique constraint that this keyref refers to
     *
     * @param key the referenced identity constraint
     */

    public void setTargetKey(IdentityConstraint key) {
        targetKey = key;
    }

    /**
     * Get the key or unique constraint that this keyref refers to
     *
     * @return the referenced identity constraint, or null if it has not been resolved
     */

    public IdentityConstraint getTarget() {
        return targetKey;
    }

    /**
     * Resolve the refer attribute, first in the schema being compiled and then in the
     * super-schema of the configuration. A failure is reported later, by validate.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A target already set, for example by the model loader, is kept and not looked up again.
        if (targetKey == null) {
            targetKey = compiler.getPreparedSchema().getIdentityConstraint(referFingerprint);
        }
        if (targetKey == null) {
            // When this lookup also fails, targetKey stays null. No error is reported here;
            // validate reports it.
            targetKey = getConfiguration().getSuperSchema().getIdentityConstraint(referFingerprint);
        }
        // The superclass fixup runs whether or not the refer name was found, and its result is
        // returned.
        return super.fixup(compiler);
    }

    /**
     * Check the rules common to all identity constraints, then that the refer attribute names
     * a key or unique constraint with as many fields as this keyref.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // When the common rules fail, the keyref checks are skipped, so only one failure is
        // reported.
        if (!super.validate(compiler)) {
            return false;
        }
        String err = null;
        // The checks run in order and only the first failure is reported. For example, a keyref
        // with two fields that refers to a key with one field fails the last check.
        if (targetKey == null) {
            err = "The keyref " + Err.wrap(getName()) + " refers to " +
                    Err.wrap(compiler.getNamePool().getDisplayName(referFingerprint)) +
                    ", which is not a known key or unique constraint";
        } else if (targetKey instanceof KeyRef) {
            // A keyref target is rejected here even when its field count matches.
            err = "The keyref " + Err.wrap(getName()) + " must refer to a key or unique constraint, not to a keyref";
        } else if (targetKey.getFields().size() != getFields().size()) {
            err = "The keyref " + Err.wrap(getName()) + " must have the same number of fields as the " +
                    "constraint " + Err.wrap(targetKey.getName()) + " that it refers to";
        }
        if (err != null) {
            // The error goes to the compiler and false is returned, instead of throwing.
            compiler.error(err, this);
            return false;
        }
        return true;
    }

}
