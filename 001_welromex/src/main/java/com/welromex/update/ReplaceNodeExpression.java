package com.welromex.update;

import com.welromex.validate.SkipValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * A replace node expression such as
 * replace node $b/price with &lt;cost&gt;{$b/price/text()}&lt;/cost&gt;
 */
public class ReplaceNodeExpression extends BasicUpdatingExpression {

    /**
     * Set by the constructor and replaced by simplify, typeCheck, optimize and promote; the tree
     * model of the target's tree decides how replacement content is built.
     */
    private Expression targetExpression;
    private Expression replacement;
    private int constructionMode;

    /**
     * Create a replace node expression
     *
     * @param target           the expression that identifies the node to be replaced
     * @param replacement      the expression that delivers the replacement nodes
     * @param constructionMode the construction mode, as a Validation code
     */

    public ReplaceNodeExpression(Expression target, Expression replacement, int constructionMode) {
        this.targetExpression = target;
        this.replacement = replacement;
        this.constructionMode = constructionMode;
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        // Both operands are reported as subexpressions, so the generic tree walks visit the
        // replacement as well as the target.
        return new PairIterator(targetExpression, replacement);
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        replacement = visitor.simplify(replacement);
        return this;
    }

    /**
     * The target must be exactly one node: an empty target raises XUDY0027, more than one item or
     * a non-node raises XUTY0008.
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        replacement = visitor.typeCheck(replacement, contextItemType);
        // The non-empty check runs first so that an empty target raises XUDY0027, not the XUTY0008
        // of the later check.
        RoleLocator role = new RoleLocator(RoleLocator.UPDATING_EXPR, "replace", 0);
        role.setErrorCode("XUDY0027");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor);
        // A fresh locator is needed because each check carries its own error code.
        role = new RoleLocator(RoleLocator.UPDATING_EXPR, "replace", 0);
        role.setErrorCode("XUTY0008");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.OPTIONAL_NODE, false, role, visitor);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        replacement = visitor.optimize(replacement, contextItemType);
        return this;
    }

    @Override
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // The whole expression is offered first; only when the offer declines are the operands
        // offered one by one.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            targetExpression = doPromotion(targetExpression, offer);
            replacement = doPromotion(replacement, offer);
            return this;
        }
    }

    @Override
    public Expression copy() {
        // Operands are copied, so the copy can be rewritten without changing this expression.
        return new ReplaceNodeExpression(targetExpression.copy(), replacement.copy(), constructionMode);
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("replaceNode");
        out.emitAttribute("constructionMode", Validation.toString(constructionMode));
        targetExpression.explain(out);
        replacement.explain(out);
        out.endElement();
    }

    /**
     * Evaluate the target and the replacement and add one action to the pending update list: a
     * ReplaceAttributeAction when the target is an attribute, otherwise a ReplaceNodeAction.
     *
     * @param context the dynamic evaluation context
     * @param pul     the pending update list to which the update action is added
     * @throws XPathException if the target or the replacement is not allowed
     */
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul)
            throws XPathException {
        // The static type check leaves at most one node, so the cast holds and null means an empty
        // target.
        NodeInfo target = (NodeInfo) targetExpression.evaluateItem(context);
        if (target == null) {
            XPathException e = new XPathException("Target of replace expression must not be empty", "XUDY0027");
            e.setLocator(this);
            e.setXPathContext(context);
            throw e;
        }
        int kind = target.getNodeKind();
        // Document and namespace nodes are rejected before the parent is looked up.
        if (kind == Type.DOCUMENT || kind == Type.NAMESPACE) {
            XPathException e = new XPathException("The target of a replace expression must be an element, " +
                    "attribute, text, comment, or processing-instruction node", "XUTY0008");
            e.setLocator(this);
            e.setXPathContext(context);
            throw e;
        }
        // A parentless node, such as a tree root, cannot be replaced because the change is made
        // through its parent.
        NodeInfo parent = target.getParent();
        if (parent == null) {
            XPathException e = new XPathException("The target of a replace expression must have a parent", "XUDY0009");
            e.setLocator(this);
            e.setXPathContext(context);
            throw e;
        }
        // Both nodes must be mutable, because the action changes the parent and removes the
        // target.
        if (!(target instanceof MutableNodeInfo) || !(parent instanceof MutableNodeInfo)) {
            XPathException e = new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            e.setLocator(this);
            e.setXPathContext(context);
            throw e;
        }
        // As for insert, a strip construction mode or an untyped parent makes the new nodes
        // untyped.
        boolean untyped = (constructionMode == Validation.STRIP || parent.getTypeAnnotation() == StandardNames.XS_UNTYPED);

        // Collects the non-attribute replacement items in order; they are copied into a tree only
        // after the loop.
        List content = new ArrayList();
        AttributeCollectionImpl atts = null;
        // The attribute collection exists only for an attribute target; for other targets it stays
        // null and is never read.
        if (kind == Type.ATTRIBUTE) {
            atts = new AttributeCollectionImpl(context.getConfiguration());
        }
        SequenceIterator iter = replacement.iterate(context);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            // Atomic values and non-attribute nodes count as non-attributes, so they are accepted
            // only for a non-attribute target.
            boolean isAttribute = item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE;
            if (kind == Type.ATTRIBUTE) {
                if (!isAttribute) {
                    XPathException e = new XPathException(
                            "An attribute can only be replaced by attributes", "XUTY0011");
                    e.setLocator(this);
                    e.setXPathContext(context);
                    throw e;
                }
                NodeInfo att = (NodeInfo) item;
                // Untyped mode gives every new attribute xs:untypedAtomic and no properties;
                // otherwise the source annotation is kept.
                int typeCode = StandardNames.XS_UNTYPED_ATOMIC;
                int properties = 0;
                if (!untyped) {
                    typeCode = att.getTypeAnnotation();
                    // The property bits are set only in typed mode, from the source attribute's ID
                    // and IDREF status or an xml:id name.
                    if (att.isId() || att.getFingerprint() == StandardNames.XML_ID) {
                        properties |= 0x800;
                    }
                    if (att.isIdref()) {
                        properties |= 0x1000;
                    }
                }
                // Only name, type, value and properties are taken; the new attribute is a copy,
                // not the source node.
                atts.addAttribute(att.getNameCode(), typeCode, att.getStringValue(), 0, properties);
            } else {
                if (isAttribute) {
                    XPathException e = new XPathException(
                            "A node other than an attribute cannot be replaced by an attribute", "XUTY0010");
                    e.setLocator(this);
                    e.setXPathContext(context);
                    throw e;
                }
                content.add(item);
            }
        }

        PendingUpdateAction action;
        if (kind == Type.ATTRIBUTE) {
            action = new ReplaceAttributeAction((MutableNodeInfo) parent, target, atts);
        } else {
            action = new ReplaceNodeAction((MutableNodeInfo) target, buildContent(content, (MutableNodeInfo) parent, untyped, context), true);
        }
        action.setOriginator(this);
        // An error raised on adding keeps any location and context it already has; this expression
        // fills them in only when missing.
        try {
            ((PendingUpdateListImpl) pul).add(action);
        } catch (XPathException e) {
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }
    }

    /**
     * Copy the replacement items into a temporary tree of the same model as the target's tree,
     * and return the top-level nodes of that tree, in order.
     */
    private NodeInfo[] buildContent(List content, MutableNodeInfo parent, boolean untyped, XPathContext context)
            throws XPathException {
        // An empty replacement needs no tree, so no builder is created.
        if (content.isEmpty()) {
            return new NodeInfo[0];
        }
        // The builder comes from the parent, so the new nodes belong to the same tree model as the
        // target.
        Builder builder = parent.newBuilder();
        Controller controller = context.getController();
        builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setHostLanguage(getHostLanguage());
        builder.setPipelineConfiguration(pipe);

        Receiver receiver = builder;
        // In untyped mode the events pass through a SkipValidator before they reach the builder.
        if (untyped) {
            SkipValidator validator = new SkipValidator();
            validator.setPipelineConfiguration(pipe);
            validator.setUnderlyingReceiver(receiver);
            receiver = validator;
        }

        TreeReceiver out = new TreeReceiver(receiver);
        out.setPipelineConfiguration(pipe);
        out.open();
        // A document node wraps the items, so several top-level nodes can share one tree; only its
        // children are returned.
        out.startDocument(0);
        for (Iterator it = content.iterator(); it.hasNext();) {
            out.append((Item) it.next(), 0, NodeInfo.ALL_NAMESPACES);
        }
        out.endDocument();
        out.close();

        // The startDocument call above makes the root a document node, so the cast holds.
        DocumentInfo root = (DocumentInfo) builder.getCurrentRoot();
        AxisIterator top = root.iterateAxis(Axis.CHILD);
        // The child axis is read into a list first, so its length is known before the array is
        // filled.
        Value doc = Value.asValue(SequenceExtent.makeSequenceExtent(top));
        int len = doc.getLength();
        NodeInfo[] nodelist = new NodeInfo[len];
        for (int i = 0; i < len; i++) {
            nodelist[i] = (NodeInfo) doc.itemAt(i);
        }
        return nodelist;
    }

}
