/*
 * Parses the restricted XPath used by schema selectors and fields into Selection objects.
 * parseSelector sets the inherited parser state (static context, name checker, fresh tokenizer)
 * and then reads "|"-separated paths. Each path is built through the overridden
 * parseStepExpression, then simplified and type-checked. makePathSelection then flattens it into a
 * list of node tests, a single axis and an optional trailing attribute test. makePathSelection is
 * static and can also be called on an already-parsed expression, either throwing on a bad shape or
 * recording the reason in a list and returning null.
 */
package com.welromex.sdoc;

import com.welromex.stream.PathSelection;
import com.welromex.stream.Selection;
import com.welromex.stream.UnionSelection;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sort.DocumentSorter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * SelectionParser is used to parse selector expressions and field expressions in a schema.
 * These use a restricted subset of XPath.
 */
public class SelectionParser extends ExpressionParser {
    /**
     * Parse a selector expression
     *
     *
     * @param expression the expression
     * @param env the static context for the expression
     * @param isField true for a field, false for a selector
     * @return the object representing the parsed expression
     */

    public Selection parseSelector(String expression, StaticContext env, boolean isField) throws XPathException {
        // These inherited fields are read by the superclass parsing methods, so they must be set
        // before tokenizing; each call gets a new Tokenizer, so no token state carries over from
        // an earlier expression.
        this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();
        t = new Tokenizer();
        
        try {
            t.tokenize(expression, 0, -1, 1);
        } catch (XPathException err) {
            // A tokenizer failure is reported again through grumble so that it goes through the
            // parser's own error reporting.
            grumble(err.getMessage());
        }

        Selection selector = parseSelector(isField);
        // Any token other than token 0 left after the union is parsed means trailing text that the
        // grammar did not consume, and it is reported as an error.
        if (t.currentToken != 0) {
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        }
        return selector;
    }


    /**
     * Parse a union of path selectors separated by "|". Attribute selection is
     * permitted only in a field.
     */

    private Selection parseSelector(boolean isField) throws XPathException {
        Selection exp = null;
        while (true) {
            PathSelection path = parsePathSelector();
            // Fields may end in an attribute step but selectors may not; the check uses the
            // attribute test that makePathSelection derived for this branch.
            if (path.getAttributeTest() != null && !isField) {
                grumble("Expression in selector must not select attribute nodes");
            }
            if (exp == null) {
                exp = path;
            } else {
                // Unions nest to the left, so "a|b|c" becomes UnionSelection(UnionSelection(a, b),
                // c).
                exp = new UnionSelection(exp, path);
            }
            // Token 1 continues the union and is consumed before the next branch; any other token
            // ends the loop and is left for the caller to check.
            if (t.currentToken == 1) {
                nextToken();
            } else {
                break;
            }
        }
        return exp;
    }

    private PathSelection parsePathSelector() throws XPathException {
        Expression path = parseRelativePath();
        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        // Simplifying and type-checking against element nodes puts the expression into the
        // PathExpression and AxisExpression shape that makePathSelection walks.
        path = path.simplify(visitor);
        path = path.typeCheck(visitor, NodeKindTest.ELEMENT);
        // Type checking may wrap the path in a DocumentSorter; unwrapping it lets the path
        // analysis see the underlying steps rather than the sorter.
        if (path instanceof DocumentSorter) {
            path = ((DocumentSorter)path).getBaseExpression();
        }
        try {
            // Passing null as the failure list makes a bad path shape throw, and the message is
            // then passed to grumble.
            return makePathSelection(path, null);
        } catch (XPathException e) {
            grumble(e.getMessage());
            return null;
        }
    }

    /**
     * Analyse a path expression or axis step to make a PathSelection
     * @param path the expression to be analyzed
     * @param reasonForFailure if the path is unsuitable to act as a path selection,
     * a value explaining why will be added to this list (if it is not null), and the
     * method will return null. If reasonForFailure is null, an exception is thrown
     * @return a PathSelection if successful, or null if not
     */

    public static PathSelection makePathSelection(Expression path, List reasonForFailure) throws XPathException {
        Expression suppliedPath = path;
        // "." alone becomes a selection with no tests on the child axis.
        if (path instanceof ContextItemExpression) {
            // A lone context item yields no node tests, the child axis and no attribute test.
            NodeTest[] n = new NodeTest[0];
            return new PathSelection(n, Axis.CHILD, null, suppliedPath);
        }

        int axis = Axis.CHILD;
        ArrayList tests = new ArrayList(5);
        // atStart stays true until the first child or descendant step is consumed, so a descendant
        // axis is accepted only as the leading step; context item steps do not clear it.
        boolean atStart = true;
        // Walks the path head first: each iteration examines getFirstStep and continues with
        // getRemainingSteps until the tail is no longer a PathExpression. For example, "a/b/@c"
        // adds child tests a and b, then leaves @c as the tail.
        while (path instanceof PathExpression) {
            Expression e = ((PathExpression)path).getFirstStep();
            if (e instanceof ContextItemExpression) {
                // context item steps are ignored
            } else if (e instanceof AxisExpression) {
                AxisExpression first = (AxisExpression)e;
                if (first.getAxis() == Axis.DESCENDANT_OR_SELF) {
                    if (atStart) {
                        axis = Axis.DESCENDANT_OR_SELF;
                        atStart = false;
                    } else {
                        String msg = "// operator may be used only at the start of the path";
                        if (reasonForFailure != null) {
                            reasonForFailure.add(msg);
                            return null;
                        } else {
                            throw new XPathException(msg);
                        }
                    }
                } else if (first.getAxis() == Axis.DESCENDANT) {
                    if (atStart) {
                        axis = Axis.DESCENDANT;
                        atStart = false;
                    } else {
                        String msg = "// operator may be used only at the start of the path";
                        if (reasonForFailure != null) {
                            reasonForFailure.add(msg);
                            return null;
                        } else {
                            throw new XPathException(msg);
                        }
                    }
                } else if (first.getAxis() == Axis.ATTRIBUTE) {
                    String msg = "attribute axis may be used only at the end of the path";
                    if (reasonForFailure != null) {
                        reasonForFailure.add(msg);
                        return null;
                    } else {
                        throw new XPathException(msg);
                    }
                } else if (first.getAxis() == Axis.CHILD) {
                    // Child steps only add their node test; the path's axis stays as already
                    // chosen, so a leading descendant axis applies to the whole sequence of tests.
                    tests.add(first.getNodeTest());
                    atStart = false;
                } else {
                    String msg = "invalid axis in selector";
                    if (reasonForFailure != null) {
                        reasonForFailure.add(msg);
                        return null;
                    } else {
                        throw new XPathException(msg);
                    }
                }
            } else {
                String msg = "Path must consist entirely of axis steps";
                if (reasonForFailure != null) {
                    reasonForFailure.add(msg);
                    return null;
                } else {
                    throw new XPathException(msg);
                }
            }
            path = ((PathExpression)path).getRemainingSteps();
        }

        NodeTest attributeTest = null;
        // The tail is the final step. Only here may the attribute axis appear, and a missing node
        // test defaults to any node.
        if (path instanceof ContextItemExpression) {
            // do nothing
        } else if (path instanceof AxisExpression) {
            AxisExpression last = (AxisExpression)path;
            if (last.getAxis() == Axis.ATTRIBUTE) {
                attributeTest = last.getNodeTest();
                if (attributeTest == null) {
                    attributeTest = AnyNodeTest.getInstance();
                }
            } else if (atStart && last.getAxis() == Axis.DESCENDANT) {
                NodeTest lastTest = last.getNodeTest();
                if (lastTest == null) {
                    lastTest = AnyNodeTest.getInstance();
                }
                tests.add(lastTest);
                axis = Axis.DESCENDANT;
            } else if (atStart && last.getAxis() == Axis.DESCENDANT_OR_SELF) {
                NodeTest lastTest = last.getNodeTest();
                if (lastTest == null) {
                    lastTest = AnyNodeTest.getInstance();
                }
                tests.add(lastTest);
                axis = Axis.DESCENDANT_OR_SELF;
            } else if (last.getAxis() == Axis.CHILD) {
                NodeTest lastTest = last.getNodeTest();
                if (lastTest == null) {
                    lastTest = AnyNodeTest.getInstance();
                }
                tests.add(lastTest);
            } else {
                String msg = "invalid axis in selector";
                if (reasonForFailure != null) {
                    reasonForFailure.add(msg);
                    return null;
                } else {
                    throw new XPathException(msg);
                }
            }
        } else {
            String msg = "Path must consist entirely of axis steps";
            if (reasonForFailure != null) {
                reasonForFailure.add(msg);
                return null;
            } else {
                throw new XPathException(msg);
            }
        }
        // The node tests are copied into an array in path order before the PathSelection is built
        // along with the chosen axis, the attribute test and the unchanged supplied expression.
        NodeTest[] array = (NodeTest[])tests.toArray(new NodeTest[tests.size()]);
        return new PathSelection(array, axis, attributeTest, suppliedPath);
    }



    /**
     * Parse a step expression: an axis step on the child or attribute axis, or the context item
     */

    @Override
    protected Expression parseStepExpression() throws XPathException {
        // This override narrows the steps the inherited path parser can build to context items and
        // child or attribute axis steps, so other step forms are rejected while the text is
        // parsed, before makePathSelection is reached.
        switch (t.currentToken) {
            case 205:
                nextToken();
                return new ContextItemExpression();

            case 3:
                nextToken();
                switch (t.currentToken) {
                    case 201:
                    case 207:
                    case 208:
                        // Only the name-test tokens 201, 207 and 208 may follow token 3; the
                        // resulting step is on the attribute axis and its node test is parsed for
                        // attribute nodes.
                        return new AxisExpression(Axis.ATTRIBUTE, parseNodeTest(Type.ATTRIBUTE));
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                }

            case 35:
                // The axis number is looked up from the text of the current token, and only the
                // child and attribute axes pass the check that follows.
                byte axis = Axis.getAxisNumber(t.currentTokenValue);

                if (axis != Axis.CHILD && axis != Axis.ATTRIBUTE) {
                    grumble("Only the child and attribute axes are permitted");
                }
                // The principal node type of the chosen axis decides the node kind the following
                // name test matches, which is element for the child axis and attribute for the
                // attribute axis.
                short principalNodeType = Axis.principalNodeType[axis];

                nextToken();
                switch (t.currentToken) {
                    case 201:
                    case 207:
                    case 208:
                        return new AxisExpression(axis, parseNodeTest(principalNodeType));
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                }
            case 201:
            case 207:
            case 208:
                // A bare name test with no axis is taken as a child step that matches elements.
                axis = Axis.CHILD;
                return new AxisExpression(axis, parseNodeTest(Type.ELEMENT));
        }

        grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
        return null;
    }

}
