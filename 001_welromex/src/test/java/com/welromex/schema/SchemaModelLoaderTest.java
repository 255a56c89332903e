package com.welromex.schema;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SchemaModelLoaderTest {

    private static EnterpriseConfiguration newConfig(boolean xsd11) {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        if (xsd11) {
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
        }
        return config;
    }

    private static String export(EnterpriseConfiguration config) throws Exception {
        StringWriter out = new StringWriter();
        new SchemaModelSerializer(config, config.getSerializerFactory().getReceiver(
                new StreamResult(out), config.makePipelineConfiguration(), new Properties())).serialize();
        return out.toString();
    }

    /** Loads a model into a new configuration the way SchemaModelLoader.main does. */
    private static EnterpriseConfiguration reload(String model, boolean xsd11) throws Exception {
        EnterpriseConfiguration config = newConfig(xsd11);
        config.addSchema(new SchemaModelLoader(config).load(new StreamSource(new StringReader(model))));
        return config;
    }

    private static void assertRejected(EnterpriseConfiguration config, String doc, String message) {
        try {
            SchemaCompilerTest.validate(config, doc);
            fail("accepted " + doc);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e instanceof TransformerException && e.getMessage().contains(message));
        }
    }

    @Test
    public void exportedModelLoadsBackWithTheSameComponents() throws Exception {
        EnterpriseConfiguration config = newConfig(false);
        config.addSchemaSource(new StreamSource(SchemaCompilerTest.BOOKS), null);
        EnterpriseConfiguration reloaded = reload(export(config), false);
        SchemaCompilerTest.assertBooksComponents(reloaded);
        SchemaCompilerTest.validate(reloaded, "<library><book id='a' n='10'/><ref to='a'/></library>");
        assertRejected(reloaded, "<library><book id='a' n='11'/></library>", "maxInclusive");
        assertRejected(reloaded, "<library><book id='a'/><ref to='b'/></library>", "validation errors");
    }

    @Test
    public void reloadedAssertionKeepsItsNamespacesForTheNextExport() throws Exception {
        EnterpriseConfiguration config = newConfig(true);
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:q='urn:q' targetNamespace='urn:q'>" +
                "<xs:element name='list'><xs:complexType><xs:sequence>" +
                "<xs:element name='i' form='qualified' maxOccurs='unbounded'/></xs:sequence>" +
                "<xs:assert test='count(q:i) le 2'/></xs:complexType></xs:element></xs:schema>"),
                "file:/q.xsd"), null);
        EnterpriseConfiguration second = reload(export(reload(export(config), true)), true);
        SchemaCompilerTest.validate(second, "<q:list xmlns:q='urn:q'><q:i/><q:i/></q:list>");
        assertRejected(second, "<q:list xmlns:q='urn:q'><q:i/><q:i/><q:i/></q:list>", "assertion");
    }

    @Test
    public void reloadedAssertionKeepsItsMessage() throws Exception {
        EnterpriseConfiguration config = newConfig(true);
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:saxon='http://saxon.sf.net/'>" +
                "<xs:element name='range'><xs:complexType><xs:sequence><xs:element name='lo'/><xs:element name='hi'/>" +
                "</xs:sequence><xs:assert test='lo le hi' saxon:message='lo must not exceed hi'/></xs:complexType></xs:element>" +
                "<xs:element name='v'><xs:simpleType><xs:restriction base='xs:integer'>" +
                "<xs:assertion test='$value gt 0' saxon:message='v must be positive'/></xs:restriction></xs:simpleType></xs:element>" +
                "</xs:schema>"), "file:/m.xsd"), null);
        EnterpriseConfiguration reloaded = reload(export(config), true);
        assertRejected(reloaded, "<range><lo>3</lo><hi>2</hi></range>", "lo must not exceed hi");
        assertRejected(reloaded, "<v>0</v>", "v must be positive");
    }

    @Test
    public void refusedImportLeavesAUsedNamespaceSealed() throws Exception {
        EnterpriseConfiguration config = newConfig(false);
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:h'>" +
                "<xs:element name='h'/></xs:schema>"), "file:/h.xsd"), null);
        String model = export(config);
        SchemaCompilerTest.validate(config, "<h:h xmlns:h='urn:h'/>");
        try {
            config.importComponents(new StreamSource(new StringReader(model)));
            fail("components imported twice");
        } catch (XPathException expected) {
        }
        try {
            config.addSchemaSource(new StreamSource(new StringReader(
                    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:h='urn:h' targetNamespace='urn:m'>" +
                    "<xs:import namespace='urn:h'/><xs:element name='m' substitutionGroup='h:h'/></xs:schema>"), "file:/m.xsd"), null);
            fail("member added to the substitution group of a used element");
        } catch (SchemaException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("already been used"));
        }
    }
}
