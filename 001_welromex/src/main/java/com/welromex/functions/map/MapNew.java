package com.welromex.functions.map;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:new(), which returns an empty map, and map:new($maps), which returns a map
 * holding the entries of all the supplied maps; where two maps hold the same key, the entry
 * of the later map is kept.
 */

public class MapNew extends ExtensionFunctionDefinition {

    private final static StructuredQName qName = new StructuredQName("map", MapItem.NAMESPACE, "new");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 0;
    }

    public int getMaximumNumberOfArguments() {
        return 1;
    }

    public SequenceType[] getArgumentTypes() {
        // This one type applies to the single optional argument: zero or more function items.
        return new SequenceType[]{
                SequenceType.makeSequenceType(AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE)};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return AnyFunctionType.SINGLE_FUNCTION;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
                MapItem result = new MapItem();
                // With no argument the result is an empty map. An empty sequence argument also
                // gives one, since the loop ends at once.
                if (arguments.length > 0) {
                    while (true) {
                        if (arguments[0].next() == null) {
                            break;
                        }
                        // One non-map item fails the whole call with XPTY0004, even after earlier
                        // maps have been merged.
                        if (!(arguments[0].current() instanceof MapItem)) {
                            throw new XPathException("An item supplied to map:new is not a map", "XPTY0004");
                        }
                        // Later maps win. If maps A and B both hold key k, map:new((A, B)) gives
                        // B's value for k, while k keeps the position it had in A.
                        result.addAll((MapItem)arguments[0].current());
                    }
                }
                return SingletonIterator.makeIterator(result);
            }
        };
    }
}
