/*
 * Registers lowest in the Saxon namespace; it shares HighestOrLowest, which sees this definition
 * and wraps its comparer in DescendingComparer so the lowest keys win.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;

/** Implementation of the saxon:lowest() function
 */
public class Lowest extends GeneralFilterFunction {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "lowest");

    public StructuredQName getFunctionQName() {
        return qName;
    }


    public ExtensionFunctionCall makeCallExpression() {
        return new HighestOrLowest();
    }

}
