/*
 * Defines saxon:lowest by giving it a name and supplying a HighestOrLowest call; its arguments and
 * result type come from GeneralFilterFunction.
 */
package com.welromex.extfn;

import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;

/**
* This class implements the saxon:lowest() function.
*/
public class Lowest extends GeneralFilterFunction {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "lowest");

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new HighestOrLowest();
    }
}
