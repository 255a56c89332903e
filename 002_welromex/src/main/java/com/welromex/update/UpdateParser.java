package com.welromex.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.instruct.CopyOf;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * This subclass of QueryParser handles the additional syntax for XQuery Update
 */

public class UpdateParser extends QueryParser {

    boolean foundRevalidationDeclaration = false;
    int revalidationMode = 4;

    /**
     * Get the function types permitted in this module
     *
     * @return the mask of permitted function types
     */
    public int getPermittedFunctions() {
        return 9;
    }


    /**
     * Parse a revalidation declaration:
     * <pre>declare revalidation strict | lax | skip;</pre>
     */
    protected void parseRevalidationDeclaration() throws XPathException {

        // A second revalidation declaration in the same prolog is a static error, XUST0003.
        if (foundRevalidationDeclaration) {
            grumble("declare revalidation appears more than once", "XUST0003");
        }
        foundRevalidationDeclaration = true;

        nextToken();

        expect(201);
        int val;
        if ("strict".equals(t.currentTokenValue)) {
            val = 1;
        } else if ("lax".equals(t.currentTokenValue)) {
            val = 2;
        } else if ("skip".equals(t.currentTokenValue)) {
            val = 4;
        } else {
            // After reporting a bad mode, fall back to the same default as the field, 4, so that
            // the parse can go on.
            grumble("revalidation mode must be 'strict', 'lax', or 'skip'");
            val = 4;
            // recovery path
        }
        ((QueryModule) env).setRevalidationMode(val);

        // Step past the mode name, leaving the token after it as the current token.
        nextToken();
    }

    /**
     * Parse an updating function declaration
     * Occurs only as an item in the prolog
     */

    protected void parseUpdatingFunctionDeclaration() throws XPathException {
        parseFunctionDeclaration(true);
    }

    /**
     * Parse an ExprSingle
     * <br>
     * Extended in XQuery Update to allow the XPath Update syntax
     */

    protected Expression parseExprSingle() throws XPathException {
        switch (t.currentToken) {
            case 111:
                return parseInsertExpression();

            case 112:
                return parseDeleteExpression();

            case 113:
                return parseReplaceNodeExpression();

            case 114:
                return parseReplaceValueExpression();

            case 115:
                return parseRenameExpression();

            case 219:
                return parseTransformExpression();

            default:
                return super.parseExprSingle();
        }
    }


    /**
     * Parse a transform (copy-modify) expression.
     * The current token is the first copy clause keyword
     *
     * @return an expression that represents the transform operation
     * @throws XPathException
     */

    private Expression parseTransformExpression() throws XPathException {
        final int offset = t.currentTokenStartOffset;

        // Parse the copy clauses

        List clauseList = new ArrayList(4);
        // One call can consume several comma-separated bindings, and the loop carries on for as
        // long as another copy keyword follows.
        while (t.currentToken == 219) {
            parseCopyClause(clauseList);
        }
        // Parse the modify expression

        int modifyOffset = t.currentTokenStartOffset;

        expect(67);
        // The tokenizer state is reset before the modify expression is read, because an ordinary
        // expression follows the keyword.
        t.setState(0);
        nextToken();
        Expression updateExp = parseExprSingle();
        updateExp = makeTracer(modifyOffset, updateExp, 2014, null);

        // Parse the return expression

        int returnOffset = t.currentTokenStartOffset;
        expect(25);
        t.setState(0);
        nextToken();
        Expression returnExp = parseExprSingle();
        returnExp = makeTracer(returnOffset, returnExp, 2014, null);

        // Now combine the components to create the CopyModifyExpression

        int revalidationMode = ((QueryModule) env).getRevalidationMode();
        CopyModifyExpression copyExp = new CopyModifyExpression(updateExp, returnExp, revalidationMode);
        Expression result = copyExp;
        List copyBindings = new ArrayList(clauseList.size());
        // Wrap the clauses innermost-first, so the first copy clause becomes the outermost let and
        // each later clause can see the variables bound before it. The references are gathered in
        // the same reverse order.
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            CopyClause clause = (CopyClause) clauseList.get(i);
            LetExpression let = clause.binding;
            VariableReference varRef = new LocalVariableReference(let);
            copyBindings.add(varRef);
            let.setAction(result);
            result = let;
        }

        // The block of variable references lets the copy-modify expression reach the copied nodes
        // that its modify clause may update.
        copyExp.setCopyBindings(Block.makeBlock(copyBindings));

        // remove the range variables from the stack of in-scope variables

        for (int i = clauseList.size() - 1; i >= 0; i--) {
            undeclareRangeVariable();
        }

        setLocation(result, offset);
        return result;
    }


    /**
     * Parse a copy clause. The copy keyword is the current token.
     * @param clauseList The list of copy clauses within this transform expression
     * @throws XPathException
     */

    private void parseCopyClause(List clauseList) throws XPathException {
       // The first binding's offset is the copy keyword itself, while each later binding takes the
       // offset of the token after its comma.
       boolean first = true;
       do {
           CopyClause clause = new CopyClause();
           if (first) {
               clause.offset = t.currentTokenStartOffset;
           }
           clauseList.add(clause);
           nextToken();
           if (first) {
               first = false;
           } else {
               clause.offset = t.currentTokenStartOffset;
           }
           // Each binding must begin with a variable marker followed by a name token.
           expect(21);
           nextToken();

           // Parse the name in the form prefix:localname

           expect(201);
           String varName = t.currentTokenValue;

           LetExpression letExpr = new LetExpression();
           StructuredQName varQName = makeStructuredQName(varName, false);
           // Each copy variable must be bound to exactly one node.
           letExpr.setRequiredType(SequenceType.SINGLE_NODE);
           letExpr.setVariableQName(varQName);
           clause.binding = letExpr;

           nextToken();
           expect(58);
           nextToken();
           Expression rhs = parseExprSingle();
           // The item check and the cardinality check share this role, so a value that is not a
           // node, or not exactly one item, is reported under XUTY0013.
           RoleLocator role = new RoleLocator(10, "copyModify", 0);
           role.setErrorCode("XUTY0013");
           rhs = new ItemChecker(rhs, AnyNodeTest.getInstance(), role);
           rhs = CardinalityChecker.makeCardinalityChecker(rhs, 16384, role);
           boolean preserve = ((QueryModule) env).isPreserveNamespaces();
           CopyOf copy = new CopyOf(rhs, preserve, 4, null, true);
           // The copy is marked as made for updating, so that the modify clause works on a fresh
           // tree and leaves the source nodes as they were.
           copy.setCopyForUpdate(true);
           letExpr.setSequence(copy);
           declareRangeVariable(letExpr);
        } while (t.currentToken == 7);
    }

    private static class CopyClause {
        public int offset;
        public LetExpression binding;
    }

    /**
     * Parse the insert expression
     * The "insert" keyword has already been read by the Tokenizer
     *
     * @return an expression object representing the insert operation
     * @throws XPathException
     */

    private Expression parseInsertExpression() throws XPathException {
        nextToken();
        Expression source = parseExprSingle();
        int op = t.currentToken;
        int position = op;
        // The "as" keyword must be followed by a first-into or last-into token, and that token
        // then becomes the position.
        if (op == 70) {
            // "as first into" or "as last into"
            nextToken();
            op = t.currentToken;
            if (op != 116 && op != 117) {
                grumble("Expected 'as first into' or 'as last into'");
            } else {
                position = op;
            }
        } else if (op != 118 && op != 119 && op != 120) {
            grumble("insert position must be one of: before | after | as first into | as last into | into");
        } else {
            position = op;
        }
        // The position token is consumed whichever path was taken, including after an error has
        // been reported.
        nextToken();
        Expression target = parseExprSingle();
        return new InsertExpression(source, target, position, ((QueryModule) env).getConstructionMode());

    }

    /**
     * Parse the delete expression
     * The "delete" keyword has already been read by the Tokenizer
     *
     * @return an expression object representing the delete operation
     * @throws XPathException
     */

    private Expression parseDeleteExpression() throws XPathException {
        nextToken();
        Expression target = parseExprSingle();
        return new DeleteExpression(target);
    }

    /**
     * Parse the replace expression
     * The "replace" keyword has already been read by the Tokenizer
     *
     * @return an expression object representing the replace operation
     * @throws XPathException
     */

    private Expression parseReplaceNodeExpression() throws XPathException {
        nextToken();
        Expression target = parseExprSingle();
        expect(121);
        nextToken();

        Expression replacement = parseExprSingle();
        return new ReplaceNodeExpression(target, replacement, ((QueryModule) env).getConstructionMode());
    }

    /**
     * Parse the replace value expression
     * The "replace value of" keywords have already been read by the Tokenizer
     *
     * @return an expression object representing the replace value operation
     * @throws XPathException
     */

    private Expression parseReplaceValueExpression() throws XPathException {
        nextToken();
        Expression target = parseExprSingle();
        expect(121);
        nextToken();
        Expression replacement = parseExprSingle();
        return new ReplaceValueExpression(target, replacement);
    }

    /**
     * Parse the rename expression
     * The "rename" keyword has already been read by the Tokenizer
     *
     * @return an expression object representing the rename operation
     * @throws XPathException
     */

    private Expression parseRenameExpression() throws XPathException {
        nextToken();
        Expression target = parseExprSingle();
        expect(70);
        nextToken();
        Expression newName = parseExprSingle();
        // The rename expression captures the namespace resolver and the default element namespace
        // that are in force at parse time.
        return new RenameExpression(target, newName, env.getNamespaceResolver(), env.getDefaultElementNamespace());
    }


}
