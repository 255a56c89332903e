package com.welromex.expr.ee;

import com.welromex.expr.IndexedFilterExpression;
import com.welromex.expr.IndexedValue;
import com.welromex.expr.PathFinder;
import com.welromex.expr.SwitchExpression;
import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.StreamingApplyTemplates;
import com.welromex.stream.StreamingCopy;
import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.TemplateInversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.ContextItemExpression;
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
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.expr.instruct.TraceInstruction;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.BooleanFn;
import net.sf.saxon.functions.CurrentGroup;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.RegexGroup;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.LocationPathPattern;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.query.GlobalVariableDefinition;
import net.sf.saxon.query.QueryModule;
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
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

/**
 * This class extends the Optimizer class in the Saxon open source product
 * by adding some rewrite rules specific to Saxon EE.
 */

public class OptimizerEE extends Optimizer {

    public OptimizerEE(Configuration config) {
        super(config);
    }

    /**
     * Simplify the components of a general comparison (if not already done).
     * In backwards compatible mode, the result is the same as the result of
     * the superclass
     *
     * @param gc the general comparison expression to be simplified
     * @param backwardsCompatible true if 1.0 compatibility mode is required
     * @return the simplified expression, if different, or the unsimplified
     *         original, if not
     */

    @Override
    public BinaryExpression simplifyGeneralComparison(GeneralComparison gc, boolean backwardsCompatible) {
        // A comparison that is already the EE variant is returned unchanged, so simplifying twice
        // has no further effect.
        if (gc instanceof GeneralComparisonEE) {
            return gc;
        }
        if (backwardsCompatible) {
            return super.simplifyGeneralComparison(gc, true);
        }
        // Only the = operator is rewritten; any other operator, or two operands each known to be a
        // singleton, keeps the original comparison.
        if (gc.getOperator() == Token.EQUALS) {
            // If at least one operand is not known to be a singleton, replace it with the EE comparison
            Expression[] operands = gc.getOperands();
            Expression leftOperand = operands[0];
            Expression rightOperand = operands[1];

            boolean many0 = Cardinality.expectsMany(leftOperand);
            boolean many1 = Cardinality.expectsMany(rightOperand);
            if (many0 || many1) {
                return new GeneralComparisonEE(leftOperand, gc.getOperator(), rightOperand);
            }
        }
        return gc;
    }

    /**
     * Optimize a copy operation, trying a streaming copy when multi-threading is enabled
     */

    @Override
    public Expression optimizeCopy(Expression select) throws XPathException {
        // The superclass is tried first; a streaming copy is attempted only if it gives nothing
        // and multi-threading is enabled.
        Expression e = super.optimizeCopy(select);
        if (e != null) {
            return e;
        }
        if (!config.isMultiThreading()) {
            return null;
        }
        Expression result = optimizeStreamingCopy(select);
        if (result != null) {
            ExpressionTool.copyLocationInfo(select, result);
            trace("Using streaming copy");
        }
        return result;
    }

    /**
     * Try to evaluate a path expression whose root expression is a call on doc() or document()
     * as a streaming copy.
     *
     * @param select the path expression
     * @return a replacement expression if this optimization is possible, or null if not.
     * @throws net.sf.saxon.trans.XPathException if a failure occurs.
     */

    public Expression optimizeStreamingCopy(Expression select) throws XPathException {

        if (!(select instanceof PathExpression)) {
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
        if (!(start instanceof Doc || start instanceof DocumentFn)) {
            trace("Cannot use streaming copy: path must start with call on doc() or document()");
            return null;
        }
        Expression documentExp = start;
        Expression rest = pexp.getRemainingSteps();
        Expression filter = Literal.makeLiteral(BooleanValue.TRUE);
        // Unions inside the remaining steps are first lifted to the top, so the union test below
        // can inspect each branch.
        if (rest instanceof PathExpression) {
            rest = promoteUnion((PathExpression) rest);
        }
        // Each branch of a union is checked separately; a single path must as a whole select only
        // elements or only attributes.
        if (rest instanceof VennExpression) {
            // Each component of the union must select elements or attributes
            Set components = new HashSet();
            ((VennExpression) rest).gatherComponents(Token.UNION, components);
            Iterator it = components.iterator();
            while (it.hasNext()) {
                Expression exp = (Expression) it.next();
                ItemType type = exp.getItemType(th);
                if (!(
                        th.isSubType(type, NodeKindTest.ELEMENT) ||
                                th.isSubType(type, NodeKindTest.ATTRIBUTE))) {
                    trace("Cannot use streaming copy: each component of union must return elements or attributes");
                    return null;
                }
            }
        } else {
            ItemType type = select.getItemType(th);
            if (!(th.isSubType(type, NodeKindTest.ELEMENT) ||
                    th.isSubType(type, NodeKindTest.ATTRIBUTE))) {
                trace("Cannot use streaming copy: must be either all-elements or all-attributes");
                return null;
            }
        }
        // See whether there is a FilterExpression that can be applied to the selected elements
        FilterExpression fexp;
        // Predicates are peeled off the outside one at a time and joined to the filter with
        // operator 10, starting from true, so (doc()/a/b[p])[q] leaves the path doc()/a/b with the
        // filter true, q, p.
        while (true) {
            fexp = null;
            if (rest instanceof FilterExpression) {
                fexp = (FilterExpression) rest;
            } else if (rest instanceof PathExpression) {
                fexp = convertToFilterExpression((PathExpression) rest, config.getTypeHierarchy());
            }
            if (fexp == null) {
                break;
            }
            Expression nextFilter = fexp.getFilter();
            // Each predicate must look only inside the subtree of the selected node, or the whole
            // streaming copy is abandoned.
            if (nextFilter.isSubtreeExpression()) {
                filter = new BooleanExpression(filter, Token.AND, nextFilter);
                rest = fexp.getControllingExpression();
            } else {
                trace("Cannot use streaming copy: filter looks outside subtree");
                return null;
            }
        }
        // See if there is a streaming pattern that selects the context nodes for these paths
        List reasonForFailure = new ArrayList();
        // Only the first reason for failure, if any, is reported in the trace message.
        Pattern selectionPattern = makeStreamingPattern(rest, reasonForFailure);
        if (selectionPattern == null) {
            String msg = "(unspecified reason)";
            if (!reasonForFailure.isEmpty()) {
                msg = reasonForFailure.get(0).toString();
            }
            trace("Cannot use streaming copy: " + msg);
            return null;
        }
        return new StreamingCopy(documentExp, selectionPattern, filter);
    }

    /**
     * Method to make copy operations explicit where value copying semantics might be required.
     * A child expression with the relevant special property is wrapped in a copy-of; the branches
     * of a Choose and the children of a Block are examined recursively.
     */

    @Override
    public void makeCopyOperationsExplicit(Expression parent, Expression child) throws XPathException {
        // A child with the SUBTREE_NODESET property is wrapped in a copy-of, and its subtree is not
        // examined further.
        boolean replace = (child.getSpecialProperties() & StaticProperty.SUBTREE_NODESET) != 0;
        if (replace) {
            CopyOf copy = new CopyOf(child, true, Validation.PRESERVE, null, false);
            parent.replaceSubExpression(child, copy);
            // don't descend into this subtree
        } else if (child instanceof Choose) {
            Expression[] actions = ((Choose) child).getActions();
            for (int i = 0; i < actions.length; i++) {
                makeCopyOperationsExplicit(child, actions[i]);
            }
        } else if (child instanceof Block) {
            Expression[] actions = ((Block) child).getChildren();
            for (int i = 0; i < actions.length; i++) {
                makeCopyOperationsExplicit(child, actions[i]);
            }
        }
    }

    /**
     * Optimization to consider a for expression appearing immediately inside a streaming context.
     * <p>The "in" clause must consume the stream, and the "return" clause must be independent
     * of the focus.</p>
     */

    @Override
    public Expression optimizeForExpressionForStreaming(ForExpression expr) throws XPathException {
        if (ExpressionInverter.consumesStream(expr.getSequence()) &&
                !ExpressionTool.dependsOnFocus(expr.getAction())) {

            // The action must not depend on the focus before this replacement, so making the range
            // variable the context item cannot clash with a focus already used inside it.
            expr.replaceVariable(this, new ContextItemExpression());
            Expression action = expr.getAction();
            // The result is a for-each over the same sequence with the rewritten action, in which
            // the context item takes the place of the variable.
            return new ForEach(expr.getSequence(), action);
        }
        return expr;
    }

    /**
     * Optimization to consider a quantified expression appearing immediately inside a streaming context.
     * <p>The "in" clause must consume the stream, and the "satisfies" clause must be independent
     * of the focus.</p>
     */

    @Override
    public Expression optimizeQuantifiedExpressionForStreaming(QuantifiedExpression expr) throws XPathException {
        if (ExpressionInverter.consumesStream(expr.getSequence()) &&
                !ExpressionTool.dependsOnFocus(expr.getAction())) {

            // With "some" the result is exists(S[boolean(A)]), true when some item satisfies
            // A; otherwise it is empty(S[not(A)]), true when no item fails A.
            if (expr.getOperator() == Token.SOME) {
                expr.replaceVariable(this, new ContextItemExpression());
                Expression action = expr.getAction();
                Expression[] arguments = {action};
                BooleanFn ebv = (BooleanFn) SystemFunction.makeSystemFunction("boolean", arguments);
                FilterExpression filter = new FilterExpression(expr.getSequence(), ebv);
                Expression[] existsArgs = {filter};
                return SystemFunction.makeSystemFunction("exists", existsArgs);
            } else {
                expr.replaceVariable(this, new ContextItemExpression());
                Expression action = expr.getAction();
                Expression[] arguments = {action};
                BooleanFn ebv = (BooleanFn) SystemFunction.makeSystemFunction("not", arguments);
                FilterExpression filter = new FilterExpression(expr.getSequence(), ebv);
                Expression[] existsArgs = {filter};
                return SystemFunction.makeSystemFunction("empty", existsArgs);
            }
        }
        return expr;
    }

    /**
     * Promote an expression of the form A/(B|C|D) to (A/B)|(A/C)|(A/D).
     * @param path the path expression to be simplified
     * @return the simplified path expression
     */

    private static Expression promoteUnion(PathExpression path) {
        // Rewrites a/(b|c|d) as ((a/b)|(a/c))|(a/d); every branch after the first gets its own
        // copy of the first step.
        Expression start = path.getFirstStep();
        Expression rest = path.getRemainingSteps();
        if (rest instanceof PathExpression) {
            rest = promoteUnion((PathExpression) rest);
        }
        List operands = new ArrayList(3);
        gatherUnionOperands(rest, operands);
        // With fewer than two union operands there is nothing to distribute, and the path is
        // returned as given.
        if (operands.size() < 2) {
            return path;
        }
        Expression p = new PathExpression(start, (Expression) operands.get(0));
        for (int i = 1; i < operands.size(); i++) {
            p = new VennExpression(p, Token.UNION,
                new PathExpression(start.copy(), (Expression) operands.get(i)));
        }
        return p;
    }

    /**
     * Flattens nested unions in left-to-right order, so (b|c)|d gives [b, c, d]; only the union
     * operator is flattened, and any other expression is one operand.
     */
    private static void gatherUnionOperands(Expression exp, List list) {
        if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == Token.UNION) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            gatherUnionOperands(operands[0], list);
            gatherUnionOperands(operands[1], list);
        } else {
            list.add(exp);
        }
    }

    /**
     * Construct a streaming pattern for the selection of a path.
     * @param exp an expression which may be a streamable pattern
     * @param reasonForFailure a list to which the method will add a text string indicating
     * why the supplied expression is not streamable as a pattern
     * @return a Pattern if the expression is a streamable pattern, otherwise null
     */

    public Pattern makeStreamingPattern(Expression exp, List<String> reasonForFailure) {
        // A failure to build a pattern is not thrown; its message goes into reasonForFailure and
        // null is returned.
        try {
            return StreamingPatternMaker.fromExpression(exp, config);
        } catch (XPathException e) {
            reasonForFailure.add(e.getMessage());
            return null;
        }
    }

    /**
     * Try to convert an absolute path expression such as /a/b[c=4]/d/e to a call on
     * key(), creating a key definition for the purpose.
     *
     * @param pathExp The path expression to be converted
     * @param visitor An expression visitor
     * @return the optimised expression if the conversion was performed; otherwise null.
     */

    @Override
    public Expression convertPathExpressionToKey(PathExpression pathExp, ExpressionVisitor visitor) throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        PathExpression p = pathExp.tryToMakeAbsolute(th);
        // Only a path that can be made absolute is considered; its remaining steps must reduce to
        // a filter, with and-predicates split first, before a key is tried.
        if (p != null) {
            Expression match = p.getRemainingSteps();
            FilterExpression f = null;
            if (match instanceof FilterExpression) {
                f = (FilterExpression) match;
                if (f.getFilter() instanceof BooleanExpression) {
                    f = expandComplexFilter(f.getControllingExpression(), f.getFilter());
                }
            } else if (match instanceof PathExpression) {
                f = convertToFilterExpression((PathExpression) match, th);
            }
            if (f != null) {
                return convertFilterExpressionToKey(f, visitor, p.getFirstStep());
            }
        }
        return null;
    }


    /**
     * Rewrite a filter expression so as to exploit an index if possible. This is possible if the filter is a test on
     * some attribute of the selected nodes,
     * and if the nodes can be found by means of a search of a large base document. In other cases the
     * original filter is returned unchanged.
     *
     * @param f                The filter expression
     * @param visitor          the expression visitor.
     * @param indexFirstOperand True if the first operand is the candidate index key. False
     *                         if the expression is a commutative comparison expression and the two operands should be
     *                         swapped
     * @return whether the method was successful; if successful, the returned expression
     *         is a replacement for the original path; if unsuccessful, the returned expression
     *         is the same as the original filter
     */

    @Override
    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor, boolean indexFirstOperand) {
        // the select of an apply-templates in a streamable mode is left to be streamed
        Expression parent = visitor.getParentExpression();
        if (parent instanceof ApplyTemplates && ((ApplyTemplates) parent).getMode() != null
                && ((ApplyTemplates) parent).getMode().isStreamable()) {
            return f;
        }
        try {
            Expression k = tryToConvertFilterExpressionToKey(f, visitor);
            if (k != null) {
                return k;
            }
            if (!(f.getControllingExpression() instanceof VariableReference)) {
                return f;
            }
            // Only a variable bound by a let inside a loop, a function parameter inside a loop, or
            // a global variable that is not a parameter is marked for indexing; other bindings
            // leave the filter unchanged.
            Binding binding = ((VariableReference) f.getControllingExpression()).getBinding();
            if (binding instanceof LetExpression && visitor.isLoopingSubexpression((LetExpression) binding)) {
                ((LetExpression) binding).setIndexedVariable();
                // This cast assumes the filter is a comparison; the flag tells the indexed filter
                // which operand supplies the per-item key.
                return new IndexedFilterExpression((VariableReference) f.getControllingExpression(), (ComparisonExpression) f.getFilter(), indexFirstOperand);
            } else if (binding instanceof UserFunctionParameter && visitor.isLoopingSubexpression(null)) {
                ((UserFunctionParameter) binding).setIndexedVariable(true);
                return new IndexedFilterExpression((VariableReference) f.getControllingExpression(), (ComparisonExpression) f.getFilter(), indexFirstOperand);
            } else if (binding instanceof GlobalVariable && !(binding instanceof GlobalParam)) {
                ((GlobalVariable) binding).setIndexedVariable();
                return new IndexedFilterExpression((VariableReference) f.getControllingExpression(), (ComparisonExpression) f.getFilter(), indexFirstOperand);
            }
        } catch (XPathException e) {
            // no action
        }
        return f;
    }

    /**
     * Try to convert the expression {@code $nodeset[filter]} to an expression of the form
     * {@code key(KEYNAME, KEYVALUE)[filter]} where possible.
     *
     * @param f       the filter expression
     * @param visitor an expression visitor
     * @return either the converted expression or null if no conversion was possible
     */

    private Expression tryToConvertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor)
            throws XPathException {
        // Look through variables, sorters and lazy wrappers to find the underlying path
        Expression base = f.getControllingExpression();
        // Let-bound variables, document sorters and lazy wrappers are looked through until a path,
        // a filter or some other expression is reached.
        while (true) {
            if (base instanceof PathExpression) {
                PathExpression path = (PathExpression) base;
                TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
                // A path is keyed only if it can be made absolute, since its first step then
                // supplies the document for key().
                PathExpression p = path.tryToMakeAbsolute(th);
                if (p != null) {
                    Expression doc = p.getFirstStep();
                    return convertFilterExpressionToKey(f, visitor, doc);
                } else {
                    return null;
                }
            } else if (base instanceof VariableReference) {
                Binding b = ((VariableReference) base).getBinding();
                if (b instanceof LetExpression) {
                    base = ((LetExpression) b).getSequence();
                } else {
                    return null;
                }
            } else if (base instanceof DocumentSorter) {
                base = ((DocumentSorter) base).getBaseExpression();
            } else if (base instanceof LazyExpression) {
                base = ((LazyExpression) base).getBaseExpression();
            } else {
                break;
            }
        }
        // A filter reached through the wrappers is itself tried for conversion to a key.
        if (base instanceof FilterExpression) {
            return tryToConvertFilterExpressionToKey((FilterExpression) base, visitor);
        } else {
            return null;
        }
    }


    /**
     * Rewrite a filter expression so as to exploit the key() index if possible. This is possible if the filter is a test on
     * some attribute of the selected nodes,and if the nodes can be found by means of a search of a large base document.
     *
     * @param f       The filter expression
     * @param visitor the expression visitor.
     * @param doc     expression returning the document node containing the results
     * @return an expression using keys to implement the filter expression if possible,
     *         or null if not.
     * @throws XPathException if an error occurs creating the expression
     */

    private Expression convertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor, Expression doc)
            throws XPathException {
        // if the predicate is a conjunction of boolean expressions, turn it into x[A][B]...

        if (f.getFilter() instanceof BooleanExpression) {
            f = expandComplexFilter(f.getControllingExpression(), f.getFilter());
        }

        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        int indexableFlag = isIndexableFilter(f.getFilter());

        // A zero flag means the predicate itself cannot drive an index; a positional predicate
        // also rules out indexing an inner predicate, because moving it onto key() output would
        // change which positions are counted.
        if (indexableFlag == 0) {
            if (f.isPositional(th)) {
                return null;
            } else {
                return tryConvertingInnerPredicate(f, visitor, doc);
            }
        }

        // +1 if the first operand is the one to be indexed, -1 if it is the second
        boolean indexFirstOperand = indexableFlag > 0;

        Expression path = f.getControllingExpression();
        // The controlling path may depend only on the context item, the context document and the
        // runtime environment; any other dependency blocks indexing at this level, but a key may
        // still serve the inner predicate.
        if ((path.getDependencies() & ~(StaticProperty.DEPENDS_ON_CONTEXT_ITEM
                | StaticProperty.DEPENDS_ON_CONTEXT_DOCUMENT | StaticProperty.DEPENDS_ON_RUNTIME_ENVIRONMENT)) != 0) {
            return tryConvertingInnerPredicate(f, visitor, doc);
        }

        ComparisonExpression fc = (ComparisonExpression) f.getFilter();
        Expression[] operands = fc.getOperands();
        Expression use = operands[indexFirstOperand ? 0 : 1];

        Expression value = operands[indexFirstOperand ? 1 : 0];

        // The use expression may depend only on the context item and the runtime environment, since
        // the key is computed once per indexed node and cannot see other context.
        if ((use.getDependencies() & ~(StaticProperty.DEPENDS_ON_CONTEXT_ITEM
                | StaticProperty.DEPENDS_ON_RUNTIME_ENVIRONMENT)) != 0) {
            return null;
        }

        int props = path.getSpecialProperties();
        // An index is built only when the path has both the NON_CREATIVE and the
        // SINGLE_DOCUMENT_NODESET properties; otherwise the filter is left alone.
        if ((props & StaticProperty.NON_CREATIVE) != 0 && (props & StaticProperty.SINGLE_DOCUMENT_NODESET) != 0) {

            // Construct the index definition

            if ((props & StaticProperty.ORDERED_NODESET) == 0) {
                DocumentSorter sorter = new DocumentSorter(path);
                ExpressionTool.copyLocationInfo(path, sorter);
                path = sorter;
            }

            PathFinder pathFinder = new PathFinder(path);
            ItemType useType = use.getItemType(th);
            // A non-atomic use expression is atomized first; if the atomized type is external, no
            // index can be built.
            if (!useType.isAtomicType()) {
                use = new Atomizer(use).simplify(visitor);
                ExpressionTool.copyLocationInfo(f, use);
                useType = use.getItemType(th);
                if (((AtomicType) useType).isExternalType()) {
                    return null;
                }
            }

            // The comparison is "convertUntyped" if (a) it is a general comparison, and (b) one
            // operand is untyped atomic and the other is not known to be untyped atomic or string
            boolean convertUntypedToOther = fc.convertsUntypedToOther();
            if (convertUntypedToOther) {
                ItemType valueType = value.getItemType(th).getAtomizedItemType();
                if (useType.equals(BuiltInAtomicType.ANY_ATOMIC) && valueType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                    // no conversion possible
                } else if ((useType.equals(BuiltInAtomicType.ANY_ATOMIC) || useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                        !valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !th.isSubType(valueType, BuiltInAtomicType.STRING)) {
                    // Numeric targets are widened to xs:double, so an untyped use value compared
                    // with an xs:integer is converted to xs:double; the key values and the
                    // compared values then share one type.
                    AtomicType targetType = (AtomicType) valueType;
                    if (th.isSubType(targetType, BuiltInAtomicType.NUMERIC)) {
                        targetType = BuiltInAtomicType.DOUBLE;
                    }
                    use = new AtomicSequenceConverter(use, targetType);
                } else if ((valueType.equals(BuiltInAtomicType.ANY_ATOMIC) || valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                        !useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !th.isSubType(useType, BuiltInAtomicType.STRING)) {
                    AtomicType targetType = (AtomicType) useType;
                    if (th.isSubType(targetType, BuiltInAtomicType.NUMERIC)) {
                        targetType = BuiltInAtomicType.DOUBLE;
                    }
                    value = new AtomicSequenceConverter(value, targetType);
                }
            }

            Executable exec = visitor.getExecutable();
            // With no executable there is no key manager to hold the definition, so the
            // optimization is abandoned and a message is written to standard error.
            if (exec == null) {
                getConfiguration().getStandardErrorOutput()
                        .println("Internal problem prevents optimization using an index: please report");
                return null;
            }
            SlotManager slotManager = visitor.getConfiguration().makeSlotManager();
            // Slots for the selection expression are numbered from 0, and the use expression
            // continues from the count this call returns, so both share one stack frame without
            // overlap.
            int slots = ExpressionTool.allocateSlots(pathFinder.getSelectionExpression(), 0, slotManager);
            ExpressionTool.allocateSlots(use, slots, slotManager);

            String defaultCollationName = visitor.getStaticContext().getDefaultCollationName();
            KeyDefinition key = new KeyDefinition(pathFinder, use, defaultCollationName,
                    visitor.getExecutable().getNamedCollation(defaultCollationName));
            key.setIndexedItemType((BuiltInAtomicType) useType.getPrimitiveItemType());
            key.setConvertUntypedToOther(convertUntypedToOther);
            key.setStackFrameMap(slotManager);

            // Add the key definition to the executable under a generated name

            StructuredQName keyName = new StructuredQName("saxon", "http://saxon.sf.net/",
                                                      "kk"+(100+exec.getKeyManager().getNumberOfKeyDefinitions()));

            // A value comparison makes the key compare strictly, while a general comparison keeps
            // the untyped-conversion setting chosen above.
            if (f.getFilter() instanceof ValueComparison) {
                key.setStrictComparison(true);
            }

            try {
                exec.getKeyManager().addKeyDefinition(keyName, key, visitor.getConfiguration());
            } catch (XPathException err) {
                // Adding the definition under a freshly generated name is not expected to fail, so
                // a failure here is treated as an internal error rather than a reason to skip the
                // optimization.
                throw new AssertionError(err);
            }
            KeyDefinitionSet keySet = exec.getKeyManager().getKeyDefinitionSet(keyName);
            Expression call;
            // Unless the document expression has cardinality exactly one, the key call is
            // wrapped in a for expression over the documents, so key() runs once per document node
            // with the range variable as its document argument.
            if (doc.getCardinality() != StaticProperty.EXACTLY_ONE) {
                ForExpression forExp = new ForExpression();
                forExp.setRequiredType(SequenceType.makeSequenceType(doc.getItemType(th), doc.getCardinality()));
                // The range variable name is built from the hash code of the new for expression,
                // which keeps it apart from other generated variables in the same expression.
                forExp.setVariableQName(new StructuredQName("dd", "http://saxon.sf.net/", "dd"+forExp.hashCode()));
                Expression docs = doc;
                // The documents are wrapped in a DocumentSorter unless they carry the
                // ORDERED_NODESET property, the same test applied to the path above.
                if ((docs.getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
                    docs = new DocumentSorter(docs);
                }
                forExp.setSequence(docs);
                LocalVariableReference docVar = new LocalVariableReference(forExp);
                call = KeyFn.internalKeyCall(keySet, keyName.getDisplayName(), value, docVar);
                forExp.setAction(call);
                call = forExp;
            } else {
                call = KeyFn.internalKeyCall(keySet, keyName.getDisplayName(), value, doc);
            }

            ExpressionTool.copyLocationInfo(f, call);
            trace("Replaced filter expression with call to key function: ", call);

            return call;

        } else {
            return null;
        }
    }

    /**
     * Try converting a filter expression such as X[p][q] by converting the inner filter
     * expression X[p] to use a key, and applying the outer predicate to the result.
     *
     * @param f       The filter expression
     * @param visitor the expression visitor.
     * @param doc     expression returning the document node containing the results
     * @return an expression using keys to implement the filter expression if possible,
     *         or null if not.
     * @throws XPathException if an error occurs creating the expression
     */

    private Expression tryConvertingInnerPredicate(
            FilterExpression f, ExpressionVisitor visitor, Expression doc) throws XPathException {
        // Only X[p][q] is handled: the inner X[p] is keyed and the outer predicate is applied to
        // the key result; in any other shape null is returned.
        Expression base = f.getControllingExpression();
        if (base instanceof FilterExpression) {
            Expression pred = f.getFilter();
            Expression k = convertFilterExpressionToKey((FilterExpression)base, visitor, doc);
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
     * Attempt to convert a path expression such as a/b[c] into a filter expression (a/b)[c]. This
     * only works if the predicate is not positional.
     *
     * @param pathExp The path expression to be converted
     * @param th      the type hierarchy cache
     * @return the constructed filter expression if the transformation was successful; otherwise null.
     * @throws XPathException in the event of error (which will be returned to the caller)
     */

    @Override
    public FilterExpression convertToFilterExpression(PathExpression pathExp, TypeHierarchy th) throws XPathException {
        // Collects the leading steps of a/b/c[p] so that the predicate can be moved outward as
        // (a/b/c)[p].
        Expression head = pathExp.getFirstStep();
        Expression tail = pathExp.getRemainingSteps();
        List path = new ArrayList(3);
        path.add(head);
        while (tail instanceof PathExpression) {
            head = ((PathExpression) tail).getFirstStep();
            path.add(head);
            tail = ((PathExpression) tail).getRemainingSteps();
        }

        if (tail instanceof FilterExpression) {
            // A positional predicate cannot be moved outward, because positions would then count
            // over the whole path result.
            if (((FilterExpression) tail).isPositional(th)) {
                return null;
            }
            Expression predicate = ((FilterExpression) tail).getFilter();
            Expression last = ((FilterExpression) tail).getControllingExpression();
            // If the predicate's base is itself a filter, the rebuilt path is converted again, so
            // stacked predicates also move outward.
            boolean repeat = last instanceof FilterExpression;
            for (int i = path.size() - 1; i >= 0; i--) {
                last = new PathExpression((Expression) path.get(i), last);
                ExpressionTool.copyLocationInfo(pathExp, last);
            }
            if (last instanceof PathExpression && repeat) {
                FilterExpression e =
                        convertToFilterExpression((PathExpression) last, th);
                if (e != null) {
                    last = e;
                }
            }
            if (predicate instanceof BooleanExpression) {
                return expandComplexFilter(last, predicate);
            } else {
                FilterExpression fe = new FilterExpression(last, predicate);
                ExpressionTool.copyLocationInfo(pathExp, fe);
                trace("Moved predicate to outer level of path expression: ", fe);
                return fe;
            }
        }
        return null;
    }


    /**
     * If the predicate is a set of AND clauses (that is, (A and B and C ...)) then expand it into a set of predicates
     * A[B][C]...
     *
     * @param base      the initial expression
     * @param predicate the predicate to be expanded
     * @return an expanded expression of the form base[A][B]..., or the original expression base[P], unchanged
     * if it is not possible to expand it.
     */

    private FilterExpression expandComplexFilter(Expression base, Expression predicate) {
        List list = new ArrayList(4);
        // The and-clauses are applied in order as separate predicates: base[A and B and C] becomes
        // base[A][B][C].
        BooleanExpression.listAndComponents(predicate, list);
        for (int i = 0; i < list.size(); i++) {
            FilterExpression fe = new FilterExpression(base, (Expression) list.get(i));
            ExpressionTool.copyLocationInfo(base, fe);
            base = fe;
        }
        trace("Split composite predicate into multiple predicates: ", base);
        return (FilterExpression) base;
    }

    /**
     * Determine whether a filter is an equality comparison A = B where exactly one of A and B
     * depends on the focus.
     * @param filter a predicate (filter expression qualifier)
     * @return +1 if it is <i>definitely</i> indexable on its first operand,
     *         -1 if it is <i>definitely</i> indexable on its second operand,
     *         0 in all other cases
     */

    @Override
    public int isIndexableFilter(Expression filter) {
        // Only comparisons whose singleton operator is eq are considered; every other predicate
        // yields 0.
        if (filter instanceof ComparisonExpression && ((ComparisonExpression) filter).getSingletonOperator() == Token.FEQ) {
            return isIndexableComparison((ComparisonExpression) filter);
        }
        return 0;
    }

    private static int isIndexableComparison(ComparisonExpression filter) {
        Expression op0 = filter.getOperands()[0];
        Expression op1 = filter.getOperands()[1];
        boolean focus0 = ExpressionTool.dependsOnFocus(op0);
        boolean value0 = (op0.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0;
        boolean focus1 = ExpressionTool.dependsOnFocus(op1);
        boolean value1 = (op1.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0;
        if (focus0 && !focus1 && !value0) {
            return +1;
        } else if (focus1 && !focus0 && !value1) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Make an indexed value from the items delivered by a sequence iterator.
     *
     * @param iter the sequence iterator delivering the values to be indexed
     * @throws XPathException if an error occurs
     * @return the indexed value
     */

    @Override
    public ValueRepresentation makeIndexedValue(SequenceIterator iter) throws XPathException {
        return new IndexedValue(iter);
    }

    /**
     * Make a conditional document sorter. This wraps a DocumentSorter with a ConditionalSorter, which examines
     * the input to see whether any sorting is required.
     *
     * @param sorter the sort function appled to the input sequence
     * @param path   the path expression that is being optimized
     * @return a conditional document sorter if possible, otherwise the sorter supplied as an argument to the call.
     */

    @Override
    public Expression makeConditionalDocumentSorter(DocumentSorter sorter, PathExpression path) {
        Expression head = path.getFirstStep();
        Expression h2 = head;
        // An item checker for a node test around the head is looked through to find a variable
        // reference, but the sorting check evaluates a copy of the full head.
        if (head instanceof ItemChecker && ((ItemChecker) head).getRequiredType() instanceof NodeTest) {
            h2 = ((ItemChecker) head).getBaseExpression();
        }
        Expression steps = path.getRemainingSteps();
        int stepProps = steps.getSpecialProperties();
        if (h2 instanceof VariableReference && (stepProps & StaticProperty.ORDERED_NODESET) != 0) {
            // sorting is needed only if the variable holds more than one item
            Expression ref = head.copy();
            // tail($v, 2) holds the items from the second onward, so exists() is true only when
            // the variable holds two or more items.
            TailExpression tailExp = new TailExpression(ref, 2);
            FunctionCall exists = SystemFunction.makeSystemFunction("exists", new Expression[]{tailExp});
            return new ConditionalSorter(exists, sorter);
        } else {
            return sorter;
        }
    }

    /**
     * Attempt to inline a function call. A function is inlined if its body calls no other
     * functions, does not change the XSLT context, is small, and the function is not a memo function.
     *
     * @param functionCall the original function call
     * @param visitor      the expression visitor
     * @param contextType  the type of the context item at the point of call
     * @return the optimised expression
     */

    @Override
    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor, ItemType contextType) {
        UserFunction function = functionCall.getFunction();
        boolean isInlineable;
        Boolean cachedInlineable = function.isInlineable();
        // The inlining decision is computed once per function and cached on it; later calls reuse
        // the stored answer.
        if (cachedInlineable == null) {
            List calledFunctions = new ArrayList(10);
            ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
            // A function is inlined only if its body calls no functions, does not change the XSLT
            // context, has an expression size of at most 15, and is not a memo function.
            isInlineable = calledFunctions.isEmpty() &&
                    !changesXsltContext(function.getBody()) &&
                    ExpressionTool.expressionSize(function.getBody()) <= 15 &&
                    !function.isMemoFunction();
            function.setInlineable(isInlineable);
        } else {
            isInlineable = cachedInlineable.booleanValue();
        }

        if (isInlineable) {
            Expression newBody;
            try {
                newBody = function.getBody().copy();
            } catch (UnsupportedOperationException err) {
                // This exact message marks a body that cannot be copied; the call is kept, while
                // any other copy failure is reported and rethrown.
                if ("StreamingCopy.copy()".equals(err.getMessage())) {
                    // a streaming copy cannot be copied, so the call is left as it is
                    return functionCall;
                }
                getConfiguration().getStandardErrorOutput().println("Failed to inline function " +
                        function.getFunctionName().getDisplayName() + ": " + err.getMessage());
                err.printStackTrace();
                throw err;
            }
            UserFunctionParameter[] params = function.getParameterDefinitions();
            // Parameters are wrapped from last to first so the first ends up outermost: f(a, b)
            // becomes let $p1 := a return let $p2 := b return body.
            for (int p = params.length - 1; p >= 0; p--) {
                UserFunctionParameter param = params[p];
                LetExpression let = new LetExpression();
                let.setRequiredType(param.getRequiredType());
                let.setVariableQName(param.getVariableQName());
                let.setSequence(functionCall.getArguments()[p]);
                let.setAction(newBody);
                // References to the parameter in the copied body are rebound to the new let, so
                // each argument is evaluated through its own variable.
                ExpressionTool.rebindVariableReferences(newBody, param, let);
                newBody = let;
            }

            // The inlined body takes the container of the call site, not of the function.
            newBody.setContainer(functionCall.getContainer());
            try {
                StructuredQName fName = function.getFunctionName();
                trace("Moved function " +
                        (fName == null ? "(anonymous)" : fName.getDisplayName()) +
                        " inline: ", newBody);
                // If simplifying, type-checking or optimizing the inlined body fails, the original
                // call is kept instead.
                return newBody.simplify(visitor).typeCheck(visitor, contextType).optimize(visitor, contextType);
            } catch (XPathException e) {
                return functionCall;
            }
        } else {
            return functionCall;
        }
    }

    private static boolean changesXsltContext(Expression exp) {
        if (exp instanceof ResultDocument
                || exp instanceof CallTemplate
                || exp instanceof ApplyTemplates
                || exp instanceof NextMatch
                || exp instanceof ApplyImports
                || exp instanceof RegexGroup
                || exp instanceof CurrentGroup) {
            return true;
        }
        // Sub-expressions are searched recursively; one instruction that changes the context
        // anywhere makes the whole body count as changing it.
        Iterator iter = exp.iterateSubExpressions();
        while (iter.hasNext()) {
            Expression sub = (Expression) iter.next();
            if (changesXsltContext(sub)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Promote subexpressions of the body to global variables where possible. Nothing is
     * done when generating Java code for a query.
     *
     * @param body    the expression currently acting as the body of some code object
     * @param visitor the expression visitor
     * @throws net.sf.saxon.trans.XPathException if an error occurs.
     * @return the replacement expression, or null if no promotion took place
     */
    @Override
    public Expression promoteExpressionsToGlobal(Expression body, ExpressionVisitor visitor) throws XPathException {
        StaticContext env = visitor.getStaticContext();
        // When Java code is being generated for a query, no expressions are promoted and null is
        // returned.
        if (env instanceof QueryModule &&
                ((QueryModule) env).getUserQueryContext().isGeneratingJavaCode()) {
            return null;
        }
        PromotionOffer offer = new PromotionOffer(this);
        // Only an accepted offer yields a replacement; otherwise null means nothing was promoted.
        offer.action = PromotionOffer.EXTRACT_GLOBAL_VARIABLES;
        offer.visitor = visitor;
        Expression replacement = body.promote(offer, null);
        if (offer.accepted) {
            return replacement;
        } else {
            return null;
        }
    }


    /**
     * Try to replace a choose expression whose conditions compare the same expression with
     * atomic literals by a switch expression
     *
     * @param choose a choose expression that has already been optimized
     * @param env    the static context
     * @return either the original choose expression, or a switch expression as an optimized equivalent
     */
    @Override
    public Expression trySwitch(Choose choose, StaticContext env) {
        if (env instanceof QueryModule &&
                ((QueryModule) env).getUserQueryContext().isGeneratingJavaCode()) {
            return choose;
        }
        Expression[] conditions = choose.getConditions();
        Expression[] actions = choose.getActions();
        // Fewer than four conditions are not worth a switch, so the choose is returned as it is.
        if (conditions.length < 4) {
            return choose;
        }

        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        Expression commonlhs = null;
        BuiltInAtomicType commontype = null;
        XPathContext context = env.makeEarlyEvaluationContext();

        HashMap<Object, Expression> values = new HashMap<Object, Expression>(conditions.length);
        StringCollator collation = env.getCollation(env.getDefaultCollationName());
        Expression defaultAction = new Literal(EmptySequence.getInstance());

        // Every condition except a final constant-true one must compare the same left-hand
        // expression with an atomic literal of a single ordered primitive type; any other shape
        // keeps the original choose.
        for (int c = 0; c < conditions.length; c++) {
            Expression condition = conditions[c];
            // Only the last condition may be the otherwise branch; its action becomes the default,
            // and when it is absent the default is the empty sequence.
            boolean isOtherwise = (c == conditions.length - 1 && Literal.isConstantBoolean(condition, true));
            if (isOtherwise) {
                defaultAction = actions[c];
                continue;
            }
            if (condition instanceof ComparisonExpression) {
                // General comparisons are rejected because they may compare sequences; only a
                // comparison using singleton operator eq is accepted.
                if (condition instanceof GeneralComparison) {
                    return choose;
                }
                if (((ComparisonExpression) condition).getSingletonOperator() != Token.FEQ) {
                    return choose;
                }
                Expression[] operands = ((ComparisonExpression) condition).getOperands();
                Expression lhs = operands[0];
                Expression rhs = operands[1];
                if (Literal.isAtomic(rhs)) {
                    // The first condition fixes the common left-hand side and the literal type;
                    // later conditions must match both exactly.
                    if (c == 0) {
                        commonlhs = lhs;
                        commontype = (BuiltInAtomicType)rhs.getItemType(th).getPrimitiveItemType();
                        if (!commontype.isOrdered()) {
                            return choose;
                        }
                    } else {
                        if (commonlhs.equals(lhs)) {
                            // no action
                        } else {
                            return choose;
                        }
                        if (!commontype.equals(rhs.getItemType(th).getPrimitiveItemType())) {
                            return choose;
                        }
                    }
                    try {
                        // Keys are the comparable forms of the literals under the default
                        // collation, so two literals that compare equal map to the same entry.
                        Object key = ((AtomicValue) ((Literal) rhs).getValue()).getXPathComparable(false, collation, context);
                        if (key != null) {
                            // the first condition matching a value wins
                            if (values.get(key) == null) {
                                values.put(key, actions[c]);
                            }
                            continue;
                        } else {
                            return choose;
                        }
                    } catch (NoDynamicContextException err) {
                        return choose;
                    }
                } else {
                    return choose;
                }
            } else {
                return choose;
            }
        }
        return new SwitchExpression(commonlhs, values, defaultAction, collation);
    }

    @Override
    public Expression extractGlobalVariables(Expression body, ExpressionVisitor visitor, PromotionOffer offer)
            throws XPathException {
        // The offer is marked as accepted before any work, so every path through this method
        // counts as a promotion.
        offer.accepted = true;
        // A lazy wrapper is removed so that matching and the new variable both use the underlying
        // expression.
        if (body instanceof LazyExpression) {
            body = ((LazyExpression) body).getBaseExpression();
        }
        Executable exec = visitor.getExecutable();
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();

        // first look to see if we already have a suitable global variable to use

        List<StructuredQName> globals = exec.getGlobalVariableMap().getVariableMap();
        for (int i = 0; i < globals.size(); i++) {
            GlobalVariable v = exec.getGlobalVariable(globals.get(i));
            // An existing global that is not a parameter, cannot be assigned, and has a select
            // expression equal to the body is reused instead of making a new one.
            if (v != null && !(v instanceof GlobalParam) &&
                    !v.isAssignable() &&
                    v.getSelectExpression() != null &&
                    v.getSelectExpression().equals(body)) {
                VariableReference ref = new VariableReference(v);
                SequenceType type = SequenceType.makeSequenceType(body.getItemType(th), body.getCardinality());
                // The reference takes the body's type and cardinality, plus property bit 0x400000
                // added to the body's own properties.
                ref.setStaticType(type, null, body.getSpecialProperties() | 0x400000);
                return ref;
            }
        }

        GlobalVariableDefinition gvd = new GlobalVariableDefinition();
        gvd.setIsParameter(false);
        gvd.setSystemId(body.getSystemId());
        gvd.setLineNumber(body.getLineNumber());
        gvd.setValueExpression(body);
        gvd.setRequiredType(SequenceType.makeSequenceType(body.getItemType(exec.getConfiguration().getTypeHierarchy()), body.getCardinality()));
        StructuredQName varName = new StructuredQName("gg",
                "http://saxon.sf.net/generated-global-variable", "gg" + gvd.hashCode());
        gvd.setVariableQName(varName);
        int slot = exec.getGlobalVariableMap().allocateSlotNumber(varName);

        VariableReference ref = new VariableReference();
        gvd.registerReference(ref);

        GlobalVariable gv = gvd.compile(exec, slot);

        // The executable is set on the visitor before type-checking the new definition.
        visitor.setExecutable(exec);
        gvd.typeCheck(visitor);

        // The compiled variable is initialized with the body only after its definition has been
        // type-checked.
        gv.init(body, varName);

        trace("Extracted global variable: ", body);
        return ref;
    }
    
    /**
     * Make a streaming apply-templates instruction
     *
     * @param inst the original ApplyTemplates expression
     * @return a streaming alternative, or null if no streaming alternative was found
     * @throws XPathException if an error occurs
     */

    @Override
    public Expression makeStreamingApplyTemplates(ApplyTemplates inst) throws XPathException {

        Expression select = inst.getSelectExpression();
        // A select expression that already consumes the stream gets no streaming alternative here.
        if (ExpressionInverter.consumesStream(select)) {
            return null;
        }

        if (select instanceof Doc || select instanceof DocumentFn) {
            Expression documentExp = select;
            // A bare doc() or document() call selects only the document node, so the pattern
            // matches the document node kind.
            return new StreamingApplyTemplates(inst, documentExp, new NodeTestPattern(NodeKindTest.DOCUMENT));
        } else if (select instanceof PathExpression || (select instanceof FilterExpression
                && ((FilterExpression) select).getControllingExpression() instanceof PathExpression)) {
            // the library makes a predicate of the last step a filter over the whole path
            FilterExpression filter = select instanceof FilterExpression ? (FilterExpression) select : null;
            PathExpression pexp = (PathExpression) (filter == null ? select : filter.getControllingExpression());
            Expression start = pexp.getFirstStep();
            if (!(start instanceof Doc || start instanceof DocumentFn)) {
                trace("Cannot use streaming apply-templates: path must start with call on doc() or document()");
                return null;
            }
            Expression documentExp = start;
            Expression rest = pexp.getRemainingSteps();
            if (filter != null) {
                rest = new FilterExpression(rest, filter.getFilter());
            }
            // See if there is a streaming pattern that selects the context nodes for these paths
            List reasonForFailure = new ArrayList();
            Pattern selectionPattern = makeStreamingPattern(rest, reasonForFailure);
            if (selectionPattern == null) {
                String msg = "(unspecified reason)";
                if (!reasonForFailure.isEmpty()) {
                    msg = reasonForFailure.get(0).toString();
                }
                trace("Cannot use streaming apply-templates: " + msg);
                // the template rules of a streamable mode can't process the document unstreamed
                XPathException err = new XPathException("Cannot use streaming apply-templates: " + msg, inst);
                err.setErrorCode("SXST0060");
                throw err;
            }
            return new StreamingApplyTemplates(inst, documentExp, selectionPattern);

        } else {
            if (select instanceof DocumentSorter) {
                trace("Cannot use streaming apply templates: expression is not provably in document order");
            } else {
                trace("Cannot use streaming apply templates: not a path expression");
            }
        }
        return null;
    }



    @Override
    public RuleTarget makeInversion(
            Pattern pattern, Template template, NodeTest nodeTestOfPattern)
            throws XPathException {

        // Patterns that select outwards or whose predicates read a node's content are rejected,
        // because their predicates would need the input stream to be repositioned.
        boolean readsContent = false;
        for (Iterator filters = pattern.iterateSubExpressions(); filters.hasNext();) {
            readsContent |= ExpressionInverter.consumesStream((Expression) filters.next());
        }
        if (pattern instanceof LocationPathPattern && (((LocationPathPattern) pattern).selectsOutwards()
                || readsContent)) {
            XPathException err = new XPathException("The pattern cannot be used for a streamable template " +
                    "because it contains a predicate that cannot be evaluated without repositioning the " +
                    "input stream", template);
            err.setErrorCode("SXST0064");
            throw err;
        }
        // A template whose body is a trace instruction cannot be inverted, so streaming is refused
        // with its own error code.
        if (template.getBody() instanceof TraceInstruction) {
            XPathException err = new XPathException("Saxon restriction: code that uses streaming cannot be " +
                    "compiled with tracing enabled", template);
            err.setErrorCode("SXST0065");
            throw err;
        }
        TemplateInversion inv = new TemplateInversion(template, template.getExecutable().getConfiguration());
        // The stack frame map is set before inversion, so the inverted template uses the
        // template's own variable slots.
        inv.setStackFrame(template.getStackFrameMap());
        inv.invert(nodeTestOfPattern);
        return inv;
    }

    /**
     * Optimize a complex instruction. An xsl:for-each is replaced by a multithreaded variant
     * when multi-threading is enabled; other instructions are returned unchanged.
     *
     * @param instruction the instruction to be optimized
     * @return the instruction by itself, or a multithreaded variant thereof.
     */

    @Override
    public Expression generateMultithreadedInstruction(Expression instruction)  {
        // Only xsl:for-each is replaced, and only when multi-threading is enabled; the select,
        // action and thread count are carried over.
        if (instruction instanceof ForEach && config.isMultiThreading()) {
            ForEach base = (ForEach) instruction;
            return new MultithreadedForEach(
                    base.getSelectExpression(),
                    base.getActionExpression(),
                    false,
                    base.getNumberOfThreads());
        }
        return instruction;
    }

}
