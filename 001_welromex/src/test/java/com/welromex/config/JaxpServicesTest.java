package com.welromex.config;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JaxpServicesTest {

    private static Source schema() {
        return new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='n' type='xs:integer'/></xs:schema>"));
    }

    private static Source source(String xml) {
        return new StreamSource(new StringReader(xml));
    }

    @Test
    public void theSchemaFactoryFoundThroughServicesRefusesWithoutALicence() {
        try {
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            fail("schema factory made without a licence");
        } catch (Error e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().contains("needs a license"));
        }
    }

    @Test
    public void theTransformerFactoryFoundThroughServicesValidatesAgainstAnAddedSchema() throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        EnterpriseTransformerFactory enterprise = (EnterpriseTransformerFactory) factory;
        TestLicense.licensed((EnterpriseConfiguration) enterprise.getConfiguration());
        enterprise.addSchema(schema());
        factory.setAttribute("http://saxon.sf.net/feature/xsltSchemaAware", Boolean.TRUE);
        Source xsl = source("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:xs='http://www.w3.org/2001/XMLSchema' exclude-result-prefixes='xs'><xsl:import-schema/>"
                + "<xsl:output omit-xml-declaration='yes'/><xsl:template match='/'>"
                + "<xsl:variable name='v'><xsl:document validation='strict'><xsl:copy-of select='.'/></xsl:document></xsl:variable>"
                + "<o><xsl:value-of select='$v/n instance of element(n, xs:integer)'/></o></xsl:template></xsl:stylesheet>");
        Templates templates = factory.newTemplates(xsl);
        StringWriter out = new StringWriter();
        templates.newTransformer().transform(source("<n>12</n>"), new StreamResult(out));
        assertEquals("<o>true</o>", out.toString());
        try {
            templates.newTransformer().transform(source("<n>x</n>"), new StreamResult(new StringWriter()));
            fail("invalid document accepted");
        } catch (TransformerException expected) {
        }
    }

    @Test
    public void theTransformerFactoryFoundThroughServicesReadsAConfigurationFile() throws Exception {
        File conf = File.createTempFile("conf", ".xml");
        conf.deleteOnExit();
        Files.write(conf.toPath(), "<configuration edition='EE'><global occurrenceLimits='60,300'/></configuration>"
                .getBytes(StandardCharsets.UTF_8));
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute("http://saxon.sf.net/feature/configuration-file", conf.getPath());
        assertEquals("60,300", factory.getAttribute("http://saxon.sf.net/feature/occurrenceLimits"));
        try {
            factory.setAttribute("http://saxon.sf.net/feature/configuration-file", conf.getPath() + ".none");
            fail("missing configuration file accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(conf.getName() + ".none"));
        }
    }

    @Test
    public void theXPathFactoryFoundThroughServicesEvaluatesAndTakesASchema() throws Exception {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        assertEquals("3", xpath.evaluate("sum(/r/n)", new InputSource(new StringReader("<r><n>1</n><n>2</n></r>"))));
        try {
            xpath.compile("/schema-element(n)");
            fail("schema-element compiled without a schema");
        } catch (XPathExpressionException expected) {
        }
        EnterpriseXPathFactory enterprise = (EnterpriseXPathFactory) factory;
        TestLicense.licensed((EnterpriseConfiguration) enterprise.getConfiguration());
        enterprise.addSchema(schema());
        assertNotNull(factory.newXPath().compile("/schema-element(n)"));
    }
}
