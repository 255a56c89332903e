/*
 * Binds the name saxon:highest to the shared HighestOrLowest call, which keeps its default
 * ascending comparison because this definition is not a Lowest.
 */
package com.welromex.extfn;

import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;

public class Highest extends GeneralFilterFunction {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "highest");

    public StructuredQName getFunctionQName() {
        return qName;
    }
    /**
     * Create a call to this extension function
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new HighestOrLowest();
    }
}
