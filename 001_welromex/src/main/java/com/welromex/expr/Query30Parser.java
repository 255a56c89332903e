package com.welromex.expr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PositionVariable;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.NamespaceConstructor;
import net.sf.saxon.expr.sort.IntSet;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.pattern.UnionQNameTest;
import net.sf.saxon.query.GlobalVariableDefinition;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.DecimalSymbols;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * XQuery 3.0 parser. Most 3.0 constructs are delegated to static helpers on XPath30Parser with
 * this parser passed in. Each 3.0-only construct first calls checkLanguageVersion, so it is
 * rejected unless version 3.0 was requested.
 */
public class Query30Parser extends QueryParser {

    /**
     * Create a QueryParser
     */

    public Query30Parser() {
        queryVersion = XQUERY30;
    }

    /**
     * Create a query parser of the relevant type
     *
     * @return a new query parser
     */

    @Override
    public QueryParser newParser() {
        Query30Parser qp = new Query30Parser();
        // Copies the version actually in force, which may differ from the constructor's default if
        // the version was changed after construction.
        qp.queryVersion = queryVersion;
        return qp;
    }

    /**
     * Define which functions are permitted to be called
     *
     * @return a bit mask identifying the families of functions that may be called
     */

    @Override
    public int getPermittedFunctions() {
        return StandardFunction.CORE | StandardFunction.XPATH30;
    }

    /**
     * Stack holding details of the inline function declarations currently being parsed
     */

    /*@NotNull*/
    Stack<XPath30Parser.InlineFunctionDetails> inlineFunctionStack = new Stack<XPath30Parser.InlineFunctionDetails>();

    /**
     * Set by the first default decimal-format declaration so that a second one fails with
     * XQST0096.
     */
    boolean foundDefaultDecimalFormat = false;

    /**
     * Parse a literal function item: in XQuery, syntax of the form name#arity
     *
     * @return the resulting expression (may be a FunctionLiteral or a UserFunctionReference)
     * @throws net.sf.saxon.trans.XPathException
     *          if parsing fails
     */

    @Override
    protected Expression parseLiteralFunctionItem() throws XPathException {
        checkLanguageVersion();
        return XPath30Parser.parseLiteralFunctionItem(this);
    }

    /**
     * Parse a function type
     *
     * @return the resulting type
     */
    /*@Nullable*/
    @Override
    public ItemType parseFunctionItemType() throws XPathException {
        checkLanguageVersion();
        return XPath30Parser.parseFunctionItemType(this);
    }

    /**
     * Parse an argument to a function. Overrides the method in QueryParser to deal
     * with the possibility of a "?" representing a placemarker.
     *
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     *          if parsing fails
     */

    @Override
    protected Expression parseFunctionArgument() throws XPathException {
        // A placemarker argument produces no expression: the token is skipped and null stands in
        // its place.
        if (t.currentToken == Token.QMARK) {
            nextToken();
            return null;
        } else {
            return super.parseFunctionArgument();
        }
    }

    /**
     * Parse parenthesized item type
     */

    @Override
    protected ItemType parseParenthesizedItemType() throws XPathException {
        checkLanguageVersion();
        nextToken();
        ItemType primaryType = parseItemType();
        expect(Token.RPAR);
        nextToken();
        return primaryType;
    }

    /**
     * Parse an dynamic function call: in XQuery, syntax of the form expression ( .... )
     *
     * @param functionItem the expression that returns the function item to be called
     * @return the resulting expression (will generally be a {@link DynamicFunctionCall} or
     *         a {@link net.sf.saxon.expr.instruct.CallTemplate})
     * @throws net.sf.saxon.trans.XPathException
     *          if parsing fails
     */

    @Override
    protected Expression parseDynamicFunctionCall(Expression functionItem) throws XPathException {
        checkLanguageVersion();
        return XPath30Parser.parseDynamicFunctionCall(functionItem, this);
    }

    /**
     * Parse an inline function: in XQuery, syntax of the form function ( $param ...) { body }
     *
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     *          if parsing fails
     */

    @Override
    protected Expression parseInlineFunction() throws XPathException {
        checkLanguageVersion();

        return XPath30Parser.parseInlineFunction(this, inlineFunctionStack);

    }

    /**
     * Create a curried function. This is converted into a closure (a function item whose body
     * is an UnboundFunctionCall containing arguments bound to the values from the curried function call)
     *
     *
     * @param name         The name of the function being referenced
     * @param curriedArgs The argument expressions supplied in the function call, other than arguments
     *                    represented by a "?" place-marker; null if there are no such arguments
     * @param placeMarkers If some arguments are represented by a "?" place-marker, this array
     *                     indicates their positions; null if there are no such arguments
     * @return the closure representing the curried function
     * @throws net.sf.saxon.trans.XPathException
     *          if parsing fails
     */

    @Override
    protected Expression makeCurriedFunction(StructuredQName name, Expression[] curriedArgs,
                                             IntSet placeMarkers) throws XPathException {
        return XPath30Parser.makeCurriedFunction(env, getDefaultContainer(), name, curriedArgs, placeMarkers);
    }

    /**
     * Find an in-scope variable. Overridden here to search for a range variable defined outside the
     * immediately enclosing inline function.
     *
     * @param qName the name of the variable
     * @return a {@link Binding} object representing the variable declaration
     * appearing within the immediately-enclosing inline function body, if such a declaration exists.
     * Return null otherwise
     */
    /*@Nullable*/
    @Override
    protected Binding findRangeVariable(StructuredQName qName) {
        // Declarations inside the current inline function take precedence. Only when none matches
        // is the search widened to enclosing scopes.
        Binding b = super.findRangeVariable(qName);
        if (b != null) {
            return b;
        }
        return XPath30Parser.findOuterRangeVariable(qName, inlineFunctionStack, env);
    }

    /**
     * Parse a try/catch expression
     *
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     *          if parsing fails
     */

    @Override
    protected Expression parseTryCatchExpression() throws XPathException {
        checkLanguageVersion();
        int offset = t.currentTokenStartOffset;
        nextToken();
        final Expression tryExpr = parseExpression();
        TryCatch tryCatch = new TryCatch(tryExpr);
        setLocation(tryCatch, offset);
        expect(Token.RCURLY);
        lookAhead(); // need to parse as an NCName, e.g. catch xs . is tokenized as QName
        nextToken();
        // At least one catch clause must follow the try body.
        if (!isKeyword("catch")) {
            grumble("After try{}, expected 'catch'");
        }
        while (isKeyword("catch")) {
            List<QNameTest> tests = new ArrayList<QNameTest>();
            // read the catch expression
            // parse for {p|p|p} ...
            boolean seenCurly = false;

            // Reads the name tests of one catch clause until its opening brace.
            while (true) {
                nextToken(); // go to the next token after 'catch'
                String tokv = t.currentTokenValue;
                switch (t.currentToken) {
                    case Token.MULT:
                    case Token.STAR: {
                        nextToken();
                        tests.add(AnyNodeTest.getInstance());
                        break;
                    }
                    case Token.SUFFIX: {
                        nextToken();
                        tokv = t.currentTokenValue;
                        if (t.currentToken != Token.NAME) {
                            if (t.currentToken == Token.KEYWORD_CURLY) {
                                seenCurly = true;
                            } else {
                                grumble("Expected name after '*:'");
                            }
                        }
                        nextToken();
                        tests.add(makeLocalNameTest(Type.ELEMENT, tokv));
                        break;
                    }
                    case Token.PREFIX: {
                        nextToken();
                        tests.add(makeNamespaceTest(Type.ELEMENT, tokv));
                        break;
                    }
                    case Token.NAME: {
                        nextToken();
                        tests.add(makeNameTest(Type.ELEMENT, tokv, false));
                        break;
                    }
                    case Token.KEYWORD_CURLY: {
                        nextToken();
                        tests.add(makeNameTest(Type.ELEMENT, tokv, false));
                        seenCurly = true;
                        break;
                    }
                    default:
                        grumble("Unrecognized name test");
                        return null;
                }
                if (t.currentToken != Token.UNION
                                || t.currentTokenValue.equals("union")) {
                    break;
                }
            }
            // The brace was already consumed when a name test ran straight into it; only otherwise
            // is it expected here.
            if (!seenCurly) {
                expect(Token.LCURLY);
                nextToken();
            }
            // A single name test is used as is; several are combined into a union.
            QNameTest test = (tests.size() == 1 ? tests.get(0) : new UnionQNameTest(tests));
            Expression catchExpr = parseExpression();
            tryCatch.addCatchExpression(test, catchExpr);
            expect(Token.RCURLY);
            // Lookahead again so that a following 'catch' and its name tests are tokenized as at
            // the first catch.
            lookAhead();
            nextToken();
        }
        return tryCatch;
    }

    private void checkLanguageVersion() throws XPathException {
        if (!XQUERY30.equals(queryVersion)) {
            grumble("To use XQuery 3.0 syntax, you must request XQuery version 3.0 either in the prolog or in the command line or API");
        }
    }

    /**
     * Parse the "allowing empty" phrase of a for clause, marking the clause as an outer for.
     *
     * @return an OuterForExpression
     * @throws XPathException if a static error was found
     */

    /*@Nullable*/
    @Override
    public ForExpression parseForClauseAllowingVersion(ExpressionParser.ForClause clause, StructuredQName varQName)
            throws XPathException {
        checkLanguageVersion();
        nextToken();
        if (!isKeyword("empty")) {
            grumble("After 'allowing', expected 'empty'");
        }
        // The returned OuterForExpression is empty; the clause flag tells the caller to treat this
        // binding as an outer for.
        clause.isOuterFor = true;
        nextToken();
        return new OuterForExpression();
    }

    /**
     * Check the "in" clause of a for clause that specifies "allowing empty"
     *
     * @param clause
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    protected void checkForClauseAllowingEmpty(ExpressionParser.ForClause clause) throws XPathException {
        SequenceType type = clause.requiredType;
        // Here a non-optional type is only a warning, not an error.
        if (!Cardinality.allowsZero(type.getCardinality())) {
            warning("When 'allowing empty' is specified, the occurrence indicator on the range variable type should be '?'");
            // the input sequence is then required to be non-empty
            Expression[] args = {clause.sequence};
            clause.sequence = SystemFunction.makeSystemFunction("one-or-more", args);
        }
    }

    /**
     * Parse a group-by Clause,
     *
     * @param clauseList the flwor clauses defined so far
     * @throws net.sf.saxon.trans.XPathException if a static error was found
     * @xquery3
     */

    @Override
    protected void parseGroupByClause(List clauseList) throws XPathException {
        checkLanguageVersion();
        GroupByClause clause = new GroupByClause();
        clause.offset = t.currentTokenStartOffset;
        clauseList.add(clause);

        nextToken();
        expect(Token.DOLLAR);
        nextToken();
        expect(Token.NAME);
        String var = t.currentTokenValue;

        // Grouping is only supported when the FLWOR starts with a for clause, whose variable name
        // is reused for the group.
        if (!(clauseList.get(0) instanceof ExpressionParser.ForClause)) {
            grumble("group-by used without 'for'");
            return;
        }

        // Construct a variable to hold the grouped values

        ExpressionParser.ForClause forClause = (ExpressionParser.ForClause) clauseList.get(0);
        LetExpression groupVar = new LetExpression();
        // The group variable reuses the for variable's name. In the return clause that name
        // therefore means the whole current group, not a single item.
        groupVar.setVariableQName(forClause.
                rangeVariable.getVariableQName());
        groupVar.setRequiredType(SequenceType.ANY_SEQUENCE);
        groupVar.setSequence(SystemFunction.makeSystemFunction(
                "current-group", new Expression[0]));
        setLocation(groupVar, clause.offset);
        clause.groupVariable = groupVar;
        declareRangeVariable(groupVar);

        // Construct a variable to hold the grouping key

        LetExpression keyVar = new LetExpression();
        keyVar.setVariableQName(makeStructuredQName(var, false));
        keyVar.setRequiredType(SequenceType.OPTIONAL_ATOMIC);
        keyVar.setSequence(SystemFunction.makeSystemFunction(
                "current-grouping-key", new Expression[0]));
        setLocation(keyVar, clause.offset);
        clause.keyVariable = keyVar;
        // The key let is nested inside the group let. Its own action is filled in later by
        // processGroupingExpression.
        clause.groupVariable.setAction(keyVar);
        declareRangeVariable(keyVar);

        nextToken();
        if (isKeyword("collation")) {
            clause.collationName = readCollationName();
        }

        // Anything further after the first key is rejected, because only one grouping key is
        // handled.
        if (t.currentToken == Token.COMMA) {
            grumble("Saxon currently allows only one grouping key");
        }
    }

    /**
     * Details of a group-by clause: the variables holding the current group and the grouping key,
     * and the collation name if one was specified.
     */
    private static class GroupByClause implements ExpressionParser.FLWORClause {
        public int offset;
        /*@Nullable*/ public LetExpression groupVariable;
        public LetExpression keyVariable;
        /*@Nullable*/ public String collationName;

        /**
         * A group-by clause binds two variables: the group and the key.
         */
        public int numberOfRangeVariables() {
            return 2;
        }
    }

    /**
     * Process the return expression belonging to a group by clause
     *
     * @param clauseList the list of FLWOR clauses
     * @param action     the return expression
     * @return the expression generated (in this case, a ForEachGroup expression)
     * @throws XPathException if a static error is discovered
     */

    @Override
    protected Expression processGroupingExpression(List<ExpressionParser.FLWORClause> clauseList, Expression action)
            throws XPathException {

        // The code identifies the semantic content of the clauses, to extract the
        // ingredients needed to construct an equivalent ForEachGroup expression

        if (clauseList.size() != 3 ||
                !(clauseList.get(0) instanceof ExpressionParser.ForClause) ||
                !(clauseList.get(1) instanceof LetClause) ||
                !(clauseList.get(2) instanceof GroupByClause)) {

            // In principle this shouldn't happen
            grumble("Saxon currently requires a group-by expression to have a single for clause, " +
                    "a single let clause, and a single group-by clause");
        }
        ExpressionParser.ForClause forClause = (ExpressionParser.ForClause) clauseList.get(0);
        LetClause letClause = (LetClause) clauseList.get(1);
        GroupByClause groupByClause = (GroupByClause) clauseList.get(2);

        // Check the key variable is the same in both cases

        if (!(groupByClause.keyVariable.getVariableQName().equals(
                letClause.variable.getVariableQName()))) {
            grumble("Saxon currently requires the group-by clause to name the same variable " +
                    "as the let clause");
        }

        // Get the ingredients of the forEachGroup expression

        Expression select = forClause.sequence;
        Expression key = letClause.variable.getSequence();
        StringCollator collator = env.getCollation(groupByClause.collationName);

        // Create a LetExpression to hold the current grouping key, initialised to the context item

        LetExpression keyExpression = new LetExpression();
        keyExpression.setVariableQName(forClause.rangeVariable.getVariableQName());
        keyExpression.setRequiredType(SequenceType.SINGLE_ITEM);
        keyExpression.setSequence(new ContextItemExpression());

        // Rebind $var to refer to this variable instead of the for-each iteration variable

        key = new Atomizer(key);
        RoleLocator role = new RoleLocator(RoleLocator.GROUPING_KEY, "", 0);
        role.setErrorCode("XQDY0095");
        key = CardinalityChecker.makeCardinalityChecker(key, StaticProperty.ALLOWS_ZERO_OR_ONE, role);
        keyExpression.setAction(key);
        setLocation(keyExpression, groupByClause.offset);
        // The let clause's key expression was written in terms of the for variable. References to
        // that variable are redirected to keyExpression, which binds the same name to the context
        // item. The key is then computed once per item while ForEachGroup iterates the select
        // sequence.
        rebindReferences(key, forClause.rangeVariable, keyExpression);

        // Create a LetExpression to hold the current group, with a reference value (a LetExpression
        // for $var) to hold the current grouping key, and the inner return expression as an action

        groupByClause.keyVariable.setAction(action);
        action = groupByClause.groupVariable;

        // Create the forEachGroup expression

        SortKeyDefinition[] sortKeys = new SortKeyDefinition[0];
        ForEachGroup instruction = new ForEachGroup(select, action,
                                                    (byte) ForEachGroup.GROUP_BY_SINGLETON, keyExpression,
                                                    collator, null, env.getBaseURI(), sortKeys);
        setLocation(instruction, forClause.offset);
        return instruction;
    }



    /**
     * Replace all references to a given binding within an expression tree
     *
     * @param exp the expression tree
     * @param oldDecl the binding which is to be replaced
     * @param newDecl the new binding
     */

    private static void rebindReferences(Expression exp, Binding oldDecl, Binding newDecl) {
        // A matching reference is rebound and not descended into. Every other node has its
        // subexpressions visited recursively.
        if (exp instanceof VariableReference && ((VariableReference) exp).getBinding() == oldDecl) {
            ((VariableReference) exp).fixup(newDecl);
        } else {
            Iterator<Expression> iter = exp.iterateSubExpressions();
            while (iter.hasNext()) {
                rebindReferences(iter.next(), oldDecl, newDecl);
            }
        }
    }


    // Parse the variable bindings of an outer for clause, adding a ForClause to the list for each one
    protected void parseOuterForClause(List clauseList) throws XPathException {
        boolean first = true;
        do {

            ExpressionParser.ForClause clause = new ExpressionParser.ForClause();
            // The first binding's offset is taken at the keyword before advancing. Each later
            // binding's offset is taken at the token after the separator.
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

            final String var = t.currentTokenValue;

            final OuterForExpression outerFor = new OuterForExpression();
            StructuredQName varQName = makeStructuredQName(var, false);
            outerFor.setVariableQName(varQName);
            outerFor.setRequiredType(SequenceType.OPTIONAL_ITEM);

            clause.rangeVariable = outerFor;

            nextToken();
            boolean allowEmpty = true;

            if (t.currentToken == Token.AS) {
                nextToken();
                SequenceType type = parseSequenceType();
                // A type allowing many items is narrowed to at most one, since the range variable
                // holds a single item or none.
                if (Cardinality.allowsMany(type.getCardinality())) {
                    warning("Occurrence indicator on range variable allows multiple items");
                    type = SequenceType.makeSequenceType(type.getPrimaryType(), StaticProperty.ALLOWS_ZERO_OR_ONE);
                }
                // A type that excludes empty, e.g. "as xs:integer", is widened to xs:integer? with
                // a warning. The input sequence is then checked below to hold at least one item,
                // so an empty input becomes a dynamic error rather than an empty binding.
                if (!Cardinality.allowsZero(type.getCardinality())) {
                    warning("Occurrence indicator on range variable of 'outer for' should allow an empty sequence");
                    type = SequenceType.makeSequenceType(type.getPrimaryType(), StaticProperty.ALLOWS_ZERO_OR_ONE);
                    allowEmpty = false;
                }
                outerFor.setRequiredType(type);
            }

            clause.positionVariable = null;

            if (isKeyword("at")) {
                nextToken();
                expect(Token.DOLLAR);
                nextToken();
                expect(Token.NAME);
                PositionVariable pos = new PositionVariable();
                StructuredQName posQName = makeStructuredQName(t.currentTokenValue, false);
                // The range variable and position variable of one clause must differ; otherwise
                // XQST0089 is raised.
                if (posQName.equals(varQName)) {
                    grumble("The two variables declared in a single 'for' clause must have different names", "XQST0089");
                }
                pos.setVariableQName(posQName);
                clause.positionVariable = pos;
                nextToken();
            }
            expect(Token.IN);
            nextToken();
            Expression seq = parseExprSingle();

            if (!allowEmpty) {
                RoleLocator role = new RoleLocator(RoleLocator.VARIABLE, var, 0);
                seq = CardinalityChecker.makeCardinalityChecker(
                        seq, StaticProperty.ALLOWS_ONE_OR_MORE, role);
            }

            clause.sequence = seq;
            // Variables are declared only after the input sequence is parsed, so that sequence
            // cannot refer to the variable it binds.
            declareRangeVariable(clause.rangeVariable);
            if (clause.positionVariable != null) {
                declareRangeVariable(clause.positionVariable);
            }
        } while (t.currentToken == Token.COMMA);
    }

    /**
     * Parse a namespace node constructor of the form "namespace {...} {...}".
     * This form of constructor is new in XQuery 3.0.
     *
     * @param offset
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    protected Expression parseNamespaceConstructor(int offset) throws XPathException {
        checkLanguageVersion();
        nextToken();
        Expression nameExpr = parseExpression();

        expect(Token.RCURLY);
        lookAhead();        // must have no intervening space (not that it matters)
        nextToken();
        expect(Token.LCURLY);
        t.setState(Tokenizer.DEFAULT_STATE);

        nextToken();
        Expression content = null;
        // Empty braces leave the content null.
        if (t.currentToken == Token.RCURLY) {
            // empty content
        } else {
            content = parseExpression();
            expect(Token.RCURLY);
        }
        lookAhead();
        nextToken();
        NamespaceConstructor instr = new NamespaceConstructor(nameExpr);
        makeSimpleContent(content, instr, offset);
        return makeTracer(offset, instr, StandardNames.XSL_NAMESPACE, null);
    }

    /**
     * Parse a namespace node constructor of the form "namespace ncname {...}".
     * This form of constructor is new in XQuery 3.0.
     *
     * @param offset
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    protected Expression parseNamedNamespaceConstructor(int offset) throws XPathException {
        checkLanguageVersion();
        String target = t.currentTokenValue;
        // The prefix must be a valid NCName.
        if (!nameChecker.isValidNCName(target)) {
            grumble("Invalid namespace prefix " + Err.wrap(target));
        }
        Expression nsName = new StringLiteral(target);
        Expression nsContent = null;
        nextToken();
        if (t.currentToken == Token.RCURLY) {
            // empty content
        } else {
            nsContent = parseExpression();
            expect(Token.RCURLY);
        }
        lookAhead();
        nextToken();
        NamespaceConstructor instr = new NamespaceConstructor(nsName);
        makeSimpleContent(nsContent, instr, offset);
        return makeTracer(offset, instr, StandardNames.XSL_NAMESPACE, null);
    }

    /**
     * Determine whether a namespace() function test is allowed.
     * @return true if XQuery 3.0 is in use, otherwise false.
     */

    @Override
    protected boolean isNamespaceTestAllowed() {
        // A version error is turned into false, so callers can treat namespace tests as
        // unavailable instead of failing.
        try {
            checkLanguageVersion();
            return true;
        } catch (XPathException error) {
            return false;
        }
    }



    /**
     * Parse a switch expression
     *
     * @return the resulting expression
     * @throws net.sf.saxon.trans.XPathException
     *          if parsing fails
     */

    @Override
    protected Expression parseSwitchExpression() throws XPathException {
        checkLanguageVersion();
        final int offset = t.currentTokenStartOffset;
        nextToken();
        Expression operand = parseExpression();
        expect(Token.RPAR);
        nextToken();
        List<Expression> conditions = new ArrayList<Expression>(10);
        List<Expression> actions = new ArrayList<Expression>(10);
        // The operand is atomized once into a let variable, and every case compares against a
        // reference to it. This avoids evaluating the operand once per case.
        LetExpression outerLet = makeLetExpression();
        outerLet.setRequiredType(SequenceType.OPTIONAL_ATOMIC);
        outerLet.setVariableQName(
                new StructuredQName("zz", NamespaceConstant.SAXON, "zz_switchVar"));
        outerLet.setSequence(new Atomizer(operand));
        // Can explicitly atomize, as the operand must atomize to a singleton
        do {
            List<Expression> caseExpressions = new ArrayList<Expression>(4);
            expect(Token.CASE);
            do {
                nextToken();
                Expression c = parseExprSingle();
                caseExpressions.add(c);
            } while (t.currentToken == Token.CASE);
            expect(Token.RETURN);
            nextToken();
            final Expression action = parseExprSingle();
            // Each case value gets its own condition but shares one action. Later cases get a copy
            // so that no expression node sits in the tree twice. For example "case 1 case 2 return
            // 'a'" yields two conditions, and the second 'a' is a copy.
            for (int i = 0; i < caseExpressions.size(); i++) {
                EquivalenceComparison vc =
                        new EquivalenceComparison(new VariableReference(outerLet),
                                Token.FEQ, caseExpressions.get(i));
                conditions.add(vc);
                actions.add(i == 0 ? action : action.copy());
            }
        } while (t.currentToken == Token.CASE);
        expect(Token.DEFAULT);
        nextToken();
        expect(Token.RETURN);
        nextToken();
        final Expression defaultExpr = parseExprSingle();
        // The default branch goes last with a literal true condition, so Choose reaches it only
        // when no case matched.
        conditions.add(new Literal(BooleanValue.TRUE));
        actions.add(defaultExpr);

        Choose choice = new Choose(conditions.toArray(new Expression[conditions.size()]),
                actions.toArray(new Expression[conditions.size()]));
        outerLet.setAction(choice);
        return makeTracer(offset, outerLet, Location.SWITCH_EXPRESSION, null);
    }


    /**
     * Parse the option declaration after the keywords "declare context"
     *
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    @Override
    protected void parseContextItemDeclaration() throws XPathException {

        int offset = t.currentTokenStartOffset;
        nextToken();
        if (!isKeyword("item")) {
            grumble("After 'declare context', expected 'item'");
        }

        // Only one context item declaration is allowed per executable; a second raises XQST0099.
        if (getExecutable().getInitialContextItemVariableName() != null) {
            grumble("More than one context item declaration found", "XQST0099", offset);
        }

        GlobalVariableDefinition var = new GlobalVariableDefinition();
        var.setLineNumber(t.getLineNumber());
        var.setSystemId(env.getSystemId());

        // The context item is held as a global variable under a fixed name in the Saxon namespace.
        // The executable records that name as the initial context item variable.
        StructuredQName varQName = new StructuredQName("saxon", NamespaceConstant.SAXON, "context-item");


        var.setVariableQName(varQName);
        t.setState(Tokenizer.BARE_NAME_STATE);  // prevent colon being recognized as start of ::
        nextToken();

        // With no "as" clause, any sequence is accepted.
        SequenceType requiredType = SequenceType.ANY_SEQUENCE;
        if (t.currentToken == Token.AS) {
            t.setState(Tokenizer.SEQUENCE_TYPE_STATE);
            nextToken();
            requiredType = parseSequenceType();
        }
        var.setRequiredType(requiredType);


        if (t.currentToken == Token.ASSIGN) {
            // Value declared using ":="

            t.setState(Tokenizer.DEFAULT_STATE);
            nextToken();
            Expression exp = parseExprSingle();
            var.setIsParameter(false);
            var.setValueExpression(makeTracer(offset, exp, StandardNames.XSL_VARIABLE, varQName));

        } else if (t.currentToken == Token.NAME && "external".equals(t.currentTokenValue)) {
            var.setIsParameter(true);
            nextToken();
            // A default value after 'external' is read only when the query version is 3.0.
            if (t.currentToken == Token.ASSIGN && XQUERY30.equals(queryVersion)) {
                // default value allowed in XQuery 3.0
                t.setState(Tokenizer.DEFAULT_STATE);
                nextToken();
                Expression exp = parseExprSingle();
                var.setValueExpression(makeTracer(offset, exp, StandardNames.XSL_VARIABLE, varQName));
            }
        } else {
            grumble("Expected ':=' or 'external' in context item declaration");
        }

        // ensure that the name is not already declared or used

        QueryModule qenv = (QueryModule) env;
        // Declaring the variable detects a name already declared. The failure is re-raised as a
        // parse error with its original code.
        try {
            qenv.declareVariable(var);
        } catch (net.sf.saxon.trans.XPathException e) {
            grumble(e.getMessage(), e.getErrorCodeQName(), -1);
        }
        // The name is recorded only after the declaration has been accepted.
        getExecutable().setInitialContextItemVariableName(varQName);
        // The library keeps only the global variables that something refers to, and a run looks the
        // context item up among them: this reference keeps the variable.
        var.registerReference(new VariableReference());
    }

    /**
     * Parse a decimal format declaration in the prolog.
     * Allows ("decimal-format" QName)? followed by ("decimal-separator=" string) etc
     *
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    @Override
    protected void parseDecimalFormatDeclaration() throws XPathException {
        nextToken();
        expect(Token.NAME);
        StructuredQName formatName = makeStructuredQName(t.currentTokenValue, false);
        // A named format may be declared only once (XQST0096).
        if (env.getDecimalFormatManager().getNamedDecimalFormat(formatName) != null) {
            grumble("Duplicate declaration of decimal-format " + formatName.getDisplayName(), "XQST0096");
        }
        nextToken();
        parseDecimalFormatProperties(formatName);
    }

    /**
     * Parse a default decimal format declaration in the prolog.
     * Allows "decimal-separator=" string followed etc
     *
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    @Override
    protected void parseDefaultDecimalFormat() throws XPathException {
        if (foundDefaultDecimalFormat) {
            grumble("Duplicate declaration of default decimal-format", "XQST0096");
        }
        foundDefaultDecimalFormat = true;
        parseDecimalFormatProperties(null);
    }

    private void parseDecimalFormatProperties(StructuredQName formatName) throws XPathException {
        int outerOffset = t.currentTokenStartOffset;
        DecimalFormatManager dfm = env.getDecimalFormatManager();
        DecimalSymbols dfs = new DecimalSymbols();
        Set<String> propertyNames = new HashSet<String>(10);
        while (t.currentToken != Token.SEMICOLON) {
            int offset = t.currentTokenStartOffset;
            String propertyName = t.currentTokenValue;
            // Repeating a property within one declaration is an error. The name is added to the
            // set only after its value has been read.
            if (propertyNames.contains(propertyName)) {
                grumble("Property name " + propertyName + " is defined more than once", "XQST8888", offset);
            }
            nextToken();
            expect(Token.EQUALS);
            nextToken();
            expect(Token.STRING_LITERAL);
            String propertyValue = t.currentTokenValue;
            nextToken();

            propertyNames.add(propertyName);
            if (propertyName.equals("decimal-separator")) {
                // Most properties must be one character and are stored as a code point. Only
                // infinity and NaN keep the whole string.
                dfs.decimalSeparator = checkSingleChar(propertyName, propertyValue, offset);
            } else if (propertyName.equals("grouping-separator")) {
                dfs.groupingSeparator = checkSingleChar(propertyName, propertyValue, offset);
            } else if (propertyName.equals("infinity")) {
                dfs.infinity = propertyValue;
            } else if (propertyName.equals("minus-sign")) {
                dfs.minusSign = checkSingleChar(propertyName, propertyValue, offset);
            } else if (propertyName.equals("NaN")) {
                dfs.NaN = propertyValue;
            } else if (propertyName.equals("percent")) {
                dfs.percent = checkSingleChar(propertyName, propertyValue, offset);
            } else if (propertyName.equals("per-mille")) {
                dfs.permill = checkSingleChar(propertyName, propertyValue, offset);
            } else if (propertyName.equals("zero-digit")) {
                dfs.zeroDigit = checkSingleChar(propertyName, propertyValue, offset);
                // The zero digit must be a Unicode digit whose value is zero, since the other
                // digits are taken to follow it.
                if (!dfs.isValidZeroDigit()) {
                    grumble("Value of zero-digit property must be a Unicode digit with value zero", "XQST0097", offset);
                }
            } else if (propertyName.equals("digit")) {
                dfs.digit = checkSingleChar(propertyName, propertyValue, offset);
            } else if (propertyName.equals("pattern-separator")) {
                dfs.patternSeparator = checkSingleChar(propertyName, propertyValue, offset);
            } else {
                grumble("Unknown decimal-format property: " + propertyName, "XPST0003", offset);
            }
        }
        try {
            // Properties that act as markers must not share a character; a clash is reported at
            // the start of the declaration as XQST0098.
            dfs.checkDistinctRoles();
        } catch (net.sf.saxon.trans.XPathException err) {
            grumble(err.getMessage(), "XQST0098", outerOffset);
        }
        // A null name means the default decimal format.
        if (formatName == null) {
            dfm.setDefaultDecimalFormat(dfs, 0);
        } else {
            dfm.setNamedDecimalFormat(formatName, dfs, 0);
        }
    }

    /**
     * Code points are counted rather than UTF-16 chars, so a supplementary character counts as
     * one. Both an empty value and a value of two or more characters are rejected with XQST0097.
     */
    private int checkSingleChar(String name, String value, int offset) throws XPathException {
        int[] codePoints = StringValue.expand(value);
        if (codePoints.length != 1) {
            grumble("Decimal-format property " + name + " must be a single character", "XQST0097", offset);
        }
        return codePoints[0];
    }


}
