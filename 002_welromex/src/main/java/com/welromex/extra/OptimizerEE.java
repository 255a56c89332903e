package com.welromex.extra;

import com.welromex.sdoc.SelectionParser;
import com.welromex.stream.Selection;
import com.welromex.stream.StreamingApplyTemplates;
import com.welromex.stream.StreamingCopy;
import com.welromex.stream.TemplateInversion;
import com.welromex.stream.UnionSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CurrentGroup;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.RegexGroup;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.instruct.ApplyImports;
import net.sf.saxon.instruct.ApplyTemplates;
import net.sf.saxon.instruct.CallTemplate;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.GlobalParam;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.instruct.NextMatch;
import net.sf.saxon.instruct.ResultDocument;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.instruct.Template;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.query.GlobalVariableDefinition;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.sort.ConditionalSorter;
import net.sf.saxon.sort.DocumentSorter;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * Saxon-EE optimizer: adds streaming copy, indexing of filter predicates through generated keys or
 * indexed variables, function inlining, switch conversion of xsl:choose, and extraction of global
 * variables on top of the base Optimizer.
 */
public class OptimizerEE extends Optimizer {

    public OptimizerEE(Configuration config) {
        super(config);
    }

    /**
     * Simplify a GeneralComparison expression. For an equality comparison in which either
     * operand may be a sequence of more than one item, a GeneralComparisonEE is used instead.
     * @param gc          the GeneralComparison expression to be replaced by a more efficient
     *                    implementation
     * @param backwardsCompatible true if XPath 1.0 compatibility mode is in force
     * @return  the simplified expression, or the original unchanged if no simplification applies
     */
    @Override
    public BinaryExpression simplifyGeneralComparison(GeneralComparison gc, boolean backwardsCompatible) {
        // In XPath 1.0 compatibility mode the base class decides, because the special EE
        // comparison is not used there.
        if (backwardsCompatible) {
            return super.simplifyGeneralComparison(gc, true);
        } else {
            // operator 6 is the general "=" comparison
            if (gc.getOperator() == 6) {
                Expression[] operands = gc.getOperands();
                Expression lhs = operands[0];
                Expression rhs = operands[1];
                // The EE comparison is chosen only when at least one side may hold more than one
                // item; for singleton-on-both-sides equality, and for every operator other than
                // "=", the comparison is returned unchanged rather than passed to the base class.
                boolean p0 = Cardinality.expectsMany(lhs);
                boolean p1 = Cardinality.expectsMany(rhs);
                if (p0 || p1) {
                    return new GeneralComparisonEE(lhs, gc.getOperator(), rhs);
                }
            }
            return gc;
        }

    }

    /**
     * Handle the subclass-specific optimizations for the xsl:copy-of instruction.
     * In the case of Saxon-EE this is extended by allowing streamable
     * path expressions within a multi-threaded configuration.
     *
     * @param select the select expression in the xsl:copy-of instruction
     * @return the optimized expression, or null if no optimization is considered worthwhile
     * @throws net.sf.saxon.trans.XPathException if any failure occurs in the optimization process
     */
    @Override
    public Expression optimizeCopy(Expression select) throws XPathException {
        // The base optimization always wins when it produces something; streaming copy is only a
        // fallback.
        Expression e = super.optimizeCopy(select);
        if (e != null) {
            return e;
        }
        // Streaming copy is attempted only in a multi-threaded configuration; otherwise null means
        // "no optimization".
        if (!config.isMultiThreading()) {
            return null;
        } else {
            Expression result = optimizeStreamingCopy(select);
            if (result != null) {
                ExpressionTool.copyLocationInfo(select, result);
                trace("Using streaming copy");
            }
            return result;
        }
    }

    public Expression optimizeStreamingCopy(Expression select) throws XPathException {
        if (!(select instanceof PathExpression)) {
            // A DocumentSorter wrapper means the path was not known to be in document order, so it
            // cannot be streamed.
            if (select instanceof DocumentSorter) {
                trace("Cannot use streaming copy: expression is not provably in document order");
            } else {
                trace("Cannot use streaming copy: not a path expression");
            }
            return null;
        }

        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        PathExpression pexp = (PathExpression) select;

        Expression start = pexp.getFirstStep();
        // Only the first step may fetch the document; everything after it must be a streamable
        // selection.
        if (!(start instanceof Doc) && !(start instanceof Document)) {
            trace("Cannot use streaming copy: path must start with call on doc() or document()");
            return null;
        }

        Expression documentExp = start;
        Expression rest = pexp.getRemainingSteps();
        // The filter starts as true() so that each peeled predicate can be and-ed onto it without
        // a special first case.
        Expression filter = Literal.makeLiteral(BooleanValue.TRUE);

        // Rewriting a/(b|c) as (a/b)|(a/c) lets each branch of the union be checked and turned
        // into a Selection separately.
        if (rest instanceof PathExpression) {
            rest = promoteUnion((PathExpression) rest);
        }

        // For a union, each branch must on its own return only elements or only attributes; a
        // mixed branch rejects the whole copy.
        if (rest instanceof VennExpression) {
            Set components = new HashSet();
            // operator 1 is union
            ((VennExpression) rest).gatherComponents(1, components);
            for (Object component : components) {
                Expression exp = (Expression) component;
                ItemType type = exp.getItemType(th);
                if (!(th.isSubType(type, NodeKindTest.ELEMENT) || th.isSubType(type, NodeKindTest.ATTRIBUTE))) {
                    trace("Cannot use streaming copy: each component of union must return elements or attributes");
                    return null;
                }
            }
        } else {
            // Without a union the whole select must deliver only elements or only attributes.
            ItemType type = select.getItemType(th);
            if (!(th.isSubType(type, NodeKindTest.ELEMENT) || th.isSubType(type, NodeKindTest.ATTRIBUTE))) {
                trace("Cannot use streaming copy: must be either all-elements or all-attributes");
                return null;
            }
        }

        // Peels predicates off from the outside in, and-ing each onto the filter, until what
        // remains has no predicate; a path whose last step has a predicate is first rewritten as a
        // filter expression.
        while (true) {
            FilterExpression fexp = null;
            if (rest instanceof FilterExpression) {
                fexp = ((FilterExpression) rest);
            } else if (rest instanceof PathExpression) {
                fexp = convertToFilterExpression((PathExpression) rest, config.getTypeHierarchy());
            }
            if (fexp == null) {
                break;
            }
            Expression nextFilter = fexp.getFilter();
            // A predicate that looks outside the subtree of the selected node cannot be evaluated
            // while streaming, so the whole copy is rejected.
            if (!nextFilter.isSubtreeExpression()) {
                trace("Cannot use streaming copy: filter looks outside subtree");
                return null;
            }
            // operator 10 is "and"
            filter = new BooleanExpression(filter, 10, nextFilter);
            rest = fexp.getControllingExpression();
        }
        // makeSelection may record several reasons while recursing into a union; only the first is
        // reported.
        List reasonForFailure = new ArrayList();
        Selection selection = makeSelection(rest, reasonForFailure);
        if (selection == null) {
            String msg = "(unspecified reason)";
            if (!reasonForFailure.isEmpty()) {
                msg = reasonForFailure.get(0).toString();
            }
            trace("Cannot use streaming copy: " + msg);
            return null;
        }
        return new StreamingCopy(documentExp, selection, filter);
    }

    /**
     * Moves a union in the trailing steps up to the top: a/(b|c|d) becomes ((a/b)|(a/c))|(a/d).
     * Inner paths are handled first so that a union at any depth rises. With fewer than two union
     * operands the path is returned as it stands.
     */
    private static Expression promoteUnion(PathExpression path) {
        Expression start = path.getFirstStep();
        Expression rest = path.getRemainingSteps();
        if (rest instanceof PathExpression) {
            rest = promoteUnion((PathExpression) rest);
        }
        List operands = new ArrayList(3);
        gatherUnionOperands(rest, operands);
        if (operands.size() < 2) {
            return path;
        }
        Expression p = new PathExpression(start, (Expression) operands.get(0));
        for (int i = 1; i < operands.size(); i++) {
            // Each further branch gets its own copy of the first step so that no subexpression
            // appears twice in the new tree.
            p = new VennExpression(
                    p,
                    1,
                    new PathExpression(start.copy(), (Expression) operands.get(i)));
        }
        return p;
    }

    /**
     * Flattens nested unions left to right, so (a|b)|c gives [a, b, c]; any other expression,
     * including intersect and except, is added as a single operand.
     */
    private static void gatherUnionOperands(Expression exp, List list) {
        if (exp instanceof VennExpression && (((VennExpression) exp).getOperator() == 1)) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            gatherUnionOperands(operands[0], list);
            gatherUnionOperands(operands[1], list);
        } else {
            list.add(exp);
        }
    }

    /**
     * Try to form a Selection from a given expression. The expression is a path
     * or axis expression, or a union of such expressions.
     * @param exp the expression to be converted, representing the selection
     * @param reasonForFailure used to provide more information when the expression cannot be converted.
     * This argument is expected to be a non-null List to which a string explaining the reason for failure
     * is added.
     * @return the constructed Selection, or null if the expression cannot be converted
     * @throws XPathException if any failure occurs in the optimization process
     */
    private static Selection makeSelection(Expression exp, List reasonForFailure) throws XPathException {
        // A union succeeds only if both branches convert; a failure on either side returns null,
        // with the reason already added by the failing branch.
        if (exp instanceof VennExpression && (((VennExpression) exp).getOperator() == 1)) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            Selection s0 = makeSelection(operands[0], reasonForFailure);
            Selection s1 = makeSelection(operands[1], reasonForFailure);
            if (s0 == null || s1 == null) {
                return null;
            } else {
                return new UnionSelection(s0, s1);
            }
        }
        if (exp instanceof AxisExpression) {
            return SelectionParser.makePathSelection(exp, reasonForFailure);
        }
        if (exp instanceof PathExpression) {
            return SelectionParser.makePathSelection(exp, reasonForFailure);
        }
        reasonForFailure.add("Expression must be a union, path, or axis expression");
        return null;
    }

    /**
     * Make a Closure, representing a value that can be evaluated later if needed
     *
     * @param expression the expression whose value is required, lazily
     * @param ref        reference to the variable in which the closure will be saved,
     *                   for tracking purposes
     * @param context    the context for early evaluation
     * @return the constructed closure
     * @throws net.sf.saxon.trans.XPathException
     *          if any error occurs
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public Value makeClosure(Expression expression, int ref, XPathContext context) throws XPathException {
        // The value 1 selects a plain Closure, 10000 an IndexedValue built eagerly from the
        // expression, and anything else a MemoClosure.
        if (ref == 1) {
            return new Closure();
        } else if (ref == 10000) {
            return new IndexedValue(expression.iterate(context));
        } else {
            return new MemoClosure();
        }
    }

    /**
     * Make a SequenceExtent from a given sequence
     *
     * @param expression  the expression that delivers the contents of the sequence
     * @param ref         reference to the variable in which it is saved, for tracking purposes
     * @param context     the context of the evaluation
     * @return the constructed SequenceExtent
     * @throws net.sf.saxon.trans.XPathException if evaluation fails
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public ValueRepresentation makeSequenceExtent(Expression expression, int ref, XPathContext context) throws XPathException {
        // As in makeClosure, the value 10000 selects an IndexedValue; every other value builds an
        // ordinary SequenceExtent by iterating the expression in full.
        if (ref == 10000) {
            return new IndexedValue(expression.iterate(context));
        } else {
            return SequenceExtent.makeSequenceExtent(expression.iterate(context));
        }
    }

    /**
     * Attempt to convert a path expression (predominantly used in "match" patterns)
     * into an equivalent that is more efficiently evaluated. The path expression is represented in its
     * internal format, as a expression of the form A/B.
     * @param pathExp the PathExpression to be optimized
     * @param visitor the expression visitor
     * @return null if the transformation is not possible; the result of the transformation
     *         if it is possible.
     * @throws XPathException if the transformation fails for some reason
     */
    @Override
    public Expression convertPathExpressionToKey(PathExpression pathExp, ExpressionVisitor visitor) throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        // Only paths that can be rooted at a document or other fixed start can be indexed;
        // otherwise there is nothing to convert and null is returned.
        PathExpression p = pathExp.tryToMakeAbsolute(th);
        if (p != null) {
            Expression match = p.getRemainingSteps();
            FilterExpression f = null;

            if (match instanceof FilterExpression) {
                f = (FilterExpression)match;
                // A compound predicate such as [P1 and P2] is split so that each part can be
                // tested for indexing on its own.
                if (f.getFilter() instanceof BooleanExpression) {
                    f = expandComplexFilter(f.getControllingExpression(), f.getFilter());
                }
            } else if (match instanceof PathExpression) {
                f = convertToFilterExpression((PathExpression)match, th);
            }
            if (f != null) {
                return convertFilterExpressionToKey(f, visitor, p.getFirstStep());
            }
        }
        return null;
    }

    /**
     * Try to optimize a filter expression by creating an index, either by converting it to a
     * call on the key() function, or by indexing the value of the variable to which it is applied.
     *
     * @param f the filter expression
     * @param visitor the expression visitor
     * @param indexFirstOperand true of it is the first operand that is to be indexed, on the assumption
     * that the second operand has no dependencies on the focus.
     * @return the expression that was modified, or the unmodified input expression if no
     * optimization is possible
     */
    @Override
    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor, boolean indexFirstOperand) {
        // Prefers a real key() conversion; failing that, tries to index the variable the filter is
        // applied to. Any XPathException leaves the filter unchanged.
        try {
            Expression k = tryToConvertFilterExpressionToKey(f, visitor);
            if (k != null) {
                return k;
            } else {
                if (!(f.getControllingExpression() instanceof VariableReference)) {
                    return f;
                }
                Binding binding = ((VariableReference) f.getControllingExpression()).getBinding();
                // A let variable is indexed only when it is used inside a loop, so that building
                // the index is repaid by repeated lookups.
                if (binding instanceof LetExpression && visitor.isLoopingSubexpression((LetExpression) binding)) {
                    ((LetExpression) binding).setIndexedVariable();
                    return new IndexedFilterExpression(
                            (VariableReference) f.getControllingExpression(),
                            (ComparisonExpression) f.getFilter(),
                            indexFirstOperand);
                } else if (binding instanceof UserFunctionParameter && visitor.isLoopingSubexpression(null)) {
                    ((UserFunctionParameter) binding).setIndexedVariable(true);
                    return new IndexedFilterExpression(
                            (VariableReference) f.getControllingExpression(),
                            (ComparisonExpression) f.getFilter(),
                            indexFirstOperand);
                } else if (binding instanceof GlobalVariable) {
                    ((GlobalVariable) binding).setIndexedVariable();
                    return new IndexedFilterExpression(
                             (VariableReference) f.getControllingExpression(),
                            (ComparisonExpression) f.getFilter(),
                            indexFirstOperand);
                } else {
                    return f;
                }
            }
        } catch (XPathException e) {
            return f;
        }
    }


    /**
     * Attempt to optimize an expression of the form E[x=y] by creating an index on E.
     *
     * @param f       The filter expression
     * @param visitor The expression visitor
     * @return an expression that replaces the original, or null if no conversion is possible
     * @throws XPathException if any failure occurs
     */
    private Expression tryToConvertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor) throws XPathException {
        // Looks through let-bound variables, DocumentSorter and LazyExpression wrappers to find
        // the path that really supplies the nodes. Any other kind of variable binding stops the
        // search with null.
        Expression base = f.getControllingExpression();
        while (true) {
            if (base instanceof PathExpression) {
                PathExpression path = (PathExpression) base;
                TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
                PathExpression p = path.tryToMakeAbsolute(th);
                if (p == null) {
                    return null;
                }

                // we call the module that will try to create an index on the path
                Expression doc = p.getFirstStep();
                // The first step of the absolute path gives the node(s) whose subtree is indexed.
                return convertFilterExpressionToKey(f, visitor, doc);
            } else if (base instanceof VariableReference) {
                Binding b = ((VariableReference)base).getBinding();
                if (b instanceof LetExpression) {
                    base = ((LetExpression)b).getSequence();
                } else {
                    return null;
                }
            } else if (base instanceof DocumentSorter) {
                base = ((DocumentSorter)base).getBaseExpression();
            } else if (base instanceof LazyExpression) {
                base = ((LazyExpression)base).getBaseExpression();
            } else {
                break;
            }
        }
        // If the unwrapped base is itself a filter, its predicate is tried in turn, so $v[x=1]
        // where $v is bound to E[y=2] can still use an index.
        if (base instanceof FilterExpression) {
            return tryToConvertFilterExpressionToKey((FilterExpression)base, visitor);
        } else {
            return null;
        }
    }

    /**
     * Convert a filter expression E[x=y] to a call on the key() function
     * @param f the filter expression to convert
     * @param visitor  the expression visitor
     * @param doc an expression that delivers the node(s) at the root of the indexed nodes. This may be
     *  the document root, or any other node from which the indexed nodes E are selected.
     * @return the call of key(), possibly filtered, if the transformation succeeds; otherwise null
     * @throws XPathException in the event of failure
     */
    private Expression convertFilterExpressionToKey(
            FilterExpression f, ExpressionVisitor visitor, Expression doc) throws XPathException {

        if (f.getFilter() instanceof BooleanExpression) {
            // for a complex predicate such as E[P1 and P2], try converting each predicate individually
            f = expandComplexFilter(f.getControllingExpression(), f.getFilter());
        }

        // Determine reverse indexability
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        int indexableFlag = isIndexableFilter(f.getFilter());


        // indexableFlag == 0 means the predicate is unusable for indexing
        if (indexableFlag == 0) {
            // see if there is a predicate on an inner filter expression that can be converted
            if (f.isPositional(th)) {
                // A positional outer predicate is not carried over onto a key() call, so the
                // conversion is abandoned.
                return null;
            }
            return tryConvertingInnerPredicate(f, visitor, doc);
        }

        // +1 from isIndexableFilter means the first operand is indexed and the second is the
        // lookup value; -1 means the reverse.
        boolean indexFirstOperand = indexableFlag > 0;
        Expression path = f.getControllingExpression();
        // The base path may carry no dependency bits other than those in 0x412; otherwise the key
        // would not be valid for every evaluation, and only an inner predicate is tried.
        if ((path.getDependencies() & ~0x412) != 0) {
            return tryConvertingInnerPredicate(f, visitor, doc);
        }
        ComparisonExpression fc = (ComparisonExpression) f.getFilter();
        Expression[] operands = fc.getOperands();
        Expression use = operands[indexFirstOperand ? 0 : 1]; // the expression that the filter selects on
        Expression value = operands[indexFirstOperand ? 1 : 0];    // the expression compared against it
        // The indexed operand may carry no dependency bits outside 0x402, since it is evaluated
        // once per node when the index is built.
        if ((use.getDependencies() & ~0x402) != 0) {
            return null;
        }

        int props = path.getSpecialProperties();
        // Both special property bits 0x400000 and 0x800000 must be present on the base expression;
        // if either is missing no key is made.
        if ((props & 0x400000) == 0 ||
                (props & 0x800000) == 0) {
            // both required special properties of the base expression must be present
            return null;
        }

        // The PathFinder is used to find the nodes to be indexed; the path must be in document order
        if ((props & 0x20000) == 0) {
            // Without property bit 0x20000 the path is wrapped in a DocumentSorter before it is
            // given to the PathFinder.
            DocumentSorter sorter = new DocumentSorter(path);
            ExpressionTool.copyLocationInfo(path, sorter);
            path = sorter;
        }
        PathFinder pathFinder = new PathFinder(path);

        // Atomize the indexed operand if it is not already atomic

        ItemType useType = use.getItemType(th);
        if (!useType.isAtomicType()) {
            // The key indexes atomic values, so a node-valued operand is atomized first.
            use = new Atomizer(use).simplify(visitor);
            ExpressionTool.copyLocationInfo(f, use);    // the use expression often has no location info
            useType = use.getItemType(th);
            // A useType of an external object type cannot be indexed, so the conversion is
            // abandoned.
            if (((AtomicType) useType).isExternalType()) {
                return null;  // can't index external types
            }
        }

        // When untyped values are compared with typed values, convert one side to the type of
        // the other (numeric types as xs:double) so that a single index can be used.
        boolean convertUntypedToOther = fc.convertsUntypedToOther();
        // Example: an untyped attribute compared with an xs:integer literal has its indexed side
        // converted to xs:double, so that the text "5" and the integer 5 meet in the same index
        // entry.
        if (convertUntypedToOther) {

            ItemType valueType = value.getItemType(th).getAtomizedItemType();

            // When both sides are xs:anyAtomicType nothing is converted here; the key records
            // convertUntypedToOther instead.
            if (useType.equals(BuiltInAtomicType.ANY_ATOMIC) && valueType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                // then nothing

            } else if ((useType.equals(BuiltInAtomicType.ANY_ATOMIC) ||
                    useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) && !valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !th.isSubType(valueType, BuiltInAtomicType.STRING)) {
                AtomicType targetType = (AtomicType) valueType;
                // Every numeric target is widened to xs:double so that integers, decimals and
                // floats share one index.
                if (th.isSubType(targetType, BuiltInAtomicType.NUMERIC)) {
                    targetType = BuiltInAtomicType.DOUBLE;
                }
                use = new AtomicSequenceConverter(use, targetType);

            } else if ((valueType.equals(BuiltInAtomicType.ANY_ATOMIC) ||
                    valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) && !useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !th.isSubType(useType, BuiltInAtomicType.STRING)) {
                AtomicType targetType = (AtomicType) useType;
                if (th.isSubType(targetType, BuiltInAtomicType.NUMERIC)) {
                    targetType = BuiltInAtomicType.DOUBLE;
                }
                value = new AtomicSequenceConverter(value, targetType);
            }
        }

        // Preallocate slot numbers in the PathFinder and the "use" expression

        Executable exec = visitor.getExecutable();
        // With no executable there is nowhere to register the key, so indexing is abandoned with a
        // message on standard error.
        if (exec == null) {
            System.err.println("Internal problem prevents optimization using an index: please report");
            return null;
        }
        SlotManager slotManager = visitor.getConfiguration().makeSlotManager();
        // The selection gets slots from 0 and the use expression continues after them in one
        // shared frame; if the selection needs 2 slots, the use expression starts at slot 2.
        int slots = ExpressionTool.allocateSlots(pathFinder.getSelectionExpression(), 0, slotManager);
        ExpressionTool.allocateSlots(use, slots, slotManager);

        // Create the key definition and a name for the index

        String defaultCollationName = visitor.getStaticContext().getDefaultCollationName();
        KeyDefinition key = new KeyDefinition(
                pathFinder,
                use,
                defaultCollationName,
                visitor.getExecutable().getNamedCollation(defaultCollationName));

        // The index is keyed on the primitive type of the indexed values, so subtypes share one
        // index.
        key.setIndexedItemType((BuiltInAtomicType) useType.getPrimitiveItemType());
        key.setConvertUntypedToOther(convertUntypedToOther);
        key.setStackFrameMap(slotManager);

        // Generated key names live in the Saxon namespace and are numbered from 100 upwards by the
        // count of existing keys: with 3 key definitions already registered the new one is kk103.
        StructuredQName keyName = new StructuredQName("saxon", "http://saxon.sf.net/",
                "kk" + (100 + exec.getKeyManager().getNumberOfKeyDefinitions()));

        // A value comparison (eq) is stricter than a general comparison (=), and the key is told
        // so.
        if (f.getFilter() instanceof ValueComparison) {
            key.setStrictComparison(true);
        }

        try {
            exec.getKeyManager().addKeyDefinition(keyName, key, visitor.getConfiguration());
        } catch (XPathException err) {
            // All the checks that could make the definition invalid have been done above, so a
            // failure here is treated as an internal error.
            throw new AssertionError(err);  // we've done all the static checks
        }

        KeyDefinitionSet keySet = exec.getKeyManager().getKeyDefinitionSet(keyName);
        Expression call;
        // 16384 is the cardinality "exactly one"
        if (doc.getCardinality() != 16384) {
            // there may be several documents, so we search them for matching key values in turn.
            ForExpression forExp = new ForExpression();
            forExp.setRequiredType(SequenceType.makeSequenceType(doc.getItemType(th), doc.getCardinality()));
            forExp.setVariableQName(new StructuredQName("dd", "http://saxon.sf.net/", "dd" + forExp.hashCode()));
            Expression docs = doc;
            // The roots are sorted only when property bit 0x20000 is absent from them.
            if ((docs.getSpecialProperties() & 0x20000) == 0) {
                docs = new DocumentSorter(docs);
            }
            forExp.setSequence(docs);
            LocalVariableReference docVar = new LocalVariableReference(forExp);
            call = KeyFn.internalKeyCall(keySet, keyName.getDisplayName(), value, docVar);
            forExp.setAction(call);
            call = forExp;
        } else {
            // a single document, so we search that document for matching key values.
            call = KeyFn.internalKeyCall(keySet, keyName.getDisplayName(), value, doc);
        }
        // The key call takes the location of the original filter so that errors are reported
        // against the user's code.
        ExpressionTool.copyLocationInfo(f, call);
        trace("Replaced filter expression with call to key function: ", call);
        return call;
    }


    /**
     * Attempt to convert a filter expression E[x=y] to a call on the key() function, by looking
     * for sub-predicates contained within E.
     * @param f filter expression to be converted
     * @param visitor expression visitor
     * @param doc an expression that delivers the node(s) containing the nodes of interest
     * @return an optimized expression if successful; otherwise null
     * @throws XPathException if the conversion fails
     */
    private Expression tryConvertingInnerPredicate(FilterExpression f, ExpressionVisitor visitor, Expression doc) throws XPathException {
        // If the base expression is a filter expression, see if there is a predicate on the inner
        // expression that can be converted.
        Expression base = f.getControllingExpression();
        // Only when the base is itself a filter can its predicate become the key; the outer
        // predicate is then applied to the key result, so E[x=1][p] becomes key(...)[p].
        if (base instanceof FilterExpression) {
            Expression pred = f.getFilter();
            Expression k = convertFilterExpressionToKey((FilterExpression) base, visitor, doc);
            if (k != null) {
                FilterExpression kf = new FilterExpression(k, pred);
                ExpressionTool.copyLocationInfo(f, kf);
                return kf;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Convert a PathExpression whose final step has a non-positional predicate
     * into a FilterExpression whose base expression is unpredicated.
     *
     * @param pathExp the path expression to be converted
     * @param th the type hierarchy cache
     * @return the equivalent FilterExpression, or null if the conversion is not possible
     * @throws XPathException if any error occurs (possibly including static type errors)
     */
    @Override
    public FilterExpression convertToFilterExpression(PathExpression pathExp, TypeHierarchy th) throws XPathException {
        // Collects every step before the last into a list, so the path can be rebuilt without the
        // final predicate.
        Expression head = pathExp.getFirstStep();
        Expression tail = pathExp.getRemainingSteps();
        // Identify the last step in the path
        List path = new ArrayList(3);
        path.add(head);
        while (tail instanceof PathExpression) {
            head = ((PathExpression) tail).getFirstStep();
            path.add(head);
            tail = ((PathExpression) tail).getRemainingSteps();
        }
        if (tail instanceof FilterExpression) {
            // Positional predicates stay where they are, since moving them outward would change
            // what position() counts.
            if (!((FilterExpression) tail).isPositional(th)) {
                // move the predicate to the outermost level
                Expression predicate = ((FilterExpression) tail).getFilter();
                Expression last = ((FilterExpression) tail).getControllingExpression();
                // watch out for a path expression with a predicate within it
                boolean repeat = last instanceof FilterExpression;
                // Rebuilds the path from right to left, keeping the original step order: a/b/c[p]
                // becomes (a/b/c)[p].
                for (int i = path.size() - 1; i >= 0; i--) {
                    last = new PathExpression((Expression)path.get(i), last);
                    ExpressionTool.copyLocationInfo(pathExp, last);
                }
                if (last instanceof PathExpression && repeat) {
                    // get rid of the path expression containing the inner filter
                    FilterExpression e = convertToFilterExpression((PathExpression)last, th);
                    if (e != null) {
                        last = e;
                    }
                }
                // A predicate [A and B] is split into successive single predicates so each can be
                // tested for indexing.
                if (predicate instanceof BooleanExpression) {
                    return expandComplexFilter(last, predicate);
                } else {
                    FilterExpression fe = new FilterExpression(last, predicate);
                    ExpressionTool.copyLocationInfo(pathExp, fe);
                    trace("Moved predicate to outer level of path expression: ", fe);
                    return fe;
                }
            }
        }
        return null;
    }

    /**
     * Turns A[B and C and D] into ((A[B])[C])[D], keeping the order of the parts so they are
     * evaluated as in the original.
     */
    private FilterExpression expandComplexFilter(Expression base, Expression predicate){
        // expand A[B and C] to ((A[B])[C])
        List list = new ArrayList(4);
        BooleanExpression.listAndComponents(predicate, list);
        for (int i=0; i<list.size(); i++) {
            FilterExpression fe = new FilterExpression(base, (Expression)list.get(i));
            ExpressionTool.copyLocationInfo(base, fe);
            base = fe;
        }
        trace("Split composite predicate into multiple predicates: ", base);
        return (FilterExpression) base;
    }


    /**
     * Test whether a filter predicate is an equality comparison that can usefully be indexed
     *
     * @param filter the filter expression to be tested
     * @return 0 if not indexable, +1 if the first operand should be indexed, -1 if the second
     *         operand should be indexed.
     */
    @Override
    public int isIndexableFilter(Expression filter) {
        // singleton operator 50 is "eq"
        if (filter instanceof ComparisonExpression &&
                ((ComparisonExpression) filter).getSingletonOperator() == 50) {
            // Only an equality whose singleton form is eq can be indexed; other comparison
            // operators and non-comparisons give 0.
            return isIndexableComparison((ComparisonExpression) filter);
        }
        return 0;
    }

    /**
     * Test whether a comparison expression can usefully be indexed
     *
     * @param filter the comparison expression to be tested
     * @return 0 if not indexable, +1 if the first operand should be indexed, -1 if the second
     *         operand should be indexed.
     */
    private static int isIndexableComparison(ComparisonExpression filter) {
        // An operand is indexable when it depends on the focus and the other does not, so it can
        // be computed per node while the other side is computed once as the lookup value. The
        // indexed side must also lack dependency bit 0x80. If both sides or neither depend on the
        // focus the result is 0.
        Expression op0 = filter.getOperands()[0];
        Expression op1 = filter.getOperands()[1];
        boolean d0f = ExpressionTool.dependsOnFocus(op0);
        boolean d0v = (op0.getDependencies() & 0x80) != 0;
        boolean d1f = ExpressionTool.dependsOnFocus(op1);
        boolean d1v = (op1.getDependencies() & 0x80) != 0;
        if (d0f && !d1f && !d0v) {
            // operand 0 can be indexed
            return +1;
        }
        if (d1f && !d0f && !d1v) {
            // operand 1 can be indexed
            return -1;
        }
        return 0;
    }


    /**
     * Make an indexed value from a sequence. An indexed value is one where an index is
     * maintained that maps values to the items having that value.
     * @param iter the sequence from which the indexed value is to be created
     * @return the constructed IndexedValue
     * @throws net.sf.saxon.trans.XPathException if evaluation of the supplied iterator fails
     * for any reason.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public ValueRepresentation makeIndexedValue(SequenceIterator iter) throws XPathException {
        return new IndexedValue(iter);
    }

    /**
     * Construct a document sorter, possibly wrapped in a conditional sorter that only
     * sorts when the head of the path selects more than one item.
     * @param sorter the DocumentSorter expression generated by an early stage of the optimizer
     * @param path the path expression to be sorted
     * @return the DocumentSorter in its final form after possible optimization.
     */
    @Override
    public Expression makeConditionalDocumentSorter(DocumentSorter sorter, PathExpression path) {

        // A head that is only an item check on a node type is looked through, so the variable
        // underneath can be recognised.
        Expression head = path.getFirstStep();
        Expression h2 = head;
        if (head instanceof ItemChecker) {
            if (((ItemChecker)head).getRequiredType() instanceof NodeTest) {
                h2 = ((ItemChecker)head).getBaseExpression();
            }
        }
        Expression steps = path.getRemainingSteps();
        int stepProps = steps.getSpecialProperties();
        // A path starting from a variable whose later steps keep document order needs sorting only
        // when the variable holds more than one node; with a single node the result is already in
        // order.
        if (h2 instanceof VariableReference &&
                (stepProps & 0x20000) != 0) {
            final Expression ref = head.copy();
            // tail($v, 2) is the sequence from the second item on, so exists() on it is true only
            // when the variable holds two or more items.
            final TailExpression tailExp = new TailExpression(ref, 2);
            final FunctionCall exists = SystemFunction.makeSystemFunction(
                    "exists", new Expression[]{tailExp});
            return new ConditionalSorter(exists, sorter);
        }
        return sorter;
    }



    /**
     * Try to inline a function call. This is done only if the function calls no other functions,
     * does not depend on or change the XSLT context, is small, and is not a memo function.
     * @param functionCall the function call to be inlined
     * @param visitor the expression visitor
     * @param contextItemType the static type of the context item
     * @return the expression after inlining, or the existing expression if no inlining has been done.
     */
    @Override
    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor, ItemType contextItemType) {

        // Inlining applies only to small leaf functions: no calls to other functions, nothing that
        // touches the XSLT context, a body size of at most 15, and not a memo function.
        UserFunction function = functionCall.getFunction();

        // check to see if it calls any other functions
        List calledFunctions = new ArrayList(10);
        ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
        boolean isInlineable =
                calledFunctions.isEmpty() &&
                !changesXsltContext(function.getBody()) &&
                ExpressionTool.expressionSize(function.getBody()) <= 15 &&
                !function.isMemoFunction();

        if (isInlineable) {

            // try to inline the function. We can't inline the body of the function directly, because
            // it's shared. So we copy it, replacing parameter references by local variable references.
            Expression newBody;
            try {
                // The body is shared by every call of the function, so it is copied before
                // parameter references are rebound.
                newBody = function.getBody().copy();
            } catch (UnsupportedOperationException err) {
                // copy() is not implemented by some expressions; leave the function call in place.
                return functionCall;
            }
            // Bind the function arguments to the new copy of the function body using local
            // variable references
            UserFunctionParameter[] params = function.getParameterDefinitions();
            // Parameters are wrapped from last to first so that the first parameter's let ends up
            // outermost: f($a, $b) becomes let $a := arg1 return let $b := arg2 return body.
            for (int p = params.length - 1; p >= 0; p--) {
                // Create a let expression in which the value of the parameter is calculated in the
                // outer context, and where the action is the function body
                UserFunctionParameter param = params[p];
                LetExpression let = new LetExpression();
                let.setRequiredType(param.getRequiredType());
                let.setVariableQName(param.getVariableQName());
                // The argument expression becomes the let value, so it is still evaluated in the
                // caller's context.
                let.setSequence(functionCall.getArguments()[p]);
                let.setAction(newBody);
                // now insert this into the function body in place of the reference to the function
                // parameter that it binds.
                ExpressionTool.rebindVariableReferences(newBody, param, let);
                newBody = let;
            }
            // The inlined body takes the container of the call it replaces.
            newBody.setContainer(functionCall.getContainer());

            // simplify, type-check and optimize the resulting expression
            try {
                StructuredQName fName = function.getFunctionName();
                trace("Moved function " + (fName==null ? "(anonymous)" : fName.getDisplayName()) + " inline: ", newBody);
                // The new body is simplified, type-checked and optimized in the caller's context;
                // if any of these fails the original call is kept.
                return newBody.simplify(visitor).typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            } catch (XPathException e) {
                return functionCall;
            }

        } else {
            return functionCall;
        }
    }

    /**
     * Test whether an expression contains an instruction or function that depends on or changes
     * the XSLT dynamic context, in which case it must not be inlined.
     * @param exp the expression to be examined
     * @return true if the expression contains such an instruction or function
     */
    private static boolean changesXsltContext(Expression exp){
        // These instructions and functions depend on or change the dynamic context of the template
        // in which they appear, so a function containing any of them, at any depth, must keep its
        // own context.
        if (exp instanceof ResultDocument ||
                exp instanceof CallTemplate ||
                exp instanceof ApplyTemplates ||
                exp instanceof NextMatch ||
                exp instanceof ApplyImports ||
                exp instanceof RegexGroup ||
                exp instanceof CurrentGroup) {
            return true;
        }
        Iterator iter = exp.iterateSubExpressions();
        while (iter.hasNext()) {
            Expression sub = (Expression)iter.next();
            if (changesXsltContext(sub)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Promote subexpressions within an expression to be evaluated earlier, if they are
     * not dependent on the context item.
     * @param body the expression to be optimized: in practice, always the body of a function
     * or global variable
     * @param visitor the expression visitor
     * @param notTopLevel true if the body is not at the outermost level and must not itself
     * be promoted as a whole
     * @return the expression after optimization, as a container for the promoted
     * expressions
     */
    @Override
    public Expression promoteExpressionsToGlobal(final Expression body, final ExpressionVisitor visitor, final boolean notTopLevel) throws XPathException {
        // Offers every subexpression independent of the focus for extraction to a global variable.
        PromotionOffer offer = new PromotionOffer(this);
        // action 15 extracts global variables
        offer.action = 15;
        offer.visitor = visitor;
        if (notTopLevel) {
            // Setting the containing expression stops the body as a whole from being promoted when
            // it is not at the outermost level.
            offer.containingExpression = body;  // Acts as a flag to say we're not at the outermost level
        }
        Expression replacement = body.promote(offer, null);
        // A null result from promote means nothing was promoted, and the body is returned as it
        // was.
        if (replacement != null) {
            return replacement;
        }

        return body;

    }

    /**
     * Attempt to convert a Choose expression into a switch
     * @param choose the expression to be converted
     * @param env the static context
     * @return a SwitchExpression if this optimization is possible, or the original Choose otherwise
     */
    @Override
    public Expression trySwitch(final Choose choose, StaticContext env) {

        // Switch conversion is skipped when the query is being compiled to Java code.
        if (env instanceof QueryModule && ((QueryModule) env).getUserQueryContext().isGeneratingJavaCode()) {
            // This optimization is not applied when generating Java code
            return choose;
        }

        final Expression[] conditions = choose.getConditions();
        final Expression[] actions = choose.getActions();

        // With fewer than four branches a switch is not expected to beat testing the conditions in
        // turn.
        if (conditions.length < 4) {
            return choose;
        }

        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        Expression commonlhs = null;
        BuiltInAtomicType commontype = null;
        XPathContext context = env.makeEarlyEvaluationContext();

        final HashMap<Object, Expression> values = new HashMap<Object, Expression>(conditions.length);
        StringCollator collation = env.getCollation(env.getDefaultCollationName());
        Expression defaultAction = new Literal(EmptySequence.getInstance());
        for (int c=0; c<conditions.length; c++) {
            Expression condition = conditions[c];
            // Only the last branch may be the otherwise clause; a constant true() earlier is not a
            // comparison and so stops the conversion.
            boolean isOtherwise = (c == conditions.length-1 && Literal.isConstantBoolean(condition, true));
            if (!isOtherwise) {
                if (!(condition instanceof ComparisonExpression)) {
                    return choose;
                }
                // General comparisons are excluded because either side may be a sequence, which a
                // single lookup key cannot represent.
                if ((condition instanceof GeneralComparison)) {
                    return choose;
                }
                if (((ComparisonExpression)condition).getSingletonOperator() != 50) {
                    return choose;
                }
                Expression[] operands = ((ComparisonExpression)condition).getOperands();
                Expression lhs = operands[0];
                Expression rhs = operands[1];
                // Every branch must compare the same left-hand expression with an atomic literal
                // of the same ordered primitive type, so one comparison key per literal can be
                // looked up in a map.
                if (!Literal.isAtomic(rhs)) {
                    return choose;
                }
                if (c==0) {
                    commonlhs = lhs;
                    commontype = (BuiltInAtomicType)rhs.getItemType(th).getPrimitiveItemType();
                    if (!commontype.isOrdered()) {
                        return choose;
                    }
                } else {
                    if (!commonlhs.equals(lhs)) {
                        return choose;
                    }
                    if (!commontype.equals(rhs.getItemType(th).getPrimitiveItemType())) {
                        return choose;
                    }
                }
                try {
                    // Keys are compared as XPath would compare them, using the default collation,
                    // so for strings the collation decides which literals count as equal.
                    Object key = ((AtomicValue)((Literal)rhs).getValue()).getXPathComparable(false, collation, context);
                    // A literal with no comparison key, or one whose key needs the dynamic
                    // context, prevents the conversion.
                    if (key == null) {
                        return choose;
                    }
                    // If two branches test the same value the first one is kept, as in xsl:choose
                    // where the first true condition wins.
                    if (values.get(key) == null) {
                        values.put(key, actions[c]);
                    }
                } catch (NoDynamicContextException err) {
                    return choose;
                }
            } else {
                // else clause
                defaultAction = actions[c];
            }
        }
        // The collation goes with the switch so the value tested at run time is keyed the same way
        // as the literals.
        return new SwitchExpression(commonlhs, values, defaultAction, collation);
    }

    /**
     * Attempt to convert an expression in a template or function body into a reference
     * to a global variable in the stylesheet or query module.
     *
     * @param body the expression to be analyzed
     * @param visitor the expression visitor
     * @return a reference to a global variable whose value is the
     * result of executing the extracted expression.
     * @throws XPathException if any error occurs
     */
    @Override
    public Expression extractGlobalVariables(final Expression body, ExpressionVisitor visitor)
            throws XPathException {

        Expression exp = body;
        // A lazy wrapper is removed so the expression can be matched against the select of
        // existing global variables.
        if (exp instanceof LazyExpression) {
            exp = ((LazyExpression) exp).getBaseExpression();
        }
        Executable exec = visitor.getExecutable();
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();

        // First search the existing global variables for one with the same select expression

        List<StructuredQName> globals = exec.getGlobalVariableMap().getVariableMap();
        for (int i = 0; i < globals.size(); i++) {
            GlobalVariable v = exec.getGlobalVariable(globals.get(i));
            // Only existing non-parameter, non-assignable variables with a select expression are
            // reused, since any other could hold a value different from the expression's own.
            if (v != null &&
                    !(v instanceof GlobalParam) &&
                    !v.isAssignable() &&
                    v.getSelectExpression() != null &&
                    v.getSelectExpression().equals(exp)) {
                // The expression is equal to the select expression of a global variable.
                // So replace the expression with a reference to that variable
                VariableReference ref = new VariableReference(v);
                SequenceType type = SequenceType.makeSequenceType(exp.getItemType(th), exp.getCardinality());
                // The reference carries the static type of the expression it replaces, with
                // special property bit 0x400000 added.
                ref.setStaticType(type, null, exp.getSpecialProperties() | 0x400000);
                return ref;
            }
        }


        // Otherwise create a new global variable holding the value of the expression

        GlobalVariableDefinition gvd = new GlobalVariableDefinition();
        gvd.setIsParameter(false);
        gvd.setSystemId(exp.getSystemId());
        gvd.setLineNumber(exp.getLineNumber());
        gvd.setValueExpression(exp);
        gvd.setRequiredType(SequenceType.makeSequenceType(
                exp.getItemType(exec.getConfiguration().getTypeHierarchy()), exp.getCardinality()));
        // Generated variables get a name in their own namespace, made unique per definition object
        // from its hash code.
        StructuredQName varName = new StructuredQName("gg", "http://saxon.sf.net/generated-global-variable", "gg" + gvd.hashCode());
        gvd.setVariableQName(varName);
        // The slot is allocated before compiling because compilation needs it.
        int slot = exec.getGlobalVariableMap().allocateSlotNumber(varName);
        VariableReference ref = new VariableReference();
        // The reference is registered before compilation so that it is bound to the compiled
        // variable.
        gvd.registerReference(ref);

        // compile the newly created global variable
        GlobalVariable gv = gvd.compile(exec, slot);

        visitor.setExecutable(exec);
        gvd.typeCheck(visitor);

        gv.init(exp, varName);
        trace("Extracted global variable: ", exp);

        // now replace the original expression by a variable reference
        return ref;
    }

    /**
     * Make a streaming version of an xsl:apply-templates instruction
     * @param inst the apply-templates instruction
     * @return the streaming equivalent
     * @throws XPathException if any error occurs
     */
    @Override
    public Expression makeStreamingApplyTemplates(ApplyTemplates inst) throws XPathException {
        return new StreamingApplyTemplates(inst);
    }

    /**
     * Make an inversion of the body of a template, for use in streaming
     * @param template the template whose body is to be inverted
     * @param nodeTest the node test used in the inversion
     * @return the inverted template body
     * @throws XPathException if any error occurs
     */
    @Override
    public RuleTarget makeInversion(Template template, NodeTest nodeTest) throws XPathException {
        // The inverted body must use the template's own stack frame map, since its variable slots
        // were allocated for the template.
        TemplateInversion inv = new TemplateInversion(template.getBody());
        inv.invert(nodeTest);
        inv.setStackFrame(template.getStackFrameMap());
        return inv;
    }
}
