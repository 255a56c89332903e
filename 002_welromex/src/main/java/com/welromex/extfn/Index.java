/*
 * Builds an indexed view of a sequence for saxon:index(). At compile time, supplyStaticContext
 * records the base URI and, when it can, the collator. rewrite then fails the compile unless the
 * configuration is licensed. At run time, call settles the collator: it uses the static one, or
 * resolves the third argument, or falls back to codepoint order. It then unwraps the prepared
 * expression passed as the second argument and returns an ObjectValue wrapping an IndexedSequence
 * built from the input, the atomized key expression and that collator.
 */
package com.welromex.extfn;

import com.welromex.extra.IndexedSequence;
import com.welromex.extra.IndexedValue;

import java.net.URI;
import java.net.URISyntaxException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.ExtensionFunctionCall;
import net.sf.saxon.functions.ExtensionFunctionDefinition;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
* This class implements the saxon:index() function, which is only available
 * when running with Saxon-EE.
*/

public class Index extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
        new StructuredQName("", NamespaceConstant.SAXON, "index");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * The third argument is optional, so both two-argument and three-argument calls are accepted.
     */
    public int getMinimumNumberOfArguments() {
        return 2;
    }

    public int getMaximumNumberOfArguments() {
        return 3;
    }

    /**
     * The second argument is typed only as a single atomic value; call checks that it is an
     * ObjectValue wrapping an Evaluate.PreparedExpression.
     */
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{
            SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ATOMIC, SequenceType.SINGLE_STRING};
    }

    /**
     * The single item returned is an ObjectValue that wraps the IndexedSequence.
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_ITEM;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new IndexCall();
    }

    static private class IndexCall extends ExtensionFunctionCall {

        /**
         * Both fields are filled at compile time; stringCollator stays null when the third
         * argument is not a literal, leaving the choice to call.
         */
        private String baseURI;
        private StringCollator stringCollator;

        @Override
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            baseURI = env.getBaseURI();
            // With two arguments the static default collation is used. With a literal third
            // argument the name is resolved now. Otherwise nothing is set and the name is read at
            // run time.
            if (arguments.length == 2) {
                String uri = env.getDefaultCollationName();
                stringCollator = env.getCollation(uri);
            } else if (arguments[2] instanceof Literal) {
                String collationName = getCollationName(((Literal)arguments[2]).getValue().getStringValue());
                stringCollator = env.getCollation(collationName);
            }
        }

        @Override
        public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
            // An unlicensed configuration turns every call into a compile-time error; otherwise
            // rewriting proceeds as in the superclass.
            if (context.getConfiguration().isLicensed()) {
                return super.rewrite(context, arguments);
            } else {
                throw new XPathException("saxon:index() requires a Saxon-EE license");
            }
        }

        /**
         * Without this copy, a copied call would have a null baseURI, so any relative collation
         * name given at run time would raise XPST0001.
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            // Copy the information taken from the static context to the new call
            ((IndexCall)destination).baseURI = baseURI;
            ((IndexCall)destination).stringCollator = stringCollator;
        }

        @Override
        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {

            StringCollator collator = stringCollator;
            // Only the first item of the third argument is read as the collation name, and only
            // when no collator was fixed statically.
            if (collator == null && arguments.length > 2) {
                String collationName = getCollationName(arguments[2].next().getStringValue());
                collator = context.getCollation(collationName);
            }
            if (collator != null) {
                Platform platform = Configuration.getPlatform();
                // A collator that cannot produce collation keys is refused outright rather than
                // replaced.
                if (!platform.canReturnCollationKeys(collator)) {
                    throw new XPathException("Collation used for saxon:index() must support generation of collation keys");
                }
            } else {
                collator = CodepointCollator.getInstance();
            }

            // Any other kind of second argument, including a plain string expression, ends in the
            // error below.
            AtomicValue arg1 = (AtomicValue)arguments[1].next();
            if (arg1 instanceof ObjectValue &&
                    ((ObjectValue)arg1).getObject() instanceof Evaluate.PreparedExpression) {
                Expression use = ((Evaluate.PreparedExpression)((ObjectValue)arg1).getObject()).expression;
                // The key expression is wrapped in an Atomizer, so nodes it returns are reduced to
                // atomic values before being used as keys.
                Expression atomizedUse = new Atomizer(use);
                IndexedValue val = new IndexedValue(arguments[0]);
                IndexedSequence xseq = new IndexedSequence(val, atomizedUse, collator);
                ObjectValue obj = new ObjectValue(xseq);
                return SingletonIterator.makeIterator(obj);
            } else {
                XPathException err = new XPathException("Second argument of saxon:index " +
                    "must be an expression, as returned by saxon:expression");
                err.setXPathContext(context);
                throw err;
            }
        }

        /**
         * An absolute name is returned unchanged. A relative name is resolved against the static
         * base URI; for example, "coll" with base "file:/dir/style.xsl" gives "file:/dir/coll".
         */
        private String getCollationName(String in) throws XPathException {
            try {
                URI collationURI = new URI(in);
                if (!collationURI.isAbsolute()) {
                    if (baseURI == null) {
                        XPathException err = new XPathException(
                                "The collation name is a relative URI, "
                                + "but the base URI is unknown");
                        // A relative name with no known base is reported as a static error with
                        // code XPST0001.
                        err.setErrorCode("XPST0001");
                        err.setIsStaticError(true);
                        throw err;
                    }
                    URI base = new URI(baseURI);
                    collationURI = base.resolve(collationURI);
                }
                return collationURI.toString();
            } catch (URISyntaxException e) {
                XPathException err = new XPathException(
                        "Collation name '" + in + "' is not a valid URI");
                // A name that does not parse as a URI is likewise flagged as a static error, with
                // code FOCH0002.
                err.setErrorCode("FOCH0002");
                err.setIsStaticError(true);
                throw err;
            }
        }
    }
}
