package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * This class watches for events that match the selector of a Key constraint, and sends the resulting virtual
 * rows (key values) off for checking.
 */
public class KeySelectorWatch extends SelectorWatch {

    /**
     * RefSelectorWatches for keyrefs that refer to this key; each row of the key is forwarded to
     * them.
     */
    private List keyrefs = new ArrayList(4);

    /**
     * Construct a KeySelectorWatch
     *
     * @param checker          the ConstraintChecker that created the SelectorWatch
     * @param uniqueConstraint the identity constraint
     */

    public KeySelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        super(checker, uniqueConstraint);
    }

    public void addKeyRef(RefSelectorWatch watch) {
        keyrefs.add(watch);
    }

    /**
     * Check a key definition
     * @param currentRow the row to be checked
     * @param isTarget   set to true if this is the row arising from the key definition itself (as opposed
    *                   to a row in a keyref that refers to the same key)
     * @param locationId the location of the element being checked
     * @throws net.sf.saxon.type.ValidationException
     *          if an error is found
     */

    protected void checkRow(Value[] currentRow, boolean isTarget, int locationId) throws ValidationException {
        // The key's own uniqueness checks run before the row is offered to keyrefs as a possible
        // match.
        super.checkRow(currentRow, isTarget, locationId);
        Iterator iter = keyrefs.iterator();
        while (iter.hasNext()) {
            RefSelectorWatch watch = (RefSelectorWatch)iter.next();
            watch.notifyActualKey(currentRow, locationId);
        }
    }
}
