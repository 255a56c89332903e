package com.welromex.extra;

import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.sort.StringCollator;

/**
 * Holds an indexed sequence together with the expression and the collator used to index it.
 */


public class IndexedSequence {

    private IndexedValue sequence;
    private SequenceIterable exp;
    private StringCollator collator;

    /**
     * No field has a setter, so all three are fixed when the object is constructed.
     */
    public IndexedSequence(IndexedValue sequence, SequenceIterable exp, StringCollator collator) {
        this.sequence = sequence;
        this.exp = exp;
        this.collator = collator;
    }

    public IndexedValue getSequence() {
        return sequence;
    }


    public SequenceIterable getExpression() {
        return exp;
    }


    public StringCollator getStringCollator() {
            return collator;
    }

}
