package com.welromex.functions.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:put($map, $key, $value), which returns a new map holding the entries of the
 * supplied map plus an entry for the key, replacing any entry the map had for that key.
 * The supplied map is unchanged.
 */

public class MapPut extends ExtensionFunctionDefinition {

    private final static StructuredQName qName = new StructuredQName("map", MapItem.NAMESPACE, "put");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 3;
    }

    public int getMaximumNumberOfArguments() {
        return 3;
    }

    public SequenceType[] getArgumentTypes() {
        // The map argument is checked as a map only at run time, by getMap; the value may be any
        // sequence, including the empty one.
        return new SequenceType[]{AnyFunctionType.SINGLE_FUNCTION, SequenceType.SINGLE_ATOMIC, SequenceType.ANY_SEQUENCE};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return AnyFunctionType.SINGLE_FUNCTION;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
                MapItem map = MapItem.getMap(arguments[0], "map:put");
                // The declared type guarantees a single atomic key, so one next() reads it.
                AtomicValue key = (AtomicValue)arguments[1].next();
                // A new map is returned, so every other reference to the supplied map still sees
                // its old entries.
                return SingletonIterator.makeIterator(
                        map.put(key, SequenceExtent.makeSequenceExtent(arguments[2]), context));
            }
        };
    }
}
