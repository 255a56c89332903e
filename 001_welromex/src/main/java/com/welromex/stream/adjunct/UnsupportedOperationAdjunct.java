/*
 * Refuses streaming for any expression it is attached to: asking it for a watch maker always
 * throws, so it never returns a watch maker.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.watch.WatchMaker;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct that rejects streaming for expressions that do not support it
 */

public class UnsupportedOperationAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(Expression expression, final List<String> reasonsForFailure)
    throws XPathException {
        // The error names the expression and carries it as its locator, so the failure is reported
        // against the construct that cannot be streamed.
        XPathException err = new XPathException("Streaming is not supported for expression " +
                                                 expression.getExpressionName());
        err.setErrorCode("SXST0060");
        err.setLocator(expression);
        throw err;
    }

}
