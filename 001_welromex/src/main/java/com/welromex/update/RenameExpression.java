package com.welromex.update;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * A rename expression such as
 * rename node $b/price as "cost"
 */
public class RenameExpression extends BasicUpdatingExpression {

    private Expression targetExpression;
    private Expression newNameExpression;
    /**
     * The namespaces in scope where the expression appears, used to resolve a new name supplied
     * as a string with a prefix.
     */
    private NamespaceResolver namespaceResolver;
    private String defaultElementNamespace;

    /**
     * Create a rename expression
     *
     * @param target                  the expression that identifies the node to be renamed
     * @param newName                 the expression that delivers the new name
     * @param resolver                the static namespace context
     * @param defaultElementNamespace the default namespace for unprefixed element names
     */

    public RenameExpression(Expression target, Expression newName,
                            NamespaceResolver resolver, String defaultElementNamespace) {
        this.targetExpression = target;
        this.newNameExpression = newName;
        this.namespaceResolver = resolver;
        this.defaultElementNamespace = defaultElementNamespace;
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        return new PairIterator(targetExpression, newNameExpression);
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        newNameExpression = visitor.simplify(newNameExpression);
        return this;
    }

    /**
     * The target must be exactly one node (XUDY0027 if empty, XUTY0012 otherwise); the new name
     * is atomized and must be a single atomic value.
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        newNameExpression = visitor.typeCheck(newNameExpression, contextItemType);
        // The two target checks run in this order so that an empty target is reported as XUDY0027
        // before the node check reports XUTY0012. A fresh locator is made for each check because
        // each one carries its own error code.
        RoleLocator role = new RoleLocator(RoleLocator.UPDATING_EXPR, "rename", 0);
        role.setErrorCode("XUDY0027");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor);
        role = new RoleLocator(RoleLocator.UPDATING_EXPR, "rename", 0);
        role.setErrorCode("XUTY0012");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.OPTIONAL_NODE, false, role, visitor);
        // No error code is set here, so a failure gets the locator's default code.
        role = new RoleLocator(RoleLocator.UPDATING_EXPR, "rename", 1);
        newNameExpression = TypeChecker.staticTypeCheck(newNameExpression,
                SequenceType.SINGLE_ATOMIC, false, role, visitor);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        newNameExpression = visitor.optimize(newNameExpression, contextItemType);
        return this;
    }

    @Override
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes the whole expression, its result replaces this one. Otherwise the
        // offer is passed down to both operands.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            targetExpression = doPromotion(targetExpression, offer);
            newNameExpression = doPromotion(newNameExpression, offer);
            return this;
        }
    }

    @Override
    public Expression copy() {
        // The namespace resolver and default namespace are shared with the copy, not duplicated.
        return new RenameExpression(targetExpression.copy(), newNameExpression.copy(),
                namespaceResolver, defaultElementNamespace);
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("rename");
        targetExpression.explain(out);
        newNameExpression.explain(out);
        out.endElement();
    }

    /**
     * Evaluate the target and the new name and add a RenameAction to the pending update list.
     *
     * @param context the dynamic evaluation context
     * @param pul     the pending update list to which the update action is added
     * @throws XPathException if the target cannot be renamed or the name is not valid for it
     */
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul)
            throws XPathException {
        // The cast relies on the type check having limited the target to at most one node. An
        // empty target can still arrive at run time, so it is checked here.
        NodeInfo target = (NodeInfo) targetExpression.evaluateItem(context);
        if (target == null) {
            throw error("Target of rename expression must not be empty", "XUDY0027", context);
        }
        int kind = target.getNodeKind();
        if (!(kind == Type.ELEMENT || kind == Type.ATTRIBUTE || kind == Type.PROCESSING_INSTRUCTION)) {
            throw error("The target of a rename expression must be an element, attribute, " +
                    "or processing-instruction node", "XUTY0012", context);
        }
        // Updates can only be made to a mutable tree. A node of any other tree model fails with
        // SXUP0081.
        if (!(target instanceof MutableNodeInfo)) {
            throw error("Target node of rename expression is not updateable", "SXUP0081", context);
        }

        NamePool pool = context.getNamePool();
        // The cast relies on the SINGLE_ATOMIC check in typeCheck.
        AtomicValue name = (AtomicValue) newNameExpression.evaluateItem(context);
        BuiltInAtomicType type = name.getPrimitiveType();
        int nameCode;
        if (type == BuiltInAtomicType.QNAME) {
            QNameValue qname = (QNameValue) name;
            if (kind == Type.PROCESSING_INSTRUCTION) {
                // A processing instruction is renamed with only the local part. Any prefix is
                // dropped, and the namespace must be empty.
                if (qname.getNamespaceURI().length() != 0) {
                    throw error("The new name of a processing instruction must not be in a namespace",
                            "XUDY0025", context);
                }
                nameCode = pool.allocate("", "", qname.getLocalName());
            } else {
                nameCode = qname.allocateNameCode(pool);
            }
        } else if (type == BuiltInAtomicType.STRING || type == BuiltInAtomicType.UNTYPED_ATOMIC) {
            // Surrounding whitespace is ignored, so " cost " renames to "cost".
            String lexical = Whitespace.trim(name.getStringValue());
            if (kind == Type.PROCESSING_INSTRUCTION) {
                // A name with a colon, such as "p:x", fails here with XQDY0041.
                if (!context.getConfiguration().getNameChecker().isValidNCName(lexical)) {
                    throw error("The new name of a processing instruction (" + lexical +
                            ") is not a valid NCName", "XQDY0041", context);
                }
                nameCode = pool.allocate("", "", lexical);
            } else {
                String[] parts;
                try {
                    // The name is split into prefix and local part. For example, "p:cost" gives
                    // "p" and "cost", and "cost" gives "" and "cost".
                    parts = context.getConfiguration().getNameChecker().getQNameParts(lexical);
                } catch (QNameException e) {
                    throw error("The new name (" + lexical + ") is not a valid QName", "XQDY0074", context);
                }
                String uri;
                if (parts[0].length() == 0) {
                    // An unprefixed name takes the default element namespace for an element, and
                    // no namespace for an attribute.
                    uri = (kind == Type.ELEMENT ? defaultElementNamespace : "");
                } else {
                    // The prefix is resolved against the namespaces in scope where the expression
                    // appears, not those of the target node.
                    uri = namespaceResolver.getURIForPrefix(parts[0], false);
                    if (uri == null) {
                        throw error("The prefix of the new name (" + lexical +
                                ") is not declared", "XQDY0074", context);
                    }
                }
                nameCode = pool.allocate(parts[0], uri, parts[1]);
            }
        } else {
            // The error is flagged as a type error, so it is reported as one rather than as a
            // dynamic error.
            XPathException err = error("The new name of a rename expression must be a QName, " +
                    "a string, or an untyped atomic value", "XPTY0004", context);
            err.setIsTypeError(true);
            throw err;
        }

        try {
            // Errors from building the action get this expression's location and context only
            // where they lack them. The list is cast to PendingUpdateListImpl, so only that
            // implementation can be passed in.
            RenameAction action = new RenameAction(target, nameCode);
            action.setOriginator(this);
            ((PendingUpdateListImpl) pul).add(action);
        } catch (XPathException e) {
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }
    }

    /**
     * This builds the error with this expression as its locator and with the evaluation context
     * attached.
     */
    private XPathException error(String message, String code, XPathContext context) {
        XPathException err = new XPathException(message, code);
        err.setLocator(this);
        err.setXPathContext(context);
        return err;
    }

}
