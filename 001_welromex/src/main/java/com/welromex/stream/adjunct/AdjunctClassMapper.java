/*
 * Keeps a static table from expression classes to the adjunct that streams each one. The static
 * block fills it with 47 entries when the class is first initialized, and map looks an expression
 * up by its exact runtime class. Several classes share one adjunct type: the simple node
 * constructors, the three general-comparison classes, and both apply-templates classes.
 * For-each-group, root and sort expressions map to an adjunct named for unsupported operations.
 */
package com.welromex.stream.adjunct;

import com.welromex.expr.Fork;
import com.welromex.expr.IterateInstr;
import com.welromex.expr.NextIteration;
import com.welromex.expr.ee.GeneralComparisonEE;
import com.welromex.stream.StreamingApplyTemplates;

import java.util.HashMap;

import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.EmptyTextNodeRemover;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.UntypedAtomicConverter;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.Comment;
import net.sf.saxon.expr.instruct.ComputedAttribute;
import net.sf.saxon.expr.instruct.ComputedElement;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.ProcessingInstruction;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.functions.Average;
import net.sf.saxon.functions.Count;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.functions.Exists;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.functions.Sum;

/**
 * This class implements a catalog matching expression classes to StreamingAdjunct subclasses
 */
public class AdjunctClassMapper {

    /**
     * Keys are Class objects and values are StreamingAdjunct instances. The raw type is why map
     * has to cast its result. A capacity of 200 is well above the 47 entries, so the table never
     * resizes while it is filled.
     */
    public static final HashMap map = new HashMap(200);

    /**
     * Registering the same class twice would replace the earlier adjunct, because a HashMap keeps
     * one value per key.
     */
    private static void def(Class c, StreamingAdjunct adjunct) {
        map.put(c, adjunct);
    }

    /**
     * The lookup uses getClass, so a subclass of a registered class finds nothing unless it is
     * registered itself. An unregistered class gives null, which callers must handle, and exp must
     * not be null.
     */
    public static StreamingAdjunct map(Expression exp) {
        return (StreamingAdjunct) map.get(exp.getClass());
    }

    static {
        // Each def creates its own adjunct instance. Comment and ComputedAttribute therefore get
        // separate SimpleNodeConstructorAdjunct objects, while each instance is shared by every
        // expression of its class.
        def(AdjacentTextNodeMerger.class, new AdjacentTextNodeMergerAdjunct());
        def(ApplyImports.class, new ApplyImportsAdjunct());
        def(ApplyTemplates.class, new ApplyTemplatesAdjunct());
        def(AtomicSequenceConverter.class, new AtomicSequenceConverterAdjunct());
        def(Atomizer.class, new AtomizerAdjunct());
        def(Average.class, new AverageAdjunct());
        def(Block.class, new BlockAdjunct());
        def(CardinalityChecker.class, new CardinalityCheckerAdjunct());
        def(Choose.class, new ChooseAdjunct());
        def(Comment.class, new SimpleNodeConstructorAdjunct());
        def(ComputedAttribute.class, new SimpleNodeConstructorAdjunct());
        def(ComputedElement.class, new ElementInstrAdjunct());
        def(Copy.class, new CopyAdjunct());
        def(CopyOf.class, new CopyOfAdjunct());
        def(Count.class, new CountAdjunct());
        def(DistinctValues.class, new DistinctValuesAdjunct());
        def(DocumentInstr.class, new DocumentInstrAdjunct());
        def(Empty.class, new EmptyAdjunct());
        def(EmptyTextNodeRemover.class, new EmptyTextNodeRemoverAdjunct());
        def(Exists.class, new ExistsAdjunct());
        def(FilterExpression.class, new FilterExpressionAdjunct());
        def(FixedAttribute.class, new SimpleNodeConstructorAdjunct());
        def(FixedElement.class, new ElementInstrAdjunct());
        def(ForEach.class, new ForEachAdjunct());
        def(ForEachGroup.class, new UnsupportedOperationAdjunct());
        def(Fork.class, new ForkAdjunct());
        // All three comparison classes use the same adjunct type, so they are streamed alike.
        def(GeneralComparison.class, new GeneralComparisonAdjunct());
        def(GeneralComparison20.class, new GeneralComparisonAdjunct());
        def(GeneralComparisonEE.class, new GeneralComparisonAdjunct());
        def(ItemChecker.class, new ItemCheckerAdjunct());
        def(IterateInstr.class, new IterateAdjunct());
        def(LetExpression.class, new LetExpressionAdjunct());
        def(Minimax.class, new MinimaxAdjunct());
        def(NextMatch.class, new NextMatchAdjunct());
        def(NextIteration.class, new NextIterationAdjunct());
        def(ProcessingInstruction.class, new SimpleNodeConstructorAdjunct());
        def(ResultDocument.class, new ResultDocumentAdjunct());
        def(RootExpression.class, new UnsupportedOperationAdjunct());
        def(SingletonAtomizer.class, new SingletonAtomizerAdjunct());
        def(SortExpression.class, new UnsupportedOperationAdjunct());
        // The streaming form of apply-templates uses the same adjunct type as plain
        // ApplyTemplates.
        def(StreamingApplyTemplates.class, new ApplyTemplatesAdjunct());
        def(StringFn.class, new StringFnAdjunct());
        def(StringJoin.class, new StringJoinAdjunct());
        def(Sum.class, new SumAdjunct());
        def(UntypedAtomicConverter.class, new UntypedAtomicConverterAdjunct());
        def(ValueOf.class, new SimpleNodeConstructorAdjunct());
        def(WithParam.class, new WithParamAdjunct());

    }

}
