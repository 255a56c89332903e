package com.welromex.expr.ee;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SchemaAwareQueryTest {

    @Test
    public void importSchemaAndValidateGiveTypedNodes() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        // The test expects books.xsd to type @n as an integer whose maxInclusive facet admits 3
        // but not 11.
        XQueryExpression query = config.newStaticQueryContext().compileQuery(
                "import schema default element namespace '' at '" +
                getClass().getResource("/com/welromex/schema/books.xsd") + "';\n" +
                "declare variable $n external;\n" +
                "let $v := validate { <library><book id='a' n='{$n}'/></library> }\n" +
                "return ($v instance of schema-element(library), data($v/book/@n) instance of xs:integer, $v/book/@n + 1)");

        DynamicQueryContext context = new DynamicQueryContext(config);
        context.setParameterValue("n", Int64Value.makeIntegerValue(3));
        // evaluate() gives Java values, so the sum 3 + 1 comes back as Long 4.
        assertEquals(Arrays.asList(Boolean.TRUE, Boolean.TRUE, Long.valueOf(4)), query.evaluate(context));

        context.setParameterValue("n", Int64Value.makeIntegerValue(11));
        try {
            query.evaluate(context);
            // XQDY0027 is the code for a validate expression whose input is invalid. The message
            // must name the failing facet.
            fail("n=11 passed validation");
        } catch (XPathException e) {
            assertEquals("XQDY0027", e.getErrorCodeLocalPart());
            assertTrue(e.getMessage(), e.getMessage().contains("maxInclusive"));
        }
    }

    @Test
    public void docWorksAfterAValidationThatRanAnAssertion() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        // xs:assert exists only in XSD 1.1.
        config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='range'><xs:complexType>" +
                "<xs:sequence><xs:element name='lo' type='xs:integer'/><xs:element name='hi' type='xs:integer'/>" +
                "</xs:sequence><xs:assert test='lo le hi'/></xs:complexType></xs:element></xs:schema>")), null);
        // The assertion lo le hi holds for 1 and 2. The test then checks that doc() still loads a
        // document after it ran.
        XQueryExpression query = config.newStaticQueryContext().compileQuery(
                "import schema default element namespace '';\n" +
                "let $v := validate { <range><lo>1</lo><hi>2</hi></range> }\n" +
                "return (count($v/lo), count(doc('" + getClass().getResource("/com/welromex/schema/books.xsd") + "')/*))");
        assertEquals(Arrays.asList(Long.valueOf(1), Long.valueOf(1)), query.evaluate(new DynamicQueryContext(config)));
    }

    @Test
    public void identityConstraintErrorOfAValidatedDocumentNamesTheDocument() throws Exception {
        File doc = File.createTempFile("dup", ".xml");
        doc.deleteOnExit();
        Files.write(doc.toPath(), "<library><book id='a'/><book id='a'/></library>".getBytes("UTF-8"));
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        XQueryExpression query = config.newStaticQueryContext().compileQuery("import schema default element namespace '' at '"
                + getClass().getResource("/com/welromex/schema/books.xsd") + "';\nvalidate { doc('" + doc.toURI() + "') }");
        // The listener only records the failure; evaluate() still ends in an XPathException.
        final List<String> reported = new ArrayList<String>();
        DynamicQueryContext context = new DynamicQueryContext(config);
        context.setErrorListener(new StandardErrorListener() {
            public void fatalError(TransformerException e) {
                reported.add(e.getLocator().getSystemId());
            }
        });
        try {
            query.evaluate(context);
            fail("duplicate key passed validation");
        } catch (XPathException expected) {
        }
        // The error locator must give the URI of the temporary file, not the query's URI. If no
        // error was reported, get(0) throws.
        assertEquals(doc.toURI().toString(), reported.get(0));
    }

    @Test
    public void qnameContentWithSurroundingSpaceHasATypedValue() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:simpleType name='q'>" +
                "<xs:restriction base='xs:QName'/></xs:simpleType><xs:element name='e' type='q'/></xs:schema>")), null);
        XQueryExpression query = config.newStaticQueryContext().compileQuery(
                "import schema default element namespace '';\n" +
                "string(data(validate { <e xmlns:p='urn:p'> p:x </e> }))");
        assertEquals(Arrays.asList("p:x"), query.evaluate(new DynamicQueryContext(config)));
    }
}
