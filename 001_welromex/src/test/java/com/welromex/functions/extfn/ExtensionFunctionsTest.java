package com.welromex.functions.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ExtensionFunctionsTest {

    /**
     * A java: namespace maps its functions to the public methods of the named class.
     */
    private static final String PROLOG = "declare namespace saxon='http://saxon.sf.net/'; "
            + "declare namespace h='http://www.w3.org/1999/xhtml'; "
            + "declare namespace m='java:java.lang.Math'; "
            + "declare namespace str='java:java.lang.String'; "
            + "declare namespace bd='java:java.math.BigDecimal'; ";

    private static String run(String query) throws SaxonApiException {
        XQueryCompiler compiler = new Processor(TestLicense.licensed(new EnterpriseConfiguration())).newXQueryCompiler();
        // The inline function literals in the queries below need language version 1.1.
        compiler.setLanguageVersion("1.1");
        // Each item becomes a string joined by '|', so one assertion checks the whole sequence.
        return compiler.compile(PROLOG + "string-join(for $i in (" + query + ") return string($i), '|')").load().evaluate().toString();
    }

    private static String errorCode(String query) {
        try {
            run(query);
            fail(query + " gave no error");
            // fail() throws, so this return only satisfies the compiler.
            return null;
        } catch (SaxonApiException e) {
            // Assumes the cause of every compile or run failure is an XPathException.
            return ((XPathException) e.getCause()).getErrorCodeLocalPart();
        }
    }

    @Test
    public void parseCompileAndEvaluateStringsAtRunTime() throws Exception {
        // In order: parsed text 1, query 1+1, the stylesheet's sum 1+2, eval of 1+1, the HTML
        // paragraph text, and the code caught from division by zero.
        assertEquals("1|2|3|2|hi there|FOAR0001", run("saxon:parse('<a>1</a>')/a, "
                + "saxon:query(saxon:compile-query('1+1')), "
                + "saxon:transform(saxon:compile-stylesheet(saxon:parse(\"<xsl:stylesheet version='2.0' "
                + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
                + "<o><xsl:value-of select='sum(//n)'/></o></xsl:template></xsl:stylesheet>\")), "
                + "saxon:parse('<r><n>1</n><n>2</n></r>')), "
                + "saxon:eval(saxon:expression('1+1')), "
                + "saxon:parse-html('<p>hi <br>there')//h:p, "
                + "saxon:try(1 div 0, local-name-from-QName(saxon:dynamic-error-info('code')))"));
        // The mismatched end tag makes saxon:parse fail with FODC0006 rather than return a node.
        assertEquals("FODC0006", errorCode("saxon:parse('<a>1</b>')"));
    }

    @Test
    public void highestAndAnIndexFindItemsByKey() throws Exception {
        // With key -number, n=1 has the highest key (-1), so it is returned. The index maps each
        // n's string value, so '2' finds the second n.
        assertEquals("5|1|2", run("let $d := saxon:parse('<r><n>1</n><n>2</n></r>') "
                + "return (saxon:highest((3, 5, 1)), "
                + "saxon:highest($d//n, function($n) { -number($n) }), "
                + "saxon:find(saxon:index($d//n, saxon:expression('string(.)')), '2'))"));
    }

    @Test
    public void forEachGroupInAnInlinedFunctionKeepsTheDefaultCollation() throws Exception {
        XQueryCompiler compiler = new Processor(TestLicense.licensed(new EnterpriseConfiguration())).newXQueryCompiler();
        compiler.setLanguageVersion("1.1");
        // Groups come out in first-appearance order: 'a' with 2 members, then 'b' with 1.
        assertEquals("2|1", compiler.compile(PROLOG + "declare function local:g($s) { string-join(saxon:for-each-group($s, "
                + "function($x) { $x }, function($g) { string(count($g)) }), '|') }; local:g(('a', 'b', 'a'))")
                .load().evaluate().toString());
    }

    @Test
    public void aFunctionInAJavaNamespaceCallsTheJavaMethod() throws Exception {
        assertEquals("2|3", run("m:max(1, 2), m:abs(-3)"));
        // An unknown Java method is a static error, found at compile time.
        assertEquals("XPST0017", errorCode("m:nosuch(1)"));
    }

    @Test
    public void anOverloadIsChosenFromTheTypeOfAVariable() throws Exception {
        // "12" rather than "12.0" shows an integral overload was picked, not one taking a double.
        assertEquals("12", run("let $x := 12 return str:value-of($x)"));
    }

    @Test
    public void anInstanceMethodTakesAConstructedObjectAsItsTarget() throws Exception {
        // new('1.50') builds the target object: BigDecimal scale 2, and "abc" has length 3.
        assertEquals("2|3", run("bd:scale(bd:new('1.50')), str:length(str:new('abc'))"));
    }
}
