package com.welromex.update;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;

/**
 * The expression of one copy clause of copy...modify...return. It runs the copy of its single
 * node and asks for the copy to be built as a mutable tree, whatever the tree model of the
 * controller: the copy marked for update does that only for a document node, and the modify
 * clause needs copied elements to be mutable too.
 */

public class MutableCopy extends UnaryExpression {

    /**
     * @param copy the copy of the node, yielding exactly one node
     */

    public MutableCopy(Expression copy) {
        super(copy);
    }

    @Override
    public Expression copy() {
        return new MutableCopy(operand.copy());
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        Controller controller = context.getController();
        // The outputter is sized for one item, since the operand's copy yields exactly one node.
        SequenceOutputter out = new SequenceOutputter(controller, 1);
        out.setPipelineConfiguration(controller.makePipelineConfiguration());
        MutableTreeRequest request = new MutableTreeRequest();
        request.setPipelineConfiguration(out.getPipelineConfiguration());
        request.setUnderlyingReceiver(out);
        // A minor context keeps the temporary receiver local to this evaluation, so the caller's
        // output destination is untouched.
        XPathContext c2 = context.newMinorContext();
        c2.setTemporaryReceiver(request);
        operand.process(c2);
        // The close passes through to the outputter before its first item is read.
        request.close();
        return out.getFirstItem();
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return SingletonIterator.makeIterator(evaluateItem(context));
    }

    /**
     * Marks each element start as asking for a mutable tree. Only the outermost start decides the
     * tree that is built; the builder of that tree takes no notice of the mark on the others.
     */

    private static class MutableTreeRequest extends ProxyReceiver {

        @Override
        public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
            // The flag is ORed in, so the properties passed by the caller are kept.
            super.startElement(nameCode, typeCode, locationId, properties | ReceiverOptions.MUTABLE_TREE);
        }
    }
}
