package com.welromex.functions.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.welromex.functions.hof.AbstractFunctionItem;
import com.welromex.functions.hof.FunctionType;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * A map: an immutable set of entries, each associating an atomic key with a value (any sequence).
 * Two keys are the same if they are equal under the eq operator, strings being compared by
 * codepoints. A map is also a function of arity one, which returns the value for the key given
 * as its argument. The map functions (map:new, map:get, map:put, map:keys) create and read maps.
 */

public class MapItem extends AbstractFunctionItem {

    /**
     * The namespace of the map functions
     */

    public final static String NAMESPACE = "http://www.w3.org/2005/xpath-functions/map";

    /**
     * All maps share this one type: arity one, a single atomic argument and any result.
     */
    private final static FunctionItemType TYPE =
            new FunctionType(new SequenceType[]{SequenceType.SINGLE_ATOMIC}, SequenceType.ANY_SEQUENCE);

    // maps the comparison key of each entry's key to the entry, in order of insertion
    private LinkedHashMap<Object, Entry> entries = new LinkedHashMap<Object, Entry>();

    /**
     * The map is indexed by comparison key, so the supplied key is kept in the entry; keys()
     * returns these keys.
     */
    private static class Entry {
        AtomicValue key;
        ValueRepresentation value;

        Entry(AtomicValue key, ValueRepresentation value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Create an empty map
     */

    public MapItem() {
    }

    /**
     * Get the map supplied as an argument of a map function
     * @param arg the argument, which must be a single map
     * @param function the name of the function, for the error message
     * @return the map
     * @throws XPathException (XPTY0004) if the argument is not a map
     */

    static MapItem getMap(SequenceIterator arg, String function) throws XPathException {
        // An empty argument gives null here, which fails the instanceof test and so also raises
        // XPTY0004.
        Item item = arg.next();
        if (!(item instanceof MapItem)) {
            throw new XPathException("The map argument of " + function + " is not a map", "XPTY0004");
        }
        return (MapItem)item;
    }

    private static Object comparisonKey(AtomicValue key, XPathContext context) throws XPathException {
        // Two keys share an entry when their comparison keys are equal. Strings compare by Unicode
        // codepoint whatever the default collation.
        return key.getXPathComparable(false, CodepointCollator.getInstance(), context);
    }

    /**
     * Add all the entries of another map to this one, replacing entries with the same key.
     * Used only while a new map is being built, before it is returned.
     * @param other the map whose entries are added
     */

    void addAll(MapItem other) {
        // A key already present keeps its place in the order, but its entry, key and value alike,
        // is taken from the other map.
        entries.putAll(other.entries);
    }

    /**
     * Make a new map that holds the entries of this map plus one entry, which replaces any
     * existing entry with the same key. This map is unchanged.
     * @param key the key
     * @param value the value
     * @param context the dynamic context
     * @return the new map
     * @throws XPathException if the key cannot be compared
     */

    public MapItem put(AtomicValue key, ValueRepresentation value, XPathContext context) throws XPathException {
        MapItem result = new MapItem();
        // Every entry is copied into the new map, so each put costs time in proportion to the size
        // of the map.
        result.entries.putAll(entries);
        Object k = comparisonKey(key, context);
        // Replacing an existing key keeps that key's first-added position but stores the newly
        // supplied key and value.
        result.entries.put(k, new Entry(key, value));
        return result;
    }

    /**
     * Get the value held for a key
     * @param key the key
     * @param context the dynamic context
     * @return the value, or the empty sequence if there is no entry for the key
     * @throws XPathException if the key cannot be compared
     */

    public ValueRepresentation get(AtomicValue key, XPathContext context) throws XPathException {
        Entry e = entries.get(comparisonKey(key, context));
        return (e == null ? EmptySequence.getInstance() : e.value);
    }

    /**
     * Get the keys of the map
     * @return an iterator over the keys, in the order in which they were first added
     */

    public SequenceIterator keys() {
        List<Item> keys = new ArrayList<Item>(entries.size());
        for (Entry e : entries.values()) {
            keys.add(e.key);
        }
        return new ListIterator(keys);
    }

    public int getArity() {
        return 1;
    }

    /**
     * A map is an anonymous function
     * @return null
     */

    public StructuredQName getFunctionName() {
        return null;
    }

    public FunctionItemType getFunctionItemType() {
        return TYPE;
    }

    /**
     * Invoke the map as a function: return the value for the key given as the argument
     */

    public SequenceIterator invoke(SequenceIterator[] args, XPathContext context) throws XPathException {
        // The argument is atomized, so a node argument is looked up by its typed value.
        SequenceIterator atoms = Atomizer.getAtomizingIterator(args[0]);
        AtomicValue key = (AtomicValue)atoms.next();
        // An empty argument, or one that atomizes to two or more values, is rejected with
        // XPTY0004.
        if (key == null || atoms.next() != null) {
            throw new XPathException("The argument of a map must be a single atomic value", "XPTY0004");
        }
        return Value.asIterator(get(key, context));
    }
}
