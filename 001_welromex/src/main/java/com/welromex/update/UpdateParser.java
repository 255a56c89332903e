/*
 * Extends the query parser so that parseExprSingle recognises the update keywords and hands each
 * one to a private method that reads its operands, builds the matching update expression and wraps
 * it with makeTracer at the keyword's start offset. Because every operand is read through
 * parseExprSingle, which dispatches back through this override, update expressions can nest inside
 * one another's operands. The revalidation mode parsed from the prolog is stored on the query
 * module and read back when a copy-modify expression is built. Copy clauses declare range
 * variables that stay in scope until the whole copy-modify-return expression has been parsed.
 */
package com.welromex.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;


/**
 * This class extends the XQuery parser to handle the XQuery Update syntax: the revalidation
 * declaration, updating function declarations, and the insert, delete, replace, rename and
 * copy-modify expressions.
 */

public class UpdateParser extends QueryParser {

    /**
     * Set when the first revalidation declaration is parsed, so that a second one is reported with
     * XUST0003.
     */
    boolean foundRevalidationDeclaration = false;
    int revalidationMode = Validation.SKIP;

    public UpdateParser() {
    }

    @Override
    public int getPermittedFunctions() {
        // The flags are combined with a bitwise OR, so both core and update functions are allowed.
        return StandardFunction.CORE | StandardFunction.XQUPDATE;
    }

    @Override
    protected void parseRevalidationDeclaration() throws XPathException {
        if (foundRevalidationDeclaration) {
            grumble("declare revalidation appears more than once", "XUST0003");
        }
        foundRevalidationDeclaration = true;
        // Step past the declaration keyword; the next token must be a name that holds the mode.
        nextToken();
        expect(Token.NAME);
        int mode;
        if ("strict".equals(t.currentTokenValue)) {
            mode = Validation.STRICT;
        } else if ("lax".equals(t.currentTokenValue)) {
            mode = Validation.LAX;
        } else if ("skip".equals(t.currentTokenValue)) {
            mode = Validation.SKIP;
        } else {
            // After reporting an unknown mode, the parser falls back to skip, so mode always holds
            // a defined value.
            grumble("revalidation mode must be 'strict', 'lax', or 'skip'");
            mode = Validation.SKIP;
        }
        ((QueryModule) env).setRevalidationMode(mode);
        nextToken();
    }

    @Override
    protected void parseUpdatingFunctionDeclaration() throws XPathException {
        parseFunctionDeclaration(1);
    }

    @Override
    public Expression parseExprSingle() throws XPathException {
        // Any token that is not an update keyword falls through to the base parser, so update
        // expressions are accepted wherever a single expression is.
        switch (t.currentToken) {
            case Token.INSERT_NODE:
                return parseInsertExpression();
            case Token.DELETE_NODE:
                return parseDeleteExpression();
            case Token.REPLACE_NODE:
                return parseReplaceNodeExpression();
            case Token.REPLACE_VALUE:
                return parseReplaceValueExpression();
            case Token.RENAME_NODE:
                return parseRenameExpression();
            case Token.COPY:
                return parseTransformExpression();
            default:
                return super.parseExprSingle();
        }
    }

    private Expression parseTransformExpression() throws XPathException {
        int offset = t.currentTokenStartOffset;
        List clauseList = new ArrayList(4);
        // Each parseCopyClause call consumes a comma-separated list of bindings, and the loop runs
        // again while another copy keyword follows.
        while (t.currentToken == Token.COPY) {
            parseCopyClause(clauseList);
        }

        int modifyOffset = t.currentTokenStartOffset;
        expect(Token.MODIFY);
        // The tokenizer is put back in its default state before the modify operand is read.
        t.setState(Tokenizer.DEFAULT_STATE);
        nextToken();
        Expression updateExp = parseExprSingle();
        updateExp = makeTracer(modifyOffset, updateExp, Location.COPY_MODIFY_EXPRESSION, null);

        int returnOffset = t.currentTokenStartOffset;
        expect(Token.RETURN);
        t.setState(Tokenizer.DEFAULT_STATE);
        nextToken();
        Expression returnExp = parseExprSingle();
        returnExp = makeTracer(returnOffset, returnExp, Location.RETURN_EXPRESSION, null);

        int revalidationMode = ((QueryModule) env).getRevalidationMode();
        CopyModifyExpression copyExp = new CopyModifyExpression(updateExp, returnExp, revalidationMode);

        Expression e = copyExp;
        List copyBindings = new ArrayList(clauseList.size());
        // The let chain is built from the inside out by walking the clauses from last to first.
        // For clauses $a then $b the result is let $a return (let $b return copyExp), and
        // copyBindings receives references in the order $b, $a.
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            CopyClause clause = (CopyClause) clauseList.get(i);
            LetExpression let = clause.binding;
            VariableReference var = new LocalVariableReference(let);
            copyBindings.add(var);
            let.setAction(e);
            e = let;
        }
        // The references are gathered into one block, so the copy-modify expression can reach the
        // copied nodes bound by the enclosing lets.
        copyExp.setCopyBindings(Block.makeBlock(copyBindings));

        // Pops one range variable per clause, matching each declareRangeVariable call in
        // parseCopyClause. The variables therefore stay visible while the modify and return
        // clauses are parsed.
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            undeclareRangeVariable();
        }

        setLocation(e, offset);
        return makeTracer(offset, e, Location.COPY_MODIFY_EXPRESSION, null);
    }

    /**
     * Pairs the let binding for one copy variable with the start offset of its clause;
     * parseTransformExpression reads only the binding.
     */
    private static class CopyClause {
        public LetExpression binding;
        public int offset;
    }

    private void parseCopyClause(List clauseList) throws XPathException {

        // The first clause takes its offset at the copy keyword, before nextToken. Later clauses
        // take it after the comma has been skipped, so it points at the dollar sign.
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
            expect(Token.DOLLAR);
            nextToken();
            expect(Token.NAME);
            String varName = t.currentTokenValue;
            LetExpression let = new LetExpression();
            StructuredQName varQName = makeStructuredQName(varName, false);
            // Every copy variable is typed as exactly one node.
            let.setRequiredType(SequenceType.SINGLE_NODE);
            let.setVariableQName(varQName);
            clause.binding = let;

            nextToken();
            expect(Token.ASSIGN);
            nextToken();
            Expression rhs = parseExprSingle();
            // Both checkers share one role, so a right-hand side that is not a node, or is not
            // exactly one item, reports XUTY0013.
            RoleLocator role = new RoleLocator(RoleLocator.UPDATING_EXPR, "copyModify", 0);
            role.setErrorCode("XUTY0013");
            rhs = new ItemChecker(rhs, AnyNodeTest.getInstance(), role);
            rhs = CardinalityChecker.makeCardinalityChecker(rhs, StaticProperty.EXACTLY_ONE, role);

            boolean preserve = ((QueryModule) env).isPreserveNamespaces();
            // The copy is marked for update and built as a mutable tree, so the modify clause
            // works on a fresh tree rather than the original nodes.
            CopyOf copy = new CopyOf(rhs, preserve, Validation.STRIP, null, true);
            copy.setCopyForUpdate(true);
            // The copy is wrapped in MutableCopy before it becomes the let's sequence.
            let.setSequence(new MutableCopy(copy));

            // The variable is declared only after its right-hand side is parsed, so that
            // expression cannot refer to its own variable, while later clauses can refer to
            // earlier ones.
            declareRangeVariable(let);
        } while (t.currentToken == Token.COMMA);

    }

    private Expression parseInsertExpression() throws XPathException {
        int offset = t.currentTokenStartOffset;
        nextToken();
        Expression source = parseExprSingle();

        // When the token is neither as nor one of the accepted positions, position keeps the raw
        // token value after grumble is called.
        int op = t.currentToken;
        int position = op;
        if (op == Token.AS) {
            nextToken();
            op = t.currentToken;
            // After as, only first into or last into are accepted, and the chosen one becomes the
            // position.
            if (op == Token.FIRST_INTO || op == Token.LAST_INTO) {
                position = op;
            } else {
                grumble("Expected 'as first into' or 'as last into'");
            }
        } else if (op == Token.AFTER || op == Token.BEFORE || op == Token.INTO) {
            position = op;
        } else {
            grumble("insert position must be one of: before | after | as first into | as last into | into");
        }

        nextToken();
        Expression target = parseExprSingle();
        // The construction mode and namespace inheritance in force at parse time are fixed into
        // the insert expression.
        int constructionMode = ((QueryModule) env).getConstructionMode();
        boolean inherit = ((QueryModule) env).isInheritNamespaces();
        Expression e = new InsertExpression(source, target, position, constructionMode, inherit);
        return makeTracer(offset, e, Location.INSERT_EXPRESSION, null);
    }

    private Expression parseDeleteExpression() throws XPathException {
        int offset = t.currentTokenStartOffset;
        nextToken();
        Expression target = parseExprSingle();
        Expression e = new DeleteExpression(target);
        return makeTracer(offset, e, Location.DELETE_EXPRESSION, null);
    }

    private Expression parseReplaceNodeExpression() throws XPathException {
        int offset = t.currentTokenStartOffset;
        nextToken();
        Expression target = parseExprSingle();
        // The with keyword separates the target from the replacement.
        expect(Token.WITH);
        nextToken();
        Expression replacement = parseExprSingle();
        // The construction mode is read from the module when the expression is parsed.
        Expression e = new ReplaceNodeExpression(target, replacement, ((QueryModule) env).getConstructionMode());
        return makeTracer(offset, e, Location.REPLACE_EXPRESSION, null);
    }

    private Expression parseReplaceValueExpression() throws XPathException {
        int offset = t.currentTokenStartOffset;
        nextToken();
        Expression target = parseExprSingle();
        expect(Token.WITH);
        nextToken();
        Expression replacement = parseExprSingle();
        Expression e = new ReplaceValueExpression(target, replacement);
        return makeTracer(offset, e, Location.REPLACE_EXPRESSION, null);
    }

    private Expression parseRenameExpression() throws XPathException {
        int offset = t.currentTokenStartOffset;
        nextToken();
        Expression target = parseExprSingle();
        expect(Token.AS);
        nextToken();
        Expression newName = parseExprSingle();
        // The namespace resolver and default element namespace are captured here, so a new name
        // given as a lexical QName is resolved against the declarations in scope at this point.
        Expression e = new RenameExpression(target, newName, env.getNamespaceResolver(), env.getDefaultElementNamespace());
        return makeTracer(offset, e, Location.RENAME_EXPRESSION, null);
    }
}
