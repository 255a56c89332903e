package com.welromex.validate;

import com.welromex.schema.KeyRef;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * This class watches for events that match the selector of a KeyRef constraint, and sends the resulting virtual
 * rows (values of the nominated key fields) off for checking.
 */
public class RefSelectorWatch extends SelectorWatch {

    /**
     * Construct a RefSelectorWatch
     *
     * @param checker    the ConstraintChecker that created the SelectorWatch
     * @param constraint the keyRef constraint
     */

    public RefSelectorWatch(ConstraintChecker checker, KeyRef constraint) {
        super(checker, constraint);
    }

    /**
     * Notify an actual key value from the Key that this keyRef refers to
     *
     * @param keyValue   the values in the key
     * @param locationId the location of the selected element
     * @throws net.sf.saxon.type.ValidationException
     *          if an error is found
     */

    public void notifyActualKey(Value[] keyValue, int locationId) throws ValidationException {
        // Rows from the referenced key are checked as targets and counted against the keyref rows
        // already in the table.
        checkRow(keyValue, true, locationId);
    }

    /**
     * This method is called to check that there are no errors. In the case of a keyRef,
     * this checks that each selected keyRef value matches exactly one key value.
     *
     * @throws net.sf.saxon.type.ValidationException
     *          if a keyRef value was not matched
     */

    public void close() throws ValidationException {
        int errorCount = 0;
        Iterator i = table.values().iterator();
        while (i.hasNext()) {
            List entryList = (List)i.next();
            Iterator j = entryList.iterator();
            while (j.hasNext()) {
                ValueEntry entry = (ValueEntry)j.next();
                // Only entries with bit 1 set are checked here.
                if ((entry.flags & 1) != 0) {
                    // the number of matching key values is held in the high-order bits
                    int count = entry.flags >> 16;
                    // Zero matches means the keyref value has no referenced key.
                    if (count == 0) {
                        ValidationException ve = new ValidationException(
                                "No referenced value found for keyRef " +
                                        Err.wrap(identityConstraint.getName()) + ": " + displayRow(entry.values));
                        ve.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                        ExpressionLocation loc = new ExpressionLocation();
                        loc.setSystemId(entry.systemId);
                        loc.setLineNumber(entry.lineNumber);
                        reportValidationError(ve, loc);
                        // Each error-count check stops only the scan of the current entry list;
                        // the outer loop goes on to the next list.
                        if (errorCount++ > 100) {
                            break;
                        }
                    } else if (count > 1) {
                        ValidationException ve = new ValidationException(
                                "More than one referenced value found for keyRef " +
                                        Err.wrap(identityConstraint.getName()) + ": " + displayRow(entry.values));
                        ExpressionLocation loc = new ExpressionLocation();
                        loc.setSystemId(entry.systemId);
                        loc.setLineNumber(entry.lineNumber);
                        reportValidationError(ve, loc);
                        if (errorCount++ > 100) {
                            break;
                        }
                    }
                }
            }
        }
    }

}
