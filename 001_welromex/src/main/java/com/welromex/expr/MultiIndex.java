package com.welromex.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.ComparisonKey;
import net.sf.saxon.expr.sort.IntArraySet;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.expr.sort.IntSet;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * This class defines an index to find items in a sequence using a mapping based on typed values.
 */

public class MultiIndex {

    /**
     * The underlying sequence that is being indexed
     */

    private Value indexedValue;

    /**
     * The list of ValueIndexes in existence
     */

    private java.util.List<ValueIndex> indexList = new ArrayList<ValueIndex>(4);

    /**
     * Create a MultiIndex over a sequence
     * @param indexedValue the value that is indexed
     */

    public MultiIndex(Value indexedValue) {
        this.indexedValue = indexedValue;
    }

    /**
     * Construct an index
     * @param use - the expression used to define index key values for each item
     * @param untypedType - the atomic type to which untypedAtomic values are to be converted,
     * typically string or double
     * @param tester - a check used to verify that the types being compared are compatible
     * @param context - the dynamic context to be used for evaluating the index key expressions
     * @param comparer - a comparer that can be used to get comparison keys used as the HashMap keys
     * @return the constructed ValueIndex
     */

    private ValueIndex buildIndex(
            SequenceIterable use,
            final BuiltInAtomicType untypedType,
            PrimitiveTypeTester tester,
            XPathContext context, AtomicComparer comparer)
    throws XPathException {

        // Create a data structure to save the index

        HashMap<ComparisonKey, IntArraySet> index = new HashMap<ComparisonKey, IntArraySet>(100);
        // The ValueIndex shares this map, so every key added below is visible through vi. Its
        // typesPresent is replaced once the build completes and the full set of types is known.
        final ValueIndex vi = new ValueIndex(untypedType, index);
        IntHashSet typesPresent = new IntHashSet(4);

        // Iterate over the Value to be indexed

        SequenceIterator iter = indexedValue.iterate();
        // The key expression runs with iter as its current iterator, so each item in turn is the
        // context item when its keys are computed.
        XPathContext innerContext = context.newContext();
        innerContext.setCurrentIterator(iter);
        // Zero-based position in the indexed sequence. This is the number stored in the index and
        // later passed back to itemAt.
        int pos = 0;

        // For each item in the sequence

        while (true) {

            // Get the next item in the sequence

            Item item = iter.next();
            if (item == null) {
                break;
            }

            // Get all the values for this item

            SequenceIterator vals = use.iterate(innerContext);
            // One item may yield zero, one or several keys. Each key maps back to the same pos,
            // and an item that yields no keys never appears in the index.
            while (true) {

                // Get the next atomic value produced by this item

                AtomicValue val = (AtomicValue) vals.next();
                if (val == null) {
                    break;
                }

                // Untyped keys are converted to untypedType before hashing. A failed conversion
                // raises FORG0001 and abandons the build, so no index is added to indexList.
                AtomicValue converted = val;
                if (val instanceof UntypedAtomicValue) {
                    ConversionResult result = val.convert(untypedType, true, context.getConfiguration().getConversionRules());
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + untypedType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException conversionError = new XPathException(msg);
                        conversionError.setErrorCode("FORG0001");
                        conversionError.setXPathContext(context);
                        throw conversionError;
                    }
                    converted = (AtomicValue)result;
                }
                // The tester runs only the first time each primitive type fingerprint is seen. A
                // type error it throws also abandons the build.
                boolean added = typesPresent.add(converted.getPrimitiveType().getFingerprint());
                if (added) {
                    tester.test(val.getPrimitiveType());
                }

                // Add the key information to the Map that we are building.
                // We index the value's comparison key.

                ComparisonKey x = comparer.getComparisonKey(converted);
                // Items whose keys have equal comparison keys share a single set of positions.
                IntArraySet list = index.get(x);
                if (list == null) {
                    list = new IntArraySet();
                    index.put(x, list);
                }
                list.add(pos);
            }
            // pos advances once per item, not once per key.
            pos++;

        }

        // index has now been successfully built.
        vi.typesPresent = new IntArraySet(typesPresent);
        return vi;
    }

    /**
     * Throws XPathException when a type found in the indexed sequence cannot be compared with the
     * search value.
     */
    private static interface PrimitiveTypeTester {
        public void test(BuiltInAtomicType type) throws XPathException;
    }

    /**
     * One index per untypedType. findItems builds it on first need and keeps it in indexList, so
     * later searches that need the same untypedType reuse it.
     */
    private static class ValueIndex {
        /**
         * The type to which untypedAtomic values are converted, typically double or string
         */
        public BuiltInAtomicType untypedType;

        /**
         * The other datatypes present in the indexed sequence
         */
        public IntSet typesPresent;

        /**
         * Additional types for which the compatibility test has been performed against typesPresent
         */

        public IntSet typesChecked;

        /**
         * The index map, which allows identification of all items in the sequence (as
         * represented by a set of integer positions)
         */

        public HashMap<ComparisonKey, IntArraySet> index;

        /**
         * typesPresent starts empty and is filled only when buildIndex finishes without error.
         */
        public ValueIndex(BuiltInAtomicType untypedType, HashMap<ComparisonKey, IntArraySet> index) {
            this.untypedType = untypedType;
            this.typesPresent = new IntArraySet();
            this.typesChecked = new IntHashSet();
            this.index = index;
        }
    }

    /**
     * Find an index that has been built for untypedAtomic values converted to the given type.
     *
     * @param soughtType - the type to which untypedAtomic values are to be converted
     * @return the matching ValueIndex, if one is found; otherwise null.
     */

    private ValueIndex findIndex(BuiltInAtomicType soughtType) {
        // We search the index list backwards (last has highest priority)
        for (int i = indexList.size()-1; i>=0; i--) {
            // The list is searched from the end, so the most recently added index for a type wins.
            ValueIndex vi = indexList.get(i);
            if (vi.untypedType.equals(soughtType)) {
                return vi;
            }
        }
        return null;
    }

    /**
     * Get an iterator over all the items that are equal to one of a given set of values.
     *
     * @param use           the key expression used to calculate index keys
     * @param values        the sequence of target values
     * @param convertUntypedToOther true if untypedAtomic values are to be converted to the type of the other operand
     * @param firstOnly     true if it is sufficient to return the first matching item
     * @param comparer      comparer used to compare search keys for equality
     * @param context       the dynamic evaluation context
     * @return an iterator over the selected items, in the order of the indexed sequence
     */

    public SequenceIterator findItems(
            SequenceIterable use,
            SequenceIterator values, 
            final boolean convertUntypedToOther, 
            boolean firstOnly,
            AtomicComparer comparer,
            XPathContext context)
    throws XPathException {

        // Stays null until a lookup finds at least one match.
        IntArraySet selectedItems = null;

        while (true) {
            AtomicValue value = (AtomicValue) values.next();
            if (value == null) {
                break;
            }

            // prim chooses the index and the type that untyped keys are converted to. With
            // convertUntypedToOther it is the search value's own primitive type, with every numeric
            // type widened to double, as a general comparison converts untyped values compared
            // with numbers. Otherwise untyped keys become strings.
            BuiltInAtomicType prim;
            if (convertUntypedToOther) {
                prim = value.getPrimitiveType();
                if (prim.isPrimitiveNumeric()) {
                    prim = BuiltInAtomicType.DOUBLE;
                }
            } else {
                prim = BuiltInAtomicType.STRING;
            }

            // soughtType keeps the unwidened type and is the one used in the compatibility checks.
            final BuiltInAtomicType soughtType = value.getPrimitiveType();

            // See if the index already exists

            ValueIndex vi = findIndex(prim);
            if (vi == null) {
                // The tester captures the soughtType of the value that triggered the build. It is
                // applied to each type present in the sequence.
                PrimitiveTypeTester tester;
                if (convertUntypedToOther) {
                    tester = new PrimitiveTypeTester() {
                        public void test(BuiltInAtomicType type) throws XPathException {
                            // For general comparison, an untyped value on either side skips the
                            // check.
                            if (!(type == BuiltInAtomicType.UNTYPED_ATOMIC || soughtType == BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                if (!Type.isComparable(type, soughtType, false)) {
                                    String message = "General comparison: cannot compare " +
                                            type + " to " + soughtType;
                                    XPathException err = new XPathException(message);
                                    err.setErrorCode("XPTY0004");
                                    err.setIsTypeError(true);
                                    throw err;
                                }
                            }
                        }
                    };
                } else {
                    // For value comparison, untyped is treated as string on both sides before the
                    // comparability check.
                    tester = new PrimitiveTypeTester() {
                        public void test(BuiltInAtomicType type) throws XPathException {
                            BuiltInAtomicType actualType = type;
                            if (actualType == BuiltInAtomicType.UNTYPED_ATOMIC) {
                                actualType = BuiltInAtomicType.STRING;
                            }
                            BuiltInAtomicType sought = soughtType;
                            if (sought == BuiltInAtomicType.UNTYPED_ATOMIC) {
                                sought = BuiltInAtomicType.STRING;
                            }
                            if (!Type.isComparable(actualType, sought, false)) {
                                String message = "Value comparison: cannot compare " +
                                        type + " to " + soughtType;
                                XPathException err = new XPathException(message);
                                err.setErrorCode("XPTY0004");
                                err.setIsTypeError(true);
                                throw err;
                            }
                        }
                    };
                }
                vi = buildIndex(use, prim, tester, context, comparer);
                indexList.add(vi);
            } else {
                // we found a suitable index, but we still need to check type compatibility, because
                // we don't always do it for untyped atomic values
                if (soughtType != BuiltInAtomicType.UNTYPED_ATOMIC && !vi.typesChecked.contains(soughtType.getFingerprint())) {
                    // typesChecked records the search types already cleared against this index, so
                    // repeated searches skip this loop. Untyped search values are not checked
                    // here; they are converted below, where a failed conversion raises FORG0001.
                    IntIterator typeIter = vi.typesPresent.iterator();
                    while (typeIter.hasNext()) {
                        int type = typeIter.next();
                        BuiltInAtomicType indexedType = (BuiltInAtomicType)BuiltInType.getSchemaType(type);
                        if (!Type.isComparable(soughtType, indexedType, false)) {
                            String message = "Cannot compare " + indexedType + " to " + soughtType;
                            XPathException err = new XPathException(message);
                            err.setErrorCode("XPTY0004");
                            err.setIsTypeError(true);
                            throw err;
                        }
                    }
                    vi.typesChecked.add(soughtType.getFingerprint());
                }

            }

            // Next handle the case where the search value is an untyped atomic value: convert it
            // to each of the types present in the index, and look up each converted value.

            if (prim.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                // For example, if typesPresent holds double and string, an untyped search value
                // "1" is looked up both as the double 1 and as the string "1", and the hits are
                // merged.
                IntIterator typeIter = vi.typesPresent.iterator();
                while (typeIter.hasNext()) {
                    int type = typeIter.next();
                    BuiltInAtomicType requiredType = (BuiltInAtomicType)BuiltInType.getSchemaType(type);
                    if (requiredType.isPrimitiveNumeric()) {
                        requiredType = BuiltInAtomicType.DOUBLE;
                    }
                    ConversionResult result = value.convert(requiredType, true, context.getConfiguration().getConversionRules());
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + requiredType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException conversionError = new XPathException(msg);
                        conversionError.setErrorCode("FORG0001");
                        conversionError.setXPathContext(context);
                        throw conversionError;
                    }
                    AtomicValue conv = (AtomicValue) result;
                    IntArraySet list = vi.index.get(comparer.getComparisonKey(conv));
                    if (list != null) {
                        if (selectedItems == null) {
                            selectedItems = new IntArraySet(list);
                        } else {
                            selectedItems = selectedItems.union(list);
                        }
                    }
                }
            } else {
                // An atomic value
                IntArraySet list = vi.index.get(comparer.getComparisonKey(value));
                if (list != null) {
                    if (selectedItems == null) {
                        selectedItems = new IntArraySet(list);
                    } else {
                        selectedItems = selectedItems.union(list);
                    }
                }
            }

            // With firstOnly, this returns as soon as any search value has matched, without
            // reading the remaining values.
            if (firstOnly && (selectedItems != null && !selectedItems.isEmpty())) {
                return SingletonIterator.makeIterator(indexedValue.itemAt(selectedItems.getFirst()));
            }

        }


        // Null means no search value matched, or values was empty.
        if (selectedItems == null) {
            return EmptyIterator.getInstance();
        }

        int size = selectedItems.size();
        if (size == 0) {
            return EmptyIterator.getInstance();
        } else if (size == 1) {
            // A single match is returned without building a SelectedItemsIterator.
            return SingletonIterator.makeIterator(indexedValue.itemAt(selectedItems.getFirst()));
        } else {
            return new SelectedItemsIterator(selectedItems);
        }
    }

    /**
     * Inner class implementing an iterator over the selected subset of items in the base sequence
     */

    private class SelectedItemsIterator implements SequenceIterator, LastPositionFinder, LookaheadIterator {

        IntSet selection;
        IntIterator iter;
        /**
         * position counts the items returned so far. current holds the last position read, and is
         * 0 before the first next().
         */
        int position = 0;
        int current = 0;

        public SelectedItemsIterator(IntSet selection) {
            this.selection = selection;
            this.iter = selection.iterator();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Item next() throws XPathException {
            if (iter.hasNext()) {
                position++;
                current = iter.next();
                return indexedValue.itemAt(current);
            } else {
                return null;
            }
        }

        /**
         * Reads the item again by position. A failure here is turned into an AssertionError
         * because next() already read the same position.
         */
        public Item current() {
            try {
                return indexedValue.itemAt(current);
            } catch (XPathException err) {
                throw new AssertionError("Rereading an item failed");
            }
        }

        public int position() {
            return position;
        }

        public void close() {
        }

        /**
         * Starts again from the beginning of the same selection.
         */
        public SequenceIterator getAnother() throws XPathException {
            return new SelectedItemsIterator(selection);
        }

        /**
         * Each selected position yields exactly one item, so the last position equals the
         * selection size.
         */
        public int getLastPosition() throws XPathException {
            return selection.size();
        }

        public int getProperties() {
            return LAST_POSITION_FINDER | LOOKAHEAD;
        }
    }


}
