/*
 * Checks a streamed sequence against the cardinality required by a CardinalityChecker expression,
 * throwing a type error as soon as the rule is broken, and forwards each item unchanged. Too many
 * items are detected in append, at the first or second item. An empty sequence can only be
 * detected in close. Each error is marked as a type error and uses the role's message and error
 * code.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;

/**
 * A feed that checks the cardinality of a supplied sequence against a required cardinality,
 * as specified in the SequenceType of a parameter, function result, or variable declaration
 */

public class CardinalityCheckingFeed extends ItemFeed {

    /**
     * Counts items seen so far, but only up to 3; past that point it stops changing, because no
     * rule needs a larger number.
     */
    private int count = 0;
    /**
     * Read once from the checker in the constructor.
     */
    private int requiredCardinality;

    public CardinalityCheckingFeed(Expression checker, Feed result, Stack<XPathContext> contextStack) {
        super(checker, result, contextStack);
        requiredCardinality = ((CardinalityChecker)checker).getRequiredCardinality();
    }

    public void append(Item item) throws XPathException {
        // The first two items decide every violation that append can detect, so counting stops
        // once count has reached 3, which also stops it from overflowing.
        if (count <= 2) {      // don't maintain the counts dynamically if they are out of range
            count++;
            // When only the empty sequence is allowed, the first item is already an error, and it
            // is thrown before the item is forwarded.
            if (count == 1 && requiredCardinality == StaticProperty.ALLOWS_ZERO) {
                RoleLocator role = ((CardinalityChecker) getExpression()).getRoleLocator();
                typeError("The only value allowed for the " + role.getMessage() + " is an empty sequence",
                        role.getErrorCode());
            } else if (count == 2 && !Cardinality.allowsMany(requiredCardinality)) {
                // At the second item, a cardinality that does not allow many items fails; for
                // example, with exactly-one, items 1 and 2 give count 2 and an error here.
                RoleLocator role = ((CardinalityChecker) getExpression()).getRoleLocator();
                typeError("A sequence of more than one item is not allowed as the " + role.getMessage(),
                        role.getErrorCode());
            }
        }
        // Items reach the output only after they pass the checks above.
        getResult().append(item);
    }

    public void close() throws XPathException {
        // Zero items are an error unless the required cardinality allows empty; for example,
        // exactly-one with no input fails here, before the result is closed.
        if (count == 0 && !Cardinality.allowsZero(requiredCardinality)) {
            RoleLocator role = ((CardinalityChecker) getExpression()).getRoleLocator();
            typeError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
        }
        getResult().close();
    }


    private void typeError(String message, String errorCode) throws XPathException {
        XPathException e = new XPathException(message, getExpression());
        e.setIsTypeError(true);
        e.setErrorCode(errorCode);
        throw e;
    }
}
