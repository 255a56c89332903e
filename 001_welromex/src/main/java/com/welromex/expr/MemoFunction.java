package com.welromex.expr;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A user-defined function declared as a memo function: the result of each call is kept, and a
 * later call with the same arguments in the same transformation or query run returns the kept
 * result without evaluating the body again.
 */
public class MemoFunction extends UserFunction {

    public MemoFunction() {
    }

    /**
     * Test whether this is a memo function
     *
     * @return true
     */

    public boolean isMemoFunction() {
        return true;
    }

    /**
     * Call the function, returning a kept result if the function has already been called with the
     * same arguments.
     */

    public ValueRepresentation call(ValueRepresentation[] actualArgs, XPathContextMajor context) throws XPathException {
        // the arguments are read in full: both the key and the body need their values
        for (int i = 0; i < actualArgs.length; i++) {
            actualArgs[i] = SequenceExtent.makeSequenceExtent(Value.asIterator(actualArgs[i]));
        }
        String key = getCombinedKey(actualArgs);
        Controller controller = context.getController();
        Map<String, ValueRepresentation> cache =
                (Map<String, ValueRepresentation>)controller.getUserData(this, "memo-function-cache");
        if (cache == null) {
            cache = new HashMap<String, ValueRepresentation>(32);
            controller.setUserData(this, "memo-function-cache", cache);
        } else {
            ValueRepresentation value = cache.get(key);
            if (value != null) {
                return value;
            }
        }
        ValueRepresentation value = SequenceExtent.makeSequenceExtent(
                Value.asIterator(super.call(actualArgs, context)));
        cache.put(key, value);
        return value;
    }

    /**
     * Make a key from the argument values: nodes are identified by identity, atomic values by type
     * and value.
     */

    private static String getCombinedKey(ValueRepresentation[] params) throws XPathException {
        FastStringBuffer sb = new FastStringBuffer(120);
        for (ValueRepresentation param : params) {
            SequenceIterator iter = Value.asIterator(param);
            while (true) {
                Item item = iter.next();
                if (item == null) {
                    break;
                }
                if (item instanceof NodeInfo) {
                    ((NodeInfo)item).generateId(sb);
                } else if (item instanceof AtomicValue) {
                    sb.append(((AtomicValue)item).getTypeLabel().toString());
                    sb.append('/');
                    sb.append(((AtomicValue)item).getStringValueCS());
                } else {
                    // a function item: identified by identity
                    sb.append("f" + System.identityHashCode(item));
                }
                sb.append('\u0001');
            }
            sb.append('\u0002');
        }
        return sb.toString();
    }
}
