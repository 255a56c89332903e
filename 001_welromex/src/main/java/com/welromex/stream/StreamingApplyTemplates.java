/*
 * Applies templates to the nodes of a streamed document instead of to a built selection. Document
 * events flow through a StartTagBuffer into a WatchManager. There an ApplyTemplatesWatch picks out
 * the nodes that match the select pattern and applies templates in the given mode, writing to the
 * caller's receiver. Events that no watch consumes end in a Sink.
 */
package com.welromex.stream;

import com.welromex.stream.watch.ApplyTemplatesWatch;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;


public class StreamingApplyTemplates extends ApplyTemplates {

    private Expression documentExp;
    private Pattern selectPattern;

    /**
     * Takes select, mode, location, container and parameters from an existing ApplyTemplates so
     * that it can stand in for it. Selection during streaming goes through selectPattern.
     */
    public StreamingApplyTemplates(ApplyTemplates apply, Expression documentExp, Pattern selectPattern)
            throws XPathException {
        this.documentExp = documentExp;
        this.selectPattern = selectPattern;
        init(apply.getSelectExpression(), apply.usesCurrentMode(), false, apply.getMode());
        setLocationId(apply.getLocationId());
        setContainer(apply.getContainer());
        setActualParameters(apply.getActualParams(), apply.getTunnelParams());
    }


    protected void promoteInst(PromotionOffer offer) throws XPathException {
        // select is left unpromoted for EXTRACT_GLOBAL_VARIABLES; parameters are always offered.
        if (offer.action != PromotionOffer.EXTRACT_GLOBAL_VARIABLES) {
            select = doPromotion(select, offer);
        }
        WithParam.promoteParams(this, actualParams, offer);
        WithParam.promoteParams(this, tunnelParams, offer);
    }

    protected TailCall apply(XPathContext context, boolean tailCall) throws XPathException {
        // This context carries the mode and forms the base of the context stack handed to the
        // watch.
        XPathContextMajor newContext = context.newContext();
        newContext.setCurrentMode(mode);
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();

        StartTagBuffer stb = new StartTagBuffer();
        stb.setPipelineConfiguration(pipe);
        WatchManager wm = new WatchManager(stb, pipe.getConfiguration());
        wm.setPipelineConfiguration(pipe);
        wm.setXPathContext(context);

        // Events not consumed by a watch are discarded here.
        wm.setUnderlyingReceiver(new Sink());
        SequenceReceiver out = context.getReceiver();

        Stack<XPathContext> contextStack = new Stack<XPathContext>();
        contextStack.push(newContext);

        ApplyTemplatesWatch watch = new ApplyTemplatesWatch(this, out, contextStack);
        watch.setMode(mode);
        watch.setWatchManager(wm);
        watch.setSelection(selectPattern);
        watch.computeActualParams(actualParams);
        watch.computeTunnelParams(tunnelParams);
        watch.setPipelineConfiguration(pipe);
        wm.addWatch(watch);

        // Anchors the watch at the document node that the manager provides.
        watch.setAnchorNode(wm.getDocumentNode());


        // The buffer is connected only after the watch is registered and anchored, so the first
        // events already reach it.
        stb.setUnderlyingReceiver(wm);


        // documentExp must be a Doc or a DocumentFn; any other expression fails with a
        // ClassCastException.
        if (documentExp instanceof Doc) {
            ((Doc) documentExp).sendDocument(context, stb);
        } else {
            ((DocumentFn) documentExp).sendDocuments(context, stb);
        }

        // All output is written while streaming, so no tail call is left for the caller.
        return null;

    }


    protected void explainStreaming(ExpressionPresenter out) {
        out.emitAttribute("streaming", "true");
    }


}
