package com.welromex.stream;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyChildNodeTest;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.LocationPathPattern;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.UnionPattern;
import net.sf.saxon.trans.XPathException;

/**
 * Turns a path expression into a pattern that selects, beneath an anchor node, the nodes the
 * expression would select with the anchor node as context node. The pattern can then be matched
 * against nodes as they stream past. Only downward paths (the child, attribute and descendant axes,
 * "." and "//"), with non-positional predicates that do not read the selected node's content, and
 * unions, can be turned into patterns.
 */
public class StreamingPatternMaker {

    /**
     * Make a streaming pattern from an expression
     * @param exp the expression
     * @param config the configuration
     * @return the pattern
     * @throws XPathException (SXST0060) if the expression is not a downward path
     */
    public static Pattern fromExpression(Expression exp, Configuration config) throws XPathException {
        // Document order does not matter when each streamed node is matched on its own, so the
        // sorter is dropped.
        if (exp instanceof DocumentSorter) {
            return fromExpression(((DocumentSorter) exp).getBaseExpression(), config);
        } else if (exp instanceof ContextItemExpression) {
            // "." matches the anchor node itself.
            return new AnchorPattern();
        } else if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == Token.UNION) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            // Both operands must be downward paths, and a failure in either fails the whole union.
            return new UnionPattern(fromExpression(operands[0], config), fromExpression(operands[1], config));
        } else if (exp instanceof AxisExpression || exp instanceof FilterExpression) {
            return makeStep(exp, new AnchorPattern(), false, config);
        } else if (exp instanceof SlashExpression) {
            SlashExpression path = (SlashExpression) exp;
            Expression leading = path.getLeadingSteps();
            // The sorters are removed so that a "//" step wrapped in one is still recognised.
            while (leading instanceof DocumentSorter) {
                leading = ((DocumentSorter) leading).getBaseExpression();
            }
            // a trailing descendant-or-self::node() step ("//") lets the last step be at any depth
            if (isDescendantOrSelfNode(leading)) {
                // For example, .//x gives x with any ancestor matching the anchor.
                return makeStep(path.getLastStep(), new AnchorPattern(), true, config);
            } else if (leading instanceof SlashExpression &&
                    isDescendantOrSelfNode(((SlashExpression) leading).getLastStep())) {
                // For example, a//b gives b with some ancestor matching the pattern for a.
                Pattern upper = fromExpression(((SlashExpression) leading).getLeadingSteps(), config);
                return makeStep(path.getLastStep(), upper, true, config);
            } else {
                // For example, a/b gives b whose parent matches the pattern for a.
                return makeStep(path.getLastStep(), fromExpression(leading, config), false, config);
            }
        }
        throw notStreamable(exp);
    }

    private static boolean isDescendantOrSelfNode(Expression exp) {
        if (exp instanceof AxisExpression && ((AxisExpression) exp).getAxis() == Axis.DESCENDANT_OR_SELF) {
            // type checking may narrow node() to element() when the next step needs an element
            NodeTest test = ((AxisExpression) exp).getNodeTest();
            // A null test stands for node().
            return test == null || test instanceof AnyNodeTest || test == NodeKindTest.ELEMENT;
        }
        return false;
    }

    /**
     * Make the pattern for one step, whose context nodes are matched by the upper pattern
     * @param step an axis step, possibly with predicates
     * @param upper the pattern for the context nodes of the step
     * @param anyDepth true if the step follows "//"
     */
    private static Pattern makeStep(Expression step, Pattern upper, boolean anyDepth, Configuration config)
            throws XPathException {
        // The outermost predicate is peeled first. Inserting at index 0 restores source order, so
        // x[p][q] gives [p, q].
        List<Expression> filters = new ArrayList<Expression>();
        Expression base = step;
        while (base instanceof FilterExpression) {
            FilterExpression filter = (FilterExpression) base;
            // a predicate that reads the selected node's content can't be evaluated when it starts
            if (filter.isPositional(config.getTypeHierarchy())
                    || ExpressionInverter.consumesStream(filter.getFilter())) {
                // Positional predicates such as x[2] are rejected as well.
                throw notStreamable(step);
            }
            filters.add(0, filter.getFilter());
            base = filter.getControllingExpression();
        }
        if (!(base instanceof AxisExpression)) {
            // non-positional predicates applying to a whole path apply to its last step
            if (upper instanceof AnchorPattern && !anyDepth && !filters.isEmpty()) {
                Pattern pattern = fromExpression(base, config);
                if (pattern instanceof LocationPathPattern) {
                    for (Expression filter : filters) {
                        ((LocationPathPattern) pattern).addFilter(filter);
                    }
                    return pattern;
                }
            }
            throw notStreamable(step);
        }
        AxisExpression axisExp = (AxisExpression) base;
        NodeTest test = axisExp.getNodeTest();
        if (test == null) {
            test = AnyNodeTest.getInstance();
        }
        byte upperAxis;
        switch (axisExp.getAxis()) {
            case Axis.CHILD:
            case Axis.ATTRIBUTE:
                // A child or attribute step needs its parent to match, or any ancestor after "//".
                upperAxis = anyDepth ? Axis.ANCESTOR : Axis.PARENT;
                break;
            case Axis.DESCENDANT:
                upperAxis = Axis.ANCESTOR;
                break;
            case Axis.SELF:
                // For example, a/. is the same as a, so the upper pattern is returned unchanged.
                // Any other self step is rejected.
                if (!anyDepth && filters.isEmpty() && test instanceof AnyNodeTest) {
                    return upper;
                }
                throw notStreamable(step);
            // Upward and sideways axes cannot be matched as nodes stream past.
            default:
                throw notStreamable(step);
        }
        // node() on the child and descendant axes never selects attributes
        if (axisExp.getAxis() != Axis.ATTRIBUTE && test instanceof AnyNodeTest) {
            test = AnyChildNodeTest.getInstance();
        }
        LocationPathPattern pattern = new LocationPathPattern();
        pattern.setNodeTest(test);
        // A node matches when its parent, or one of its ancestors, matches the upper pattern.
        pattern.setUpperPattern(upperAxis, upper);
        for (Expression filter : filters) {
            pattern.addFilter(filter);
        }
        return pattern;
    }

    private static XPathException notStreamable(Expression exp) {
        XPathException err = new XPathException("The expression " + exp.toString() +
                " does not select nodes downwards from the context node, so it cannot be used as a streaming pattern");
        err.setErrorCode("SXST0060");
        err.setLocator(exp);
        return err;
    }
}
