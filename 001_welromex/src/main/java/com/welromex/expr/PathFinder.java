package com.welromex.expr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingleNodeIterator;

/**
 * Evaluates a stored path expression against a document, with the document root as the context
 * item.
 */
public class PathFinder implements PatternFinder {

    private Expression path;

    /**
    * Construct a pattern from a given XPath expression
    */

	public PathFinder(Expression path) {
		this.path = path;
	}

	/**
	* Search a tree rooted at a node for nodes that satisfy this pattern.
	* @param root The root node of the containing subtree
    * @param context The dynamic context
	*/

    public SequenceIterator selectNodes(DocumentInfo root, XPathContext context)
	throws XPathException {
	    // A minor context keeps the current iterator change out of the caller's context.
	    XPathContext minorContext = context.newMinorContext();
	    SequenceIterator iter = SingleNodeIterator.makeIterator(root);
	    // Advance onto the root so the minor context has it as its current item. Without this step
	    // the path would start with no context item.
	    iter.next();
	    minorContext.setCurrentIterator(iter);
        return path.iterate(minorContext);
    }

    /**
     * Get the contained {@link Expression}
     * @return the expression
     */

    public Expression getSelectionExpression() {
        return path;
    }

    /**
     * Return the path as a string
     */

    @Override
    public String toString() {
        return path.toString();
    }

}
