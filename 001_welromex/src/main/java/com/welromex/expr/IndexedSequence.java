package com.welromex.expr;

import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.lib.StringCollator;

// Provide a representation of a sequence together with an index (described by individual MultiIndex objects)

public class IndexedSequence {

    private IndexedValue sequence;
    private SequenceIterable exp;
    private StringCollator collator;

    /**
     * Only keeps the three references it is given. The indexes themselves live in the
     * IndexedValue.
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
