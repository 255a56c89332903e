package com.welromex.config;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LibraryRouteTest {

    private static final String STYLESHEET = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:saxon='http://saxon.sf.net/'><xsl:output method='text'/><xsl:template match='/'>"
            + "<xsl:value-of select=\"saxon:evaluate('3 * 4'), saxon:parse('&lt;a>x&lt;/a>')/a\"/>"
            + "</xsl:template></xsl:stylesheet>";

    private static String transform(TransformerFactory factory) throws TransformerException {
        Transformer t = factory.newTransformer(new StreamSource(new StringReader(STYLESHEET)));
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void theLibrarysRouteRunsThisProjectsExtensionFunctionsOnlyWhenLicensed() throws Exception {
        Configuration config = Configuration.newConfiguration();
        assertTrue(config.getClass().getName(), config instanceof EnterpriseConfiguration);
        assertEquals("12 x", transform(new TransformerFactoryImpl(TestLicense.licensed((EnterpriseConfiguration) config))));

        TransformerFactory jaxp = TransformerFactory.newInstance();
        final List<String> messages = new ArrayList<String>();
        jaxp.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }
            public void error(TransformerException e) {
                messages.add(e.getMessage());
            }
            public void fatalError(TransformerException e) {
                messages.add(e.getMessage());
            }
        });
        try {
            transform(jaxp);
            fail("extension functions ran without a licence");
        } catch (TransformerConfigurationException expected) {
        }
        assertTrue(messages.toString(), messages.toString().contains("license"));
    }
}
