package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for the Block (sequence operator) class.
 *
 * <p>At most one operand may consume the streamed input. The items of the operands before it
 * are emitted when the feed is opened, the items of the streamed operand are passed through as
 * they arrive, and the items of the operands after it are emitted when the feed is closed.</p>
 */
public class BlockAdjunct extends StreamingAdjunct {

    /**
     * Fails with SXST0060 if two or more operands consume the streamed input. At compile time this
     * finds the one operand allowed to consume it.
     */
    @Override
    public FeedMaker getFeedMaker(final Expression expression, int pathNr) throws XPathException {
        Block block = (Block)expression;
        Expression[] children = block.getChildren();
        int index = -1;
        for (int i=0; i<children.length; i++) {
            if (ExpressionInverter.consumesStream(children[i])) {
                if (index != -1) {
                    XPathException err = new XPathException("Sequence expression reads the streamed input more than once");
                    err.setErrorCode("SXST0060");
                    err.setLocator(expression);
                    throw err;
                }
                // The first consuming operand is recorded; a second one raises the error above.
                index = i;
            }
        }

        // position of the operand that consumes the streamed input, or -1 if there is none
        final int descender = index;

        return new EventFeedMaker() {
            public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new EventFeed(expression, out, contextStack) {

                    @Override
                    public void open() throws XPathException {
                        // The superclass is opened first so that getResult() and getContext() are
                        // ready before any items are written.
                        super.open();
                        Expression[] children = ((Block) getExpression()).getChildren();
                        for (int i = 0; i < descender; i++) {
                            SequenceIterator iter = children[i].iterate(getContext());
                            while (true) {
                                Item item = iter.next();
                                if (item == null) {
                                    break;
                                }
                                getResult().append(item);
                            }
                        }
                    }

                    @Override
                    public void append(Item item) throws XPathException {
                        // Items from the streamed operand are passed through unchanged, between
                        // the items emitted by open() and close().
                        getResult().append(item);
                    }

                    @Override
                    public void close() throws XPathException {
                        Expression[] children = ((Block) getExpression()).getChildren();
                        for (int i = descender + 1; i < children.length; i++) {
                            SequenceIterator iter = children[i].iterate(getContext());
                            while (true) {
                                Item item = iter.next();
                                if (item == null) {
                                    break;
                                }
                                getResult().append(item);
                            }
                        }
                        // The superclass is closed last, so the items of the trailing operands
                        // reach the result before it is closed.
                        super.close();
                    }
                };
            }
        };
    }
}
