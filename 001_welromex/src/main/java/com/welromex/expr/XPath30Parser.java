package com.welromex.expr;

import com.welromex.functions.hof.AbstractFunctionItem;
import com.welromex.functions.hof.DynamicFunctionCallDefinition;
import com.welromex.functions.hof.FunctionItemExpression;
import com.welromex.functions.hof.FunctionType;
import com.welromex.functions.hof.UserFunctionItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.IntSet;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;

/**
 * XPath 3.0 parser: function literals (name#arity), function item types, dynamic function calls,
 * inline functions and partial application with "?". The work is done by static helpers, which the
 * XQuery 3.0 parser calls with itself as the parser.
 */
public class XPath30Parser extends ExpressionParser {

    /**
     * Stack holding details of the inline function declarations currently being parsed
     */
    Stack<InlineFunctionDetails> inlineFunctionStack = new Stack<InlineFunctionDetails>();

    /**
     * Create an XPath 3.0 parser
     */

    public XPath30Parser() {
        // The base parser is set to accept XPath 3.0 syntax, and the overrides below handle the
        // constructs it hands over.
        allowXPath30Syntax = true;
    }

    /**
     * Details of an inline function being parsed: the range variables in scope outside it, the
     * outer variables its body refers to (null for a stylesheet's local variable), the references
     * to them that supply their values, and the implicit parameters that stand for them.
     */
    public static class InlineFunctionDetails {
        Stack<Binding> outerVariables;
        /**
         * These three lists and implicitParams run in parallel: entry i of each describes the same
         * captured variable, because bindOuterVariable always adds to all of them together.
         */
        List<Binding> outerVariablesUsed;
        List<Expression> outerReferences;
        List<UserFunctionParameter> implicitParams;
    }

    protected Expression parseLiteralFunctionItem() throws XPathException {
        return parseLiteralFunctionItem(this);
    }

    protected ItemType parseFunctionItemType() throws XPathException {
        return parseFunctionItemType(this);
    }

    /**
     * A "?" argument is a placemarker: it yields no expression.
     */
    protected Expression parseFunctionArgument() throws XPathException {
        // Returning null marks this position as a placemarker. The caller turns the nulls into a
        // partial application, as in makeCurriedFunction.
        if (t.currentToken == Token.QMARK) {
            nextToken();
            return null;
        } else {
            return super.parseFunctionArgument();
        }
    }

    protected ItemType parseParenthesizedItemType() throws XPathException {
        // Consumes '(', the item type and ')', leaving the token after ')' as the current token.
        nextToken();
        ItemType primaryType = parseItemType();
        expect(Token.RPAR);
        nextToken();
        return primaryType;
    }

    protected Expression parseDynamicFunctionCall(Expression functionItem) throws XPathException {
        return parseDynamicFunctionCall(functionItem, this);
    }

    protected Expression parseInlineFunction() throws XPathException {
        return parseInlineFunction(this, inlineFunctionStack);
    }

    protected Expression makeCurriedFunction(StructuredQName name, Expression[] curriedArgs,
                                             IntSet placeMarkers) throws XPathException {
        return makeCurriedFunction(env, getDefaultContainer(), name, curriedArgs, placeMarkers);
    }

    protected Binding findRangeVariable(StructuredQName qName) {
        // The function's own variables are searched first, so a parameter or local variable
        // shadows an outer variable of the same name. The outer scopes are searched only when
        // nothing is found here.
        Binding b = super.findRangeVariable(qName);
        if (b != null) {
            return b;
        }
        return findOuterRangeVariable(qName, inlineFunctionStack, env);
    }

    /**
     * Parse a function literal, name#arity. The current token is the function name.
     *
     * @param p the parser
     * @return an expression whose value is the function item
     * @throws XPathException if the name is invalid or no function has that name and arity
     */

    public static Expression parseLiteralFunctionItem(ExpressionParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        StaticContext env = p.getStaticContext();
        String fname = t.currentTokenValue;
        int offset = t.currentTokenStartOffset;
        p.nextToken();
        p.expect(Token.NUMBER);
        // For concat#3 the name token is "concat" and this number is 3. A decimal such as 3.0 is
        // rejected because it is not an IntegerValue.
        NumericValue number = NumericValue.parseNumber(t.currentTokenValue);
        if (!(number instanceof IntegerValue)) {
            p.grumble("Number following '#' must be an integer");
        }
        int arity = (int)((IntegerValue)number).longValue();
        p.nextToken();

        StructuredQName functionName = null;
        try {
            functionName = StructuredQName.fromLexicalQName(fname, true, p.getNameChecker(), env.getNamespaceResolver());
            // An unprefixed name goes into the default function namespace, so true#0 names the
            // function true in that namespace.
            if (functionName.getPrefix().length() == 0) {
                functionName = new StructuredQName("", env.getDefaultFunctionNamespace(), functionName.getLocalName());
            }
        } catch (XPathException e) {
            // When the exception carries no error code, XPST0081 is reported instead.
            p.grumble(e.getMessage(), e.getErrorCodeLocalPart() == null ? "XPST0081" : e.getErrorCodeLocalPart());
            return null;
        }

        if (functionName.getNamespaceURI().equals(NamespaceConstant.SCHEMA)) {
            // a constructor function: the type must be one that this processor recognizes
            ItemType type = Type.getBuiltInItemType(NamespaceConstant.SCHEMA, functionName.getLocalName());
            if (type instanceof BuiltInAtomicType && !env.isAllowedBuiltInType((BuiltInAtomicType)type)) {
                p.grumble("The type " + fname + " is not recognized by a Basic XSLT Processor. ", "XPST0080");
                return null;
            }
        }

        AbstractFunctionItem fcf = null;
        try {
            fcf = AbstractFunctionItem.bind(functionName, arity, env, p.getDefaultContainer());
        } catch (XPathException e) {
            // Failing to find a function with this name and arity is reported as XPST0017.
            p.grumble(e.getMessage(), "XPST0017");
        }
        FunctionItemExpression fie = new FunctionItemExpression(fcf);
        // The location is the start of the name, the first token of the literal.
        p.setLocation(fie, offset);
        return fie;
    }

    /**
     * Parse a function item type with argument types, function(A, B) as C. The current token is the
     * opening parenthesis after "function". function() with no argument types and no result type
     * means any function.
     *
     * @param p the parser
     * @return the function item type
     * @throws XPathException if the syntax is wrong
     */

    public static ItemType parseFunctionItemType(ExpressionParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        p.nextToken();
        List<SequenceType> argTypes = new ArrayList<SequenceType>(3);
        // Each pass parses one argument type. The loop ends on ')' at once for function(), or
        // through the break after the last type.
        while (t.currentToken != Token.RPAR) {
            argTypes.add(p.parseSequenceType());
            if (t.currentToken == Token.RPAR) {
                break;
            } else if (t.currentToken == Token.COMMA) {
                p.nextToken();
            } else {
                p.grumble("Expected ',' or ')' after function argument type, found '" +
                        Token.tokens[t.currentToken] + '\'');
            }
        }
        // Skips the ')'.
        p.nextToken();
        if (t.currentToken == Token.AS) {
            p.nextToken();
            SequenceType resultType = p.parseSequenceType();
            // function() as xs:string gives a FunctionType with zero argument types, which is
            // narrower than any function.
            return new FunctionType(argTypes.toArray(new SequenceType[argTypes.size()]), resultType);
        } else if (argTypes.isEmpty()) {
            return AnyFunctionType.getInstance();
        } else {
            p.grumble("Result type must be given if an argument type is given: expected 'as (type)'");
            return null;
        }
    }

    /**
     * Parse the argument list of a dynamic function call, expr(args). The current token is the
     * opening parenthesis.
     *
     * @param functionItem the expression that returns the function to be called
     * @param p            the parser
     * @return the call expression
     * @throws XPathException if the syntax is wrong
     */

    public static Expression parseDynamicFunctionCall(Expression functionItem, ExpressionParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        int offset = t.currentTokenStartOffset;
        List<Expression> args = new ArrayList<Expression>(10);
        // The function item is argument 0, so f(1, 2) gives the array [f, 1, 2] and f() gives [f].
        args.add(functionItem);
        p.nextToken();
        if (t.currentToken != Token.RPAR) {
            args.add(p.parseExprSingle());
            while (t.currentToken == Token.COMMA) {
                p.nextToken();
                args.add(p.parseExprSingle());
            }
            // For an empty argument list the current token is already ')', so no check is needed
            // here.
            p.expect(Token.RPAR);
        }
        p.nextToken();
        Expression[] arguments = args.toArray(new Expression[args.size()]);

        DynamicFunctionCallDefinition fd = new DynamicFunctionCallDefinition();
        DynamicFunctionCallDefinition.DynamicFunctionCall call =
                (DynamicFunctionCallDefinition.DynamicFunctionCall)fd.makeCallExpression();
        call.setDefinition(fd, p.getDefaultContainer());
        IntegratedFunctionCall callExpr = new IntegratedFunctionCall(call);
        StructuredQName functionName = fd.getFunctionQName();
        callExpr.setFunctionName(functionName);
        callExpr.setArguments(arguments);
        p.setLocation(callExpr, offset);
        // Makes callExpr the parent of the function expression and of each argument.
        for (Expression arg : arguments) {
            callExpr.adoptChildExpression(arg);
        }
        return p.makeTracer(offset, callExpr, Location.FUNCTION_CALL, functionName);
    }

    /**
     * Parse an inline function, function($a as A, ...) as R { body }. The current token is the
     * opening parenthesis. A body that refers to range variables declared outside the function
     * makes a closure: those variables become extra (implicit) parameters, which are bound to the
     * variables' values by partial application where the function item is created.
     *
     * @param p                   the parser
     * @param inlineFunctionStack the details of the inline functions being parsed, innermost last
     * @return an expression whose value is the function item
     * @throws XPathException if the syntax is wrong
     */

    public static Expression parseInlineFunction(ExpressionParser p, Stack<InlineFunctionDetails> inlineFunctionStack)
            throws XPathException {
        Tokenizer t = p.getTokenizer();
        StaticContext env = p.getStaticContext();
        int offset = t.currentTokenStartOffset;

        InlineFunctionDetails details = new InlineFunctionDetails();
        // The enclosing range variables are saved before the scope is replaced below. The details
        // are pushed before the parameters and body are parsed, so that references in the body can
        // find this level.
        details.outerVariables = p.getRangeVariables();
        details.outerVariablesUsed = new ArrayList<Binding>(4);
        details.outerReferences = new ArrayList<Expression>(4);
        details.implicitParams = new ArrayList<UserFunctionParameter>(4);
        inlineFunctionStack.push(details);

        // within the body only the function's own variables are in scope; references to outer
        // variables are found through findOuterRangeVariable
        p.setRangeVariables(new Stack<Binding>());
        p.nextToken();
        Set<StructuredQName> paramNames = new HashSet<StructuredQName>(8);
        List<UserFunctionParameter> params = new ArrayList<UserFunctionParameter>(8);
        SequenceType resultType = SequenceType.ANY_SEQUENCE;
        while (t.currentToken != Token.RPAR) {
            p.expect(Token.DOLLAR);
            p.nextToken();
            p.expect(Token.NAME);
            StructuredQName argQName = p.makeStructuredQName(t.currentTokenValue, false);
            if (paramNames.contains(argQName)) {
                // function($a, $a) is rejected with XQST0039.
                p.grumble("Duplicate parameter name " + Err.wrap(t.currentTokenValue, Err.VARIABLE), "XQST0039");
            }
            paramNames.add(argQName);
            SequenceType paramType = SequenceType.ANY_SEQUENCE;
            p.nextToken();
            if (t.currentToken == Token.AS) {
                p.nextToken();
                paramType = p.parseSequenceType();
            }
            UserFunctionParameter arg = new UserFunctionParameter();
            arg.setRequiredType(paramType);
            arg.setVariableQName(argQName);
            params.add(arg);
            // The parameter is declared so that $a in the body binds to it. It is undeclared again
            // once the body is parsed.
            p.declareRangeVariable(arg);
            if (t.currentToken == Token.RPAR) {
                break;
            } else if (t.currentToken == Token.COMMA) {
                p.nextToken();
            } else {
                p.grumble("Expected ',' or ')' after function argument, found '" +
                        Token.tokens[t.currentToken] + '\'');
            }
        }
        // The tokenizer state is set before each nextToken: bare-name state for 'as' or '{',
        // sequence-type state after 'as', and default state for the body.
        t.setState(Tokenizer.BARE_NAME_STATE);
        p.nextToken();
        if (t.currentToken == Token.AS) {
            t.setState(Tokenizer.SEQUENCE_TYPE_STATE);
            p.nextToken();
            resultType = p.parseSequenceType();
        }
        p.expect(Token.LCURLY);
        t.setState(Tokenizer.DEFAULT_STATE);
        p.nextToken();
        Expression body = p.parseExpression();
        p.expect(Token.RCURLY);
        t.lookAhead();
        p.nextToken();
        int arity = params.size();
        // Removes exactly the parameters declared above, so only the variables of the enclosing
        // scope remain.
        for (int i = 0; i < arity; i++) {
            p.undeclareRangeVariable();
        }

        // the declared parameters come first, then the implicit ones
        List<UserFunctionParameter> implicitParams = details.implicitParams;
        // Example: function($x) { $x + $y } with $y declared outside gives arity 1, expandedArity
        // 2, and paramArray [$x, $y].
        int expandedArity = arity + implicitParams.size();
        UserFunctionParameter[] paramArray = new UserFunctionParameter[expandedArity];
        for (int i = 0; i < arity; i++) {
            paramArray[i] = params.get(i);
        }
        for (int i = 0; i < implicitParams.size(); i++) {
            paramArray[arity + i] = implicitParams.get(i);
        }
        // the body is simplified here, as no later pass reaches it inside the function item
        body = ExpressionVisitor.make(env, p.getDefaultContainer() == null ? null
                : p.getDefaultContainer().getExecutable()).simplify(body);
        UserFunction uf = new UserFunction();
        uf.setHostLanguage(p.getDefaultContainer() == null ? 0 : p.getDefaultContainer().getHostLanguage());
        uf.setBody(body);
        uf.setParameterDefinitions(paramArray);
        uf.setResultType(resultType);
        SlotManager stackFrame = env.getConfiguration().makeSlotManager();
        // The parameters take the first slots in paramArray order. The body's local variables are
        // then numbered from expandedArity onward, so the two never share a slot.
        for (UserFunctionParameter param : paramArray) {
            param.setSlotNumber(stackFrame.allocateSlotNumber(param.getVariableQName()));
        }
        ExpressionTool.allocateSlots(body, expandedArity, stackFrame);
        uf.setStackFrameMap(stackFrame);

        UserFunctionCall ufc = new UserFunctionCall();
        ufc.setFunction(uf);
        ufc.setStaticType(resultType);
        SuppliedParameterReference[] actualParams = new SuppliedParameterReference[expandedArity];
        // Argument i refers to supplied parameter i, so the function item passes its arguments to
        // uf unchanged and in the same order.
        for (int i = 0; i < expandedArity; i++) {
            actualParams[i] = new SuppliedParameterReference(i);
        }
        ufc.setArguments(actualParams);
        ufc.setContainer(p.getDefaultContainer());

        FunctionItemExpression fie = new FunctionItemExpression(new UserFunctionItem(ufc));
        p.setLocation(fie, offset);
        Expression result = fie;
        // bind each implicit parameter to the value of the outer variable it stands for; each
        // binding removes a parameter, so the next implicit one moves into position arity+1
        Literal firstImplicitParam = new Literal(Int64Value.makeIntegerValue(arity + 1));
        // Example: with arity 1 and implicit parameters for $y and $z, both calls bind position 2.
        // The first binds $y (3 arguments become 2), the second binds $z (2 become 1), leaving the
        // declared arity. Entry i of outerReferences belongs to implicit parameter i, so binding
        // in list order is correct.
        for (int i = 0; i < implicitParams.size(); i++) {
            result = SystemFunction.makeSystemFunction("partial-apply",
                    new Expression[]{result, details.outerReferences.get(i), firstImplicitParam});
            p.setLocation(result, offset);
        }

        // the range variables of the enclosing expression are back in scope
        p.setRangeVariables(details.outerVariables);
        // The stack is popped only after the enclosing scope has been restored.
        inlineFunctionStack.pop();
        return result;
    }

    /**
     * Make the function item for a partial function application such as f(1, ?): the named function
     * is bound with its full arity, and each supplied argument is then bound by partial application,
     * leaving a function whose arguments are the placemarkers.
     *
     * @param env          the static context
     * @param container    the container of the expressions made
     * @param name         the name of the function
     * @param curriedArgs  the arguments of the call, null where a "?" placemarker stands
     * @param placeMarkers the (zero-based) positions of the placemarkers
     * @return an expression whose value is the function item
     * @throws XPathException if no function has this name and arity
     */

    public static Expression makeCurriedFunction(StaticContext env, Container container, StructuredQName name,
                                                 Expression[] curriedArgs, IntSet placeMarkers)
            throws XPathException {
        int arity = curriedArgs.length;
        // The function is bound with the full argument count, placemarkers included, so f(1, ?, 3)
        // binds f with arity 3.
        Expression result = new FunctionItemExpression(AbstractFunctionItem.bind(name, arity, env, container));
        result.setContainer(container);
        int bound = 0;
        for (int i = 0; i < arity; i++) {
            if (!placeMarkers.contains(i)) {
                // earlier bindings have removed 'bound' arguments ahead of this one
                Literal position = new Literal(Int64Value.makeIntegerValue(i - bound + 1));
                result = SystemFunction.makeSystemFunction("partial-apply",
                        new Expression[]{result, curriedArgs[i], position});
                result.setContainer(container);
                bound++;
            }
        }
        return result;
    }

    /**
     * Find a range variable declared outside the inline functions being parsed. Each inline function
     * between the declaration and the reference gets an implicit parameter standing for the variable
     * (reused if the variable was referenced before), and the innermost one is returned. A local
     * variable or parameter of a stylesheet is no range variable: it is bound only when the stylesheet
     * is compiled, so the reference made for it is taken as the outermost function's implicit argument.
     *
     * @param qName               the name of the variable
     * @param inlineFunctionStack the details of the inline functions being parsed, innermost last
     * @param env                 the static context
     * @return the binding to use for the reference, or null if no range variable or stylesheet local
     *         variable has this name
     */

    public static Binding findOuterRangeVariable(StructuredQName qName, Stack<InlineFunctionDetails> inlineFunctionStack,
                                                 StaticContext env) {
        // The innermost function's outer scope is searched first, and within it the most recent
        // declaration first, so the nearest declaration wins.
        for (int s = inlineFunctionStack.size() - 1; s >= 0; s--) {
            Stack<Binding> outerVariables = inlineFunctionStack.get(s).outerVariables;
            for (int v = outerVariables.size() - 1; v >= 0; v--) {
                Binding outerBinding = outerVariables.elementAt(v);
                if (outerBinding.getVariableQName().equals(qName)) {
                    // s is the level whose enclosing scope holds the declaration. Implicit
                    // parameters are needed from that level inwards.
                    return bindOuterVariable(qName, outerBinding, null, s, inlineFunctionStack);
                }
            }
        }
        // Outside any inline function there is nothing to capture, so the stylesheet is not asked.
        if (!inlineFunctionStack.isEmpty()) {
            try {
                Expression ref = env.bindVariable(qName);
                if (ref instanceof LocalVariableReference) {
                    // The stylesheet's reference becomes the outermost function's implicit
                    // argument, so the chain starts at level 0 with no binding.
                    return bindOuterVariable(qName, null, ref, 0, inlineFunctionStack);
                }
            } catch (XPathException e) {
                // the parser reports it when it binds the variable itself
            }
        }
        return null;
    }

    // gives each inline function from level s inwards its implicit parameter for the variable
    private static Binding bindOuterVariable(StructuredQName qName, Binding outerBinding, Expression outerRef,
                                             int s, Stack<InlineFunctionDetails> inlineFunctionStack) {
        for (int bs = s; bs < inlineFunctionStack.size(); bs++) {
            InlineFunctionDetails details = inlineFunctionStack.get(bs);
            // A variable bound before at this level reuses its implicit parameter. A null binding,
            // as for a stylesheet local variable, never matches, so at that level each reference
            // adds its own implicit parameter.
            int p = (outerBinding == null ? -1 : details.outerVariablesUsed.indexOf(outerBinding));
            if (p >= 0) {
                outerBinding = details.implicitParams.get(p);
            } else {
                if (outerRef == null) {
                    // Outside this level the value comes from a plain reference to the binding,
                    // typed with its required type.
                    VariableReference var = new VariableReference(outerBinding);
                    var.setStaticType(outerBinding.getRequiredType(), null, 0);
                    outerRef = var;
                }
                details.outerVariablesUsed.add(outerBinding);
                details.outerReferences.add(outerRef);
                UserFunctionParameter ufp = new UserFunctionParameter();
                ufp.setVariableQName(qName);
                // With no binding there is no declared type, so any sequence is accepted.
                ufp.setRequiredType(outerBinding == null ? SequenceType.ANY_SEQUENCE : outerBinding.getRequiredType());
                details.implicitParams.add(ufp);
                // The next level inwards captures this parameter rather than the original
                // variable.
                outerBinding = ufp;
            }
            // Only the outermost level takes the supplied reference. Deeper levels build a
            // reference to the parameter of the level outside them. For $y used two functions
            // deep, this gives P0 (fed by $y), then P1 (fed by P0), and P1 is returned.
            outerRef = null;
        }
        return outerBinding;
    }
}
