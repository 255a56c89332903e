package com.welromex.deploy;

import net.sf.saxon.expr.EvaluableItem;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
  * A closure representing the value of an expression that delivers a single item:
  * It is evaluated only when needed. The value is saved for possible reuse.
  */

public class ItemClosure extends Value {

	/**
	 * Cleared once the item has been evaluated, so evaluation happens at most once and the saved
	 * context is used only for that first call.
	 */
	private EvaluableItem evaluator;
    // An object capable of evaluating the value. (If it is an expression,
    // then this must be without rebinding any local variables.)
    
    private XPathContext savedContext;
    // The context in effect (a stack frame) for evaluating the value.
    
    private int primitiveType;
    // The primitive type code of the item 
    
    private Item value;
    // The value of the closure. Until the closure is "opened", this is null

    /**
     * This protected constructor is available for subclasses that implement lazy materialization
     * in a different way.
     */
    
    protected ItemClosure() {}

    /**
	 * Create a closure for an evaluable item.
     * <br>The supplied evaluator must have no dependencies on the
     * runtime context other than what is supplied in the second argument.
     * @param evaluator An object which is to be evaluated the first time the value is referenced
     * @param context The context for evaluating the item
     * @param primitiveType The primitive item type code of the item
     */

    public ItemClosure(EvaluableItem evaluator, XPathContext context, int primitiveType) {
    	this.evaluator = evaluator;
    	this.savedContext = context;
        this.primitiveType = primitiveType;
    }

    /**
     * Evaluate the item; this is done only when the value is first needed.
     * With some expressions this might lead to conflicts between different clients:
     * e.g. one client might need data from stack[3], then the lazy evaluation occurs
     * when stack[3] has a different value.
     * @throws XPathException if evaluation fails
     */

    private void eval() throws XPathException {
        // A null evaluator means the value is already computed; a null result is kept and treated
        // as the empty sequence.
        if (evaluator!=null) {
	        value = evaluator.evaluateItem(savedContext);
	        evaluator = null;     // No longer required
        }
    }

    /**
     * Get the item type of the item, derived from the primitive type code
     *
     * @return the item type
     * @param th the type hierarchy
     */

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        // Codes not matched here are looked up as a built-in schema type and cast to AtomicType,
        // so they must name an atomic type.
        switch (primitiveType) {
        case StandardNames.XS_ANY_ATOMIC_TYPE:
            return BuiltInAtomicType.ANY_ATOMIC;
        case Type.ITEM:
            return AnyItemType.getInstance();
        case Type.NODE:
            return AnyNodeTest.getInstance();
        case Type.DOCUMENT:
            return NodeKindTest.DOCUMENT;
        case Type.ELEMENT:
            return NodeKindTest.ELEMENT;
        case Type.ATTRIBUTE:
            return NodeKindTest.ATTRIBUTE;
        case Type.TEXT:
            return NodeKindTest.TEXT;
        case Type.COMMENT:
            return NodeKindTest.COMMENT;
        case Type.PROCESSING_INSTRUCTION:
            return NodeKindTest.PROCESSING_INSTRUCTION;
        case Type.NAMESPACE:
            return NodeKindTest.NAMESPACE;
        default:
            return (AtomicType)BuiltInType.getSchemaType(primitiveType);
        }
    }

    /**
     * Determine the cardinality of the value (zero or one).
     */

    @Override
    public int getCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    @Override
    public Item asItem() throws XPathException {
        eval();
        return value;
    }

    /**
     * Return the ith item in the sequence, starting with offset 0
     * @param i the position of the requested item, counting from zero.
     * @return the requested item if found, or null if the position is out of range
     */

    @Override
    public Item itemAt(int i) throws XPathException {
        // Only position 0 can hold an item; every other position gives null without forcing
        // evaluation.
        if (i==0) {
            eval();
            return value;
        } else {
            return null;
        }
    }

    /**
     * Return an iteration over all the items in the sequence
     */

    @Override
    public SequenceIterator iterate() throws XPathException {
        eval();
        return SingletonIterator.makeIterator(value);
    }

    /**
     * Reduce the value to its simplest form, forcing its evaluation.
     */

    @Override
    public Value reduce() throws XPathException {
        eval();
        return Value.asValue(value);
    }

    /**
     * Return the number of items in the sequence
     *
     * @return the number of items in the sequence
     */

    @Override
    public int getLength() throws XPathException {
        eval();
        return value==null ? 0 : 1;
    }

    @Override
    public Comparable getSchemaComparable() {
        // Forces evaluation; an evaluation failure here is converted into an AssertionError
        // because this method cannot throw checked exceptions.
        try {
            return reduce().getSchemaComparable();
        } catch (XPathException e) {
            throw new AssertionError("Internal error: " +
                                     "Can't compare compiled item closure");
        }
    }

}
