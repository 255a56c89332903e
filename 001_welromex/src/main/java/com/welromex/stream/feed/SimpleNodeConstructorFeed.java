package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SimpleNodeConstructor;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;

/**
 * A feed that consumes items, and which constructs an element or attribute node whose string-value
 * is the string value of the input items. The created node is then passed for further processing.
 */
public class SimpleNodeConstructorFeed extends ItemFeed {

    private FastStringBuffer buffer = new FastStringBuffer(100);

    /**
     * Create a SimpleNodeConstructorFeed
     *
     * @param expr         the source expression (a {@link net.sf.saxon.expr.instruct.SimpleNodeConstructor} instruction
     *                     being evaluated in streamed form
     * @param result       the feed to which the constructed node is to be passed as input
     * @param contextStack the stack of evaluation contexts for evaluating expressions
     */

    public SimpleNodeConstructorFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    /**
     * Notify the start of the stream. Called when an xsl:element or xsl:attribute instruction
     * appears in streamed mode, and the constructor instruction is evaluated using push rather than pull.
     *
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */

    public void open() throws XPathException {
        super.open();
        // This is a fresh minor context whose receiver routes every written item into append, so
        // the instruction's content is gathered as text instead of being output.
        XPathContext context = getContextStack().peek().newMinorContext();
        getContextStack().push(context);

        SequenceWriter writer = new SequenceWriter() {
            public void write(Item item) throws XPathException {
                SimpleNodeConstructorFeed.this.append(item);
            }
        };
        writer.setPipelineConfiguration(getPipelineConfiguration());
        context.setReceiver(writer);
    }

    public void close() throws XPathException {
        // The context is popped first so that the name is evaluated and the node is passed on
        // using the outer context.
        getContextStack().pop();
        SimpleNodeConstructor constructor = (SimpleNodeConstructor)getExpression();
        int nameCode = constructor.evaluateNameCode(getContext());
        Orphan node = new Orphan(getContext().getConfiguration());
        // The node kind, element or attribute, comes from the instruction's static item type.
        node.setNodeKind((short)constructor.getItemType(null).getPrimitiveType());
        node.setNameCode(nameCode);
        node.setStringValue(buffer);
        getResult().append(node);
        super.close();
    }

    /**
     * Append an item to the sequence
     *
     * @param item the item to be appended
     * @throws XPathException if anything goes wrong
     */

    public void append(Item item) throws XPathException {
        // String values are joined with no separator. For example, items "a" and "b" give "ab".
        buffer.append(item.getStringValueCS());
    }

}
