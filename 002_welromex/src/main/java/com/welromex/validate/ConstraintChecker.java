package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Unique;
import com.welromex.stream.Watch;
import com.welromex.stream.WatchManager;

import java.util.Iterator;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * Checks identity constraints (unique, key and keyref) during validation by registering
 * watches for the identity constraints of an element declaration.
 * @see com.welromex.schema.ElementDecl
 */

public class ConstraintChecker extends WatchManager
{

    /**
     * A null value means valid; any other value is the code of the error that occurred. Nothing
     * here resets it once set.
     */
    private StructuredQName errorCode = null;
    // errorCode==null means valid, otherwise it is the error code for the error that has occurred.

  public void setElementDeclaration(ElementDecl decl) throws XPathException {

        // Two passes are made over the constraints. Keyref watches are registered first, so that
        // every key or unique watch added in the second pass can find them in watchList.
        Iterator iter = decl.getIdentityConstraints();

        // Create watches for all keyrefs with this element as the selector
        while (iter.hasNext()) {
            IdentityConstraint constraint = (IdentityConstraint)iter.next();
            if (constraint instanceof KeyRef) {
                RefSelectorWatch watch = new RefSelectorWatch(this, (KeyRef)constraint);
                addWatch(watch);
            }
        }

        iter = decl.getIdentityConstraints();

        // Create watches for all keys and uniques with this element as the selector containing
        // pointers to the corresponding keyref watches
        while (iter.hasNext()) {
            IdentityConstraint constraint = (IdentityConstraint)iter.next();
            if (constraint instanceof Unique || constraint instanceof Key) {
                KeySelectorWatch watch = new KeySelectorWatch(this, constraint);
                addWatch(watch);

                // add references to the keyref watches
                Iterator watches = watchList.iterator();
                while (watches.hasNext()) {
                    Watch ref = (Watch)watches.next();
                    if (ref instanceof RefSelectorWatch) {
                        int reffp = ((KeyRef)((RefSelectorWatch)ref).getIdentityConstraint()).getReferFingerprint();
                        // A keyref is linked to a key or unique whose fingerprint equals the
                        // keyref's referenced fingerprint. A keyref that matches nothing stays
                        // unlinked.
                        if (reffp == constraint.getFingerprint()) {
                            watch.addKeyRef( (RefSelectorWatch)ref );
                        }
                    }
                }
            }
        }
    }

    /**
     * Set the error code to be returned for constraint violations.
     * @param errorCode The error code to be returned
     */
    public void setErrorCode(StructuredQName errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get the error code set on this object. If the object was not set invalid, null is returned.
     * @return The error code, or null
     */
    public StructuredQName getErrorCode() {
        return errorCode;
    }

    /**
     * Ask whether an error code has been set (false: valid)
     * @return true if an error code has been set
     */

    public boolean isInvalid() {
        return errorCode != null;
    }

}
