package com.welromex.schema.sdoc;

import com.welromex.stream.StreamingPatternMaker;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DecimalValue;

/**
 * This class extends ExpressionParser to parse an XPath expression according to the rules
 * for the selector and field declarations in identity constraints.
 */

public class SelectionParser extends ExpressionParser {

    /**
     * When true, the attribute axis is accepted; this marks the field subset rather than the
     * selector subset.
     */
    boolean isFieldSubset;

    /**
     * Create a parser for selector and field expressions.
     */

    public SelectionParser() {
    }

    /**
     * Parse an XPath selector or field expression, and return a Pattern that can be matched
     * against the node that is selected.
     *
     *
     * @param expression the XPath selector or field expression in the form of a string
     * @param env the static context for compiling the expression
     * @param isField true if parsing an xs:field element
     * @return a Pattern that can be matched against the node that is selected. The
     * pattern can always be converted to a node test
     * @throws net.sf.saxon.trans.XPathException if the selection XPath is not valid
     * in selector/field contexts, or is not a valid XPath expression
     */

    public Pattern parseSelector(String expression, StaticContext env, boolean isField)
            throws XPathException {

        // The selector and field subset is parsed with the XPath 2.0 tokenizer rules.
        setLanguage(XPATH, DecimalValue.TWO);
        this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();
        isFieldSubset = isField;
        t = new Tokenizer();
        try {
            t.tokenize(expression, 0, -1, 1);
        } catch (XPathException err) {
            grumble(err.getMessage());
        }

        Expression exp = parseUnionExpression();

        // Each parse method stops at the first token it cannot use, so anything left over is an
        // error rather than ignored.
        if (t.currentToken != Token.EOF) {
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        }

        ExpressionVisitor visitor = ExpressionVisitor.make(env, null);

        exp = exp.simplify(visitor);
        // The expression is checked with any node as the context item, because it is matched
        // against nodes.
        exp = exp.typeCheck(visitor, AnyNodeTest.getInstance());

        return StreamingPatternMaker.fromExpression(exp, env.getConfiguration());
    }

    /**
     * Parse a union expression (paths separated by '|' operators)
     *
     * @return the expression that was parsed
     * @throws net.sf.saxon.trans.XPathException if the expression is syntactically incorrect
     */

    @Override
    protected Expression parseUnionExpression() throws XPathException {
        Expression exp = parseRelativePath();
        while (t.currentToken == Token.UNION) {
            // The tokenizer gives '|' and the keyword "union" the same token, so the spelling has
            // to be checked here.
            if (t.currentTokenValue.equals("union")) {
                // The keyword form of the union operator is not allowed in this subset
                grumble("Union operator in the selector/field XPath subset must be written as '|'");
            }
            nextToken();
            exp = new VennExpression(exp, Token.UNION, parseRelativePath());
            setLocation(exp);
        }
        return exp;
    }

    /**
     * Parse a relative path expression, e.g {@code A/B//C} or {@code @href}
     *
     * @return the expression that was parsed
     * @throws net.sf.saxon.trans.XPathException if any error is encountered
     */

    @Override
    protected Expression parseRelativePath() throws XPathException {
        boolean first = true;
        Expression exp = parseStepExpression();
        while (true) {
            if (t.currentToken == Token.SLASH || t.currentToken == Token.SLSL) {
                // '//' is accepted only as the first operator, and only after '.'. So ".//a"
                // passes, while "a//b" and "//a" are rejected.
                if (t.currentToken == Token.SLSL && (!first || !(exp instanceof ContextItemExpression))) {
                    grumble("The // operator can be used only at the start of the path, preceded by '.'");
                }
                first = false;
                int op = t.currentToken;
                nextToken();
                Expression next = parseStepExpression();
                if (op == Token.SLASH) {
                    exp = new SlashExpression(exp, next);
                } else {
                    // "X//Y" is built as X/(descendant-or-self::node()/Y), because the null node
                    // test here matches any node.
                    AxisExpression ae = new AxisExpression(Axis.DESCENDANT_OR_SELF, null);
                    setLocation(ae);
                    SlashExpression se = new SlashExpression(ae, next);
                    setLocation(se);
                    exp = new SlashExpression(exp, se);
                }
                setLocation(exp);
            } else {
                return exp;
            }
        }
    }

    /**
     * Parse a step
     *
     * @return the resulting subexpression
     * @throws net.sf.saxon.trans.XPathException
     *          if parsing fails
     */

    protected Expression parseStepExpression() throws XPathException {
        byte axis;
        short principalNodeType;
        switch (t.currentToken) {
            case Token.DOT:
                nextToken();
                return new ContextItemExpression();
            case Token.NAME:     // QName
            case Token.STAR:     // wildcard *
            case Token.PREFIX:   // NCName ':' * wildcard
                // A step without an axis selects child elements
                return new AxisExpression(Axis.CHILD, parseNodeTest(Type.ELEMENT));
            // '@' is the short form of attribute::, and is accepted only when parsing a field.
            case Token.AT:
                if (!isFieldSubset) {
                    grumble("The attribute axis cannot be used in a selector XPath");
                }
                nextToken();
                switch (t.currentToken) {
                    case Token.NAME:
                    case Token.STAR:
                    case Token.PREFIX:
                        axis = Axis.ATTRIBUTE;
                        principalNodeType = Type.ATTRIBUTE;
                        return new AxisExpression(axis, parseNodeTest(principalNodeType));
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                        // grumble throws, so the break is never reached and control never falls
                        // through into the AXIS case.
                        break;
                }
            case Token.AXIS:     // axis name followed by "::"
                axis = Axis.getAxisNumber(t.currentTokenValue);
                // Every other named axis is rejected, including self and descendant.
                if (axis == Axis.CHILD || axis == Axis.ATTRIBUTE) {
                    // OK
                } else {
                    grumble("Only the child and attribute axes are permitted");
                }
                if (axis == Axis.ATTRIBUTE && !isFieldSubset) {
                    grumble("The attribute axis cannot be used in a selector XPath");
                }
                // The node test defaults to elements on the child axis and to attributes on the
                // attribute axis.
                principalNodeType = Axis.principalNodeType[axis];

                // Move past the axis name
                nextToken();

                switch (t.currentToken) {
                    case Token.NAME:
                    case Token.STAR:
                    case Token.PREFIX:
                        return new AxisExpression(axis, parseNodeTest(principalNodeType));
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                        // grumble throws, so this break never falls through into the default case.
                        break;
                }
            default:
                grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
                return null;
        }
    }


}
