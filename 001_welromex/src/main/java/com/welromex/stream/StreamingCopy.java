/*
 * Yields copies of the nodes of one or more streamed documents that match a select pattern and
 * pass a filter. In push mode, process sends the documents through a StartTagBuffer into a
 * WatchManager. There a CopyOfWatch copies each matching node into a DecomposingFeed over the
 * caller's receiver, which is wrapped so the filter is tested per item. In pull mode, iterate runs
 * the same process on a separate thread through SequenceExchanger and returns an iterator that
 * reads from the conduit.
 */
package com.welromex.stream;

import com.welromex.stream.feed.DecomposingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.CopyOfWatch;
import com.welromex.stream.watch.WatchManager;

import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternSponsor;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;


public class StreamingCopy extends Expression {

    private Expression documentExp;
    private Pattern selectPattern;
    private Expression filter;

    public StreamingCopy(Expression documentExp, Pattern selectPattern, Expression filter) {
        this.documentExp = documentExp;
        this.selectPattern = selectPattern;
        this.filter = filter;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }


    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // The document expression goes first because its item type is the context type for the
        // pattern.
        documentExp = visitor.optimize(documentExp, contextItemType);
        // The filter is checked against the pattern's node test because it is evaluated with each
        // selected node as context item; the result of checking the pattern sponsor is discarded.
        visitor.optimize(new PatternSponsor(selectPattern), documentExp.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        filter = visitor.optimize(filter, selectPattern.getNodeTest());
        return this;
    }


    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        documentExp = visitor.typeCheck(documentExp, contextItemType);
        // Same order as optimize: the document expression first, then the pattern, then the
        // filter.
        visitor.typeCheck(new PatternSponsor(selectPattern), documentExp.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        filter = visitor.typeCheck(filter, selectPattern.getNodeTest());
        return this;
    }


    public Expression copy() {
        throw new UnsupportedOperationException("StreamingCopy.copy()");
    }


    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer replaces this expression, the replacement is returned. Otherwise the
        // children are promoted only for inlining variable references and replacing current();
        // every other action leaves the expression as it is.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else if (offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES || offer.action == PromotionOffer.REPLACE_CURRENT) {
            documentExp = documentExp.promote(offer, this);
            filter = filter.promote(offer, this);
            return this;
        } else {
            return this;
        }
    }


    public void explain(ExpressionPresenter out) {
        out.startElement("streamingCopy");
        out.startElement("document");
        documentExp.explain(out);
        out.endElement();
        out.startElement("selection");
        out.emitAttribute("select", selectPattern.toString());
        out.endElement();
        if (filter != null) {
            out.startElement("filter");
            filter.explain(out);
            out.endElement();
        }
        out.endElement();
    }

    public ItemType getItemType(TypeHierarchy th) {
        // Each result is a node matching the pattern, so the pattern's node test is the item type.
        return selectPattern.getNodeTest();
    }

    public int computeDependencies() {
        // The filter's focus comes from each selected item inside SequenceFilter rather than from
        // the caller, so its focus dependency is dropped.
        return documentExp.getDependencies() | (filter.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS);
    }

    public int computeSpecialProperties() {
        int prop = StaticProperty.ORDERED_NODESET;
        // The SINGLE_DOCUMENT_NODESET property is added only when the document expression yields
        // at most one item.
        if (!Cardinality.allowsMany(documentExp.getCardinality())) {
            prop |= StaticProperty.SINGLE_DOCUMENT_NODESET;
        }
        return prop;
    }


    public Iterator<Expression> iterateSubExpressions() {
        return new PairIterator(documentExp, filter);
    }

    /**
     * Both children are checked, so an expression used as both is replaced in each; the result
     * says whether either matched.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (documentExp == original) {
            documentExp = replacement;
            found = true;
        }
        if (filter == original) {
            filter = replacement;
            found = true;
        }
        return found;
    }

    public int getImplementationMethod() {
        return Expression.ITERATE_METHOD;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Each call starts a new producer thread that runs process on this expression with a
        // SequencePusher as receiver; the returned consumer reads that thread's items from the
        // conduit.
        Conduit conduit = new Conduit();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // The fresh pipeline takes its host language from the container.
        pipe.setHostLanguage(getContainer().getHostLanguage());
        SequenceExchanger.Producer producer = new SequenceExchanger.EvaluationThread(this, pipe, context, conduit);
        SequenceExchanger.Consumer iter = new SequenceExchanger.Consumer(conduit, producer);
        Thread th = new Thread(producer);
        th.start();
        return iter;
    }

    public void process(XPathContext context) throws XPathException {
        SequenceReceiver out = context.getReceiver();
        PipelineConfiguration pipe = out.getPipelineConfiguration();
        // Writers receive items directly, and any other receiver is wrapped in a
        // SequenceTransmitter, which also makes the SequenceWriter cast below valid.
        if (!(out instanceof SequenceWriter)) {
            out = new SequenceTransmitter(out);
            out.setPipelineConfiguration(pipe);
        }
        // A filter that is the constant true is skipped; otherwise each item is tested before it
        // reaches the writer.
        if (!Literal.isConstantBoolean(filter, true)) {
            out = new SequenceFilter((SequenceWriter) out, context, filter);
        }

        StartTagBuffer stb = new StartTagBuffer();
        stb.setPipelineConfiguration(pipe);
        WatchManager wm = new WatchManager(stb, pipe.getConfiguration());
        wm.setPipelineConfiguration(pipe);
        wm.setXPathContext(context);
        wm.setUnderlyingReceiver(new Sink());
        // The copy watch gets a context stack whose base context has the watch manager as
        // receiver.
        XPathContext newContext = context.newContext();
        newContext.setReceiver(wm);
        Stack<XPathContext> waiters = new Stack<XPathContext>();
        waiters.push(newContext);
        Feed outFeed = new DecomposingFeed(out);
        CopyOfWatch watch = new CopyOfWatch(outFeed, waiters);
        watch.setSelection(selectPattern);
        wm.addWatch(watch);
        watch.setAnchorNode(wm.getDocumentNode());
        // Connected last, after the watch is registered and anchored at the manager's document
        // node.
        stb.setUnderlyingReceiver(wm);
        // documentExp must be a Doc or a DocumentFn; any other expression fails with a
        // ClassCastException.
        if (documentExp instanceof Doc) {
            ((Doc) documentExp).sendDocument(context, stb);
        } else {
            ((DocumentFn) documentExp).sendDocuments(context, stb);
        }
    }


}
