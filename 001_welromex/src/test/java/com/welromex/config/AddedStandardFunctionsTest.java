package com.welromex.config;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltTransformer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The standard functions that the configuration adds (its static block and
 * declareBuiltInExtensionFunctions), called from XQuery 3.0 and XSLT 3.0.
 */
public class AddedStandardFunctionsTest {

    private final Processor processor = new Processor(TestLicense.licensed(new EnterpriseConfiguration()));

    private XQueryEvaluator compile(String query) throws SaxonApiException {
        XQueryCompiler compiler = processor.newXQueryCompiler();
        compiler.setLanguageVersion("3.0");
        compiler.declareNamespace("map", "http://www.w3.org/2005/xpath-functions/map");
        compiler.declareNamespace("math", "http://www.w3.org/2005/xpath-functions/math");
        return compiler.compile(query).load();
    }

    private static String join(XQueryEvaluator evaluator) throws SaxonApiException {
        StringBuilder sb = new StringBuilder();
        for (XdmItem item : evaluator.evaluate()) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    private String query(String query) throws SaxonApiException {
        return join(compile(query));
    }

    @Test
    public void higherOrderFunctions() throws Exception {
        // fold-left takes the accumulator first, fold-right last; map-pairs stops at the shorter input
        assertEquals("-6 2 2 4 6 1 4 9 4 10", query(
                "fold-left(function($a, $b) { $a - $b }, 0, (1, 2, 3)),\n" +
                "fold-right(function($a, $b) { $a - $b }, 0, (1, 2, 3)),\n" +
                "filter(function($x) { $x mod 2 = 0 }, 1 to 6), map(function($x) { $x * $x }, 1 to 3),\n" +
                "map-pairs(function($a, $b) { $a * $b }, (1, 2, 3), (4, 5))"));
    }

    @Test
    public void mapFunctions() throws Exception {
        // keys are compared with eq (1 = 1.0, but not '1'); put leaves the old map as it was;
        // in map:new the later map's entry wins
        assertEquals("one 0 1 5 2 2 0", query(
                "let $m := map:put(map:put(map:new(), 'a', 1), 1, 'one'),\n" +
                "    $n := map:new(($m, map:put(map:new(), 'a', 2)))\n" +
                "return (map:get($m, 1.0), count(map:get($m, '1')), $m('a'), map:put($m, 'a', 5)('a'),\n" +
                "        map:get($n, 'a'), count(map:keys($n)), count(map:keys(map:new())))"));
    }

    @Test
    public void sequenceStringNumberAndParseFunctions() throws Exception {
        Map.Entry<String, String> env = System.getenv().entrySet().iterator().next();
        XQueryEvaluator evaluator = compile(
                "declare variable $name external; declare variable $value external;\n" +
                "head((1, 2, 3)), string-join(tail(('a', 'b', 'c')), ','),\n" +
                "format-integer(12, 'w'), format-integer(3, '1;o'), format-integer(1234, '#,##0'),\n" +
                "count(parse-xml('<a><b/><b/></a>')/a/b),\n" +
                "serialize(parse-xml('<a><b/></a>'), <output:serialization-parameters\n" +
                "    xmlns:output='http://www.w3.org/2010/xslt-xquery-serialization'>\n" +
                "  <output:omit-xml-declaration value='yes'/></output:serialization-parameters>),\n" +
                "string-join(analyze-string('a1b22', '[a-z]([0-9]+)')//*:group, ','),\n" +
                "available-environment-variables() = $name, get-environment-variable($name) eq $value");
        evaluator.setExternalVariable(new QName("name"), new XdmAtomicValue(env.getKey()));
        evaluator.setExternalVariable(new QName("value"), new XdmAtomicValue(env.getValue()));
        assertEquals("1 b,c twelve 3rd 1,234 2 <a><b/></a> 1,22 true true", join(evaluator));
    }

    @Test
    public void mathFunctions() throws Exception {
        assertEquals("3.141592653589793 4 0 1 0 true 0 true NaN 0", query(
                "math:pi(), math:sqrt(16), math:sin(0), math:cos(0), math:tan(0), math:asin(1) * 2 = math:pi(),\n" +
                "math:acos(1), math:atan(1) * 4 = math:pi(), math:sqrt(-1), count(math:sqrt(()))"));
    }

    @Test
    public void copyOfAndSnapshotInXslt30() throws Exception {
        // a snapshot keeps the node's ancestors, a copy does not
        XsltCompiler compiler = processor.newXsltCompiler();
        compiler.setXsltLanguageVersion("3.0");
        XsltTransformer transformer = compiler.compile(new StreamSource(new StringReader(
                "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template match='/'><r><xsl:value-of select='count(snapshot(//b)/ancestor::*)," +
                " count(copy-of(//b)/ancestor::*)'/></r></xsl:template></xsl:stylesheet>"))).load();
        transformer.setSource(new StreamSource(new StringReader("<doc><a><b/></a></doc>")));
        StringWriter out = new StringWriter();
        Serializer serializer = new Serializer();
        serializer.setOutputWriter(out);
        serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
        transformer.setDestination(serializer);
        transformer.transform();
        assertEquals("<r>2 0</r>", out.toString().trim());
    }

    @Test
    public void aWrongArgumentRaisesTheFunctionsError() throws Exception {
        try {
            fail(query("format-integer(12, '')"));
        } catch (SaxonApiException e) {
            assertEquals("FODF1310", e.getErrorCode().getLocalName());
        }
    }
}
