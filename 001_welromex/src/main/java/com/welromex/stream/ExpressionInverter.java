package com.welromex.stream;

import com.welromex.stream.adjunct.StreamingAdjunct;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.NonstreamingExpressionWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.om.Axis;
import net.sf.saxon.trans.XPathException;

/**
 * Inverts an expression for streaming. The expression is evaluated against a streamed context
 * node: instead of pulling nodes from a tree, the streamed nodes are pushed to it. Inversion
 * follows the operand that reads the streamed input from the expression down to the innermost
 * expression that can watch for the streamed nodes, and makes a streaming route: a feed for each
 * expression on the way (outermost first) and a watch at the end.
 */
public class ExpressionInverter {

    private Configuration config;

    public ExpressionInverter(Configuration config) {
        this.config = config;
    }

    /**
     * Invert an expression
     * @param exp the expression, evaluated with a streamed node as context node
     * @return the inverted expression
     * @throws XPathException (SXST0060) if the expression cannot be streamed
     */
    public InvertedExpression invertExpression(Expression exp) throws XPathException {
        // Actions are appended outermost first, so the route's last action always holds the watch
        // maker.
        StreamingRoute route = new StreamingRoute();
        // The adjuncts add the reasons why they could not give a watch maker. They are appended to
        // any SXST0060 message.
        List<String> reasonsForFailure = new ArrayList<String>();
        Expression current = exp;
        while (true) {
            StreamingRoute.PushAction action = new StreamingRoute.PushAction();
            action.expression = current;
            // An expression that does not read the stream ends the route. It is evaluated in one
            // go rather than fed.
            if (!consumesStream(current)) {
                // evaluated once, when the route's watch is opened
                action.pushMethod = 8;
                action.watchMaker = makeNonstreamingWatchMaker(current);
                route.append(action);
                break;
            }
            StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(current, config);
            action.adjunct = adjunct;
            // The adjunct can watch for the streamed nodes itself, so no deeper operand needs
            // inverting.
            WatchMaker watchMaker = adjunct.getWatchMaker(current, reasonsForFailure);
            if (watchMaker != null) {
                action.pushMethod = 8;
                action.watchMaker = watchMaker;
                route.append(action);
                break;
            }
            // n counts every subexpression, so child is the operand's index in
            // iterateSubExpressions order, which is the index the feed maker receives.
            int n = 0;
            int child = -1;
            Expression childExp = null;
            for (Iterator<Expression> it = current.iterateSubExpressions(); it.hasNext(); n++) {
                Expression sub = it.next();
                if (consumesStream(sub)) {
                    // Only a Block may have several consuming operands. The route follows its
                    // first one.
                    if (childExp != null && !(current instanceof Block)) {
                        throw notStreamable(current, " reads the streamed input more than once", reasonsForFailure);
                    }
                    if (childExp == null) {
                        child = n;
                        childExp = sub;
                    }
                }
            }
            // The expression reads the stream itself (a downward axis step, or apply-imports) but
            // its adjunct gave no watch maker, so there is no operand to descend into.
            if (childExp == null) {
                throw notStreamable(current, " cannot be streamed", reasonsForFailure);
            }
            FeedMaker feedMaker = adjunct.getFeedMaker(current, child);
            action.feedMaker = feedMaker;
            action.streamingChildSequence = child;
            // The feed kind recorded in the action depends only on whether the feed maker makes
            // event feeds.
            action.pushMethod = (feedMaker instanceof EventFeedMaker ? 32 : 16);
            route.append(action);
            // The loop ends because each pass moves to a strict subexpression, until one yields a
            // watch or fails.
            current = childExp;
        }
        return new InvertedExpression(exp, route);
    }

    /**
     * The message reads like "<name> expression cannot be streamed. R1. R2", with one sentence for
     * each collected reason.
     */
    private static XPathException notStreamable(Expression exp, String problem, List<String> reasonsForFailure) {
        StringBuilder sb = new StringBuilder(exp.getExpressionName() + " expression" + problem);
        for (String reason : reasonsForFailure) {
            sb.append(". ").append(reason);
        }
        XPathException err = new XPathException(sb.toString());
        err.setErrorCode("SXST0060");
        err.setLocator(exp);
        return err;
    }

    private static WatchMaker makeNonstreamingWatchMaker(final Expression exp) {
        return new WatchMaker() {
            public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                NonstreamingExpressionWatch watch = new NonstreamingExpressionWatch(exp, out, contextStack);
                watch.setNonstreamingExpression(exp);
                return watch;
            }
        };
    }

    /**
     * Ask whether an expression, evaluated with a streamed node as context node, reads the
     * streamed input below that node: by selecting children or descendants, or by taking the
     * content of the node (its typed or string value, or a copy of it). Attributes and ancestors
     * are known when a node is notified, so reading them does not consume the stream.
     * @param exp the expression
     * @return true if the expression consumes the streamed input
     */
    public static boolean consumesStream(Expression exp) {
        // xsl:apply-imports and xsl:next-match process the streamed context node itself
        if (exp instanceof ApplyImports) {
            return true;
        }
        // Only child, descendant and descendant-or-self steps consume. A self, attribute or
        // ancestor step does not.
        if (exp instanceof AxisExpression) {
            return isDownwardAxis(((AxisExpression) exp).getAxis());
        }
        // Atomizing, copying or taking the string of a streamed node reads its content.
        if (exp instanceof Atomizer || exp instanceof SingletonAtomizer || exp instanceof CopyOf ||
                exp instanceof StringFn) {
            for (Iterator<Expression> it = exp.iterateSubExpressions(); it.hasNext();) {
                Expression sub = it.next();
                // Examples: string(.) and data(a) consume the stream, but string(@id) does not,
                // because an attribute has no content below it.
                if (consumesStream(sub) || (returnsStreamedNode(sub) && !selectsLeafNodes(sub))) {
                    return true;
                }
            }
            return false;
        }
        // Operands evaluated with another focus read the streamed input only if that focus comes
        // from streamed nodes.
        Set<Expression> sameFocus = new HashSet<Expression>();
        // Set when an operand such as the start of a path or the base of a filter returns streamed
        // nodes. The step or predicate evaluated against them then counts as reading the stream.
        boolean streamedFocus = false;
        for (Iterator<Expression> it = exp.iterateSameFocusSubExpressions(); it.hasNext();) {
            Expression sub = it.next();
            sameFocus.add(sub);
            if (consumesStream(sub)) {
                return true;
            }
            // There is no early exit here. The remaining same-focus operands must still be checked
            // for consumption.
            streamedFocus |= returnsStreamedNode(sub);
        }
        if (streamedFocus) {
            for (Iterator<Expression> it = exp.iterateSubExpressions(); it.hasNext();) {
                Expression sub = it.next();
                if (!sameFocus.contains(sub) && consumesStream(sub)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isDownwardAxis(byte axis) {
        return axis == Axis.CHILD || axis == Axis.DESCENDANT || axis == Axis.DESCENDANT_OR_SELF;
    }

    private static boolean selectsLeafNodes(Expression exp) {
        // Only the last step of a path decides. For example, a/b/@c is a leaf selection, but
        // a/text() is not.
        while (exp instanceof SlashExpression) {
            exp = ((SlashExpression) exp).getLastStep();
        }
        return exp instanceof AxisExpression && ((AxisExpression) exp).getAxis() == Axis.ATTRIBUTE;
    }

    /**
     * Ask whether an expression, evaluated with a streamed node as context node, may return nodes
     * of the streamed document (which cease to be usable once the stream has moved on).
     * @param exp the expression
     * @return true if the result may contain streamed nodes
     */
    public static boolean returnsStreamedNode(Expression exp) {
        // Every axis step counts, upward ones included, since all of them return nodes of the
        // streamed document.
        if (exp instanceof ContextItemExpression || exp instanceof AxisExpression || exp instanceof RootExpression) {
            return true;
        } else if (exp instanceof SlashExpression) {
            // Both sides must return nodes. For example, a path whose last step is not a node step
            // returns no streamed nodes.
            return returnsStreamedNode(((SlashExpression) exp).getControllingExpression()) &&
                    returnsStreamedNode(((SlashExpression) exp).getControlledExpression());
        } else if (exp instanceof FilterExpression) {
            return returnsStreamedNode(((FilterExpression) exp).getControllingExpression());
        } else if (exp instanceof DocumentSorter || exp instanceof ItemChecker || exp instanceof CardinalityChecker) {
            return returnsStreamedNode(((net.sf.saxon.expr.UnaryExpression) exp).getBaseExpression());
        } else if (exp instanceof LetExpression) {
            return returnsStreamedNode(((LetExpression) exp).getAction());
        } else if (exp instanceof VennExpression) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            return returnsStreamedNode(operands[0]) || returnsStreamedNode(operands[1]);
        } else if (exp instanceof Choose) {
            for (Expression action : ((Choose) exp).getActions()) {
                if (returnsStreamedNode(action)) {
                    return true;
                }
            }
            return false;
        } else if (exp instanceof Block) {
            for (Expression child : ((Block) exp).getChildren()) {
                if (returnsStreamedNode(child)) {
                    return true;
                }
            }
            return false;
        }
        // Other expressions, including variable references and function calls, are treated as
        // returning no streamed nodes.
        return false;
    }

    /**
     * Ask whether an expression navigates upwards from the context node (to its parent or
     * ancestors), from where it could go down again to nodes that are no longer available.
     * @param exp the expression
     * @return true if the expression uses the parent, ancestor or ancestor-or-self axis
     */
    public static boolean isUpwardsExpression(Expression exp) {
        // The check recurses into every operand, whatever focus it is evaluated with.
        if (exp instanceof AxisExpression) {
            byte axis = ((AxisExpression) exp).getAxis();
            return axis == Axis.PARENT || axis == Axis.ANCESTOR || axis == Axis.ANCESTOR_OR_SELF;
        }
        for (Iterator<Expression> it = exp.iterateSubExpressions(); it.hasNext();) {
            if (isUpwardsExpression(it.next())) {
                return true;
            }
        }
        return false;
    }
}
