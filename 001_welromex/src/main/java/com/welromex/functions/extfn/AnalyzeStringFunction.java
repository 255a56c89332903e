package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.regex.JRegularExpression;
import net.sf.saxon.functions.regex.RegexIterator;
import net.sf.saxon.functions.regex.RegularExpression;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * This class implements the saxon:analyze-string() function: the input string is split into
 * the substrings that match a regular expression and those that do not; each matching substring
 * is passed to the third argument (a function), each other substring to the fourth, and the
 * results are concatenated. Within the matching function, regex-group() gives the captured groups.
 */

public class AnalyzeStringFunction extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "analyze-string");

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        // Input, regex, matching function and non-matching function are required. Flags are
        // optional.
        return 4;
    }

    public int getMaximumNumberOfArguments() {
        // The optional fifth argument holds the regex flags.
        return 5;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.OPTIONAL_STRING,
        SequenceType.SINGLE_STRING,
        AnyFunctionType.SINGLE_FUNCTION,
        AnyFunctionType.SINGLE_FUNCTION,
        SequenceType.SINGLE_STRING
    };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new AnalyzeStringCall();
    }

    private static class AnalyzeStringCall extends ExtensionFunctionCall {

        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // reject the call at this point if the required feature is not licensed
            if (!context.getConfiguration().isLicensedFeature(64)) {
                throw new XPathException("saxon:analyze-string() is not licensed in this Configuration");
            }
        }

        public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
            Item inputItem = arguments[0].next();
            // An empty input sequence is treated as the empty string.
            CharSequence input = (inputItem == null ? "" : inputItem.getStringValueCS());
            String regex = arguments[1].next().getStringValue();
            // The declared argument types require exactly one function here, so the casts and
            // next() calls have an item to work on.
            final FunctionItem matching = (FunctionItem)arguments[2].next();
            final FunctionItem nonMatching = (FunctionItem)arguments[3].next();
            // Without a fifth argument no flags apply.
            String flags = (arguments.length == 5 ? arguments[4].next().getStringValue() : "");

            RegularExpression re = new JRegularExpression(
                    regex, RegularExpression.XPATH20, JRegularExpression.setFlags(flags));
            // As for xsl:analyze-string, a regex that matches the empty string would never advance.
            if (re.matches("")) {
                throw new XPathException("The regular expression in saxon:analyze-string() must not be one that matches a zero-length string", "FORX0003", context);
            }
            // This test comes after the regex check, so an invalid or zero-length-matching regex
            // is reported even for empty input.
            if (input.length() == 0) {
                return EmptyIterator.getInstance();
            }

            final RegexIterator iter = re.analyze(input);
            // The functions run in a context that holds the regex iterator, so that regex-group()
            // can read the groups of the current match.
            final XPathContextMajor c2 = context.newContext();
            c2.setCurrentRegexIterator(iter);
            MappingFunction action = new MappingFunction() {
                public SequenceIterator map(Item item) throws XPathException {
                    // Each function receives one argument: the substring, as a single item.
                    SequenceIterator[] args = new SequenceIterator[]{SingletonIterator.makeIterator(item)};
                    // The result is read at once, while the groups are still those of this match.
                    FunctionItem f = (iter.isMatching() ? matching : nonMatching);
                    return Value.asIterator(SequenceExtent.makeSequenceExtent(f.invoke(args, c2)));
                }
            };
            // Substrings are mapped one at a time as the result is read. Every call shares c2 and
            // so sees the regex iterator's current match.
            return new MappingIterator(iter, action);
        }
    }
}
