package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that acts on a stream of items, mapping each item in turn using a supplied ItemMappingFunction
 */

public class ItemMappingFeed extends ItemFeed {

    /**
     * This must be set before the first append, because the constructor does not supply it. Open
     * and close are inherited and pass straight through to the result.
     */
    private ItemMappingFunction function;

    /**
     * Create a filtering feed
     *
     * @param expr         the expression for which this feed is acting as an input
     * @param result       the result feed
     * @param contextStack the stack of XPathContext objects to be used in expression evaluation
     */

    public ItemMappingFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    /**
     * Set the item-mapping function, which performs the filtering or mapping of input items
     * @param function the item-mapping function
     */

    public void setItemMappingFunction(ItemMappingFunction function) {
        this.function = function;
    }

    /**
     * Append an item to the sequence
     *
     * @param item     the item to be appended
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */
    public void append(Item item) throws XPathException {
        // A null result drops the item, which is how filtering works. Each input yields at most
        // one output item.
        Item mapped = function.mapItem(item);
        if (mapped != null) {
            getResult().append(mapped);
        }
    }

}
