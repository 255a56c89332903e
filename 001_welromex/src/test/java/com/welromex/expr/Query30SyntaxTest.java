package com.welromex.expr;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltTransformer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * XQuery 3.0 and XPath 3.0 syntax through the library's query processor with this project's
 * configuration, which hands out Query30Parser and XPath30Parser for version 3.0.
 */
public class Query30SyntaxTest {

    private final Processor processor = new Processor(TestLicense.licensed(new EnterpriseConfiguration()));

    private static String join(XdmValue value) {
        StringBuilder sb = new StringBuilder();
        for (XdmItem item : value) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    private String query(String query) throws SaxonApiException {
        XQueryCompiler compiler = processor.newXQueryCompiler();
        compiler.setLanguageVersion("3.0");
        return join(compiler.compile(query).load().evaluate());
    }

    private void assertError(String code, String query) {
        try {
            fail("expected " + code + ", got " + query(query));
        } catch (SaxonApiException e) {
            assertEquals(query, code, e.getErrorCode().getLocalName());
        }
    }

    @Test
    public void queryAndXPath30SyntaxGiveTheRightResults() throws Exception {
        assertEquals("7 two 0 div abc", query(
                "declare function local:add($a, $b) { $a + $b };\n" +
                "let $inc := local:add(1, ?),\n" +
                "    $twice := function($f, $x) { $f($f($x)) }\n" +
                "return ($twice($inc, 5),\n" +
                "        switch ($inc(1)) case 1 return 'one' case 2 return 'two' default return 'many',\n" +
                "        for $x allowing empty at $i in () return $i,\n" +
                "        try { 1 div 0 } catch err:FOAR0001 { 'div' },\n" +
                "        concat#3('a', 'b', 'c'))"));

        XPathCompiler xpath = processor.newXPathCompiler();
        xpath.setLanguageVersion("3.0");
        assertEquals("11 12 ello", join(xpath.evaluate(
                "(for $x in (1, 2) return function($y) { $x + $y }(10), substring(?, 2)('hello'))", null)));
    }

    @Test
    public void errorsAreCaughtByTheirCodeOrRaised() throws Exception {
        // clauses are tried in order; the error's own code is matched, not its message
        assertEquals("e1", query("declare namespace x = 'http://x';\n" +
                "try { error(QName('http://x', 'x:e1'), 'boom') } catch x:e2 { 'e2' } catch *:e1 { 'e1' }"));
        // a dynamic call with the wrong number of arguments is a dynamic error that can be caught
        assertEquals("arity", query(
                "let $f := function($a) { $a } return try { $f(1, 2) } catch err:XPTY0004 { 'arity' }"));
        // no clause matches: the original error goes on
        assertError("FOAR0001", "try { 1 div 0 } catch err:XPTY0004 { 'no' }");
        // a function literal whose arity no function has is a static error
        assertError("XPST0017", "declare function local:f($a) { $a }; local:f#2");
    }

    @Test
    public void inlineFunctionBodiesResolveCompileTimeFunctions() throws Exception {
        // data() is resolved when the body is simplified, before the function item is called
        assertEquals("1 2", query("map(function($b) { data($b) }, (<a>1</a>, <a>2</a>))"));
    }

    @Test
    public void inlineFunctionsInXsltCaptureLocalVariables() throws Exception {
        XsltTransformer transformer = processor.newXsltCompiler().compile(new StreamSource(new StringReader(
                "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template name='main'><xsl:variable name='k' select='10'/>" +
                "<xsl:value-of select='function($a) { $a + $k }(1)'/></xsl:template></xsl:stylesheet>"))).load();
        transformer.setInitialTemplate(new QName("main"));
        XdmDestination result = new XdmDestination();
        transformer.setDestination(result);
        transformer.transform();
        assertEquals("11", result.getXdmNode().getStringValue());
    }

    @Test
    public void formatIntegerRejectsAPictureWithNoDigit() {
        assertError("FODF1310", "format-integer(5, '#,##')");
    }

    @Test
    public void anErrorRaisedWhileTheTryBodyIsFoldedIsCaught() throws Exception {
        assertEquals("caught", query("try { xs:integer('abc') } catch err:FORG0001 { 'caught' }"));
    }

    @Test
    public void aDeclaredContextItemIsTheFocusOfTheRun() throws Exception {
        XQueryCompiler compiler = processor.newXQueryCompiler();
        compiler.setLanguageVersion("3.0");
        StringWriter out = new StringWriter();
        Serializer serializer = new Serializer();
        serializer.setOutputWriter(out);
        serializer.setOutputProperty(Serializer.Property.METHOD, "text");
        compiler.compile("declare context item := <a><b/><c/></a>; count(*)").load().run(serializer);
        assertEquals("2", out.toString());
    }
}
