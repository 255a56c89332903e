package com.welromex.functions.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:keys($map), which returns the keys of the entries in the map, in the order
 * in which they were first added.
 */

public class MapKeys extends ExtensionFunctionDefinition {

    private final static StructuredQName qName = new StructuredQName("map", MapItem.NAMESPACE, "keys");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    public int getMaximumNumberOfArguments() {
        return 1;
    }

    public SequenceType[] getArgumentTypes() {
        // The argument is declared only as a function; getMap rejects anything that is not a map
        // with XPTY0004.
        return new SequenceType[]{AnyFunctionType.SINGLE_FUNCTION};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // Zero or more atomic values; an empty map gives the empty sequence.
        return SequenceType.ATOMIC_SEQUENCE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
                // Keys come back in the order they were first added, not the order of their latest
                // replacement.
                return MapItem.getMap(arguments[0], "map:keys").keys();
            }
        };
    }
}
