package com.welromex.functions.xpath3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements the one-argument functions of the math namespace: math:sin, math:cos, math:tan,
 * math:asin, math:acos, math:atan and math:sqrt. Each takes an xs:double? and returns an
 * xs:double?, the empty sequence giving the empty sequence.
 */

public abstract class TrigonometricFn extends ExtensionFunctionDefinition {

    /**
     * The namespace of the math functions
     */

    public final static String MATH = "http://www.w3.org/2005/xpath-functions/math";

    /**
     * One name per subclass, all in the math namespace, built from the local name passed by the
     * subclass.
     */
    private final StructuredQName qName;

    protected TrigonometricFn(String localName) {
        qName = new StructuredQName("math", MATH, localName);
    }

    /**
     * Apply the function to a double
     * @param input the argument
     * @return the result
     */

    protected abstract double compute(double input);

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
        return new SequenceType[]{SequenceType.OPTIONAL_DOUBLE};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.OPTIONAL_DOUBLE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
                // The argument is xs:double?, so at most one item is read; an empty argument
                // returns empty rather than NaN.
                NumericValue arg = (NumericValue)arguments[0].next();
                if (arg == null) {
                    return EmptyIterator.getInstance();
                }
                // Out-of-domain input follows java.lang.Math: asin(2) and sqrt(-1) give NaN, and
                // NaN in gives NaN out.
                return SingletonIterator.makeIterator(new DoubleValue(compute(arg.getDoubleValue())));
            }
        };
    }

    /**
     * Each subclass supplies only its local name and the matching java.lang.Math method.
     */
    public static class SinFn extends TrigonometricFn {
        public SinFn() {
            super("sin");
        }
        protected double compute(double input) {
            return Math.sin(input);
        }
    }

    public static class CosFn extends TrigonometricFn {
        public CosFn() {
            super("cos");
        }
        protected double compute(double input) {
            return Math.cos(input);
        }
    }

    public static class TanFn extends TrigonometricFn {
        public TanFn() {
            super("tan");
        }
        protected double compute(double input) {
            return Math.tan(input);
        }
    }

    public static class AsinFn extends TrigonometricFn {
        public AsinFn() {
            super("asin");
        }
        protected double compute(double input) {
            return Math.asin(input);
        }
    }

    public static class AcosFn extends TrigonometricFn {
        public AcosFn() {
            super("acos");
        }
        protected double compute(double input) {
            return Math.acos(input);
        }
    }

    public static class AtanFn extends TrigonometricFn {
        public AtanFn() {
            super("atan");
        }
        protected double compute(double input) {
            return Math.atan(input);
        }
    }

    /**
     * Grouped with the trigonometric functions because it shares the xs:double? signature;
     * sqrt(-0.0) gives -0.0.
     */
    public static class SqrtFn extends TrigonometricFn {
        public SqrtFn() {
            super("sqrt");
        }
        protected double compute(double input) {
            return Math.sqrt(input);
        }
    }
}
