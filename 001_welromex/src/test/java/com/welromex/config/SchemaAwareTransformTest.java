package com.welromex.config;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.lib.Validation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SchemaAwareTransformTest {

    private static final String STYLESHEET =
            "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
            "<xsl:import-schema schema-location='" +
            SchemaAwareTransformTest.class.getResource("/com/welromex/schema/books.xsd") + "'/>" +
            "<xsl:template match='/'>" +
            "  <xsl:result-document validation='strict'><xsl:apply-templates/></xsl:result-document>" +
            "</xsl:template>" +
            "<xsl:template match='schema-element(library)'>" +
            "  <library><xsl:for-each select='book'><book id='{@id}' n='{@n + 1}'/></xsl:for-each></library>" +
            "</xsl:template>" +
            "<xsl:template match='*'><other/></xsl:template>" +
            "</xsl:stylesheet>";

    private static String transform(Templates templates, String doc) throws TransformerException {
        StringWriter out = new StringWriter();
        templates.newTransformer().transform(new StreamSource(new StringReader(doc)), new StreamResult(out));
        return out.toString();
    }

    /** A schema-aware factory on a licensed configuration that validates strictly. */
    private static TransformerFactory strictSchemaAwareFactory() {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.setSchemaValidationMode(Validation.STRICT);
        TransformerFactory factory = new EnterpriseTransformerFactory(config);
        factory.setAttribute(FeatureKeys.XSLT_SCHEMA_AWARE, Boolean.TRUE);
        return factory;
    }

    @Test
    public void importedSchemaTypesTheInputAndValidatesTheResult() throws Exception {
        TransformerFactory factory = strictSchemaAwareFactory();
        Templates templates = factory.newTemplates(new StreamSource(new StringReader(STYLESHEET), "file:/t.xsl"));

        String out = transform(templates, "<library><book id='a' n='3'/><book id='b' n='9'/></library>");
        assertTrue(out, out.contains("<book id=\"a\" n=\"4\"/><book id=\"b\" n=\"10\"/></library>"));
        try {
            transform(templates, "<library><book id='a' n='10'/></library>");
            fail("result with n=11 passed validation");
        } catch (TransformerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("maxInclusive"));
        }
    }

    @Test
    public void documentValidationErrorNamesTheInstructionLine() throws Exception {
        TransformerFactory factory = new EnterpriseTransformerFactory(TestLicense.licensed(new EnterpriseConfiguration()));
        factory.setAttribute(FeatureKeys.XSLT_SCHEMA_AWARE, Boolean.TRUE);
        String sheet = STYLESHEET.substring(0, STYLESHEET.indexOf("<xsl:template")) + "\n<xsl:template match='/'>\n"
                + "<xsl:document validation='strict'><library><book id='a' n='{count(*) + 10}'/></library></xsl:document>"
                + "</xsl:template></xsl:stylesheet>";
        try {
            transform(factory.newTemplates(new StreamSource(new StringReader(sheet), "file:/t.xsl")), "<x/>");
            fail("result with n=11 passed validation");
        } catch (TransformerException e) {
            assertEquals(e.getMessage(), "file:/t.xsl:3", e.getLocator().getSystemId() + ":" + e.getLocator().getLineNumber());
        }
    }

    @Test
    public void schemaElementPatternOutranksAPlainNamePattern() throws Exception {
        TransformerFactory factory = strictSchemaAwareFactory();
        String sheet = STYLESHEET.substring(0, STYLESHEET.indexOf("<xsl:template"))
                + "<xsl:template match='schema-element(library)'><typed/></xsl:template>"
                + "<xsl:template match='library'><untyped/></xsl:template></xsl:stylesheet>";
        String out = transform(factory.newTemplates(new StreamSource(new StringReader(sheet), "file:/t.xsl")),
                "<library><book id='a' n='3'/></library>");
        assertTrue(out, out.contains("<typed/>"));
    }
}
