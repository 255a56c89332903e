/*
 * Evaluates a for-each body for each streamed node and appends every item it yields to the parent
 * feed. open pushes a local context whose manual iterator is moved to each selected node in turn,
 * and close pops it, so the two must pair. Parent and leaf nodes are handled the same way: for a
 * parent the body runs when it starts, and nothing happens at its end. Positions count both kinds
 * together.
 */
package com.welromex.stream.watch;

import com.welromex.stream.ManualIterator;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A watch*/
public class ForEachComposingWatch extends ComposingWatch {


    private XPathContext localContext;
    private Expression action;

    public ForEachComposingWatch(ForEach expression, Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
        // Only the body is kept from the ForEach expression.
        action = expression.getActionExpression();
    }

    @Override
    public void open() throws XPathException {
        super.open();
        // The new context becomes the top of the shared stack, and getContext returns it until
        // close pops it.
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);

        getContextStack().push(localContext);
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Feed parentFeed = getResult();
        // The body is evaluated at the start event; the loop stops when the iterator returns null,
        // so an empty body appends nothing.
        SequenceIterator stepIter = action.iterate(localContext);
        while (true) {
            Item item = stepIter.next();
            if (item == null) {
                break;
            }
            parentFeed.append(item);
        }
        return null;
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        // Same steps as for a parent node, so a leaf takes the next position after any earlier
        // parent.
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Feed parentFeed = getResult();
        SequenceIterator stepIter = action.iterate(localContext);
        while (true) {
            Item item = stepIter.next();
            if (item == null) {
                break;
            }
            parentFeed.append(item);
        }
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
    }

    @Override
    public void close() throws XPathException {
        // Pops before the inherited close, which then closes the result feed.
        getContextStack().pop();
        super.close();
    }
}
