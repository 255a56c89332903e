package com.welromex.functions.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * Implements map:get($map, $key), which returns the value held in the map for the key, or an
 * empty sequence if the map has no entry for the key.
 */

public class MapGet extends ExtensionFunctionDefinition {

    private final static StructuredQName qName = new StructuredQName("map", MapItem.NAMESPACE, "get");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 2;
    }

    public int getMaximumNumberOfArguments() {
        return 2;
    }

    public SequenceType[] getArgumentTypes() {
        // The first argument is declared only as a single function. getMap checks at run time that
        // it is a map and raises XPTY0004 if not.
        return new SequenceType[]{AnyFunctionType.SINGLE_FUNCTION, SequenceType.SINGLE_ATOMIC};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
                MapItem map = MapItem.getMap(arguments[0], "map:get");
                // The declared type guarantees a single atomic value, so one next() reads the
                // whole key.
                AtomicValue key = (AtomicValue)arguments[1].next();
                // A key with no entry yields the empty sequence, not an error.
                return Value.asIterator(map.get(key, context));
            }
        };
    }
}
