package com.welromex.query11;

import com.welromex.extra.OuterForExpression;
import com.welromex.extra.TryCatch;
import com.welromex.hof.AbstractFunctionItem;
import com.welromex.hof.DynamicFunctionCallDefinition;
import com.welromex.hof.FunctionItemExpression;
import com.welromex.hof.FunctionType;
import com.welromex.hof.UserFunctionItem;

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
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PositionVariable;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.instruct.ForEachGroup;
import net.sf.saxon.instruct.NamespaceConstructor;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.pattern.UnionQNameTest;
import net.sf.saxon.query.GlobalVariableDefinition;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.sort.SortKeyDefinition;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.DecimalSymbols;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Query parser handling the XQuery 1.1 syntax. The approach used is to
 * override the standard parsing routines where the syntax is extended.
 **/

public class Query11Parser extends QueryParser {

    /**
     * Set once a default decimal format has been declared, so a second declaration through this
     * parser is rejected with XQST0096; newParser does not copy it, so a new parser starts with it
     * false.
     */
    boolean foundDefaultDecimalFormat = false;

    /**
     * Returns a parser of this same subclass, so nested modules also accept the extended syntax;
     * only queryVersion is carried over, and the new parser starts with an empty inline-function
     * stack and a cleared default-format flag.
     */
    public QueryParser newParser() {
        Query11Parser qp = new Query11Parser();
        qp.queryVersion = queryVersion;
        return qp;
    }

    /**
     * Get the function types permitted in this language
     * @return a value containing bit settings, as defined in ExpressionParser
     */

    public int getPermittedFunctions() {
        // Fixed bit mask read by ExpressionParser; it is the same whatever queryVersion holds.
        return 17;
    }

    /**
     * Parse a literal function item
     */

    protected Expression parseLiteralFunctionItem() throws XPathException {
        checkLanguageVersion();
        // The name and its start offset are saved before advancing, because nextToken replaces the
        // current token; the offset becomes the location of the function item expression.
        String fname = t.currentTokenValue;
        int offset = t.currentTokenStartOffset;
        nextToken();
        // The token after the name must be a numeric literal giving the arity; "f#2" yields arity
        // 2, while a decimal such as "f#2.0" parses to a non-integer value and is rejected.
        expect(209);
        NumericValue number = NumericValue.parseNumber(t.currentTokenValue);
        if (!(number instanceof IntegerValue)) {
            grumble("Number following '#' must be an integer");
        }
        int arity = (int) ((IntegerValue)number).longValue();
        nextToken();

        String[] parts;
        try {
            // Splits the lexical QName into prefix and local part; an invalid name is reported and
            // no expression is returned.
            parts = nameChecker.getQNameParts(fname);
        } catch (QNameException e) {
            grumble("Function name is not a valid QName: " + fname);
            return null;
        }

        String uri;
        // An unprefixed name resolves in the static context's default function namespace; a
        // prefixed one uses the in-scope binding for its prefix, and an undeclared prefix is
        // reported as XPST0081.
        if (parts[0].length() == 0) {
            uri = env.getDefaultFunctionNamespace();
        } else {
            try {
                uri = env.getURIForPrefix(parts[0]);
            } catch (XPathException err) {
                grumble(err.getMessage(), "XPST0081");
                return null;
            }
        }
        StructuredQName functionName = new StructuredQName(parts[0], uri, parts[1]);

        // Names in the XML Schema namespace are constructor functions; if the name is a built-in
        // atomic type that the static context does not allow, it is rejected with XPST0080 before
        // any binding is tried.
        if (uri.equals("http://www.w3.org/2001/XMLSchema")) {
            // treat as a constructor function
            ItemType t = Type.getBuiltInItemType(uri, parts[1]);
            if (t instanceof BuiltInAtomicType &&
                    !env.isAllowedBuiltInType((BuiltInAtomicType) t)) {
                grumble("The type " + fname + " is not recognized by a Basic XSLT Processor. ",
                        "XPST0080");
                return null;
            }
        }

        AbstractFunctionItem fcf = null;
        try {
            // Resolves the name and arity against the static context; a failure is reported with
            // code XPST0017, using the message from the binding error.
            fcf = AbstractFunctionItem.bind(functionName, arity, env);
        } catch (XPathException e) {
            grumble(e.getMessage(), "XPST0017");
        }
        // The bound item is wrapped as a constant function-item expression and given the location
        // of the name token.
        FunctionItemExpression fie = new FunctionItemExpression(fcf);
        setLocation(fie, offset);
        return fie;
    }

    /**
     * Parse the extended kind of FunctionTest (with argument types)
     * @return the function item type
     */

    public ItemType parseFunctionItemType() throws XPathException {
        checkLanguageVersion();

        // Moves past the token that opens the argument list; argument types are then read one at a
        // time until the closing token 204 is current.
        nextToken();
        List<SequenceType> argTypes = new ArrayList<SequenceType>(3);
        while (t.currentToken != 204) {
            SequenceType arg = parseSequenceType();
            argTypes.add(arg);
            // After each argument type the current token must be 204, which ends the list, or 7,
            // which is skipped before the next type; any other token is reported as an error.
            if (t.currentToken == 204) {
                break;
            } else if (t.currentToken == 7) {
                nextToken();
            } else {
                grumble("Expected ',' or ')' after function argument type, found '" +
                        Token.tokens[t.currentToken] + '\'');
            }
        }
        nextToken();
        // Token 70 brings in a result type. For example, two argument types followed by a result
        // type give a FunctionType with a two-entry argument array, in declaration order.
        if (t.currentToken == 70) {
            nextToken();
            SequenceType resultType = parseSequenceType();
            SequenceType[] argArray = new SequenceType[argTypes.size()];
            argArray = argTypes.toArray(argArray);
            return new FunctionType(argArray, resultType);
        } else if (argTypes.isEmpty()) {
            // no args, no result: matches anything
            return AnyFunctionType.getInstance();
        } else {
            grumble("Result type must be given if an argument type is given: expected 'as (type)'");
            return null;
        }

    }

    /**
     * Parse an ItemType where the type is parenthesized, to ensure that (A)* binds as ((A)*) rather than ((A*))
     *
     * @return The ItemType
     * @throws net.sf.saxon.trans.XPathException
     *          if a static error is found
     */
    protected ItemType parseParenthesizedItemType() throws XPathException {
        checkLanguageVersion();
        // Skips the opening token and parses a single item type, then requires token 204, so an
        // occurrence indicator written after the parentheses applies to the whole type.
        nextToken();
        ItemType primaryType = parseItemType();
        expect(204);
        nextToken();
        return primaryType;
    }

    /**
     * Parse the argument list of a dynamic function call applied to the supplied function item.
     * @throws XPathException if a static error is encountered
     */

    protected Expression parseDynamicFunctionCall(Expression functionItem) throws XPathException {
        checkLanguageVersion();

        // Offset of the token that starts the argument list; it is used both for the call's
        // location and for the tracer.
        int offset = t.currentTokenStartOffset;
        ArrayList<Expression> args = new ArrayList<Expression>(10);
        // The function item is placed first, so the call's argument array is the item followed by
        // the actual arguments; applying an item to two arguments gives an array of three.
        args.add(functionItem);
        nextToken();
        // If the closing token 204 follows at once, no arguments are parsed and the array holds
        // only the function item.
        if (t.currentToken != 204) {
            Expression arg = parseExprSingle();
            args.add(arg);
            while (t.currentToken == 7) {
                nextToken();
                arg = parseExprSingle();
                args.add(arg);
            }
            expect(204);
        }
        nextToken();
        Expression[] arguments = new Expression[args.size()];
        args.toArray(arguments);
        // A fresh DynamicFunctionCallDefinition supplies the call object, which is bound back to
        // its definition and wrapped as an IntegratedFunctionCall named saxon:call, so it is
        // handled like other integrated extension calls.
        DynamicFunctionCallDefinition fd = new DynamicFunctionCallDefinition();

        DynamicFunctionCallDefinition.DynamicFunctionCall call = (DynamicFunctionCallDefinition.DynamicFunctionCall)fd.makeCallExpression();
        call.setDefinition(fd);
        IntegratedFunctionCall callExpr = new IntegratedFunctionCall(call);

        StructuredQName functionName = new StructuredQName("saxon", "http://saxon.sf.net/", "call");
        callExpr.setFunctionName(functionName);
        callExpr.setArguments(arguments);
        setLocation(callExpr, offset);
        // Registers each argument, including the function item, as a child of the new call
        // expression.
        for (int i=0; i<arguments.length; i++) {
            callExpr.adoptChildExpression(arguments[i]);
        }
        // The finished call passes through makeTracer with its offset and the saxon:call name.
        return makeTracer(offset, callExpr, 2009, functionName);
    }

    /**
     * Per-function record for an inline function being parsed. outerVariables is the
     * range-variable stack in force where the function began. outerVariablesUsed and
     * implicitParams are parallel lists: the outer binding at index p reaches the body through the
     * implicit parameter at index p.
     */
    private static class InlineFunctionDetails {
        Stack<Binding> outerVariables;
        List<Binding> outerVariablesUsed;
        List<UserFunctionParameter> implicitParams;
    }

    /**
     * Holds one record for each inline function currently being parsed, innermost on top; it grows
     * with nesting and shrinks as each function finishes.
     */
    Stack<InlineFunctionDetails> inlineFunctionStack = new Stack<InlineFunctionDetails>();

    /**
     * Parse an inline function declaration
     * @return the inline function expression
     * @throws XPathException if a static error is encountered
     */

    protected Expression parseInlineFunction() throws XPathException {
        checkLanguageVersion();
        int offset = t.currentTokenStartOffset;

        // push an object onto a stack to receive details of all the
        // external variables that are bound by the inline function

        InlineFunctionDetails details = new InlineFunctionDetails();
        // The caller's stack is saved and replaced with an empty one, so the standard lookup
        // inside the body finds only the function's own parameters and locals. Outer locals are
        // then reached only through findRangeVariable's search of the saved stacks.
        details.outerVariables = rangeVariables;
        details.outerVariablesUsed = new ArrayList<Binding>(4);
        details.implicitParams = new ArrayList<UserFunctionParameter>(4);
        inlineFunctionStack.push(details);

        rangeVariables = new Stack<Binding>();
        nextToken();
        // paramNames detects repeated parameter names (XQST0039), and its size later gives the
        // declared arity.
        HashSet<StructuredQName> paramNames = new HashSet<StructuredQName>(8);
        List<UserFunctionParameter> params = new ArrayList<UserFunctionParameter>(8);
        SequenceType resultType = SequenceType.ANY_SEQUENCE;
        while (t.currentToken != 204) {
            // Each parameter is token 21 followed by a name token, with an optional token 70 and a
            // sequence type; a parameter without a type defaults to any sequence.
            expect(21);
            nextToken();
            expect(201);
            String argName = t.currentTokenValue;
            StructuredQName argQName = makeStructuredQName(argName, false);
            if (paramNames.contains(argQName)) {
                grumble("Duplicate parameter name " + Err.wrap(t.currentTokenValue, 5), "XQST0039");
            }
            paramNames.add(argQName);
            SequenceType paramType = SequenceType.ANY_SEQUENCE;
            nextToken();

            if (t.currentToken == 70) {
                nextToken();
                paramType = parseSequenceType();
            }

            UserFunctionParameter arg = new UserFunctionParameter();
            arg.setRequiredType(paramType);
            arg.setVariableQName(argQName);
            params.add(arg);

            // Each parameter is declared as soon as it is read, so it is in scope in the body and
            // is found by the standard lookup.
            declareRangeVariable(arg);

            if (t.currentToken == 204) {
                break;
            } else if (t.currentToken == 7) {
                nextToken();
            } else {
                grumble("Expected ',' or ')' after function argument, found '" +
                        Token.tokens[t.currentToken] + '\'');
            }
        }

        // The tokenizer state is changed before the optional result type and again before the
        // body, so each following token is read in the state that step needs.
        t.setState(1);
        nextToken();
        if (t.currentToken == 70) {
            t.setState(2);
            nextToken();
            resultType = parseSequenceType();
        }

        expect(59);
        t.setState(0);
        nextToken();
        Expression body = parseExpression();
        expect(215);
        t.lookAhead();  // get the token after the }
        nextToken();
        // One undeclare per declared parameter empties the function's own range-variable stack
        // before the caller's stack is put back.
        int arity = paramNames.size();
        for (int i = 0; i < arity; i++) {
              undeclareRangeVariable();
        }

        Expression result;
        List<UserFunctionParameter> implicitParams = details.implicitParams;
        // implicitParams was filled by findRangeVariable while the body was parsed; a non-empty
        // list means the body refers to local variables of an enclosing scope.
        if (!implicitParams.isEmpty()) {
            // the function is a closure: it has variable references to non-global variables
            // defined outside its containing scope(s). We create a new function item containing
            // the supplied implicit parameters and the declared parameters; we then generate
            // code to do partial application using this function.

            int extraParams = implicitParams.size();
            UserFunction uf = new UserFunction();
            uf.setBody(body);
            // Declared parameters come first, then the implicit ones in the order
            // findRangeVariable added them. For example, two declared parameters and one captured
            // variable give expanded arity 3, with the captured value at index 2.
            int expandedArity = params.size() + extraParams;
            UserFunctionParameter[] paramArray = new UserFunctionParameter[expandedArity];
            for (int i = 0; i < params.size(); i++) {
                paramArray[i] = params.get(i);
            }
            int k = params.size();
            for (UserFunctionParameter implicitParam : implicitParams) {
                paramArray[k++] = implicitParam;
            }
            uf.setParameterDefinitions(paramArray);
            uf.setResultType(resultType);

            // Slots are numbered in parameter order and stored on each parameter; allocateSlots
            // then numbers the body's own local variables starting after expandedArity, so they do
            // not clash with the parameters.
            SlotManager stackFrame = env.getConfiguration().makeSlotManager();
            for (int i = 0; i < expandedArity; i++) {
                int slot = stackFrame.allocateSlotNumber(paramArray[i].getVariableQName());
                paramArray[i].setSlotNumber(slot);
            }
            ExpressionTool.allocateSlots(body, expandedArity, stackFrame);
            uf.setStackFrameMap(stackFrame);

            UserFunctionCall ufc = new UserFunctionCall();
            ufc.setFunction(uf);
            ufc.setStaticType(resultType);

            // SuppliedParameterReference(i) forwards the i-th argument supplied to the item, so
            // the call passes every parameter, implicit ones included, straight through to uf.
            SuppliedParameterReference[] actualParams = new SuppliedParameterReference[expandedArity];
            for (int i = 0; i < expandedArity; i++) {
                actualParams[i] = new SuppliedParameterReference(i);
            }
            ufc.setArguments(actualParams);

            UserFunctionItem functionItem = new UserFunctionItem(ufc);
            FunctionItemExpression fie = new FunctionItemExpression(functionItem);
            setLocation(fie, offset);

            Expression base = fie;
            // The position is arity + 1, the 1-based place just after the declared parameters;
            // with arity 2 it is 3. The same literal is passed for every captured variable, taken
            // in implicitParams order, which matches the order they were appended after the
            // declared parameters.
            Literal firstBoundParam = new Literal(Int64Value.makeIntegerValue(arity + 1));
            for (int p=0; p<implicitParams.size(); p++) {
                UserFunctionParameter ufp = implicitParams.get(p);
                Binding binding = details.outerVariablesUsed.get(p);
                VariableReference var = new VariableReference(binding);
                // The reference is built on the outer binding, so it is evaluated in the enclosing
                // scope; the implicit parameter is given the same required type as that binding.
                var.setStaticType(binding.getRequiredType(), null, 0);
                ufp.setRequiredType(binding.getRequiredType());
                // Each pass wraps the previous expression, so the result is a chain of
                // partial-apply calls with the function item expression innermost.
                base = SystemFunction.makeSystemFunction("partial-apply", new Expression[]{base, var, firstBoundParam});
            }
            result = base;

        } else {
            // the function is not a closure
            UserFunction uf = new UserFunction();
            uf.setBody(body);
            // With no captured variables the item is called with only the declared parameters, and
            // its arity equals paramNames.size().
            UserFunctionParameter[] paramArray = params.toArray(new UserFunctionParameter[params.size()]);
            uf.setParameterDefinitions(paramArray);
            uf.setResultType(resultType);

            SlotManager stackFrame = env.getConfiguration().makeSlotManager();
            for (int i = 0; i < paramArray.length; i++) {
                stackFrame.allocateSlotNumber(paramArray[i].getVariableQName());
            }
            // Body locals are numbered from params.size(), just after the parameter slots
            // allocated above.
            ExpressionTool.allocateSlots(body, params.size(), stackFrame);
            uf.setStackFrameMap(stackFrame);

            UserFunctionCall ufc = new UserFunctionCall();
            ufc.setFunction(uf);
            ufc.setStaticType(resultType);

            SuppliedParameterReference[] actualParams = new SuppliedParameterReference[arity];
            for (int i = 0; i < arity; i++) {
                actualParams[i] = new SuppliedParameterReference(i);
            }
            ufc.setArguments(actualParams);

            UserFunctionItem functionItem = new UserFunctionItem(ufc);
            FunctionItemExpression fie = new FunctionItemExpression(functionItem);
            setLocation(fie, offset);
            result = fie;
        }

        // all the range variables declared within the function should now be out of scope,
        // leaving the original ones from the outer expression context

        rangeVariables = details.outerVariables;
        inlineFunctionStack.pop();
        return result;
    }

    /**
     * The standard lookup is tried first. If it fails, the saved outer stacks of the inline
     * functions being parsed are searched, innermost function first and latest declaration first.
     * When the name is found at stack level s, each function from s inward must capture it: a
     * function whose captured list already matches the binding supplies its implicit parameter;
     * otherwise a new parameter is appended. The binding handed inward is that parameter. Example:
     * $v declared outside two nested functions gives the outer one a parameter for $v, the inner
     * one a parameter bound to that, and the inner parameter is returned.
     */
    protected Binding findRangeVariable(StructuredQName qName) {
        Binding binding = super.findRangeVariable(qName);
        if (binding != null) {
            return binding;
        } else {
            for (int s = inlineFunctionStack.size()-1; s >= 0; s--) {
                InlineFunctionDetails details = inlineFunctionStack.get(s);
                // not found: try the variables in the enclosing scopes of the inline function
                Stack<Binding> outerVariables = details.outerVariables;
                for (int v = outerVariables.size()-1; v >= 0; v--) {
                    Binding outerBinding = outerVariables.elementAt(v);
                    if (outerBinding.getVariableQName().equals(qName)) {
                        // found a binding
                        for (int bs = s; bs <= inlineFunctionStack.size()-1; bs++)  {
                            details = inlineFunctionStack.get(bs);
                            boolean found = false;
                            for (int p=0; p<details.outerVariablesUsed.size()-1; p++) {
                                if (details.outerVariablesUsed.get(p) == outerBinding) {
                                    // return the corresponding implicit parameter
                                    outerBinding = details.implicitParams.get(p);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                // add the binding to the list of bindings referenced in this inline function
                                details.outerVariablesUsed.add(outerBinding);
                                UserFunctionParameter ufp = new UserFunctionParameter();
                                ufp.setVariableQName(qName);
                                ufp.setRequiredType(outerBinding.getRequiredType());
                                details.implicitParams.add(ufp);
                                outerBinding = ufp;
                            }
                        }

                        return outerBinding;
                    }
                }
            }
            // Null means the name is not bound in the current scope or in any enclosing
            // inline-function scope.
            return null;
        }
    }

    /**
     * Parse an expression of the form "try { expr } catch..."
     * @return the Expression that results from parsing
     * @throws XPathException
     */

    protected Expression parseTryCatchExpression() throws XPathException {
        checkLanguageVersion();
        int offset = t.currentTokenStartOffset;
        // Moves past the opening token, then parses the try body as a full expression and wraps it
        // in a TryCatch located at the try keyword.
        nextToken();

        Expression tryExpr = parseExpression();
        TryCatch tryCatch = new TryCatch(tryExpr);
        setLocation(tryCatch, offset);

        // The try body must end with token 215; lookAhead then nextToken move to the token after
        // it, which must start a catch clause.
        expect(215);
        lookAhead();  // get the token after the }
        nextToken();

        boolean foundOneCatch = false;

        // Each catch clause is a list of name tests followed by a body. Tokens 17 and 207 add
        // AnyNodeTest, which matches any name; 201 adds a name test; 208 adds a namespace test; 69
        // followed by a name adds a local-name test. The tests are the names the TryCatch uses to
        // choose this clause.
        while (isKeyword("catch")) {
            List<QNameTest> tests = new ArrayList<QNameTest>();
            foundOneCatch = true;
            boolean seenCurly = false;
            do {
                nextToken();
                String tokv = t.currentTokenValue;
                switch (t.currentToken) {
                    case 17:
                    case 207:
                        nextToken();
                        tests.add(AnyNodeTest.getInstance());
                        break;
                    case 201:
                        nextToken();
                        tests.add(makeNameTest(Type.ELEMENT, tokv, false));
                        break;
                    // Token 60 carries a name and its opening bracket together, so seenCurly is
                    // set and the separate opening token is not expected.
                    case 60:
                        nextToken();
                        tests.add(makeNameTest(Type.ELEMENT, tokv, false));
                        seenCurly = true;
                        break;

                    case 208:
                        nextToken();
                        tests.add(makeNamespaceTest(Type.ELEMENT, tokv));
                        break;
                    case 69:
                        nextToken();
                        tokv = t.currentTokenValue;
                        if (t.currentToken != 201) {
                            if (t.currentToken == 60) {
                                seenCurly = true;
                            } else {
                                grumble("Expected name after '*:'");
                            }
                        }
                        nextToken();
                        tests.add(makeLocalNameTest(Type.ELEMENT, tokv));
                        break;
                    default:
                        grumble("Unrecognized name test");
                        return null;
                }
            } while (t.currentToken == 1 && !t.currentTokenValue.equals("union"));

            // When the bracket came as its own token, token 59 is required and skipped before the
            // catch body.
            if (!seenCurly) {
                // the opening curly bracket was not part of the name token
                expect(59);
                nextToken();
            }

            QNameTest test;
            // A single test is used as it is; two or more are combined into one UnionQNameTest.
            if (tests.size() == 1) {
                test = tests.get(0);
            } else {
                test = new UnionQNameTest(tests);
            }
            Expression catchExpr = parseExpression();
            // Catch clauses are added in source order, so a name matched by several clauses is
            // tied to the order they were written in.
            tryCatch.addCatchExpression(test, catchExpr);
            expect(215);
            lookAhead();  // get the token after the }
            nextToken();
        }

        // At least one catch clause is required after a try body.
        if (!foundOneCatch) {
            grumble("After try{}, expected 'catch'");
        }

        return tryCatch;
    }

    /**
     * Refuses extended syntax unless queryVersion is exactly "1.1"; putting the literal first
     * means a null queryVersion is refused rather than throwing a NullPointerException.
     */
    private void checkLanguageVersion() throws XPathException {
        if (!"1.1".equals(queryVersion)) {
            grumble("To use XQuery 1.1 syntax, you must declare the XQuery version as 1.1 in the prolog");
        }
    }

    /**
     * The clause is added to the list first, then the first clause in the list must be a for
     * clause. Two range variables are declared: a let that reuses the for variable's name, bound
     * to current-group(), so after grouping that name denotes the whole group; and a let named
     * after the grouping variable, bound to current-grouping-key(). The key let is the action of
     * the group let, giving the nesting that processGroupingExpression relies on, and both stay in
     * scope for the rest of the expression.
     */
    protected void parseGroupByClause(List clauseList) throws XPathException {
        checkLanguageVersion();
        GroupByClause clause = new GroupByClause();
        clause.offset = t.currentTokenStartOffset;
        clauseList.add(clause);
        nextToken();
        expect(21);
        nextToken();
        expect(201);
        String var = t.currentTokenValue;
        if (!(clauseList.get(0) instanceof ExpressionParser.ForClause)) {
            grumble("group-by used without 'for'");
            return;
        }
        ExpressionParser.ForClause forClause = (ExpressionParser.ForClause)clauseList.get(0);
        LetExpression groupVar = new LetExpression();
        groupVar.setVariableQName(forClause.rangeVariable.getVariableQName());
        groupVar.setRequiredType(SequenceType.ANY_SEQUENCE);
        groupVar.setSequence(SystemFunction.makeSystemFunction("current-group", new Expression[0]));
        setLocation(groupVar, clause.offset);
        clause.groupVariable = groupVar;
        declareRangeVariable(groupVar);
        // we fake a let clause on entry
        LetExpression keyVar = new LetExpression();
        keyVar.setVariableQName(makeStructuredQName(var, false));
        // The key variable has an optional-atomic type, which matches the single atomized key the
        // grouping expression produces.
        keyVar.setRequiredType(SequenceType.OPTIONAL_ATOMIC);
        keyVar.setSequence(SystemFunction.makeSystemFunction("current-grouping-key", new Expression[0]));
        setLocation(keyVar, clause.offset);
        clause.keyVariable = keyVar;
        clause.groupVariable.setAction(keyVar);
        declareRangeVariable(keyVar);

        nextToken();
        // An optional collation name follows the key variable; it is stored by name and resolved
        // later in processGroupingExpression.
        if (isKeyword("collation")) {
            clause.collationName = readCollationName();
        }
        // A separator token here would begin a second grouping key, which is refused.
        if (t.currentToken == 7) {
            grumble("Saxon currently allows only one grouping key");
        }
    }

    /**
     * Only the shape for, let, group by is accepted, and the group-by must name the let variable.
     * The let's expression becomes the grouping key, the for's sequence becomes the population,
     * and the return expression sits inside the group and key lets. The result is one ForEachGroup
     * with no sort keys, using the collation named in the group-by clause.
     */
    protected Expression processGroupingExpression(List<ExpressionParser.FLWORClause> clauseList, Expression action) throws XPathException {
        if (!(clauseList.size()==3 &&
            clauseList.get(0) instanceof ExpressionParser.ForClause &&
            clauseList.get(1) instanceof LetClause &&
            clauseList.get(2) instanceof GroupByClause)) {
            grumble("Saxon currently requires a group-by expression to have a single for clause, " +
                    "a single let clause, and a single group-by clause");

        }
        ExpressionParser.ForClause forClause = (ExpressionParser.ForClause)clauseList.get(0);
        LetClause letClause = (LetClause)clauseList.get(1);
        GroupByClause groupByClause = (GroupByClause)clauseList.get(2);

        if (!groupByClause.keyVariable.getVariableQName().equals(letClause.variable.getVariableQName())) {
            grumble("Saxon currently requires the group-by clause to name the same variable as the let clause");
        }

        Expression select = forClause.sequence;
        Expression key = letClause.variable.getSequence();
        StringCollator collator = env.getCollation(groupByClause.collationName);
        // keyExpression binds the for variable's name to the context item, so the key is computed
        // once for each item of the population.
        LetExpression keyExpression = new LetExpression();
        keyExpression.setVariableQName(forClause.rangeVariable.getVariableQName());
        keyExpression.setRequiredType(SequenceType.SINGLE_ITEM);
        keyExpression.setSequence(new ContextItemExpression());
        // The key is atomized, then wrapped in a cardinality check whose failure is reported as
        // XQDY0095.
        key = new Atomizer(key);
        RoleLocator role = new RoleLocator(11, "", 0);
        role.setErrorCode("XQDY0095");
        key = CardinalityChecker.makeCardinalityChecker(key, 24576, role);
        keyExpression.setAction(key);
        setLocation(keyExpression, groupByClause.offset);
        // References in the key to the original for variable are pointed at keyExpression, because
        // the for clause itself is not kept in the result.
        rebindReferences(key, forClause.rangeVariable, keyExpression);
        // Completes the chain made in parseGroupByClause: group-variable let, then key-variable
        // let, then the return expression, so the body sees both variables.
        groupByClause.keyVariable.setAction(action);
        action = groupByClause.groupVariable;
        SortKeyDefinition[] sortKeys = new SortKeyDefinition[0];
        ForEachGroup instruction = new ForEachGroup(
                select, action, (byte) 4, keyExpression, collator,
                null, env.getBaseURI(), sortKeys);
        setLocation(instruction, forClause.offset);
        return instruction;
    }

    /**
     * Holds what parseGroupByClause recorded: the clause offset used to locate the generated lets,
     * the two lets it created, and the collation name, which may be null.
     */
    private static class GroupByClause implements ExpressionParser.FLWORClause {
        public int offset;
        public LetExpression keyVariable;
        public LetExpression groupVariable;
        public String collationName;

        /**
         * Reports 2 because parseGroupByClause declares exactly two range variables, the group
         * variable and the key variable.
         */
        public int numberOfRangeVariables() {
            return 2;
        }
    }

    /**
     * Walks the tree depth-first, comparing bindings by identity. A matching reference is fixed up
     * to the new binding and not descended into; any other expression has each of its
     * sub-expressions visited recursively.
     */
    private static void rebindReferences(Expression exp, Binding oldDecl, Binding newDecl) {
        if (exp instanceof VariableReference && ((VariableReference)exp).getBinding() == oldDecl) {
            ((VariableReference)exp).fixup(newDecl);
        } else {
            Iterator<Expression> iter = exp.iterateSubExpressions();
            while (iter.hasNext()) {
                rebindReferences(iter.next(), oldDecl, newDecl);
            }
        }
    }


    /**
     * Parse the 'outer for' clause of a FLWOR expression
     *
     * @param clauseList The list of clauses making up the flowr expression
     * @throws net.sf.saxon.trans.XPathException
     *          if a static error is found
     */

    protected void parseOuterForClause(List clauseList) throws XPathException {
        // Each variable in the clause becomes its own ForClause whose range variable is an
        // OuterForExpression; variables are separated by token 7. Without a declared type, the
        // variable accepts an optional single item.
        boolean first = true;
        do {
            ExpressionParser.ForClause clause = new ExpressionParser.ForClause();
            if (first) {
                clause.offset = t.currentTokenStartOffset;
            }
            clauseList.add(clause);
            nextToken();
            if (first) {
                first = false;
            } else {
                // give each variable in a multi-variable 'for' clause its own location
                clause.offset = t.currentTokenStartOffset;
            }
            expect(21);
            nextToken();
            expect(201);
            String var = t.currentTokenValue;
            OuterForExpression outerFor = new OuterForExpression();
            StructuredQName varQName = makeStructuredQName(var, false);
            outerFor.setVariableQName(varQName);
            outerFor.setRequiredType(SequenceType.OPTIONAL_ITEM);
            clause.rangeVariable = outerFor;
            nextToken();
            // allowEmpty becomes false only when the declared type does not allow an empty
            // sequence; the sequence is then wrapped in a cardinality check after parsing.
            boolean allowEmpty = true;

            if (t.currentToken == 70) {
                nextToken();
                SequenceType type = parseSequenceType();
                // A declared type that allows many items triggers a warning and is replaced by one
                // built from its primary type; a type that does not allow zero items gets the same
                // replacement, plus the flag that adds the check below.
                if (Cardinality.allowsMany(type.getCardinality())) {
                    warning("Occurrence indicator on range variable allows multiple items");
                    type = SequenceType.makeSequenceType(type.getPrimaryType(), 24576);
                }
                if (!Cardinality.allowsZero(type.getCardinality())) {
                    warning("Occurrence indicator on range variable of 'outer for' should allow an empty sequence");
                    type = SequenceType.makeSequenceType(type.getPrimaryType(), 24576);
                    allowEmpty = false;
                }
                outerFor.setRequiredType(type);
            }

            clause.positionVariable = null;
            if (isKeyword("at")) {
                nextToken();
                expect(21);
                nextToken();
                expect(201);
                PositionVariable pos = new PositionVariable();
                StructuredQName posQName = makeStructuredQName(t.currentTokenValue, false);
                // The position variable must have a different name from the range variable,
                // otherwise XQST0089 is reported.
                if (posQName.equals(varQName)) {
                    grumble("The two variables declared in a single 'for' clause must have different names", "XQST0089");
                }
                pos.setVariableQName(posQName);
                clause.positionVariable = pos;
                nextToken();
            }
            expect(30);
            nextToken();
            Expression seq = parseExprSingle();
            if (!allowEmpty) {
                // The role names the variable, so an error from the cardinality check identifies
                // which outer-for variable received the unexpected sequence.
                RoleLocator role = new RoleLocator(3, var, 0);
                seq = CardinalityChecker.makeCardinalityChecker(seq, 49152, role);
            }
            clause.sequence = seq;
            // The variables are declared only after their sequence is parsed, so the sequence
            // cannot refer to the variable it binds; each later variable can refer to the earlier
            // ones.
            declareRangeVariable(clause.rangeVariable);
            if (clause.positionVariable != null) {
                declareRangeVariable(clause.positionVariable);
            }
        } while (t.currentToken == 7);
    }

    /**
     * Parses a computed namespace constructor: a prefix expression in brackets, then a content
     * expression in brackets. If the content brackets are empty the content stays null, and
     * makeSimpleContent attaches whatever content there is to the constructor.
     */
    protected Expression parseNamespaceConstructor(int offset) throws XPathException {
        checkLanguageVersion();
        nextToken();
        Expression nameExpr = parseExpression();
        expect(215);
        lookAhead();  // get the token after the }
        nextToken();
        expect(59);
        t.setState(0);
        nextToken();
        Expression content = null;
        // detect an empty constructor {}
        if (t.currentToken != 215) {
            content = parseExpression();
            expect(215);
        }
        lookAhead();  // get the token after the }
        nextToken();
        NamespaceConstructor instr = new NamespaceConstructor(nameExpr);
        makeSimpleContent(content, instr, offset);
        return makeTracer(offset, instr, 161, null);
    }

    /**
     * Parses a namespace constructor whose prefix is written literally: the current token value
     * must be a valid NCName and becomes a string literal for the prefix. The content expression
     * is optional, as in the computed form.
     */
    protected Expression parseNamedNamespaceConstructor(int offset) throws XPathException {
        checkLanguageVersion();
        String target = t.currentTokenValue;
        if (!nameChecker.isValidNCName(target)) { // checks for colons too
            grumble("Invalid namespace prefix " + Err.wrap(target));
        }
        Expression nsName = new StringLiteral(target);

        Expression nsContent = null;
        nextToken();
        // detect an empty constructor {}
        if (t.currentToken != 215) {
            nsContent = parseExpression();
            expect(215);
        }
        lookAhead();  // get the token after the }
        nextToken();

        NamespaceConstructor instr = new NamespaceConstructor(nsName);
        makeSimpleContent(nsContent, instr, offset);
        return makeTracer(offset, instr, 161, null);
    }

    /**
     * Turns the version check into a boolean: true for version "1.1", false when the check throws.
     */
    protected boolean isNamespaceTestAllowed() {
        try {
            checkLanguageVersion();
            return true;
        } catch (XPathException e) {
            return false;
        }
    }

    /**
     * Parse a context item declaration
     * @throws XPathException if a static error is found
     */

     protected void parseContextItemDeclaration() throws XPathException {
         // Offset of the declaration, used for the tracer around any initializer.
         int offset = t.currentTokenStartOffset;
         nextToken();
         if (!isKeyword("item")) {
             grumble("After 'declare context', expected 'item'");
         }
         // The executable records the name of the context-item variable, so a second declaration
         // anywhere in it is reported as XQST0099.
         if (env.getExecutable().getInitialContextItemVariableName() != null) {
             grumble("More than one context item declaration found", "XQST0099");
         }
         // The context item is held as a global variable named saxon:context-item, with the line
         // and system id of the declaration.
         GlobalVariableDefinition var = new GlobalVariableDefinition();
         var.setLineNumber(t.getLineNumber());
         var.setSystemId(env.getSystemId());
         StructuredQName varQName = new StructuredQName("saxon", "http://saxon.sf.net/", "context-item");
         var.setVariableQName(varQName);

         t.setState(1);
         nextToken();
         SequenceType requiredType = SequenceType.ANY_SEQUENCE;
         if (t.currentToken == 70) {
             t.setState(2);
             nextToken();
             requiredType = parseSequenceType();
         }
         var.setRequiredType(requiredType);
         // Token 58 brings in an initializer, so the value is computed and the variable is not a
         // parameter. The keyword external instead makes it a parameter that is supplied
         // externally.
         if (t.currentToken == 58) {
            t.setState(0);
            nextToken();
            Expression exp = parseExprSingle();
            var.setIsParameter(false);
            var.setValueExpression(makeTracer(offset, exp, 185, varQName));
           } else if (t.currentToken == 201) {
            if ("external".equals(t.currentTokenValue)) {
              var.setIsParameter(true);
              nextToken();
              // An external context item may also have a default initializer, but only when the
              // version is "1.1".
              if (t.currentToken == 58 && "1.1".equals(queryVersion)) {
                      t.setState(0);
                      nextToken();
                      Expression exp = parseExprSingle();
                      var.setValueExpression(makeTracer(offset, exp, 185, varQName));
                  }
              } else {
                  grumble("Context item must either be initialized or be declared as external");
              }
          } else {
              grumble("Expected ':=' or 'external' in context item declaration");
          }
          // Registration errors from the module are reported with their own error code; afterwards
          // the executable records the variable name, which is what the duplicate check above
          // reads.
          QueryModule qenv = (QueryModule)env;
          try {
              qenv.declareVariable(var);
          } catch (XPathException e) {
              grumble(e.getMessage(), e.getErrorCodeQName());
          }
           env.getExecutable().setInitialContextItemVariableName(varQName);
       }

    /**
              * Parse a decimal format declaration
              * @throws XPathException if a static error is found
              */

    protected void parseDecimalFormatDeclaration() throws XPathException {
        // The format name must be a name token, and a name already registered with the decimal
        // format manager is reported as XQST0096.
        nextToken();
        expect(201);
        StructuredQName formatName = makeStructuredQName(t.currentTokenValue, false);
        if (env.getDecimalFormatManager().getNamedDecimalFormat(formatName) != null) {
            grumble("Duplicate declaration of decimal-format " + formatName.getDisplayName(), "XQST0096");
        }
        nextToken();
        parseDecimalFormatProperties(formatName);
    }

    /**
      * Parse the default decimal format declaration
      * @throws XPathException if a static error is found
      * */

    protected void parseDefaultDecimalFormat() throws XPathException {
        // The flag is set before the properties are parsed, so even a declaration that then fails
        // counts toward the duplicate check.
        if (foundDefaultDecimalFormat) {
            grumble("Duplicate declaration of default decimal-format", "XQST0096");
        }
        foundDefaultDecimalFormat = true;
        parseDecimalFormatProperties(null);
    }

    /**
     * Properties start from a new DecimalSymbols, so any property not given keeps that object's
     * default. The loop runs until token 149; each pair is a name, token 6, then a string literal
     * token 202. infinity and NaN take the whole string, and the other known properties must be
     * single characters. The result is registered as the default format when formatName is null,
     * otherwise under that name.
     */
    private void parseDecimalFormatProperties(StructuredQName formatName) throws XPathException {
          // parse any declared decimal format properties, which is a sequence of property-name=value pairs
          DecimalFormatManager dfm = env.getDecimalFormatManager();
          DecimalSymbols dfs = new DecimalSymbols();
          Set<String> propertyNames = new HashSet<String>(10);
          while (t.currentToken != 149) {
              String propertyName = t.currentTokenValue;
              nextToken();
              expect(6);
              nextToken();
              expect(202);

              String propertyValue = t.currentTokenValue;
              nextToken();
              // A repeated property name within one declaration is reported.
              if (propertyNames.contains(propertyName)) {
                  grumble("Property name " + propertyName + " is defined more than once", "XQST8888");
              }
              propertyNames.add(propertyName);
              if (propertyName.equals("decimal-separator")) {
                  dfs.decimalSeparator = checkSingleChar(propertyName, propertyValue);
              } else if (propertyName.equals("grouping-separator")) {
                  dfs.groupingSeparator = checkSingleChar(propertyName, propertyValue);
              } else if (propertyName.equals("infinity")) {
                  dfs.infinity = propertyValue;
              } else if (propertyName.equals("minus-sign")) {
                  dfs.minusSign = checkSingleChar(propertyName, propertyValue);
              } else if (propertyName.equals("NaN")) {
                  dfs.NaN = propertyValue;
              } else if (propertyName.equals("percent")) {
                  dfs.percent = checkSingleChar(propertyName, propertyValue);
              } else if (propertyName.equals("per-mille")) {
                  dfs.permill = checkSingleChar(propertyName, propertyValue);
              } else if (propertyName.equals("zero-digit")) {
                  dfs.zeroDigit = checkSingleChar(propertyName, propertyValue);
              } else if (propertyName.equals("digit")) {
                  dfs.digit = checkSingleChar(propertyName, propertyValue);
              } else if (propertyName.equals("pattern-separator")) {
                  dfs.patternSeparator = checkSingleChar(propertyName, propertyValue);
              } else {
                  grumble("Unknown decimal-format property: " + propertyName);
              }
          }
          // After all pairs are read, the zero-digit property is checked for validity and the
          // character roles for distinctness; a clash between roles is reported as XQST0098.
          if (!dfs.isValidZeroDigit()) {
              grumble("Value of zero-digit property must be a Unicode digit with value zero");
          }
          try {
              dfs.checkDistinctRoles();
          } catch (XPathException err) {
              grumble(err.getMessage(), "XQST0098");
          }

          if (formatName == null) {
              dfm.setDefaultDecimalFormat(dfs, 0);
          } else {
              dfm.setNamedDecimalFormat(formatName, dfs, 0);
          }
      }

    /**
     * The value is expanded into code points, so a character outside the Basic Multilingual Plane
     * counts as one: "," gives one code point and is accepted, while "ab" gives two and is
     * reported as XQST0097. The first code point is returned.
     */
    private int checkSingleChar(String name, String value) throws XPathException {
        int[] codePoints = StringValue.expand(value);
        if (codePoints.length != 1) {
            grumble("Decimal-format property " + name + " must be a single character", "XQST0097");
        }
        return codePoints[0];
    }

}
