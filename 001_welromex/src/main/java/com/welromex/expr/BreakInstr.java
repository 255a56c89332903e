package com.welromex.expr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.EmptySequenceTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A saxon:break instruction: ends the iteration of the innermost saxon:iterate. The break is
 * signalled as a tail call to the saxon:break function, requested on the major context in which
 * the body of the iteration is evaluated; the iteration stops when it finds that tail call
 * (see {@link IterateInstr} and the streaming IterateWatch)
 */

public class BreakInstr extends Instruction {

    /**
     * The name of the function whose tail call signals a break
     */
    public static final StructuredQName SAXON_BREAK =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "break");

    /**
     * A single shared function object with no body; only its name is ever tested, by isBreak.
     */
    private static final UserFunction BREAK_FUNCTION = new UserFunction();

    /**
     * The break carries no values, so one empty argument array serves every request.
     */
    private static final ValueRepresentation[] NO_ARGUMENTS = new ValueRepresentation[0];

    static {
        // The name is set when the class loads, before any instance can request the tail call, and
        // isBreak depends on it.
        BREAK_FUNCTION.setFunctionName(SAXON_BREAK);
    }

    public BreakInstr() {
    }

    /**
     * Test whether a tail call requested on a context is the one that signals a break
     * @param fn the tail call function of a context, or null
     * @return true if it is the saxon:break function
     */
    public static boolean isBreak(UserFunction fn) {
        // The test is by name, not identity, so any tail call to a function named saxon:break ends
        // the iteration.
        return fn != null && fn.getFunctionName().equals(SAXON_BREAK);
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return EmptySequenceTest.getInstance();
    }

    public int computeCardinality() {
        return StaticProperty.EMPTY;
    }

    /**
     * The instruction has an effect on the iteration that contains it, so it must not be removed
     * or moved by the optimizer although it returns nothing
     */
    public int computeSpecialProperties() {
        return super.computeSpecialProperties() | StaticProperty.HAS_SIDE_EFFECTS;
    }

    public Expression copy() {
        BreakInstr b = new BreakInstr();
        ExpressionTool.copyLocationInfo(this, b);
        return b;
    }

    /**
     * Request the tail call to the saxon:break function on the nearest major context: the one
     * in which the containing saxon:iterate evaluates its body
     */
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        XPathContext c = context;
        // A tail call can only be requested on a major context, so the request goes to the first
        // major context up the caller chain.
        while (!(c instanceof XPathContextMajor)) {
            c = c.getCaller();
        }
        ((XPathContextMajor) c).requestTailCall(BREAK_FUNCTION, NO_ARGUMENTS);
        // No tail call is returned; the break is detected only through the request left on the
        // major context.
        return null;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("saxonBreak");
        out.endElement();
    }
}
