/*
 * Models an XQuery Update insert expression: a source expression gives the items to insert, a
 * target expression gives one node, and a position token and a construction mode are stored with
 * them. The compile passes (simplify, type-check, optimize, promote) rewrite both subexpressions
 * in place and return this object, and type-checking forces the target to a single node. At run
 * time evaluatePendingUpdates checks the target and its parent, then splits the source items into
 * attributes and other content. It records one InsertAttributeAction per attribute and at most one
 * InsertAction holding fresh copies of the other content, all on the pending update list, which it
 * casts to PendingUpdateListImpl.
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
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

public class InsertExpression extends BasicUpdatingExpression {

	private Expression sourceExpression;
	private Expression targetExpression;
	/**
	 * Token code, also used to index Token.tokens in explain; the code treats 118 and 119 one way
	 * and every other value as insertion into the target.
	 */
	private int position;
	/**
	 * Validation code printed via Validation.toString; the value 4, like a parent annotation of
	 * 630, sends copied content through a SkipValidator and gives inserted attributes type code
	 * 631.
	 */
	private int constructionMode;

	public InsertExpression(Expression source, Expression target, int position, int constructionMode) {
		sourceExpression = source;
		targetExpression = target;
		this.position = position;
		this.constructionMode = constructionMode;
	}

	@Override
	public Iterator<Expression> iterateSubExpressions() {
		// Source comes first, then target; these two are the only children that visitors and
		// promotion reach.
		return new PairIterator(sourceExpression, targetExpression);
	}

	/**
     * Simplify an expression
	 * @return the simplified expression
     */

	@Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
		// Both children are replaced by their simplified forms, but the expression itself is never
		// replaced, so the caller always gets this object back.
		sourceExpression = visitor.simplify(sourceExpression);
		targetExpression = visitor.simplify(targetExpression);
        return this;
    }

	/**
     * Type-check the expression
     */

	@Override
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {

        sourceExpression = visitor.typeCheck(sourceExpression, contextItemType);
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        // The role ties a static type error on the target to this insert expression, with the
        // error code chosen just below.
        RoleLocator role =
        		new RoleLocator(10, "insert", 1);
        // positions 118 and 119 insert before or after the target rather than into it
        role.setErrorCode(position == 118 || position == 119 ? "XUTY0006" : "XUTY0005");
        // The target must be exactly one node; the false flag asks for no backwards-compatible
        // conversion, and an empty result at run time is still caught by the XUDY0027 check in
        // evaluatePendingUpdates.
        targetExpression =
                TypeChecker.staticTypeCheck(targetExpression, SequenceType.SINGLE_NODE, false, role, visitor);
        return this;

    }	

	/**
     * Optimize the expression
     */

	@Override
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        sourceExpression = visitor.optimize(sourceExpression, contextItemType);
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        return this;
    }

	/**
     * Offer promotion for this subexpression. The offer will be accepted if the subexpression
     * is not dependent on the factors (e.g. the context item) identified in the PromotionOffer.
     * @param offer details of the offer, for example the offer to move
     *     expressions that don't depend on the context to an outer level in
     *     the containing expression
     * @param parent the expression that contains this subexpression
     * @return a replacement expression if the offer is accepted; otherwise this
     *     expression, with the offer passed on to its subexpressions.
     */

	@Override
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes this whole expression, its replacement is returned; otherwise the
        // offer is pushed down into source and then target.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            sourceExpression = doPromotion(this, sourceExpression, offer);
            targetExpression = doPromotion(this, targetExpression, offer);
            return this;
        }
    }

	/**
     * Make a copy of this expression
     */

	@Override
    public Expression copy() {
		// Both children are copied, so the new expression shares no subexpression tree with this
		// one; position and mode are plain ints.
		return new InsertExpression(
					sourceExpression.copy(),
					targetExpression.copy(),
					position, constructionMode);
    }

	@Override
    public void explain(ExpressionPresenter out) {
        out.startElement("insert");
        // Token.tokens turns the position code back into its keyword text for the explain output.
        out.emitAttribute("position", Token.tokens[position]);
        out.emitAttribute("constructionMode", Validation.toString(constructionMode));
        sourceExpression.explain(out);
        targetExpression.explain(out);
        out.endElement();
    }

	/**
	 * Create the list of pending updates proposed by this expression
	 */

	@Override
	public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul)
	throws XPathException {
            // Holds non-attribute source items in their original order; they are copied into a
            // fresh tree only after every attribute has been handled.
            List content = new ArrayList();
			Item targetItem = targetExpression.evaluateItem(context);
			// evaluateItem gives null for an empty target, which is a dynamic error rather than a
			// no-op.
			if (targetItem == null) {
			    XPathException e = new XPathException("Target of insert expression must not be empty", "XUDY0027");
			    e.setLocator(this);
			    e.setXPathContext(context);
			    throw e;
			}
			NodeInfo target = (NodeInfo)targetItem;
			int kind = target.getNodeKind();
            // Before or after, only kinds that can be siblings in content are allowed; into, only
            // elements and documents can receive children.
            if (position == 118 || position == 119) {
                if (kind != Type.ELEMENT && kind != Type.TEXT && kind != Type.COMMENT && kind != Type.PROCESSING_INSTRUCTION) {
                    XPathException e = new XPathException("When inserting before or after a node, that node must be an element, text, comment, or processing-instruction node", "XUTY0006");
                    e.setLocator(this);
                    e.setXPathContext(context);
                    throw e;
                }
            } else {
                if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
                    XPathException e = new XPathException("When inserting into a target node, that node must be an element or document node", "XUTY0005");
                    e.setLocator(this);
                    e.setXPathContext(context);
                    throw e;
                }
            }
            // Before or after attaches new nodes to the target's parent, so that parent is the
            // node whose kind and mutability are checked; into, the target itself plays that role,
            // so a null parent can only arise in the before/after case.
            NodeInfo parent = (position == 118 || position == 119) ? target.getParent() : target;
            if (parent == null) {
                XPathException err = new XPathException("When inserting before or after a node, that node must have a parent", "XUDY0030");
                err.setLocator(this);
                err.setXPathContext(context);
                throw err;
            }
            // Only a mutable tree can take updates; any other tree model gets SXUP0081.
            if (!(parent instanceof MutableNodeInfo)) {
                XPathException err = new XPathException("Target node of insert expression is not updateable", "SXUP0081");
                err.setLocator(this);
                err.setXPathContext(context);
                throw err;
            }

            // Enforces order: once any non-attribute item is seen, a later attribute raises
            // XUTY0004, so (@a, <b/>) passes while (<b/>, @a) fails on @a.
            boolean foundNonAttribute = false;
			SequenceIterator iter = sourceExpression.iterate(context);
			while (true) {
				Item item = iter.next();
				if (item == null) {
					break;
				}
                if (item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Type.ATTRIBUTE) {
                    if (foundNonAttribute) {
                        XPathException err = new XPathException("Attributes must precede non-attributes in the list of nodes to be inserted", "XUTY0004");
                        err.setLocator(this);
                        err.setXPathContext(context);
                        throw err;
                    }
                    // Attributes can only be attached to an element; the error code depends on
                    // whether the parent came from the target itself or from the target's parent.
                    if (parent.getNodeKind() != Type.ELEMENT) {
                        if (position == 118 || position == 119) {
                            XPathException err = new XPathException("When inserting an attribute before or after a node, that node must have a parent and the parent must be an element", "XUDY0030");
                            err.setLocator(this);
                            err.setXPathContext(context);
                            throw err;
                        } else {
                            XPathException err = new XPathException("When inserting an attribute into a target node, the target node must be an element", "XUTY0022");
                            err.setLocator(this);
                            err.setXPathContext(context);
                            throw err;
                        }
                    }
                    NodeInfo copiedNode = (NodeInfo)item;
                    int typeCode;
                    // Bit flags passed to InsertAttributeAction; both stay zero on the branch that
                    // uses type code 631.
                    int properties = 0;
                    // keep the copied annotation and ID/IDREF properties unless validation is skipped
                    if (constructionMode != 4 && parent.getTypeAnnotation() != 630) {
                        typeCode = copiedNode.getTypeAnnotation();
                        // Bit 0x800 is set when isId is true or the fingerprint equals 388; bit
                        // 0x1000 follows isIdref.
                        if (copiedNode.isId() || copiedNode.getFingerprint() == 388) {
                            properties |= 0x800;
                        }
                        if (copiedNode.isIdref()) {
                            properties |= 0x1000;
                        }
                    } else {
                        typeCode = 631;
                    }
                    // The attribute is recorded by name code, type and string value rather than as
                    // a node, so the source attribute is left untouched; if add throws, the error
                    // gets this expression's location and context when it has none.
                    try {
                        InsertAttributeAction action = new InsertAttributeAction(parent, copiedNode.getNameCode(), typeCode, copiedNode.getStringValue(), properties);
                        action.setOriginator(this);
                        ((PendingUpdateListImpl)pul).add(action);
                    } catch (XPathException e) {
                        e.maybeSetLocation(this);
                        e.maybeSetContext(context);
                        throw e;
                    }

                } else {
                    foundNonAttribute = true;
                    content.add(item);
                }

			}

            // No InsertAction is made when the source held only attributes or nothing at all.
            if (!content.isEmpty()) {
    			XPathContext c2 = context.newMinorContext();
    			c2.setOrigin(this);

                // The builder comes from the mutable parent, so the copies are built in the same
                // tree model as the place they are inserted into.
                Builder builder = ((MutableNodeInfo)parent).newBuilder();
                Controller controller = context.getController();
    			builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
    			PipelineConfiguration pipe = controller.makePipelineConfiguration();
    			pipe.setHostLanguage(getHostLanguage());
    			builder.setPipelineConfiguration(pipe);
    			Receiver receiver = builder;
                // Same condition as the attribute branch: matching copies pass through a
                // SkipValidator before reaching the builder, all others go straight to it.
                if (constructionMode == 4 || parent.getTypeAnnotation() == 630) {
                    SkipValidator sv = new SkipValidator();
        			sv.setPipelineConfiguration(pipe);
        			sv.setUnderlyingReceiver(receiver);
        			receiver = sv;
                }
    			// TreeReceiver lets whole items be appended; opening it and starting a document
    			// makes every copied item a child of one temporary document node.
    			TreeReceiver out = new TreeReceiver(receiver);
    			out.setPipelineConfiguration(pipe);

                // Copy the content to a Builder

                out.open();
                out.startDocument(0);

                Iterator contentIterator = content.iterator();
                while (contentIterator.hasNext()) {
                    Item node = (Item)contentIterator.next();
                    // ALL_NAMESPACES copies each node's in-scope namespaces along with it.
                    out.append(node, 0, NodeInfo.ALL_NAMESPACES);
                }
                out.endDocument();
                out.close();

                // extract the content from the Builder
                DocumentInfo root = (DocumentInfo)builder.getCurrentRoot();
                // The temporary document's children are the copies in source order; they are read
                // out into an array for InsertAction.
                AxisIterator top = root.iterateAxis(Axis.CHILD);
                Value extent = Value.asValue(SequenceExtent.makeSequenceExtent(top));
                int len = extent.getLength();
                NodeInfo[] array = new NodeInfo[len];
                for (int i=0; i<len; i++) {
                    array[i] = (NodeInfo)extent.itemAt(i);
                }

                // The action is given the target, not the parent, together with the position code;
                // placing the array happens later, when the list is applied.
                InsertAction action = new InsertAction(array, (MutableNodeInfo)target, position);
                action.setOriginator(this);
                ((PendingUpdateListImpl)pul).add(action);

            }
	}

}
