package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Unique;
import com.welromex.stream.om.FleetingNode;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * A watch that represents the selector for an identity constraint.
 * When a node is selected by the selector xpath expression, a bunch
 * of new FieldWatch objects are created, which are used to detect
 * the values of the field expressions, which are then matched
 * against key/keyref/unique values.
 */
public abstract class SelectorWatch extends AbstractWatch implements Watch
{
    /**
     * Per-constraint state. currentRow collects field values for the innermost selected node.
     * activationStack keeps the rows of enclosing selected nodes when selected nodes nest.
     */
    IdentityConstraint identityConstraint;
    ConstraintChecker constraintChecker;
    int numberOfColumns;
    Value[] currentRow;
    Stack<Value[]> activationStack = null;
    /**
     * Keys concatenate per-column hash codes with no separator, so different rows can share a key
     * (hashes 12,3 and 1,23 both give "123"). checkRow therefore compares full values within each
     * bucket.
     */
    HashMap<String, List<ValueEntry>> table = new HashMap<String, List<ValueEntry>>(100);
        // indexed by a string formed from the hash codes of the field values

    public SelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        identityConstraint = uniqueConstraint;
        constraintChecker = checker;
        setSelection(uniqueConstraint.getSelector().getSelection());
        numberOfColumns = uniqueConstraint.getFields().size();
    }

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Handle a push event (representing the start of a selected element or document
     * node). This method creates the containers for the values of all the fields
     * for the unique constraint, and registers FieldWatches to watch for field values
     * within the scope of the selected node
     * @param node the selected node
     * @param locationId the location if the start event for the selected node (often, but not necessarily, the same
     * as the location of the node itself)
     * @return null
     * @throws XPathException if a field watch cannot be registered
     */

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {

        // A nested selected node starts before the outer one ends, so the outer row is saved here
        // and restored in endSelectedParentNode.
        if (currentRow != null) {
            if (activationStack == null) {
                activationStack = new Stack<Value[]>();
            }
            activationStack.push(currentRow);
        }
        currentRow = new Value[numberOfColumns];

        // Register that there is a field to watch for within the scope of this element

        Iterator<IdentityField> fields = identityConstraint.iterateFields();
        int column = 0;
        WatchManager fieldHandler = constraintChecker;
        while (fields.hasNext()) {
            IdentityField field = fields.next();
            Pattern fieldSelection = field.getSelection();
            // Each FieldWatch writes into this particular row array at its column. Later pushes
            // create new arrays and do not disturb it.
            FieldWatch fieldWatch = new FieldWatch(this, fieldSelection, currentRow, column++);
            fieldWatch.setAnchorNode(node);
            fieldWatch.setNamespaceResolver(getNamespaceResolver());
            fieldHandler.addWatch(fieldWatch);
        }
        return null;
    }

    /**
     * Handle an end of element event.
     * If this event corresponds to the end of a node that was selected by the xpath expression
     * in the xsd:selector, this method checks to see if the key values collected for that selected
     * node are in accordance with the constraints.
     * @param locationId the location of the endElement event
     */

    public void endSelectedParentNode(int locationId) throws ValidationException {
        // The row is checked only when the selected node ends, because field values may arrive
        // anywhere in its subtree.
        checkRow(currentRow, false, locationId);
        if (activationStack != null && !activationStack.isEmpty()) {
            currentRow = activationStack.pop();
        } else {
            currentRow = null;
        }
    }

    /**
     * Handle the end of the document. Nothing for this class; subclasses may override it.
     */

    public void close() throws ValidationException {
        // Overridden in subclass
    }

    /**
     * Add a field value to the relevant list of field values
     *
     * @param currentRow  the row for which values are being gathered
     * @param column     the field number to which this call relates
     * @param value      the value of the field expression for the particular selected node
     * @param nillableElement true if the field selects an element whose declaration is nillable
     * @param locationId the location of the value node in the input document
     */

    public void addFieldValue(Value[] currentRow, int column, Value value, boolean nillableElement, long locationId)
            throws ValidationException {

        // A second value for the same column means the field expression selected several nodes.
        // The error is reported, and if the listener does not throw, the later value overwrites
        // the earlier one.
        if (currentRow[column] != null) {
            ValidationException ve = new ValidationException(
                    "Identity constraint " + Err.wrap(identityConstraint.getName()) +
                            ": the " + identifyField(column) + " selects more than one node");
            int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(
                    1, "cvc-identity-constraint", "3");
            reportValidationError(ve, locationId);
        }
        // Only xs:key forbids nillable field elements; keyref and unique accept them.
        if (nillableElement && (identityConstraint instanceof Key)) {
            ValidationException ve = new ValidationException(
            "The element declaration of a field in an xs:key constraint must not be nillable");
            int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(
                    1, "cvc-identity-constraint", "4.2.3");
            reportValidationError(ve, locationId);

        }
        currentRow[column] = value;
    }

    /**
     * Column is zero-based. Column 3 gives "4th field" and column 25 gives "field 26".
     */
    private String identifyField(int column) {
        if (numberOfColumns == 1) {
            return "field";
        }
        if (column == 0) {
            return "first field";
        }
        if (column == 1) {
            return "second field";
        }
        if (column == 2) {
            return "third field";
        }
        if (column < 20) {
            return (column + 1)  + "th field";
        }
        return "field " + (column+1);
    }

    /**
     * Check whether the values for a row are in accordance with the constraints
     *
     * @param currentRow the values for the row
     * @param isTarget true if this row represents key reference candidate match
     * @param locationId the location id of the event that closed this row
     * @throws ValidationException if the values for the row do not comply with the requirements for
     * the integrity constraint
     */

    protected void checkRow(Value[] currentRow, boolean isTarget, int locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();

        // Form a hash of the values

        StringBuffer hash = new StringBuffer(100);
        // A row with a missing field is dropped for unique, keyref and target rows. For key it is
        // an error, and the row is still stored if the listener lets processing continue.
        for (int i = 0; i < numberOfColumns; i++) {
            if (currentRow[i] == null) {
                if (isTarget) {
                    // can ignore keyref values where the referenced key is missing
                    return;
                } else if (identityConstraint instanceof Unique) {
                    return;
                } else if (identityConstraint instanceof Key) {
                    ValidationException ve = new ValidationException("The " + identifyField(i) + " in constraint " +
                            Err.wrap(identityConstraint.getName()) + " has no value");
                    int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
                    if (hostLanguage == Configuration.XSLT) {
                        ve.setErrorCode("XTTE1555");
                    } else if (hostLanguage == Configuration.XQUERY) {
                        ve.setErrorCode("XQDY0027");
                    }
                    ve.setConstraintReference(
                            1, "cvc-identity-constraint", "4.2.1");
                    reportValidationError(ve, locationId);
                } else {
                    return;
                }
            } else {
                // Hashing schema comparables lets values that compare equal under schema rules
                // land in the same bucket.
                hash.append(currentRow[i].getSchemaComparable().hashCode());
            }
        }

        // add the row to a HashMap

        List<ValueEntry> existingValues = table.get(hash.toString());
        if (existingValues != null) {
            boolean foundEqual = false;
            Iterator<ValueEntry> it = existingValues.iterator();
            while (it.hasNext()) {
                ValueEntry entry = it.next();
                Value[] values = entry.values;
                boolean equal = true;
                for (int k = 0; k < currentRow.length; k++) {
                    // Test if both are comparable; if they are not then they are not equal
                    try {
                        if (!currentRow[k].getSchemaComparable().equals(values[k].getSchemaComparable())) {
                            equal = false;
                            break;
                        }
                    } catch (ClassCastException err) {
                        equal = false;
                        break;
                    } catch (NullPointerException err) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    foundEqual = true;
                    // Target rows are the referenced key values as seen from a keyref. Each match
                    // increments the occurrence count kept in the high 16 bits.
                    if (isTarget) {
                        // check that the referenced value is found exactly once
                        int count = entry.flags >> 16;
                        count++;
                        // With count 2 and bit 0 set, flags = (2<<16)|1 = 131073; the low bits are
                        // preserved.
                        entry.flags = (count << 16) | (entry.flags & 0xffff);
                        // An error is raised only if a keyref has already referenced this value
                        // (bit 0) and the value occurs more than once.
                        if (count > 1 && (entry.flags & 0x01) != 0) {
                            ValidationException ve = new ValidationException(
                                    "More than one referenced value found for keyRef " +
                                            Err.wrap(identityConstraint.getName()) +
                                            "\n    " +
                                            displayRow(currentRow));
                            int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (hostLanguage == Configuration.XSLT) {
                                ve.setErrorCode("XTTE1555");
                            } else if (hostLanguage == Configuration.XQUERY) {
                                ve.setErrorCode("XQDY0027");
                            }
                            ve.setConstraintReference(
                                    1, "cvc-identity-constraint", "3");
                            reportValidationError(ve, locationId);
                        }
                    } else if (identityConstraint instanceof KeyRef) {
                        // we must check that the referenced value is found exactly once
                        entry.flags |= 1;   // indicate that the key value has been referenced
                        if (entry.flags >> 16 > 1) {
                            ValidationException ve = new ValidationException(
                                    "More than one referenced value found for keyRef " +
                                            Err.wrap(identityConstraint.getName()) +
                                            "\n    " +
                                            displayRow(currentRow));
                            int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (hostLanguage == Configuration.XSLT) {
                                ve.setErrorCode("XTTE1555");
                            } else if (hostLanguage == Configuration.XQUERY) {
                                ve.setErrorCode("XQDY0027");
                            }
                            ve.setConstraintReference(
                                    1, "cvc-identity-constraint", "3");
                            reportValidationError(ve, locationId);
                        }
                    } else {
                        ValidationException ve = new ValidationException(
                                "Non-unique value found for constraint " +
                                        identityConstraint.getName() +
                                        ": " +
                                        displayRow(currentRow));
                        int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
                        if (hostLanguage == Configuration.XSLT) {
                            ve.setErrorCode("XTTE1555");
                        } else if (hostLanguage == Configuration.XQUERY) {
                            ve.setErrorCode("XQDY0027");
                        }
                        ve.setConstraintReference(
                                1,
                                "cvc-identity-constraint",
                                identityConstraint instanceof Unique ? "4.1" : "4.2.2");
                        reportValidationError(ve, locationId);
                    }
                    // Stops at the first equal entry, so a duplicate row is not added to the
                    // bucket.
                    break;
                }
            }
            if (!foundEqual) {
                ValueEntry entry = new ValueEntry();
                entry.systemId = pipe.getLocationProvider().getSystemId(locationId);
                entry.lineNumber = pipe.getLocationProvider().getLineNumber(locationId);
                entry.values = currentRow;
                // New entries start either as a referenced key value (flag 1) or as a target with
                // count 1, as in the fresh-bucket case below.
                entry.flags = (isTarget ? (1 << 16) : 1);
                existingValues.add(entry);
            }
        } else {
            existingValues = new ArrayList<ValueEntry>(10);
            ValueEntry entry = new ValueEntry();
            entry.systemId = pipe.getLocationProvider().getSystemId(locationId);
            entry.lineNumber = pipe.getLocationProvider().getLineNumber(locationId);
            entry.values = currentRow;
            // A first target occurrence starts with count 1 in the high bits (65536) and the
            // referenced flag clear.
            entry.flags = (isTarget ? (1 << 16) : 1);
            existingValues.add(entry);
            table.put(hash.toString(), existingValues);
        }
    }

    protected String displayRow(Value[] row) {
        if (numberOfColumns == 1) {
            return displayValue(row[0]);
        } else {
            StringBuffer sb = new StringBuffer(100);
            sb.append('(');
            for (int i = 0; i < numberOfColumns; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(displayValue(row[i]));
            }
            sb.append(')');
            return sb.toString();
        }
    }

    private String displayValue(Value val) {
        if (val == null) {
            return "()";
        } else {
            return val.toString();
        }
    }

    static class ValueEntry {
        String systemId;
        int lineNumber;
        Value[] values;
        /**
         * Bit 0 is the referenced flag; bits 16-31 count target occurrences. Counts above 32767
         * would turn the value negative.
         */
        int flags;  // 0-15: flag for key value: is it referenced?
                    // 16-31: count of occurs of keyref value
    }

    /**
     * Report a validation error. This method localises the error by means of
     * a systemId/lineNumber, and passes the result to the registered ErrorListener, obtained
     * via the PipelineConfiguration.
     * @param err the validation exception being reported
     * @param locationId gives the location in the input document that triggered the exception
     * @throws ValidationException if the error listener rejects the error
     */

    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator = ValidatingFilter.getSourceLocator(locationId, pipe.getLocationProvider());
        reportValidationError(err, locator);
    }

    /**
     * Report a validation error. This method localises the error by means of
     * a locator, and passes the result to the registered ErrorListener
     * @param err the validation exception being reported
     * @param locator gives the location in the source document that triggered the exception
     * @throws ValidationException if the error listener rejects the error
     */

    protected void reportValidationError(ValidationException err, SourceLocator locator) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        int language = pipe.getHostLanguage();
        // The error code is set on the checker before the listener is called, so it is recorded
        // even if the listener throws.
        StructuredQName errorCode;
        if (language == Configuration.XSLT) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XTTE1555");
        } else if (language == Configuration.XQUERY) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XQDY0027");
        } else {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XSD99999");
        }
        constraintChecker.setErrorCode(errorCode);
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        // Falls back to the configuration-wide listener when the pipeline has none.
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        // fatalError may return normally, and validation then continues. If it throws, a
        // ValidationException is rethrown unwrapped where possible so that callers see one
        // exception type.
        try {
            listener.fatalError(err);
            err.setHasBeenReported(true);
        } catch (TransformerException e2) {
            err.setHasBeenReported(true);
            if (e2 instanceof ValidationException) {
                throw (ValidationException) e2;
            } else if (e2.getException() instanceof ValidationException) {
                throw (ValidationException)e2.getException();
            } else {
                throw new ValidationException(e2);
            }
        }

    }


}
