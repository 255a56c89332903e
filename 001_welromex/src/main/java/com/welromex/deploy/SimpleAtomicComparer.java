package com.welromex.deploy;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * A comparison between two atomic values, as used by the generated code of a compiled query.
 * The generated query class supplies one implementation for each comparison operator (and
 * collation) that it uses, and passes it to {@link CompiledUserQuery#generalCompare}, which has
 * already converted untyped operands to the type of the other operand.
 */

public interface SimpleAtomicComparer {

    /**
     * Compare two atomic values
     * @param v1 the first operand
     * @param v2 the second operand
     * @return true if the comparison is true for this pair of values
     * @throws XPathException if the values cannot be compared
     */

    public boolean compare(AtomicValue v1, AtomicValue v2) throws XPathException;
}
