package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * This abstract class represents information about an action to be applied to a node
 * (typically insertion or deletion)
 */
public abstract class PendingUpdateAction {

    /**
     * The expression that created this action. It is null until setOriginator is called;
     * InsertExpression always sets it to itself.
     */
    Expression originator;

    public void setOriginator(Expression originator) {
        this.originator = originator;
    }

    public Expression getOriginator() {
        return originator;
    }

    /**
     * Apply the update action.
     * @param context the dynamic evaluation context
     * @param affectedTrees the set of trees affected by the updates
     */

    public abstract void apply(XPathContext context, Set affectedTrees) throws XPathException;

    /**
     * Return the target node of this update action
     * @return the target node
     */

    public abstract NodeInfo getTargetNode();

    /**
     * Get the "phase" in which this action is to be performed.
     * @return the phase in which this action should be performed, as an integer
     */

    public abstract int getApplyPhase();


}
