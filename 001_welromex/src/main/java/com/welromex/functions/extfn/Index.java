/*
 * Builds an indexed view of a sequence for the index extension function. The second argument must
 * be an ObjectValue holding an Evaluate.PreparedExpression; its expression, atomized, becomes the
 * key used by IndexedSequence over the first argument. The collation is fixed at compile time when
 * the third argument is absent (the default collation) or a literal; otherwise it is resolved at
 * run time from the evaluated argument. Relative collation names resolve against the static base
 * URI. The result is the IndexedSequence wrapped as one ObjectValue item.
 */
package com.welromex.functions.extfn;

import com.welromex.expr.IndexedSequence;
import com.welromex.expr.IndexedValue;

import java.net.URI;
import java.net.URISyntaxException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:index() function
 */

public class Index extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "index");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 2;
    }

    public int getMaximumNumberOfArguments() {
        return 3;
    }

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ATOMIC, SequenceType.SINGLE_STRING};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_ITEM;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new IndexCall();
    }

    private static class IndexCall extends ExtensionFunctionCall {
        // all local data must be copyable by the copyLocalData method

        private String baseURI;
        /**
         * Stays null when the third argument is not a literal, which tells call to resolve the
         * collation at run time.
         */
        private StringCollator stringCollator;

        /*
        * Pre-evaluate the static context
        */

        public void supplyStaticContext(StaticContext env,
                                        int locationId,
                                        Expression[] arguments) throws XPathException {
            // Kept so getCollationName can resolve relative collation names both at compile time
            // and, through copyLocalData, at run time.
            baseURI = env.getBaseURI();
            // With two arguments, the static default collation is used.
            if (arguments.length == 2) {
                String uri = env.getDefaultCollationName();
                stringCollator = env.getCollation(uri);
            } else if (arguments[2] instanceof Literal) {
                String collationName = getCollationName(((Literal)arguments[2]).getValue().getStringValue());
                stringCollator = env.getCollation(collationName);
            }
        }

        public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
            // Compilation fails here, before any run-time evaluation, when the configuration is
            // not licensed.
            if (!context.getConfiguration().isLicensed()) {
                throw new XPathException("saxon:index() requires a Saxon-EE license");
            }
            return super.rewrite(context, arguments);
        }

        /**
         * Both fields must be carried over, as the class comment requires; a copy lacking baseURI
         * would reject relative collation names.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((IndexCall)destination).baseURI = baseURI;
            ((IndexCall)destination).stringCollator = stringCollator;
        }

        public SequenceIterator call(SequenceIterator[] arguments,
                                     XPathContext context) throws XPathException {

            // Falls back to evaluating the third argument only when no collator was fixed
            // statically.
            StringCollator collator = stringCollator;
            if (collator == null && arguments.length > 2) {
                String collationName = getCollationName(arguments[2].next().getStringValue());
                collator = context.getCollation(collationName);
            }

            if (collator != null) {
                Platform platform = Configuration.getPlatform();
                // The index is built from collation keys, so a collator that cannot produce them
                // is rejected before any indexing.
                if (!platform.canReturnCollationKeys(collator)) {
                    throw new XPathException("Collation used for saxon:index() must support generation of collation keys");
                }
            } else {
                // When no collator was resolved, keys are compared by Unicode codepoint.
                collator = CodepointCollator.getInstance();
            }

            AtomicValue arg1 = (AtomicValue) arguments[1].next();
            // Only a prepared expression wrapped in an ObjectValue is accepted; any other atomic
            // value, including a plain string, leads to the error below.
            if (arg1 instanceof ObjectValue && ((ObjectValue) arg1).getObject() instanceof Evaluate.PreparedExpression) {
                Expression use = ((Evaluate.PreparedExpression) ((ObjectValue) arg1).getObject()).expression;
                Expression atomizedUse = new Atomizer(use);
                // The expression is atomized so every key is an atomic value, and the input
                // sequence is wrapped before indexing.
                IndexedValue val = new IndexedValue(arguments[0]);
                IndexedSequence xseq = new IndexedSequence(val, atomizedUse, collator);
                ObjectValue obj = new ObjectValue(xseq);
                return SingletonIterator.makeIterator(obj);
            } else {
                XPathException err = new XPathException("Second argument of saxon:index must be an expression, as returned by saxon:expression");
                err.setXPathContext(context);
                throw err;
            }
        }

        /**
         * An absolute name is returned unchanged; a relative one such as lang/en is resolved
         * against baseURI, and if that is null the static error XPST0001 is raised.
         */
        private String getCollationName(String in) throws XPathException {
            try {
                URI collationURI = new URI(in);
                if (!collationURI.isAbsolute()) {
                    if (baseURI == null) {
                        XPathException err = new XPathException(
                                "The collation name is a relative URI, but the base URI is unknown");
                        err.setErrorCode("XPST0001");
                        err.setIsStaticError(true);
                        throw err;
                    }
                    URI base = new URI(baseURI);
                    collationURI = base.resolve(collationURI);
                }
                return collationURI.toString();
            } catch (URISyntaxException e) {
                // Any syntax error in the name or the base is reported as static error FOCH0002.
                XPathException err =
                        new XPathException("Collation name '" + in + "' is not a valid URI");
                err.setErrorCode("FOCH0002");
                err.setIsStaticError(true);
                throw err;
            }
        }

    }

}
