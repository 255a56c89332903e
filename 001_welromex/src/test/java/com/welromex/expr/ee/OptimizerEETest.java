package com.welromex.expr.ee;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trace.ExpressionPresenter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptimizerEETest {

    private static final String QUERY =
            "let $d := <r>{for $i in 1 to 60 return <e k='{if ($i mod 7 = 0) then \"3e0\" else $i mod 10}'>{$i mod 5}</e>}</r> "
            + "let $v := for $i in 1 to 100 return $i * 3 "
            + "return (for $j in (3, 5, 7) return sum($d/e[@k = $j]), '|', for $s in ('1', '2') return count($d/e[. = $s]), "
            + "'|', for $j in 1 to 7 return (count($v[. = $j]), $v = $j))";

    /**
     * Every item must keep its own position() and last() under saxon:threads, so the output can
     * match a single-threaded run.
     */
    private static final String STYLESHEET =
            "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:saxon='http://saxon.sf.net/' xmlns:xs='http://www.w3.org/2001/XMLSchema' exclude-result-prefixes='#all'>"
            + "<xsl:template match='/'><out><xsl:for-each select='//item' saxon:threads='2'>"
            + "<i p='{position()}' l='{last()}'><xsl:value-of select='for $x in 1 to xs:integer(@n) return $x * $x'/></i>"
            + "</xsl:for-each></out></xsl:template></xsl:stylesheet>";

    /**
     * Level 0 gives the plain plan and level 10 the optimized one. The tests compare the two and
     * look for differences in the explain output.
     */
    private static EnterpriseConfiguration config(int level) {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.setConfigurationProperty(FeatureKeys.OPTIMIZATION_LEVEL, "" + level);
        return config;
    }

    /** Returns the explain output followed by "#" and the result */
    private static String query(int level) throws Exception {
        // Callers split the result on "#", so index 1 is the result only while the explain text
        // holds no "#".
        EnterpriseConfiguration config = config(level);
        XQueryExpression exp = config.newStaticQueryContext().compileQuery(QUERY);
        ByteArrayOutputStream explain = new ByteArrayOutputStream();
        ExpressionPresenter presenter = new ExpressionPresenter(config, explain);
        exp.explain(presenter);
        // Closed before the bytes are read, so the explain output is complete.
        presenter.close();
        StringWriter out = new StringWriter();
        Properties props = new Properties();
        // Without the XML declaration, the result can be compared with a bare string.
        props.setProperty("omit-xml-declaration", "yes");
        exp.run(new DynamicQueryContext(config), new StreamResult(out), props);
        return explain.toString("UTF-8") + "#" + out;
    }

    private static String transform(int level, String doc) throws Exception {
        EnterpriseConfiguration config = config(level);
        // The cast gives access to explain(), which the Templates interface lacks.
        PreparedStylesheet sheet = (PreparedStylesheet) new TransformerFactoryImpl(config)
                .newTemplates(new StreamSource(new StringReader(STYLESHEET)));
        ByteArrayOutputStream explain = new ByteArrayOutputStream();
        ExpressionPresenter presenter = new ExpressionPresenter(config, explain);
        sheet.explain(presenter);
        presenter.close();
        StringWriter out = new StringWriter();
        sheet.newTransformer().transform(new StreamSource(new StringReader(doc)), new StreamResult(out));
        return explain.toString("UTF-8") + "#" + out;
    }

    @Test
    public void indexedPredicatesGiveTheUnoptimizedResult() throws Exception {
        String[] optimized = query(10).split("#");
        String[] plain = query(0).split("#");
        // Indexing must not change the answer, only the plan.
        assertEquals(plain[1], optimized[1]);
        assertEquals("35 0 10 | 12 12 | 0 false 0 false 1 true 0 false 0 false 1 true 0 false", optimized[1]);
        assertTrue(optimized[0], optimized[0].contains("<indexedFilter") && optimized[0].contains("<indexedLookup"));
        // Level 0 must build no index at all, filtered or looked up.
        assertFalse(plain[0], plain[0].contains("<indexed"));
    }

    @Test
    public void keyLookupConvertsAnUntypedValueToTheNumericIndexType() throws Exception {
        // Each @k is untyped and compared with xs:integer, so it is cast to double. "3.0" matches
        // 3 and "4" matches 4, giving one node each.
        XQueryExpression exp = config(10).newStaticQueryContext().compileQuery(
                "declare variable $d := document {<r>{for $i in 1 to 5 return <n>{$i}</n>}</r>}; "
                + "for $e in (<e k='3.0'/>, <e k='4'/>) return count($d//n[xs:integer(.) = $e/@k])");
        // The dynamic context uses the configuration the query was compiled with.
        assertEquals("[1, 1]", exp.evaluate(new DynamicQueryContext(exp.getExecutable().getConfiguration())).toString());
    }

    @Test
    public void indexedVariableComparesAnUntypedValueWithNumbersAsDouble() throws Exception {
        // The same double comparison applies when $v is an indexed in-memory sequence rather than
        // a document.
        XQueryExpression exp = config(10).newStaticQueryContext().compileQuery(
                "let $v := for $i in 1 to 5 return $i for $e in (<e k='3.0'/>, <e k='4'/>) return count($v[. = $e/@k])");
        assertEquals("[1, 1]", exp.evaluate(new DynamicQueryContext(exp.getExecutable().getConfiguration())).toString());
    }

    @Test
    public void multithreadedForEachGivesTheSingleThreadedResult() throws Exception {
        // Thirty items are enough for the two threads to interleave. The last row needs p=30, l=30
        // and the squares 1 to 900.
        StringBuilder doc = new StringBuilder("<doc>");
        for (int i = 1; i <= 30; i++) {
            doc.append("<item n='").append(i).append("'/>");
        }
        // The append of "</doc>" changes the builder itself, so the plain run below sees the
        // closed document. It must stay before that line.
        String[] threaded = transform(10, doc.append("</doc>").toString()).split("#");
        String[] plain = transform(0, doc.toString()).split("#");
        assertEquals(plain[1], threaded[1]);
        assertTrue(threaded[1], threaded[1].contains("<i p=\"30\" l=\"30\">1 4 9 16 25 36 49"));
        // threads="2" appears only when optimizing; level 0 must drop the attribute.
        assertTrue(threaded[0], threaded[0].contains("<forEach threads=\"2\">"));
        assertFalse(plain[0], plain[0].contains("threads="));
    }

    @Test
    public void indexLookupTakesNumbersOfEachType() throws Exception {
        // The keys are a decimal, an integer and a double. The untyped prices "9.50" and "4" must
        // match each as a number, giving 1,1,1.
        String sheet = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:variable name='items' select='//book'/><xsl:template match='/'><r><xsl:for-each select='(9.5, 4, 4e0)'>"
                + "<xsl:variable name='p' select='.'/><xsl:value-of select='count($items[price = $p])'/>,</xsl:for-each></r>"
                + "</xsl:template></xsl:stylesheet>";
        StringWriter out = new StringWriter();
        new TransformerFactoryImpl(config(10)).newTemplates(new StreamSource(new StringReader(sheet))).newTransformer()
                .transform(new StreamSource(new StringReader("<books><book><price>9.50</price></book><book><price>4</price></book></books>")),
                        new StreamResult(out));
        // endsWith skips the XML declaration at the start of the output.
        assertTrue(out.toString(), out.toString().endsWith("<r>1,1,1,</r>"));
    }
}
