package com.welromex.functions.xpath3;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.regex.JRegularExpression;
import net.sf.saxon.functions.regex.RegexIterator;
import net.sf.saxon.functions.regex.RegularExpression;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * Implements the XPath 3.0 function analyze-string($input, $pattern, $flags?). The result is an
 * fn:analyze-string-result element whose children are fn:match and fn:non-match elements, one for
 * each matching and non-matching substring of the input, in order. Within fn:match, the captured
 * groups appear as (possibly nested) fn:group elements with an nr attribute giving the group number.
 */

public class AnalyzeStringFn extends SystemFunction {

    /**
     * Not evaluated at compile time: each call creates new nodes
     */

    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    /**
     * Each call creates new nodes, so calls are not moved out of loops or shared
     */

    public int computeSpecialProperties() {
        return super.computeSpecialProperties() & ~StaticProperty.NON_CREATIVE;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item inputItem = argument[0].evaluateItem(context);
        // An empty input is treated as the zero-length string.
        CharSequence input = (inputItem == null ? "" : inputItem.getStringValueCS());
        CharSequence pattern = argument[1].evaluateAsString(context);
        // Without a third argument no flags are set.
        CharSequence flags = (argument.length > 2 ? argument[2].evaluateAsString(context) : "");

        Configuration config = context.getConfiguration();
        int options = RegularExpression.XPATH30;
        // Under XML 1.1 the regex uses the XML 1.1 character rules.
        if (config.getXMLVersion() == Configuration.XML11) {
            options |= RegularExpression.XML11;
        }
        RegularExpression regex = new JRegularExpression(pattern, options, JRegularExpression.setFlags(flags));
        // This check runs before any node is built, so an invalid pattern creates no output.
        if (regex.matches("")) {
            XPathException err = new XPathException(
                    "The regular expression in analyze-string() must not be one that matches a zero-length string", "FORX0003");
            err.setXPathContext(context);
            throw err;
        }

        NamePool pool = config.getNamePool();
        String fn = NamespaceConstant.FN;
        // The result names are in the fn namespace with an empty prefix, which is why that
        // namespace is declared below as the default.
        final int resultName = pool.allocate("", fn, "analyze-string-result");
        final int matchName = pool.allocate("", fn, "match");
        final int nonMatchName = pool.allocate("", fn, "non-match");
        final int groupName = pool.allocate("", fn, "group");
        // The nr attribute is in no namespace.
        final int nrName = pool.allocate("", "", "nr");

        TinyBuilder builder = new TinyBuilder();
        // there is no controller when the call is evaluated early, at compile time
        builder.setPipelineConfiguration(context.getController() == null
                ? config.makePipelineConfiguration()
                : context.getController().makePipelineConfiguration());
        // A minor context is used so that sending output to the builder does not change the
        // caller's output destination.
        XPathContext c2 = context.newMinorContext();
        c2.changeOutputDestination(builder, false, Validation.PRESERVE, null);
        final SequenceReceiver out = c2.getReceiver();
        out.open();
        out.startElement(resultName, StandardNames.XS_UNTYPED, 0, 0);
        // This declares fn as the default namespace on the result element, so the unprefixed
        // result names and all descendants resolve to it.
        out.namespace(pool.allocateNamespaceCode("", fn), 0);
        out.startContent();
        RegexIterator iter = regex.analyze(input);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            if (iter.isMatching()) {
                out.startElement(matchName, StandardNames.XS_UNTYPED, 0, 0);
                out.startContent();
                // Group elements are opened and closed as the match is processed, so a nested
                // group in the regex gives a nested fn:group element.
                iter.processMatchingSubstring(c2, new RegexIterator.OnGroup() {
                    public void onGroupStart(XPathContext c, int groupNumber) throws XPathException {
                        out.startElement(groupName, StandardNames.XS_UNTYPED, 0, 0);
                        out.attribute(nrName, StandardNames.XS_UNTYPED_ATOMIC, Integer.toString(groupNumber), 0, 0);
                        out.startContent();
                    }

                    public void onGroupEnd(XPathContext c, int groupNumber) throws XPathException {
                        out.endElement();
                    }
                });
                out.endElement();
            } else {
                out.startElement(nonMatchName, StandardNames.XS_UNTYPED, 0, 0);
                out.startContent();
                // A non-matching substring becomes the text of a single fn:non-match element.
                out.characters(item.getStringValueCS(), 0, 0);
                out.endElement();
            }
        }
        out.endElement();
        out.close();
        // No document node was started, so the root of the new tree is the analyze-string-result
        // element.
        return builder.getCurrentRoot();
    }
}
