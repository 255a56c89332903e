package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:eval() function, which evaluates an expression prepared by
 * saxon:expression(), binding any further arguments to $p1 to $p9.
 */

public class Eval extends Evaluate {

    /**
     * The configuration is needed to build the external object type of the first argument.
     */
    Configuration config;

    /**
     * Construct the function definition
     * @param config the configuration
     */

    public Eval(Configuration config) {
        this.config = config;
    }

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "eval");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the types of the arguments: the prepared expression, then the values of $p1 to $p9.
     * @return the types of the arguments
     */

    public SequenceType[] getArgumentTypes() {
        // The config supplied to the constructor is needed here, which is why this definition
        // takes it.
        ItemType preparedExpressionType = new ExternalObjectType(PreparedExpression.class, config);
        return new SequenceType[] {
                SequenceType.makeSequenceType(preparedExpressionType, StaticProperty.EXACTLY_ONE),
                SequenceType.ANY_SEQUENCE
        };
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new EvalCall();
    }

    /**
     * Implementation of the call on saxon:eval()
     */

    private static class EvalCall extends EvaluateCall {

        public SequenceIterator call(SequenceIterator[] arguments,
                                     XPathContext context) throws XPathException {

            // As in saxon:evaluate, the expression sees none of the caller's local variables.
            XPathContextMajor cleanContext = context.newCleanContext();
            // The declared type of exactly one prepared expression makes this cast and next() hold
            // at runtime.
            PreparedExpression pexpr = (PreparedExpression)((ObjectValue)arguments[0].next()).getObject();
            cleanContext.setOrigin(details);

            // The frame must be opened before the variables are set, because setLocalVariable
            // writes into this frame.
            cleanContext.openStackFrame(pexpr.stackFrameMap);
            for (int i = 1; i < arguments.length; i++) {
                // Argument i binds to variable i - 1, so argument 1 fills the slot of $p1 and
                // argument 9 fills $p9.
                int slot = pexpr.variables[i - 1].getLocalSlotNumber();
                // Each argument is read fully into an extent, because an iterator can be read only
                // once while a variable may be read many times.
                cleanContext.setLocalVariable(slot, SequenceExtent.makeSequenceExtent(arguments[i]));
            }
            // The caller's focus is kept, so the context item inside the evaluated expression is
            // the caller's.
            cleanContext.setCurrentIterator(context.getCurrentIterator());

            return pexpr.expression.iterate(cleanContext);
        }
    }
}
