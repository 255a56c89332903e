package com.welromex.xsltextn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseTransformerFactory;
import com.welromex.config.TestLicense;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs saxon:iterate, saxon:try and saxon:call-template through an enterprise transformer factory
 * with a test license.
 */
public class ExtensionInstructionsTest {

    /**
     * The err prefix used by saxon:catch is declared on the stylesheet, so it is copied onto the
     * literal out element. That is why xmlns:err appears in the expected output. TAIL supplies the
     * template named hello.
     */
    private static final String HEAD = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:saxon='http://saxon.sf.net/' extension-element-prefixes='saxon'"
            + " xmlns:err='http://www.w3.org/2005/xqt-errors'><xsl:template match='/'>";
    private static final String TAIL = "</xsl:template><xsl:template name='hello'><hi/></xsl:template></xsl:stylesheet>";

    private static TransformerFactory factory() {
        return new EnterpriseTransformerFactory(TestLicense.licensed(new EnterpriseConfiguration()));
    }

    @Test
    public void iterateTryAndCallTemplateGiveTheRightOutput() throws Exception {
        // sum goes 0, 1, 3, 6, giving s values 1, 3, 6 and 10. At item 5 the test gt 4 breaks, and
        // break skips saxon:finally, so no never element is written. In the second loop p grows to
        // 123 and finally runs because the sequence ends normally. 1 div 0 raises FOAR0001, which
        // only the second catch matches. The template name is computed at run time from $t.
        String body = "<out><run><saxon:iterate select='1 to 10'><xsl:param name='sum' select='0'/>"
                + "<xsl:choose><xsl:when test='. gt 4'><saxon:break/></xsl:when><xsl:otherwise>"
                + "<v s='{$sum + .}'/><saxon:continue><xsl:with-param name='sum' select='$sum + .'/></saxon:continue>"
                + "</xsl:otherwise></xsl:choose><saxon:finally><never/></saxon:finally></saxon:iterate></run>"
                + "<fin><saxon:iterate select='1 to 3'><xsl:param name='p' select=\"''\"/>"
                + "<saxon:continue><xsl:with-param name='p' select='concat($p, .)'/></saxon:continue>"
                + "<saxon:finally><total p='{$p}'/></saxon:finally></saxon:iterate></fin>"
                + "<try><saxon:try select='1 div 0'><saxon:catch errors='err:XPTY0004' select=\"'wrong'\"/>"
                + "<saxon:catch errors='err:FOAR0001' select=\"'caught'\"/></saxon:try></try>"
                + "<xsl:variable name='t' select=\"'hello'\"/><saxon:call-template name='{$t}'/></out>";
        Transformer t = factory().newTransformer(new StreamSource(new StringReader(HEAD + body + TAIL)));
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
        assertEquals("<out xmlns:err=\"http://www.w3.org/2005/xqt-errors\"><run><v s=\"1\"/><v s=\"3\"/><v s=\"6\"/><v s=\"10\"/></run>"
                + "<fin><total p=\"123\"/></fin><try>caught</try><hi/></out>", out.toString());
    }

    @Test
    public void iterationParameterStartsFromItsOwnSelectNotTheCallersParameter() throws Exception {
        // The caller passes total=1000, but the iteration parameter starts at 0 from its own
        // select: 0 + 10 + 20 = 30.
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:saxon='http://saxon.sf.net/' extension-element-prefixes='saxon'>"
                + "<xsl:template match='/'><xsl:apply-templates select='*'><xsl:with-param name='total' select='1000'/>"
                + "</xsl:apply-templates></xsl:template><xsl:template match='items'><saxon:iterate select='item'>"
                + "<xsl:param name='total' select='0'/><saxon:continue><xsl:with-param name='total' select='$total + @v'/>"
                + "</saxon:continue><saxon:finally><total><xsl:value-of select='$total'/></total></saxon:finally>"
                + "</saxon:iterate></xsl:template></xsl:stylesheet>";
        Transformer t = factory().newTransformer(new StreamSource(new StringReader(xsl)));
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<items><item v='10'/><item v='20'/></items>")), new StreamResult(out));
        assertEquals("<total>30</total>", out.toString());
    }

    @Test
    public void iterationCreatesNewNodesOnEachEvaluation() throws Exception {
        // Each for-each pass evaluates the iteration anew and makes a new e. The union keeps both
        // distinct nodes, so the count is 2, where one shared node would give 1.
        String body = "<xsl:variable name='x' as='element()*'><xsl:for-each select='1 to 2'>"
                + "<saxon:iterate select='1'><e/></saxon:iterate></xsl:for-each></xsl:variable>"
                + "<xsl:value-of select='count($x | ())'/>";
        Transformer t = factory().newTransformer(new StreamSource(new StringReader(HEAD + body + TAIL)));
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
        assertEquals("2", out.toString());
    }

    @Test
    public void misplacedBreakAndUnknownAttributeAreStaticErrors() {
        // A break followed by another instruction, and a break outside any iteration, are both
        // XTSE0010. An unknown attribute with no namespace is XTSE0090.
        assertStaticError("<saxon:iterate select='1 to 3'><saxon:break/><x/></saxon:iterate>", "XTSE0010");
        assertStaticError("<a><saxon:break/></a>", "XTSE0010");
        assertStaticError("<saxon:iterate select='1 to 3' bogus='1'><x/></saxon:iterate>", "XTSE0090");
    }

    /**
     * Compilation must fail and the listener must have seen the code. Codes are collected because
     * several errors can be reported before the failure. The cast expects the library to report
     * XPathException.
     */
    private static void assertStaticError(String body, String code) {
        final List<String> codes = new ArrayList<String>();
        TransformerFactory factory = factory();
        factory.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }
            public void error(TransformerException e) {
                codes.add(((net.sf.saxon.trans.XPathException) e).getErrorCodeLocalPart());
            }
            // Fatal errors are recorded the same way as errors.
            public void fatalError(TransformerException e) {
                error(e);
            }
        });
        try {
            factory.newTemplates(new StreamSource(new StringReader(HEAD + body + TAIL)));
            fail("compiled: " + body);
        } catch (TransformerConfigurationException expected) {
        }
        assertTrue(body + " gave " + codes, codes.contains(code));
    }
}
