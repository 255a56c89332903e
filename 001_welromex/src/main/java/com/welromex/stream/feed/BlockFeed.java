/*
 * Streams a block instruction in which exactly one child, chosen by index, supplies the streamed
 * items. Children before that index are evaluated fully when the feed opens, streamed items pass
 * straight through append, and children after it are evaluated when the feed closes. For example,
 * with three children and index 1, child 0 is output in open, child 1 arrives through append, and
 * child 2 is output in close.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class BlockFeed extends ItemFeed {

    /**
     * The index of the child whose items arrive through append; that child is never evaluated
     * here.
     */
    private int streamedArgument;

    public BlockFeed(Expression block, Feed result, Stack<XPathContext> contextStack, int arg) throws XPathException {
        super(block, result, contextStack);
        streamedArgument = arg;
    }

    @Override
    public void open() throws XPathException {
        Feed result = getResult();
        // The result is opened directly instead of through super.open, and it must be open before
        // the leading children write into it.
        result.open();
        // Every child before the streamed index is evaluated in the context on top of the stack at
        // open time, and its items are written out first.
        Expression[] children = ((Block)getExpression()).getChildren();
        // Children before the streamed one are evaluated eagerly
        for (int i=0; i < streamedArgument; i++) {
            SequenceIterator iter = children[i].iterate(getContext());
            Item item;
            while ((item = iter.next()) != null) {
                result.append(item);
            }
        }
    }

    @Override
    public void append(Item item) throws XPathException {
        getResult().append(item);
    }

    @Override
    public void close() throws XPathException {
        Feed result = getResult();
        // Every child after the streamed index is evaluated here, and the result is closed only
        // after all of them have been written out.
        Expression[] children = ((Block)getExpression()).getChildren();
        // Children after the streamed one are evaluated at the end
        for (int i=streamedArgument+1; i < children.length; i++) {
            SequenceIterator iter = children[i].iterate(getContext());
            Item item;
            while ((item = iter.next()) != null) {
                result.append(item);
            }
        }
        result.close();
    }
}
