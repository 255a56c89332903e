package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Unique;
import com.welromex.stream.Selection;
import com.welromex.stream.Watch;
import com.welromex.stream.WatchManager;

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
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
* SelectorWatch is the abstract superclass for watches on the xs:key, xs:keyref,
 * and xs:unique selector XPath expressions.
*/

public abstract class SelectorWatch implements Watch {

    PipelineConfiguration pipe;
    IdentityConstraint identityConstraint;
    ConstraintChecker constraintChecker;
    private NamespaceResolver namespaceResolver;
    Selection selection;
    int originDepth;  // depth of the element before the start event
    int numberOfColumns;
    Value[] currentRow;

    // activationStack is used by the activate and deactivate methods to handle nested subtrees

    Stack<Value[]> activationStack = null;
    /**
     * Rows are bucketed by a string built from the hash codes of their schema-comparable values,
     * so rows in one bucket may still differ and are compared field by field. Entries from keys
     * and keyrefs share this one table.
     */
    HashMap<String, List<ValueEntry>> table = new HashMap<String, List<ValueEntry>>(100);

    /**
     * Constructor
     *
     * @param checker           the identity constraint checker
     * @param constraint        the identity constraint definition (xs:key, xs:unique, or xs:keyref)
     */

    public SelectorWatch(ConstraintChecker checker, IdentityConstraint constraint) {
        this.identityConstraint = constraint;
        this.constraintChecker = checker;
        this.selection = constraint.getSelector().getSelection();
        this.numberOfColumns = constraint.getFields().size();
    }

    /**
     * Return the identity constraint for which this SelectorWatch is monitoring
     *
     * @return the identity constraint
     */

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Get the Selection implementation used by this watch
     *
     * @return the Selection
     */

    public Selection getSelection() {
        return selection;
    }

    /**
     * Save the pipeline configuration
     *
     * @param pipe the pipeline configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Supply a namespace resolver for prefix expansion in XPath expressions
     *
     * @param resolver a NamespaceResolver that can be used to compile path expressions
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Set the depth of the origin node for the selection (that is, the depth of the root element
     * that was passed to the select() call
     *
     * @param depth the depth of the subtree being monitored
     */

    public void setOriginDepth(int depth) {
        this.originDepth = depth;
    }

    /**
     * Get the depth of the origin node for the selection (that is, the depth of the root element
     * that was passed to the select() call
     *
     * @return the depth of the subtree being monitored
     */

    public int getOriginDepth() {
        return originDepth;
    }

    /**
     * Report that the watch is now active for matching an element node
     *
     * @param locationId identification of the location where the expression is defined, for diagnostics
     * @param matchKind  one of {@link net.sf.saxon.type.Type#ELEMENT}, {@link net.sf.saxon.type.Type#ATTRIBUTE},
     *                   or {@link net.sf.saxon.type.Type#TEXT}
     */

    public Receiver activate(int locationId, int matchKind) throws ValidationException {
        // A non-null row means an earlier match of this selector is still open, so the new match
        // nests inside it.
        if (currentRow != null) {
            // we're in the situation <node><inner>value</inner></node> where the nested match re-activates
            // the same watch before the previous match has been deactivated. We push the previous match onto
            // a stack of previous matches; we can assume that deactivations will be come in the corresponding
            // LIFO order

            if (activationStack == null) {
                activationStack = new Stack<Value[]>();
            }
            activationStack.push(currentRow);
        }

        // create an array to hold the fields that match identity constraint fields in the current element

        currentRow = new Value[numberOfColumns];

        Iterator<IdentityField> fields = identityConstraint.iterateFields();

        // Create a manager for the field watches

        int column = 0;
        // The field watches only need to see events, so the manager forwards its output to a Sink,
        // which discards it.
        WatchManager fieldHandler = new WatchManager();
        fieldHandler.setUnderlyingReceiver(new Sink());
        fieldHandler.setPipelineConfiguration(constraintChecker.getPipelineConfiguration());

        // Loop through the fields (ie, xsd:field child of xsd:key, xsd:unique, or xsd:keyref)

        while (fields.hasNext()) {

            IdentityField field = fields.next();

            // Get the path expression for the <field/> element

            Selection fieldSelection = field.getSelection();

            // Add a watch to the selection for this field, that targets the relevant cell
            // in the currentRow array

            FieldWatch fieldWatch = new FieldWatch(this, fieldSelection, currentRow, column++);
            fieldWatch.setNamespaceResolver(namespaceResolver);
            fieldHandler.addWatch(fieldWatch);

        }

        return fieldHandler;
    }

    /**
     * Report that the watch is no longer active for matching the current node
     *
     * @param locationId identification of the location where the expression is defined, for diagnostics
     */

    public void deactivate(int locationId) throws ValidationException {
        // The row is checked as a non-target row, which is the key/unique/keyref side rather than
        // a referenced lookup. Afterwards the enclosing match's row, if any, becomes current
        // again.
        checkRow(currentRow, false, locationId);
        if (activationStack == null || activationStack.isEmpty()) {
            currentRow = null;
        } else {
            currentRow = activationStack.pop();
        }
    }

    /**
     * Close
     */

    public void close() throws ValidationException {
    }

    /**
     * Add a value for one of the columns of the current row
     *
     * @param currentRow     the current row
     * @param column         the column number to which the value relates, counting from zero
     * @param value          the value of that column (contained within the field element)
     * @param nillableElement true if the field selects an element node whose element declaration
     *                       is nillable (nillability is allowed for references but not for keys)
     * @throws net.sf.saxon.type.ValidationException
     */

    public void addFieldValue(Value[] currentRow, int column, Value value, boolean nillableElement, long locationId)
            throws ValidationException {
        // A cell that is already set means the field expression matched a second node inside the
        // same selected element. This is reported, and the later value still overwrites the
        // earlier one.
        if (currentRow[column] != null) {
            ValidationException ve =
                    new ValidationException("Identity constraint " + Err.wrap(identityConstraint.getName()) +
                      ": the " + identifyField(column) + " selects more than one node");
            int hostLang = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (hostLang == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLang == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
            reportValidationError(ve, locationId);
        }
        // Only xs:key rejects nillable field elements. The check happens per value, so it fires
        // only when such a field actually produces a value.
        if (nillableElement && identityConstraint instanceof Key) {
            ValidationException ve =
                    new ValidationException("The element declaration of a field in an xs:key constraint must not be nillable");
            int hostLang = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (hostLang == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLang == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.3");
            reportValidationError(ve, locationId);
        }
        currentRow[column] = value;
    }

    /**
     * Examples: a single column gives "field", column 0 gives "first field", column 3 gives "4th
     * field", column 25 gives "field 26".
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
            return (column + 1) + "th field";
        }
        return "field " + (column + 1);
    }

    /**
     * Check the values in a row
     *
     * @param currentRow the values for this row, one item per field
     * @param isTarget   True if the row is for a keyref, false for a key or unique constraint
     */

    protected void checkRow(Value[] currentRow, boolean isTarget, int locationId) throws ValidationException {

        // The key joins the per-column hash codes with no separator. For example, hash codes 12
        // and 3 and hash codes 1 and 23 both give "123", and the full comparison below keeps such
        // rows apart.
        StringBuffer hash = new StringBuffer(100);

        for (int i = 0; i < numberOfColumns; i++) {

            // A missing field ends the check, with no table entry added, for target rows, unique
            // rows and keyref rows. For a key it is reported and the loop continues.
            if (currentRow[i] == null) {
                if (isTarget) {
                    return;
                } else {
                    if (identityConstraint instanceof Unique) {
                        // absent values are ignored for unique constraints
                        return;
                    }
                    if (identityConstraint instanceof Key) {
                        // absent values are not permitted for key constraints
                        ValidationException ve =
                                new ValidationException("The " + identifyField(i) + " in constraint " +
                                        Err.wrap(identityConstraint.getName()) + " has no value");
                        int hostLang = constraintChecker.getPipelineConfiguration().getHostLanguage();
                        if (hostLang == Configuration.XSLT) {
                            ve.setErrorCode("XTTE1555");
                        } else if (hostLang == Configuration.XQUERY) {
                            ve.setErrorCode("XQDY0027");
                        }
                        ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                        reportValidationError(ve, locationId);
                    } else {
                        // a row with an absent value is not checked
                        return;
                    }
                }
            } else {
                // Hashing uses the schema comparable so that values equal under schema comparison
                // land in the same bucket.
                hash.append(currentRow[i].getSchemaComparable().hashCode());
            }
        }

        List<ValueEntry> existingValues = table.get(hash.toString());
        if (existingValues != null) {
            // several distinct rows may share the same hash entry, so compare each one

            boolean foundEqual = false;
            for (Iterator<ValueEntry> it = existingValues.iterator(); it.hasNext();) {
                ValueEntry entry = it.next();
                Value[] values = entry.values;
                boolean equal = true;
                for (int k = 0; k < currentRow.length; k++) {
                    try {
                        // A ClassCastException or NullPointerException means the values are not
                        // comparable, for example a missing value in a key row that was already
                        // reported. Such rows are treated as unequal rather than failing.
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
                    if (isTarget) {
                        // flags layout: the high 16 bits count target lookups of this row, and bit
                        // 0 marks that a non-target row supplied it. For example, 0x20001 means
                        // one non-target row plus two lookups.
                        int count = (entry.flags >> 16);
                        count++;
                        entry.flags = (count << 16) | (entry.flags & 0xffff);
                        // A second lookup is an error only once a keyref row has set bit 0.
                        if (count > 1 &&
                                (entry.flags & 1) != 0) {
                            ValidationException ve =
                                    new ValidationException("More than one referenced value found for keyRef " +
                                            Err.wrap(identityConstraint.getName()) + "\n    " +
                                            displayRow(currentRow));
                            int hostLang = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (hostLang == Configuration.XSLT) {
                                ve.setErrorCode("XTTE1555");
                            } else if (hostLang == Configuration.XQUERY) {
                                ve.setErrorCode("XQDY0027");
                            }
                            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(ve, locationId);
                        }
                        // A target row never adds an entry when it finds a match; it only bumps
                        // the count on each matching entry.
                        continue;
                    }
                    // For a keyref row, a match means an existing target row; setting bit 0 marks
                    // it as referenced. If more than one lookup was already counted, the reference
                    // is ambiguous.
                    if (identityConstraint instanceof KeyRef) {
                        entry.flags |= 1;
                        if ((entry.flags >> 16) > 1) {
                            ValidationException ve =
                                    new ValidationException("More than one referenced value found for keyRef " +
                                            Err.wrap(identityConstraint.getName()) + "\n    " +
                                            displayRow(currentRow));
                            int hostLang = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (hostLang == Configuration.XSLT) {
                                ve.setErrorCode("XTTE1555");
                            } else if (hostLang == Configuration.XQUERY) {
                                ve.setErrorCode("XQDY0027");
                            }
                            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(ve, locationId);
                        }
                        return;
                    }
                    // A duplicate for key or unique is reported against clause 4.1 for unique and
                    // 4.2.2 for key. Other equal entries in the bucket are still checked.
                    ValidationException ve =
                            new ValidationException("Non-unique value found for constraint " +
                                    identityConstraint.getName() + ": " +
                                    displayRow(currentRow));
                    int hostLang = constraintChecker.getPipelineConfiguration().getHostLanguage();
                    if (hostLang == Configuration.XSLT) {
                        ve.setErrorCode("XTTE1555");
                    } else if (hostLang == Configuration.XQUERY) {
                        ve.setErrorCode("XQDY0027");
                    }
                    ve.setConstraintReference(1, "cvc-identity-constraint",
                            identityConstraint instanceof Unique ? "4.1" : "4.2.2");
                    reportValidationError(ve, locationId);

                }

            }

            // Stored entries keep a reference to the row array itself, which stays unchanged after
            // deactivate because activate always allocates a new one.
            if (!foundEqual) {
                ValueEntry entry = new ValueEntry();
                entry.systemId = pipe.getLocationProvider().getSystemId(locationId);
                entry.lineNumber = pipe.getLocationProvider().getLineNumber(locationId);
                entry.values = currentRow;
                // A new target row in an existing bucket starts with a count of 1, like the
                // first entry of a new bucket, which starts at 1 << 16.
                entry.flags = (isTarget ? (1 << 16) : 1);
                existingValues.add(entry);
            }
        } else {
            existingValues = new ArrayList<ValueEntry>(10);
            ValueEntry entry = new ValueEntry();
            entry.systemId = pipe.getLocationProvider().getSystemId(locationId);
            entry.lineNumber = pipe.getLocationProvider().getLineNumber(locationId);
            entry.values = currentRow;
            entry.flags = (isTarget ? (1 << 16) : 1);   // target count in the high bits, bit 0 marks a non-target row
            existingValues.add(entry);
            table.put(hash.toString(), existingValues);
        }


    }

    /**
     * Display a row in diagnostic messages
     *
     * @param row the row to be displayed
     * @return the representation in the form of a parenthesised, comma-separated list of individual fields
     */

    protected String displayRow(Value[] row) {
        // Single-field rows are shown bare, and multi-field rows as a tuple, for example "(a,
        // ())", where "()" marks an absent value.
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

    /**
     * Inner class representing a row of fields, together with its location and the "flags"
     * recording how often the row was matched
     */

    static class ValueEntry {
        String systemId;
        int lineNumber;
        Value[] values;
        int flags;
    }

    /**
     * Report a validation error
     *
     * @param err        The validation exception containing details of the error
     * @param locationId identifies the location of the validator instruction (not necessarily the
     *                   location in the data) - but this is rarely used
     */

    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {
        SaxonLocator locator =
                ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        reportValidationError(err, locator);
    }

    protected void reportValidationError(ValidationException err, SourceLocator locator) throws ValidationException {
        int language = pipe.getHostLanguage();
        StructuredQName errorCode = null;

        // The error code is chosen from the host language, and the same code is stored on the
        // checker. The code set earlier on the exception itself is left as it is.
        if (language == Configuration.XSLT) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XTTE1555");
        } else if (language == Configuration.XQUERY) {
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XQDY0027");
        } else {   // XSD
            errorCode = new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", "XSD99999");
        }

        constraintChecker.setErrorCode(errorCode);
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        // The listener's fatalError may return normally, in which case this method does not throw.
        // If the listener throws, the exception is converted to a ValidationException, unwrapping
        // a wrapped one where possible.
        try {
            listener.fatalError(err);
            err.setHasBeenReported(true);
        } catch (TransformerException e) {
            err.setHasBeenReported(true);
            if (e instanceof ValidationException) {
                throw (ValidationException) e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException) e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
    }
}
