package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingleNodeIterator;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.trans.XPathException;

/**
 * A PathFinder is an object that returns, with reference to a given document node,
 * the nodes selected by evaluating a path expression
 */

public class PathFinder implements PatternFinder {

    /**
     * Evaluated with the document node as context item.
     */
    private Expression path;

    /**
     * Create a PathFinder
     * @param path expression that returns nodes selected by this pattern
     */

    public PathFinder(Expression path) {
        this.path = path;
    }

    /**
     * Return (as an iterator) the set of nodes matching this pattern within a given document
     *
     * @param doc     The root of the document being searched
     * @param context Dynamic context for use in evaluation
     * @return an iteration over the selected nodes
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */

    public SequenceIterator selectNodes(DocumentInfo doc, XPathContext context) throws XPathException {
        XPathContext minorContext = context.newMinorContext();
        SequenceIterator nodeIterator = SingleNodeIterator.makeIterator(doc);
        // The iterator is advanced once so that doc is its current item before it becomes the
        // context's current iterator.
        nodeIterator.next();
        minorContext.setCurrentIterator(nodeIterator);
        // The returned iterator is the path's own result, produced lazily against minorContext.
        return path.iterate(minorContext);
    }

    /**
     * Get the expression used to select the nodes
     * @return the expression
     */

    public Expression getSelectionExpression() {
        return path;
    }

    /**
     * Display the pattern on the diagnostic trace output
     */

    public String toString() {
        return path.toString();
    }

}
