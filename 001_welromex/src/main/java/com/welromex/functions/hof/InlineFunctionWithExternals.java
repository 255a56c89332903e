package com.welromex.functions.hof;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Value;

/**
 * A function item whose body also reads variables from the scope where it was created; their
 * values are fetched afresh on every call, not captured once.
 */
public class InlineFunctionWithExternals extends UserFunctionItem {

    private IntHashMap<Binding> copiedVariables = new IntHashMap<Binding>(4);
        // map from slot numbers in the new stack frame to bindings in the context where the function is created

    public InlineFunctionWithExternals(UserFunctionCall target) {
        super(target);
    }

    public void addExternalVariableMapping(Binding oldSlot, int newSlot) {
        copiedVariables.put(newSlot, oldSlot);
    }

    /**
     * Invoke the function with supplied arguments.
      * @param args The actual values of the arguments. The caller is responsible for ensuring that
     *             these are of the correct type, using a function conversion rule if necessary.
     * @param context The caller's dynamic context
     * @return the result of invoking the function
     */

    public SequenceIterator invoke(SequenceIterator[] args, XPathContext context) throws XPathException {
        XPathContextMajor newContext = context.newCleanContext();
        newContext.setOrigin(target);
        newContext.setCaller(context);
        int frameSize = args.length;
        IntIterator slots = copiedVariables.keyIterator();
        while (slots.hasNext()) {
            frameSize = Math.max(frameSize, slots.next() + 1);
        }
        newContext.openStackFrame(frameSize);
        for (int i=0; i<args.length; i++) {
            newContext.setLocalVariable(i, SequenceExtent.makeSequenceExtent(args[i]));
        }
        // External variables go into slots after the arguments; slots are assigned by
        // addExternalVariableMapping and must lie within the frame opened above.
        IntIterator keys = copiedVariables.keyIterator();
        while (keys.hasNext()) {
            int newSlot = keys.next();
            Binding oldSlot = (Binding)copiedVariables.get(newSlot);
            // Evaluated against the caller's context, so each binding must still be resolvable
            // from any context the item is invoked in.
            newContext.setLocalVariable(newSlot, oldSlot.evaluateVariable(context));
        }
        // The result is fully materialised so it does not depend on the new context once this
        // method returns.
        return Value.asIterator(SequenceExtent.makeSequenceExtent(target.iterate(newContext)));
    }}
