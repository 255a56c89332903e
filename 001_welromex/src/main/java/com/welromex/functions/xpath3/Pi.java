package com.welromex.functions.xpath3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements math:pi(), which returns the value of pi as an xs:double.
 */

public class Pi extends ExtensionFunctionDefinition {

    /**
     * Same math namespace as the trigonometric functions; the name takes no arguments, as the min
     * and max counts below require.
     */
    private final static StructuredQName qName =
            new StructuredQName("math", TrigonometricFn.MATH, "pi");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 0;
    }

    public int getMaximumNumberOfArguments() {
        return 0;
    }

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[0];
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_DOUBLE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
                // A new singleton on every call holding the nearest double to pi,
                // 3.141592653589793.
                return SingletonIterator.makeIterator(new DoubleValue(Math.PI));
            }
        };
    }
}
