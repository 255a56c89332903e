package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:deep-equal() function: a deep-equal comparison of two
 * sequences under a collation, with flags that say which differences count.
 */

public class DeepEqual extends ExtensionFunctionDefinition {

    /**
     * The function is named in the Saxon namespace and called as saxon:deep-equal; the prefix must
     * be bound to that namespace.
     */
    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "deep-equal");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        // Minimum and maximum are both 4, so every argument must be given; there are no defaults
        // for the collation or the flags.
        return 4;
    }

    public int getMaximumNumberOfArguments() {
        return 4;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The two sequences to compare, the collation URI (empty for the default collation) and the
     * flags.
     */
    private static final SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.ANY_SEQUENCE,
        SequenceType.ANY_SEQUENCE,
        SequenceType.OPTIONAL_STRING,
        SequenceType.SINGLE_STRING
    };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_BOOLEAN;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new DeepEqualCall();
    }

    /**
     * Turn the flags string into the option bits of the comparison. Each letter sets one bit:
     * N namespaces, P prefixes, C comments, I processing instructions, S whitespace text nodes
     * excluded, V string values compared, A type annotations compared, J adjacent text nodes
     * joined, ? a warning saying why the result is false.
     * @param flags the flags argument
     * @return the option bits
     * @throws XPathException if a flag is not recognized
     */

    static int getFlags(String flags) throws XPathException {
        // An empty flags string leaves every bit clear, giving the comparison with no options set.
        int bits = 0;
        for (int i = 0; i < flags.length(); i++) {
            // Letters are case-sensitive, so a lowercase letter is rejected. A repeated letter is
            // harmless because bits are only ORed in. For example "NC" sets INCLUDE_NAMESPACES and
            // INCLUDE_COMMENTS.
            switch (flags.charAt(i)) {
                case 'N':
                    bits |= net.sf.saxon.functions.DeepEqual.INCLUDE_NAMESPACES;
                    break;
                case 'P':
                    bits |= net.sf.saxon.functions.DeepEqual.INCLUDE_PREFIXES;
                    break;
                case 'C':
                    bits |= net.sf.saxon.functions.DeepEqual.INCLUDE_COMMENTS;
                    break;
                case 'I':
                    bits |= net.sf.saxon.functions.DeepEqual.INCLUDE_PROCESSING_INSTRUCTIONS;
                    break;
                case 'S':
                    bits |= net.sf.saxon.functions.DeepEqual.EXCLUDE_WHITESPACE_TEXT_NODES;
                    break;
                case 'V':
                    bits |= net.sf.saxon.functions.DeepEqual.COMPARE_STRING_VALUES;
                    break;
                case 'A':
                    bits |= net.sf.saxon.functions.DeepEqual.COMPARE_ANNOTATIONS;
                    break;
                case 'J':
                    bits |= net.sf.saxon.functions.DeepEqual.JOIN_ADJACENT_TEXT_NODES;
                    break;
                case '?':
                    bits |= net.sf.saxon.functions.DeepEqual.WARNING_IF_FALSE;
                    break;
                default:
                    // The first unknown letter fails the whole call; no bits collected so far are
                    // used.
                    throw new XPathException("Unknown flag '" + flags.charAt(i) + "' in saxon:deep-equal()");
            }
        }
        return bits;
    }

    private static class DeepEqualCall extends ExtensionFunctionCall {

        /**
         * The default collation of the static context, used when no collation is supplied
         */
        String defaultCollation;

        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!context.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:deep-equal() is not licensed in this Configuration");
            }
            // Captured at compile time, because the static context is not available when the call
            // runs.
            defaultCollation = context.getDefaultCollationName();
        }

        /**
         * A copied call never receives supplyStaticContext, so without this its default collation
         * would stay null.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((DeepEqualCall)destination).defaultCollation = defaultCollation;
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            // The empty sequence for the collation argument selects the static default collation.
            Item collationArg = arguments[2].next();
            String collationName = (collationArg == null ? defaultCollation : collationArg.getStringValue());
            StringCollator collator = context.getCollation(collationName);
            // A null collator means the name is not known to this context, which is reported as
            // FOCH0002.
            if (collator == null) {
                throw new XPathException("Unknown collation " + collationName, "FOCH0002", context);
            }
            // The flags are a runtime argument, so they are parsed on every call. Its type is
            // exactly one string, so next() always yields an item here.
            int flags = getFlags(arguments[3].next().getStringValue());
            boolean result = net.sf.saxon.functions.DeepEqual.deepEquals(
                    arguments[0], arguments[1], new GenericAtomicComparer(collator, context),
                    context.getConfiguration(), flags);
            // The result is always exactly one boolean, never empty.
            return SingletonIterator.makeIterator(BooleanValue.get(result));
        }
    }
}
