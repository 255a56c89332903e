package com.welromex.functions.extfn;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This class implements the saxon:dynamic-error-info() function. Within a catch clause
 * (of a try/catch expression or of saxon:try) it returns one property of the error being
 * caught: "code", "description", "value", "module", "line-number" or "column-number".
 */

public class DynamicErrorInfo extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "dynamic-error-info");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.SINGLE_STRING
    };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * The result depends on the dynamic context (the error being caught), so the call must stay
     * where it is written.
     */
    public boolean dependsOnFocus() {
        return true;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new DynamicErrorInfoCall();
    }

    private static class DynamicErrorInfoCall extends ExtensionFunctionCall {

        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!context.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:dynamic-error-info() is not licensed in this Configuration");
            }
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            // The property name is read before the error is checked, so outside a catch clause
            // even an unknown property name returns empty instead of failing.
            String property = arguments[0].next().getStringValue();
            // Outside a catch clause there is no error, and every property is empty.
            XPathException error = context.getCurrentException();
            if (error == null) {
                return EmptyIterator.getInstance();
            }
            // An error may have no locator; each location property checks for null and gives empty
            // in that case.
            SourceLocator locator = error.getLocator();
            if (property.equals("code")) {
                StructuredQName code = error.getErrorCodeQName();
                // An error raised without a code yields the empty sequence, not an empty string.
                if (code == null) {
                    return EmptyIterator.getInstance();
                }
                return SingletonIterator.makeIterator(new QNameValue(code, BuiltInAtomicType.QNAME));
            } else if (property.equals("description")) {
                return SingletonIterator.makeIterator(new StringValue(error.getMessage()));
            } else if (property.equals("value")) {
                if (error.getErrorObject() == null) {
                    return EmptyIterator.getInstance();
                }
                // The error value can hold any number of items, and all of them are returned.
                return error.getErrorObject().iterate();
            } else if (property.equals("module")) {
                if (locator == null || locator.getSystemId() == null) {
                    return EmptyIterator.getInstance();
                }
                return SingletonIterator.makeIterator(new StringValue(locator.getSystemId()));
            } else if (property.equals("line-number")) {
                // SourceLocator reports -1 for an unknown line or column, which becomes the empty
                // sequence here.
                if (locator == null || locator.getLineNumber() == -1) {
                    return EmptyIterator.getInstance();
                }
                return SingletonIterator.makeIterator(Int64Value.makeIntegerValue(locator.getLineNumber()));
            } else if (property.equals("column-number")) {
                if (locator == null || locator.getColumnNumber() == -1) {
                    return EmptyIterator.getInstance();
                }
                return SingletonIterator.makeIterator(Int64Value.makeIntegerValue(locator.getColumnNumber()));
            } else {
                // Property names are matched exactly and case-sensitively; any other name is an
                // error, but only inside a catch clause.
                throw new XPathException("Unknown error property '" + property + "' in saxon:dynamic-error-info()");
            }
        }
    }
}
