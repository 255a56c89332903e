/*
 * Represents a template whose body is inverted into a streaming route, so a watch built from that
 * route can process a streamed input. An instance comes either from the public constructor
 * followed by invert, which checks the body and stores its inversion, or from makeBuiltInTemplate,
 * which wraps a single watch maker. getWatch and explain need body to be set by one of these two
 * paths.
 */
package com.welromex.stream;

import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;

public class TemplateInversion implements RuleTarget {
    private Configuration config;
    private Template originalTemplate;      // The template we are inverting
    private InvertedExpression body;        // the inversion of the template body
    private SlotManager stackFrame = null;

    private TemplateInversion(){        // For use by makeBuiltInTemplate only
    }

    public TemplateInversion(Template template, Configuration config){
        this.config = config;
        this.originalTemplate = template;
    }
    
    /**
     * The built-in route has one watch action and no expression, so getWatch returns the maker's
     * watch directly over the starting feed. config and the original template stay null, and the
     * stack frame is empty.
     */
    public static TemplateInversion makeBuiltInTemplate(WatchMaker wm) {
        TemplateInversion builtInTemplate = new TemplateInversion();
        StreamingRoute.PushAction pa = new StreamingRoute.PushAction();
        pa.watchMaker = wm;
        pa.pushMethod = 8;   // watch
        StreamingRoute route= new StreamingRoute();
        route.append(pa);
        builtInTemplate.body = new InvertedExpression(null, route);
        builtInTemplate.setStackFrame(SlotManager.EMPTY);
        return builtInTemplate;
    }
    
    /**
     * A null parent feed makes the route start from the receiver of the context on top of
     * contextStack.
     */
    public Watch getWatch(WatchManager wm, Stack<XPathContext> contextStack) throws XPathException {
    	return body.getStreamingRoute().getWatch(wm, null, contextStack);
    }

    public Template getOriginalTemplate() {
        return originalTemplate;
    }

    /**
     * Both checks run before inversion. A body that returns streamed nodes fails with SXST0063,
     * and one that depends on last() fails with SXST0067; each error is located at the template.
     * The test argument is not read here.
     */
    public void invert(NodeTest test) throws XPathException {
        ExpressionInverter inverter = new ExpressionInverter(config);
        if (ExpressionInverter.returnsStreamedNode(originalTemplate.getBody())) {
        	XPathException e = new XPathException("Template body is an expression that returns nodes from the streamed input document", "SXST0063");
        	e.setLocator(originalTemplate);
        	throw e;
        }
        if ((originalTemplate.getBody().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
        	XPathException e = new XPathException("Template body is not streamable, because it calls last()", "SXST0067");
        	e.setLocator(originalTemplate);
        	throw e;
        }
        body = inverter.invertExpression(originalTemplate.getBody());
    }

    public void setStackFrame(SlotManager frame){
        this.stackFrame = frame;
    }

    public SlotManager getStackFrame(){
        return this.stackFrame;
    }

    /**
     * Uses the original template, so it applies to inverted user templates. It emits the body's
     * line and module, marks streaming, and then prints the route followed by the original body.
     */
    public void explain(ExpressionPresenter presenter) {
        Expression exp = originalTemplate.getBody();
        presenter.emitAttribute("line", exp.getLineNumber() + "");
        presenter.emitAttribute("module", exp.getSystemId());
        presenter.emitAttribute("streaming", "true");
        body.getStreamingRoute().explain(presenter);
        exp.explain(presenter);
    }

}
