package com.welromex.stream;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StreamingTransformTest {

    /**
     * Opens the stylesheet and makes the default mode streamable. The extension prefix makes the
     * saxon: elements instructions. Omitting the XML declaration lets outputs be compared as plain
     * strings.
     */
    private static final String HEAD =
            "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:saxon='http://saxon.sf.net/' extension-element-prefixes='saxon'>"
            + "<xsl:output omit-xml-declaration='yes'/><saxon:mode streamable='yes'/>";

    /**
     * Closes the stylesheet that HEAD opens. The streamable flag in HEAD is swapped to get an
     * unstreamed reference run.
     */
    private static final String RULES =
            "<xsl:template match='/'><out><xsl:apply-templates/></out></xsl:template>"
            + "<xsl:template match='sec'><xsl:copy><xsl:apply-templates/></xsl:copy></xsl:template>"
            + "<xsl:template match='item'><i n='{@n}' p='{position()}'><xsl:value-of select='.'/></i></xsl:template>"
            + "<xsl:template match='sj'><j><xsl:value-of select=\"string-join(v, '-')\"/></j></xsl:template>"
            + "<xsl:template match='nm'><n/><xsl:next-match/></xsl:template>"
            + "<xsl:template match='nm' priority='-1'><m><xsl:apply-templates/></m></xsl:template>"
            // a streamed saxon:continue value, computed from the values of the current iteration
            + "<xsl:template match='list'><saxon:iterate select='v'>"
            + "<xsl:param name='sum' select='0'/><xsl:param name='count' select='0'/>"
            + "<t><xsl:value-of select='$sum'/></t><saxon:continue>"
            + "<xsl:with-param name='count' select='$count + 1'/>"
            + "<xsl:with-param name='sum' select='$sum + number(.) * $count'/></saxon:continue>"
            + "<saxon:finally><total><xsl:value-of select='$sum, $count'/></total></saxon:finally>"
            + "</saxon:iterate></xsl:template>"
            // attribute nodes (leaves) and nested selected elements
            + "<xsl:template match='attrs'><saxon:iterate select='v/@n'><xsl:param name='p' select='0'/>"
            + "<a><xsl:value-of select='$p'/></a><saxon:continue><xsl:with-param name='p' select='$p + .'/>"
            + "</saxon:continue></saxon:iterate></xsl:template>"
            + "<xsl:template match='tree'><saxon:iterate select='.//v'><d><xsl:value-of select='@n'/></d>"
            + "</saxon:iterate></xsl:template></xsl:stylesheet>";

    /**
     * Each section of the document exercises one rule from RULES.
     */
    private static final String DOC = "<doc><sec t='x'><item n='1'>a</item>txt<item n='2'>b</item></sec>"
            + "<sj><v>1</v><v>2</v></sj><nm><item n='3'/></nm>"
            + "<list><v>3</v><v>5</v><v>7</v></list><attrs><v n='1'/><v n='2'/><v n='4'/></attrs>"
            + "<tree><v n='1'><v n='2'/></v><v n='3'/></tree></doc>";

    private static String transform(String stylesheet, String doc) throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        StringWriter out = new StringWriter();
        new TransformerFactoryImpl(config).newTemplates(new StreamSource(new StringReader(stylesheet)))
                .newTransformer().transform(new StreamSource(new StringReader(doc)), new StreamResult(out));
        return out.toString();
    }

    /** The error codes with which the streamable mode refuses each stylesheet body */
    private static List<String> staticErrors(String... bodies) throws Exception {
        final List<String> codes = new ArrayList<String>();
        TransformerFactoryImpl factory = new TransformerFactoryImpl(TestLicense.licensed(new EnterpriseConfiguration()));
        factory.setErrorListener(new StandardErrorListener() {
            public void fatalError(TransformerException err) {
                codes.add(((XPathException) err).getErrorCodeLocalPart());
            }
        });
        for (String body : bodies) {
            try {
                factory.newTemplates(new StreamSource(new StringReader(HEAD + body + "</xsl:stylesheet>")));
                fail("streamable mode accepted " + body);
            } catch (TransformerConfigurationException expected) {
            }
        }
        return codes;
    }

    @Test
    public void streamedTemplateRulesGiveTheUnstreamedResult() throws Exception {
        String streamed = transform(HEAD + RULES, DOC);
        // The same rules in a non-streamable mode give the reference output.
        String unstreamed = transform(HEAD.replace("streamable='yes'", "streamable='no'") + RULES, DOC);
        assertEquals(unstreamed, streamed);
        // For list values 3, 5, 7, each <t> shows the sum before adding value times count: 0;
        // 0+3*0=0; 0+5*1=5. The final sum is 5+7*2=19 after 3 items. For attrs, <a> shows 0, 1,
        // 1+2=3, and the last step's 3+4 is never output.
        assertTrue(streamed, streamed.contains("<t>0</t><t>0</t><t>5</t><total>19 3</total><a>0</a><a>1</a><a>3</a>"));
    }

    @Test
    public void streamedIterationParameterStartsFromItsOwnSelect() throws Exception {
        // The 1000 passed down is not declared by the items template. The iterate parameter must
        // start from its own select of 0, giving 10+20=30, not 1030.
        String xsl = HEAD + "<xsl:template match='/'><xsl:apply-templates><xsl:with-param name='total' select='1000'/>"
                + "</xsl:apply-templates></xsl:template><xsl:template match='items'><saxon:iterate select='item'>"
                + "<xsl:param name='total' select='0'/><saxon:continue><xsl:with-param name='total' select='$total + @v'/>"
                + "</saxon:continue><saxon:finally><total><xsl:value-of select='$total'/></total></saxon:finally>"
                + "</saxon:iterate></xsl:template></xsl:stylesheet>";
        assertEquals("<total>30</total>", transform(xsl, "<items><item v='10'/><item v='20'/></items>"));
    }

    @Test
    public void streamedBreakInANestedIterationKeepsTheOutputOfEarlierIterations() throws Exception {
        // .//v visits n=1, the nested n=2, then n=3. Breaking at 2 keeps the earlier <d> output,
        // skips n=3, and does not run saxon:finally.
        String xsl = HEAD + "<xsl:template match='tree'><saxon:iterate select='.//v'><d><xsl:value-of select='@n'/></d>"
                + "<xsl:if test='@n = 2'><saxon:break/></xsl:if><saxon:finally><f/></saxon:finally>"
                + "</saxon:iterate></xsl:template></xsl:stylesheet>";
        assertEquals("<d>1</d><d>2</d>", transform(xsl, "<tree><v n='1'><v n='2'/></v><v n='3'/></tree>"));
    }

    @Test
    public void streamedLeafNodesReceiveTheParametersPassedToTheirTemplate() throws Exception {
        // The text node is a leaf, yet it must still receive p=5 from apply-templates.
        String xsl = HEAD + "<xsl:template match='doc'><xsl:apply-templates><xsl:with-param name='p' select='5'/>"
                + "</xsl:apply-templates></xsl:template><xsl:template match='text()'><xsl:param name='p' select='0'/>"
                + "<r><xsl:value-of select='$p'/></r></xsl:template></xsl:stylesheet>";
        assertEquals("<r>5</r>", transform(xsl, "<doc>x</doc>"));
    }

    @Test
    public void aProjectedDocumentMayBeDeeperThanTwentyLevels() throws Exception {
        Processor processor = new Processor(TestLicense.licensed(new EnterpriseConfiguration()));
        XQueryExecutable query = processor.newXQueryCompiler().compile("count(//x)");
        DocumentBuilder builder = processor.newDocumentBuilder();
        builder.setDocumentProjectionQuery(query);
        StringBuilder doc = new StringBuilder();
        // 25 nested <a> elements.
        for (int i = 0; i < 25; i++) {
            doc.insert(0, "<a>").append("</a>");
        }
        // 25 opening tags of 3 characters each put <x/> at offset 75, inside the innermost <a>, at
        // depth 26.
        doc.insert(25 * 3, "<x/>");
        XQueryEvaluator eval = query.load();
        eval.setContextItem(builder.build(new StreamSource(new StringReader(doc.toString()))));
        assertEquals("1", eval.evaluate().toString());
    }

    @Test
    public void nonStreamableTemplateRulesAreStaticErrors() throws Exception {
        // Codes are listed in the order of the bodies below.
        assertEquals(Arrays.asList("SXST0060", "SXST0063", "SXST0067"), staticErrors(
                "<xsl:template match='doc'><a><xsl:value-of select='count(*)'/><xsl:value-of select='string(.)'/></a></xsl:template>",
                "<xsl:template match='doc'><xsl:sequence select='*'/></xsl:template>",
                "<xsl:template match='doc'><xsl:value-of select='last()'/></xsl:template>"));
    }

    @Test
    public void streamedLeavesAreCopiedAndRootPathsOrContentPredicatesAreRefused() throws Exception {
        // The text, comment and element children of n are all copied in order.
        assertEquals("a<!--c--><b/>z", transform(HEAD + "<xsl:template match='doc'>"
                + "<xsl:copy-of select='n/node()'/></xsl:template></xsl:stylesheet>", "<doc><n>a<!--c--><b/>z</n></doc>"));
        // In order: an absolute path from a matched node, a predicate reading element content, and
        // a pattern predicate reading content.
        assertEquals(Arrays.asList("SXST0060", "SXST0060", "SXST0064"), staticErrors(
                "<xsl:template match='v'><xsl:value-of select='count(/doc/v)'/></xsl:template>",
                "<xsl:template match='doc'><xsl:value-of select='count(v[w &gt; 1])'/></xsl:template>",
                "<xsl:template match=\"v[. = 'x']\"/>"));
    }

    @Test
    public void stringOfAChildIsStreamed() throws Exception {
        // string(n) joins descendant text "a" and "b". The empty v gives an empty <r/>.
        assertEquals("<r>ab</r><r/>", transform(HEAD + "<xsl:template match='v'><r><xsl:value-of select='string(n)'/></r>"
                + "</xsl:template></xsl:stylesheet>", "<doc><v><n>a<b>b</b></n></v><v/></doc>"));
    }

    @Test
    public void numericPredicateOfAStreamedSequenceSelectsByPosition() throws Exception {
        // Distinct values keep first-seen order: 1,2 gives 2 and 2,3,1 gives 3.
        assertEquals("<r>2</r><r>3</r>", transform(HEAD + "<xsl:template match='s'><r><xsl:value-of select='distinct-values(v/@n)[2]'/>"
                + "</r></xsl:template></xsl:stylesheet>", "<doc><s><v n='1'/><v n='2'/></s><s><v n='2'/><v n='3'/><v n='1'/></s></doc>"));
    }

    @Test
    public void streamedDocumentsAreReadAndUnstreamableNodesGiveStreamingErrors() throws Exception {
        // doc() and saxon:stream need a file URI, so the document is written to a temporary file.
        File agg = File.createTempFile("agg", ".xml");
        agg.deleteOnExit();
        Files.write(agg.toPath(), "<a><b v='1' t='x'/><b v='2'/></a>".getBytes("UTF-8"));
        String doc = "doc('" + agg.toURI() + "')/a/b";
        Transformer main = new TransformerFactoryImpl(TestLicense.licensed(new EnterpriseConfiguration()))
                .newTemplates(new StreamSource(new StringReader(HEAD + "<saxon:mode name='s' streamable='yes'/>"
                + "<xsl:template name='main'><r s=\"{sum(saxon:stream(" + doc + "/@v))}\">"
                + "<xsl:apply-templates select=\"" + doc + "[@t='x']\" mode='s'/></r></xsl:template>"
                + "<xsl:template match='b' mode='s'><i/></xsl:template></xsl:stylesheet>"))).newTransformer();
        ((Controller) main).setInitialTemplate("main");
        StringWriter out = new StringWriter();
        // No source document is given because processing starts from the named template main.
        main.transform(null, new StreamResult(out));
        // The sum of @v is 1+2=3. Only the b with t='x' yields an <i/>.
        assertEquals("<r s=\"3\"><i/></r>", out.toString());
        // Both bodies must fail with SXST0060 when transformed against a streamed document.
        for (String body : new String[] {"<xsl:number/>", "<xsl:apply-templates select='*' mode='q'/>"}) {
            try {
                transform(HEAD + "<xsl:template match='v'>" + body + "</xsl:template>"
                        + "<xsl:template match='*' mode='q'/></xsl:stylesheet>", "<doc><v><w/></v></doc>");
                fail("streamed " + body);
            } catch (XPathException expected) {
                assertEquals("SXST0060", expected.getErrorCodeLocalPart());
            }
        }
    }
}
