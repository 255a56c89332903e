/*
 * Turns an insert expression into pending update actions. It holds a source expression for the
 * nodes to insert and a target expression, and it tightens the target's static type during type
 * checking. At evaluation it checks the target node and its effective parent, then sorts the
 * source items: each attribute node becomes its own InsertAttributeAction at once, while all other
 * items are copied into a temporary document built by the parent's own builder. The top-level
 * children of that document feed one InsertAction. Both kinds of action are tagged with this
 * expression as originator and added to the pending update list, which must be a
 * PendingUpdateListImpl.
 */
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
import net.sf.saxon.expr.Token;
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
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * An insert expression such as
 * insert node stuff as last into expr
 */
public class InsertExpression extends BasicUpdatingExpression {

    /**
     * Yields the nodes to insert; any attribute items must come before every other item in its
     * result.
     */
    private Expression sourceExpression;
    /**
     * Must yield exactly one node; typeCheck narrows its static type, and evaluatePendingUpdates
     * reports XUDY0027 when it is empty at run time.
     */
    private Expression targetExpression;
    /**
     * Token code for where the nodes go; AFTER and BEFORE place them after or before the target,
     * and every other value inserts them into the target.
     */
    private int position;
    /**
     * A Validation code; STRIP makes inserted attributes xs:untypedAtomic and routes all other
     * inserted content through a SkipValidator.
     */
    private int constructionMode;
    /**
     * Handed unchanged to InsertAction; it is not written out by explain.
     */
    private boolean inheritNamespaces;


    /**
     * Create an insert expression
     *
     * @param source             The expression that selects nodes to be inserted
     * @param target             The expression that identifies the target node for insertion
     * @param position           the position relative to the target node, as a Token code
     *                           (AFTER and BEFORE mean after or before the target node)
     * @param constructionMode   the construction mode, as a Validation code
     * @param inherit            whether to inherit namespaces from the "parent" element of the
     *                           inserted nodes
     */

    public InsertExpression(Expression source, Expression target,
                            int position, int constructionMode,
                            boolean inherit) {
        this.sourceExpression = source;
        this.targetExpression = target;
        this.position = position;
        this.constructionMode = constructionMode;
        this.inheritNamespaces = inherit;
    }

    /**
     * Yields the source first, then the target, so visitors walk both operands in that order.
     */
    public Iterator<Expression> iterateSubExpressions() {
        return new PairIterator(sourceExpression, targetExpression);
    }

    /**
     * Replaces each operand with its simplified form and keeps this node itself as it is.
     */
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        sourceExpression = visitor.simplify(sourceExpression);
        targetExpression = visitor.simplify(targetExpression);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        sourceExpression = visitor.typeCheck(sourceExpression, contextItemType);
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        // First check: a target whose static type allows an empty sequence is reported with
        // XUDY0027.
        RoleLocator role =
                new RoleLocator(RoleLocator.UPDATING_EXPR, "insert", 1);
        role.setErrorCode("XUDY0027");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.NON_EMPTY_SEQUENCE,
                false, role, visitor);
        // Second check, with a fresh role: the target must be at most one node. The error code
        // follows position, XUTY0006 for before or after and XUTY0005 for into. Together with the
        // first check, this pins the target to exactly one node.
        role = new RoleLocator(RoleLocator.UPDATING_EXPR, "insert", 1);
        role.setErrorCode(position == Token.AFTER || position == Token.BEFORE ? "XUTY0006" : "XUTY0005");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.OPTIONAL_NODE,
                false, role, visitor);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        sourceExpression = visitor.optimize(sourceExpression, contextItemType);
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        return this;
    }

    /**
     * Promote this expression if possible
     */

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes this whole expression, its replacement is returned; otherwise the
        // offer is passed down to both operands in place.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            sourceExpression = doPromotion(sourceExpression, offer);
            targetExpression = doPromotion(targetExpression, offer);
            return this;
        }
    }


    /**
     * Copies both operand trees so that the copy can be rewritten on its own; position, mode and
     * the inherit flag are plain values.
     */
    public Expression copy() {
        return new InsertExpression(sourceExpression.copy(), targetExpression.copy(),
                position, constructionMode, inheritNamespaces);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("insert");
        // position is used as an index into Token.tokens, so it must be a valid token code.
        out.emitAttribute("position", Token.tokens[position]);
        out.emitAttribute("constructionMode", Validation.toString(constructionMode));
        sourceExpression.explain(out);
        targetExpression.explain(out);
        out.endElement();
    }

    /**
     * Evaluate pending updates for this updating expression. The method may use other expressions
     * to make any binding changes, but it must not change the context item or the focus variables.
     * Implicit parameters (the context node, context position, context size, values for local variables,
     * etc) may be changed as necessary to enable the binding of variables appearing within this expression.
     *
     * @param context the dynamic evaluation context
     * @param pul     the pending update list to which the update actions are added
     * @throws net.sf.saxon.trans.XPathException
     *          if execution fails
     */
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul)
            throws XPathException {
        // Collects every non-attribute source item, in source order, for the temporary tree.
        List content = new ArrayList();
        // evaluateItem gives null for an empty target, which is caught just below; the cast relies
        // on typeCheck having limited the target to a node.
        NodeInfo target = (NodeInfo) targetExpression.evaluateItem(context);
        if (target == null) {
            XPathException e = new XPathException("Target of insert expression must not be empty", "XUDY0027");
            e.setLocator(this);
            e.setXPathContext(context);
            throw e;
        }
        // The allowed kinds depend on position: before or after accepts element, text, comment or
        // processing-instruction nodes, and into accepts element or document nodes.
        int kind = target.getNodeKind();
        if (position == Token.AFTER || position == Token.BEFORE) {
            if (!(kind == Type.ELEMENT || kind == Type.TEXT ||
                    kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION)) {
                XPathException e = new XPathException("When inserting before or after a node, " +
                        "that node must be an element, text, comment, or processing-instruction node", "XUTY0006");
                e.setLocator(this);
                e.setXPathContext(context);
                throw e;
            }
        } else {
            if (!(kind == Type.ELEMENT || kind == Type.DOCUMENT)) {
                XPathException e = new XPathException("When inserting into a target node, " +
                        "that node must be an element or document node", "XUTY0005");
                e.setLocator(this);
                e.setXPathContext(context);
                throw e;
            }
        }
        // Effective parent: the target's parent for before or after, the target itself otherwise.
        // Only the before/after case can give null here, since a null target has already been
        // rejected.
        NodeInfo parent = (position == Token.AFTER || position == Token.BEFORE ? target.getParent() : target);
        if (parent == null) {
            XPathException err = new XPathException("When inserting before or after a node, " +
                    "that node must have a parent", "XUDY0029");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
        // The parent must belong to a mutable tree; otherwise this fails with SXUP0081 before any
        // source item is evaluated.
        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Target node of insert expression is not updateable", "SXUP0081");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
        // Set by the first non-attribute item; any later attribute then raises XUTY0004. For
        // example, a source of (@a, <b/>, @c) fails at @c, after the action for @a has already
        // been added.
        boolean foundNonAttribute = false;
        SequenceIterator iter = sourceExpression.iterate(context);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE) {
                if (foundNonAttribute) {
                    XPathException err = new XPathException(
                            "Attributes must precede non-attributes in the list of nodes to be inserted", "XUTY0004");
                    err.setLocator(this);
                    err.setXPathContext(context);
                    throw err;
                }
                // Attributes need an element as parent; the error code depends on whether the
                // insert places them beside the target or into it.
                if (parent.getNodeKind() != Type.ELEMENT) {
                    if (position == Token.AFTER || position == Token.BEFORE) {
                        XPathException err = new XPathException(
                                "When inserting an attribute before or after a node, " +
                                        "that node must have a parent and the parent must be an element", "XUDY0030");
                        err.setLocator(this);
                        err.setXPathContext(context);
                        throw err;
                    } else {
                        XPathException err = new XPathException(
                                "When inserting an attribute into a target node, " +
                                        "the target node must be an element", "XUTY0022");
                        err.setLocator(this);
                        err.setXPathContext(context);
                        throw err;
                    }
                }
                NodeInfo copiedNode = (NodeInfo) item;
                int typeCode;
                int properties = 0;
                // When constructionMode is strip or the parent is untyped, the attribute gets type
                // xs:untypedAtomic and no ID/IDREF properties. Otherwise its own annotation and
                // ID/IDREF flags are kept.
                if (constructionMode != Validation.STRIP && parent.getTypeAnnotation() != StandardNames.XS_UNTYPED) {
                    typeCode = copiedNode.getTypeAnnotation();
                    // An attribute named xml:id also gets the ID flag, even when the node itself
                    // does not report isId.
                    if (copiedNode.isId() || copiedNode.getFingerprint() == StandardNames.XML_ID) {
                        properties |= 0x800;
                    }
                    if (copiedNode.isIdref()) {
                        properties |= 0x1000;
                    }
                } else {
                    typeCode = StandardNames.XS_UNTYPED_ATOMIC;
                }
                // If building the action fails, the error is offered this expression's location
                // and the dynamic context before it is rethrown.
                try {
                    InsertAttributeAction action = new InsertAttributeAction(parent,
                            copiedNode.getNameCode(),
                            typeCode,
                            copiedNode.getStringValue(),
                            properties);
                    action.setOriginator(this);
                    ((PendingUpdateListImpl) pul).add(action);
                } catch (XPathException e) {
                    e.maybeSetLocation(this);
                    e.maybeSetContext(context);
                    throw e;
                }
                // Attributes never enter content, so they are not part of the InsertAction.
                continue;
            }
            foundNonAttribute = true;
            content.add(item);
        }

        // When there are no non-attribute items, no InsertAction is made, so a source made only of
        // attributes adds only attribute actions.
        if (!content.isEmpty()) {
            XPathContext minorContext = context.newMinorContext();
            minorContext.setOrigin(this);
            // the non-attribute content is first built into a temporary tree
            MutableNodeInfo nparent = (MutableNodeInfo) parent;
            // The builder comes from the mutable parent, so the temporary tree is built by the
            // same tree implementation as the parent's.
            Builder builder = nparent.newBuilder();

            Controller controller = context.getController();
            builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            pipe.setHostLanguage(getHostLanguage());
            builder.setPipelineConfiguration(pipe);

            // in these cases the inserted content is passed through the "skip" validator
            Receiver receiver = builder;
            // Uses the same condition as the attribute branch, so attributes and other content
            // lose their type annotations in the same cases.
            if (constructionMode == Validation.STRIP ||
                    parent.getTypeAnnotation() == StandardNames.XS_UNTYPED) {
                SkipValidator validator = new SkipValidator();
                validator.setPipelineConfiguration(pipe);
                validator.setUnderlyingReceiver(receiver);
                receiver = validator;
            }

            TreeReceiver out = new TreeReceiver(receiver);
            out.setPipelineConfiguration(pipe);
            out.open();
            // Wrapping the items in one document node gives a single root whose children are the
            // nodes to insert.
            out.startDocument(0);

            Iterator contentIterator = content.iterator();
            while (contentIterator.hasNext()) {
                Item node = (Item) contentIterator.next();
                // Each item is copied together with all of its in-scope namespaces.
                out.append(node, 0, NodeInfo.ALL_NAMESPACES);
            }

            out.endDocument();
            out.close();
            // The children of the temporary document are the copies to insert. For example, source
            // elements <a/> and <b/> give a nodelist of length 2.
            DocumentInfo root = (DocumentInfo) builder.getCurrentRoot();
            AxisIterator top = root.iterateAxis(Axis.CHILD);
            // Turns the child axis into a Value so that its length is known before the array is
            // sized.
            Value doc = Value.asValue(SequenceExtent.makeSequenceExtent(top));

            int len = doc.getLength();
            NodeInfo[] nodelist = new NodeInfo[len];
            for (int i = 0; i < len; i++) {
                nodelist[i] = (NodeInfo) doc.itemAt(i);
            }
            // The target, not the effective parent, is handed over together with position.
            InsertAction action = new InsertAction(nodelist, (MutableNodeInfo) target, position, inheritNamespaces);
            action.setOriginator(this);
            ((PendingUpdateListImpl) pul).add(action);
        }
    }

}
