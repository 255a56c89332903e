package com.welromex.expr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.MultiIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * A switch expression - evaluate an expression, and based on the value,
 * choose an expression to evaluate, returning its value
 */
public class SwitchExpression extends Expression {

    private Expression subject;
    /**
     * Branches are chosen by looking up the subject's getXPathComparable key, computed with
     * collation. A case key matches only if it equals that key object.
     */
    private Map<Object, Expression> map;
    private Expression defaultAction;
    private StringCollator collation;

    /**
     * Create a switch expression
     *
     * @param subject       the subject expression
     * @param map           map containing (value, expression) pairs representing the case branches
     * @param defaultAction the expression to be evaluated if none of the case branches matches
     * @param collation     the collation to be used when matching strings
     */
    public SwitchExpression(Expression subject,
                            Map<Object, Expression> map,
                            Expression defaultAction,
                            StringCollator collation) {
        this.subject = subject;
        this.map = map;
        this.defaultAction = defaultAction;
        this.collation = collation;
    }

    protected int computeCardinality() {
        // Starts from the default branch, since it may be chosen at run time. Once the union
        // reaches zero-or-more nothing can widen it, so the loop stops early.
        int card = defaultAction.getCardinality();
        for (Expression action : map.values()) {
            card = Cardinality.union(card, action.getCardinality());
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return card;
            }
        }
        return card;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Each branch is type-checked and stored back under its key. Putting to an existing key is
        // not a structural change, so the keySet iterator stays valid.
        subject = visitor.typeCheck(subject, contextItemType);
        defaultAction = visitor.typeCheck(defaultAction, contextItemType);
        Iterator<Object> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            Expression action = map.get(key);
            map.put(key, visitor.typeCheck(action, contextItemType));
        }
        return this;
    }

    public Expression copy() {
        // Branches are copied into a new map. The keys and the collation are shared with the copy.
        HashMap<Object, Expression> m2 = new HashMap<Object, Expression>(map.size());
        Iterator<Object> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            Expression action = map.get(key);
            m2.put(key, action.copy());
        }
        return new SwitchExpression(subject.copy(), m2, defaultAction.copy(), collation);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("switch");
        out.startSubsidiaryElement("value");
        subject.explain(out);
        out.endSubsidiaryElement();
        Iterator<Object> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            Expression action = map.get(key);
            out.startSubsidiaryElement("case");
            out.emitAttribute("value", key.toString());
            action.explain(out);
            out.endSubsidiaryElement();
        }
        out.startSubsidiaryElement("default");
        defaultAction.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }

    public ItemType getItemType(TypeHierarchy th) {
        // The result type is the common supertype of the default and every branch.
        ItemType type = defaultAction.getItemType(th);
        for (Expression action : map.values()) {
            type = Type.getCommonSuperType(type, action.getItemType(th), th);
        }
        return type;
    }

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // The subject always receives the offer. The branches and the default receive it only for
        // the three action codes tested below.
        subject = subject.promote(offer, parent);
        // only these promotion actions are passed on to the case branches and the default
        if (offer.action == PromotionOffer.UNORDERED
                || offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES
                || offer.action == PromotionOffer.REPLACE_CURRENT) {
            Iterator<Object> keys = map.keySet().iterator();
            while (keys.hasNext()) {
                Object key = keys.next();
                Expression action = map.get(key);
                Expression promoted = action.promote(offer, parent);
                // The map entry is replaced only when promotion returns a different expression.
                if (promoted != action) {
                    map.put(key, promoted);
                }
            }
            defaultAction = defaultAction.promote(offer, parent);
        }
        return this;
    }

    /**
     * Evaluate an expression as a single item. This always returns an AtomicValue, a Node,
     * or null. If the expression evaluates to a sequence of more than one item, the catching
     * of this condition is left to the calling code. Does not perform atomization.
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // The subject yields at most one atomic value. An empty subject selects the default
        // branch.
        AtomicValue subjectValue = (AtomicValue)subject.evaluateItem(context);
        if (subjectValue == null) {
            return defaultAction.evaluateItem(context);
        }
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        // A key with no case branch also falls back to the default.
        if (action == null) {
            return defaultAction.evaluateItem(context);
        } else {
            return action.evaluateItem(context);
        }
    }

    /**
     * Order is subject, default, then the branches in map order.
     */
    public Iterator<Expression> iterateSubExpressions() {
        Iterator[] array = new Iterator[]{
                new MonoIterator(subject),
                new MonoIterator(defaultAction),
                map.values().iterator()
        };
        return new MultiIterator(array);
    }

    /**
     * Every occurrence of original is replaced, not just the first. Returns true if any was found.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (subject == original) {
            subject = replacement;
            found = true;
        }
        if (defaultAction == original) {
            defaultAction = replacement;
            found = true;
        }
        Iterator<Object> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            Expression action = map.get(key);
            if (action == original) {
                map.put(key, replacement);
                found = true;
            }
        }
        return found;
    }

    /**
     * Get an iterator over the result of the expression
     *
     * @param context The dynamic context for evaluation
     * @return a SequenceIterator that can be used to iterate over the result
     *         of the expression.
     * @throws XPathException if a dynamic error occurs preventing
     *                                 evaluation of the iterator
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Same dispatch as evaluateItem, but the chosen branch is iterated, so results of more
        // than one item pass through.
        AtomicValue subjectValue = (AtomicValue)subject.evaluateItem(context);
        if (subjectValue == null) {
            return defaultAction.iterate(context);
        }
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        if (action == null) {
            return defaultAction.iterate(context);
        } else {
            return action.iterate(context);
        }
    }

    /**
     * Process the instruction, without returning any tail calls
     *
     * @param context The dynamic context, giving access to the current node,
     *                the current variables, etc.
     */

    public void process(XPathContext context) throws XPathException {
        // Same dispatch again, with the chosen branch pushing its output through process.
        AtomicValue subjectValue = (AtomicValue)subject.evaluateItem(context);
        if (subjectValue == null) {
            defaultAction.process(context);
            return;
        }
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        if (action == null) {
            defaultAction.process(context);
        } else {
            action.process(context);
        }
    }

}
