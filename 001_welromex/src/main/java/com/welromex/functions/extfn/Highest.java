/*
 * Registers highest in the Saxon namespace with GeneralFilterFunction's signature; its calls use
 * HighestOrLowest, which keeps ascending comparison because this definition is not Lowest.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;

/** Implementation of the saxon:highest() function
 */
public class Highest extends GeneralFilterFunction {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "highest");

    public StructuredQName getFunctionQName() {
        return qName;
    }


    public ExtensionFunctionCall makeCallExpression() {
        return new HighestOrLowest();
    }

}
