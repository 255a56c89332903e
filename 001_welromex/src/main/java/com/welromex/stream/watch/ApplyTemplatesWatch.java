/*
 * Runs apply-templates over streamed nodes. open builds a local context with a manual iterator and
 * pushes it on the shared context stack, and close pops it. When a parent node starts, its rule's
 * template inversion is found, or a built-in one that applies templates to the children. An
 * Activation is then recorded and the inversion's watch is registered with the watch manager, and
 * the node's end finishes that activation. Leaf nodes are handled at once. Output of nested
 * activations is buffered in ordered slots and written to the result when the outermost activation
 * ends.
 */
package com.welromex.stream.watch;

import com.welromex.stream.ManualIterator;
import com.welromex.stream.TemplateInversion;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ITemplateCall;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyChildNodeTest;
import net.sf.saxon.pattern.LocationPathPattern;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * A watch*/

public class ApplyTemplatesWatch extends EventPushingWatch {

    /**
     * Mode searched for rules; it must be set before node events arrive, since getRule
     * dereferences it.
     */
    private Mode mode;
    /**
     * Created in open; its manual iterator is advanced once per selected node, so position counts
     * selected nodes.
     */
    private XPathContextMajor localContext;
    private WatchManager watchManager;

    /**
     * One entry per parent node still open; when it is empty, the next parent node is at top
     * level.
     */
    private Stack<Activation> activationStack = new Stack<Activation>();

    /**
     * Ordered output slots of nested activations; each holds an empty-string placeholder until its
     * activation ends and fills it.
     */
    private List<ValueRepresentation> valuesAwaitingOutput = new ArrayList<ValueRepresentation>(5);

    /**
     * Null until open computes them from the call expression or the built-in template's watch
     * maker sets them.
     */
    private ParameterSet actualParams = null;
    private ParameterSet tunnelParams = null;

    public ApplyTemplatesWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    @Override
    public void open() throws XPathException {
        super.open();
        // The expression is null for the watch made by the built-in template, which gets its
        // parameters through the setters instead.
        ITemplateCall exp = (ITemplateCall)getExpression();
        if (exp != null) {
            computeActualParams(exp.getActualParams());
            computeTunnelParams(exp.getTunnelParams());
        }
        // Both node callbacks read this context's iterator, so open must run before any node
        // event, and the push must be undone by close.
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);

        getContextStack().push(localContext);
    }


    public void computeActualParams(WithParam[] params) throws XPathException {
        actualParams = Instruction.assembleParams(getContext(), params);
    }

    public void computeTunnelParams(WithParam[] params) throws XPathException {
        tunnelParams = Instruction.assembleTunnelParams(getContext(), params);
    }

    public void setActualParams(ParameterSet params) throws XPathException {
        actualParams = params;
    }

    public void setTunnelParams(ParameterSet params) throws XPathException {
        tunnelParams = params;
    }

    protected XPathContext getLocalContext() {
        return localContext;
    }
    
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();

        // Null when no rule in the mode matches the node.
        Rule rule = getRule(node);
        TemplateInversion t;
        if (rule == null) {
            // The built-in fallback applies templates to the node's children in the same mode with
            // the same parameters.
            t = getBuiltInTemplateForParentNode();
        } else if (rule.getAction() instanceof TemplateInversion) {
            t = (TemplateInversion) rule.getAction();
        } else {
            // a mode that is not streamable has no inversions: its rules need the whole node
            XPathException err = new XPathException(
                    "A streamed node cannot be processed in a mode that is not streamable", getExpression());
            err.setErrorCode("SXST0060");
            throw err;
        }

        // Frame, parameters and current rule are set before the inversion's watch is made; the
        // current rule is null for the built-in template.
        localContext.openStackFrame(t.getStackFrame());
        localContext.setLocalParameters(actualParams);
        localContext.setTunnelParameters(tunnelParams);
        localContext.setCurrentTemplateRule(rule);

        XPathContext context;
        if (activationStack.isEmpty()) {
            // if we're at top level and the result is being pushed to a SequenceReceiver,
            // we don't need to buffer the result
            context = localContext;  // use the context of the underlying for-each
        } else {
            // The nested call writes into its own SequenceOutputter and reserves a slot now, so
            // its result keeps its place among output produced before and after it.
            context = localContext.newMinorContext();
            SequenceReceiver out = new SequenceOutputter();
            out.setPipelineConfiguration(getPipelineConfiguration());
            context.setReceiver(out);
            valuesAwaitingOutput.add(StringValue.EMPTY_STRING);
        }

        // Size minus one is the placeholder just added; at top level no slot is added and the
        // index goes unused, because that end path flushes instead of filling a slot.
        Activation activation = new Activation(valuesAwaitingOutput.size() - 1);
        activation.template = t;
        activation.contextStack = new Stack<XPathContext>();
        activation.contextStack.push(context);
        activation.stateStack = new Stack<Object>();
        activation.isDocumentNode = node instanceof FleetingDocumentNode;

        activationStack.push(activation);

        // The inversion's watch runs against the activation's own context stack and is registered
        // so it sees the events inside this node.
        Watch watch = t.getWatch(watchManager, activation.contextStack);

        watchManager.addWatch(watch);
        return null;
    }

    /**
     * Looks across the whole mode; ApplyImportsWatch narrows the precedence range.
     */
    protected Rule getRule(FleetingNode node) throws XPathException {
        return mode.getRule(node, getContext());
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        // Leaf nodes use getRule too, so the apply-imports subclass's override applies to them
        // as well.
        Rule rule = getRule(node);
        // Set before the null check, so a leaf with no rule leaves the current rule null.
        localContext.setCurrentTemplateRule(rule);

        ManualIterator iter = (ManualIterator)localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();

        // No rule: attribute and text values are copied and other leaf kinds produce nothing.
        if (rule == null) {
            int kind = node.getNodeKind();
            // Note: this fails to quote attribute values, which makes it less than 100% safe for use
            // incapsulated within another element
            if (kind == Type.ATTRIBUTE || kind == Type.TEXT) {
                // At top level the node itself is appended; inside an activation only its string
                // value goes as characters to that activation's current receiver.
                if (activationStack.isEmpty()) {
                    localContext.getReceiver().append(node);
                } else {
                    Activation act = activationStack.peek();
                    act.contextStack.peek().getReceiver().characters(node.getStringValueCS(), locationId, 0);
                }
            }
        } else {
            RuleTarget target = rule.getAction();
            Template template;
            // A rule's action is either a plain Template or an inversion; leaves are always run
            // through the ordinary template, taken from the inversion when needed.
            if (target instanceof Template) {
                template = (Template)target;
            } else {
                template = ((TemplateInversion)target).getOriginalTemplate();
            }


            // Each leaf gets a fresh frame and this watch's parameter sets before the template
            // runs on the shared local context.
            localContext.openStackFrame(template.getStackFrameMap());
            localContext.setLocalParameters(actualParams);
            localContext.setTunnelParameters(tunnelParams);

            template.apply(localContext);
        }
    }

    /**
     * The watch maker reads mode and receiver from the top of the supplied stack and uses the
     * unnamed mode when there is no current mode. It builds a child-selecting ApplyTemplatesWatch
     * that receives this watch's parameter sets as they stand when the watch is made.
     */
    private TemplateInversion getBuiltInTemplateForParentNode() {
        WatchMaker defaultApplyTemplates = new WatchMaker() {
            @Override
            public EventPushingWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                XPathContext context = contextStack.peek();
                SequenceReceiver receiver = context.getReceiver();
                Mode mode = context.getCurrentMode();
                if (mode == null) {
                    mode = context.getController().getRuleManager().getUnnamedMode();
                }
                ApplyTemplatesWatch watch = new ApplyTemplatesWatch(null, receiver, contextStack);
                watch.setSelection(CHILD_NODE_SELECTION);
                watch.setMode(mode);
                watch.setWatchManager(watchManager);
                watch.setActualParams(actualParams);
                watch.setTunnelParams(tunnelParams);

                return watch;
            }
        };

        return TemplateInversion.makeBuiltInTemplate(defaultApplyTemplates);
    }

    /**
     * Must pair with the matching startSelectedParentNode, because activations are popped in
     * reverse order of their start.
     */
    public void endSelectedParentNode(int locationId) throws XPathException {
        Activation activation = activationStack.pop();
        XPathContext context = activation.contextStack.pop();

        if (activationStack.isEmpty()) {
            // Outermost activation finished: every buffered slot is appended to the result in the
            // order it was reserved, and the buffer is emptied for the next top-level node.
            for (int i=0; i < valuesAwaitingOutput.size(); i++) {
                SequenceIterator iter = Value.asIterator(valuesAwaitingOutput.get(i));
                for (Item item = iter.next(); item != null; item = iter.next()) {
                    getResult().append(item);
                }
            }
            valuesAwaitingOutput.clear();
        } else {
            // Nested activation finished: the items its outputter collected become one sequence,
            // which replaces the placeholder in the slot reserved at start.
            SequenceOutputter temp = (SequenceOutputter)context.getReceiver();
            int seq = activation.sequence;
            ValueRepresentation root = SequenceExtent.makeSequenceExtent(temp.getList());
            temp.close();
            valuesAwaitingOutput.set(seq, root);
        }
    }

    @Override
    public void close() throws XPathException {
        // Pops the local context pushed in open before the inherited close runs.
        getContextStack().pop();
        super.close();
    }

    /**
     * State of one open parent node: its output slot, its template inversion, its own context
     * stack and whether it is a document node.
     */
    private static class Activation {
        public int sequence;
        public boolean isDocumentNode;
        public TemplateInversion template;
        public Stack<XPathContext> contextStack;
        public Stack<Object> stateStack;

        public Activation(int sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * Shared selection for the built-in template's nested watch: any child node whose parent
     * matches the anchor.
     */
    private static LocationPathPattern CHILD_NODE_SELECTION = new LocationPathPattern();

    static {
        CHILD_NODE_SELECTION.setNodeTest(AnyChildNodeTest.getInstance());
        CHILD_NODE_SELECTION.setUpperPattern(Axis.PARENT, new AnchorPattern());
    }
}
