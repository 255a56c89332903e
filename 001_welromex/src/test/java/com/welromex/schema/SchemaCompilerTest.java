package com.welromex.schema;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SchemaCompilerTest {

    static final String BOOKS = SchemaCompilerTest.class.getResource("books.xsd").toString();

    static void validate(EnterpriseConfiguration config, String doc) throws Exception {
        AugmentedSource source = AugmentedSource.makeAugmentedSource(new StreamSource(new StringReader(doc)));
        source.setSchemaValidationMode(Validation.STRICT);
        config.buildDocument(source);
    }

    /** Checks the compiled components: a KeyRef bound to its Key, a MaxInclusiveFacet with its value. */
    static void assertBooksComponents(EnterpriseConfiguration config) throws Exception {
        ElementDecl library = (ElementDecl) config.getElementDeclaration(
                config.getNamePool().getFingerprint("", "library"));
        Key key = null;
        KeyRef keyRef = null;
        for (Iterator<IdentityConstraintReference> it = library.getIdentityConstraints(); it.hasNext();) {
            IdentityConstraint ic = it.next().getTarget();
            if (ic instanceof KeyRef) {
                keyRef = (KeyRef) ic;
            } else {
                key = (Key) ic;
            }
        }
        assertEquals("bookKey", key.getName());
        assertEquals("bookRef", keyRef.getName());
        assertSame(key, keyRef.getTarget());
        UserSimpleType small = (UserSimpleType) config.getSchemaType(config.getNamePool().getFingerprint("", "small"));
        Facet max = small.getFacet(MaxInclusiveFacet.class);
        assertNotNull(max);
        assertEquals("10", max.getValue());
    }

    private static List<String> compile(EnterpriseConfiguration config, String schema) throws Exception {
        final List<String> errors = new ArrayList<String>();
        ErrorListener listener = new ErrorListener() {
            public void warning(TransformerException e) {
            }
            public void error(TransformerException e) {
                errors.add(e.getMessage());
            }
            public void fatalError(TransformerException e) {
                errors.add(e.getMessage());
            }
        };
        config.setErrorListener(listener);
        try {
            config.addSchemaSource(new StreamSource(new StringReader(schema), "file:/s.xsd"), null);
        } catch (SchemaException e) {
            errors.add(e.getMessage());
        }
        return errors;
    }

    @Test
    public void keyrefAndMaxInclusiveCompileIntoComponents() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.addSchemaSource(new StreamSource(BOOKS), null);
        assertBooksComponents(config);
        validate(config, "<library><book id='a' n='10'/><ref to='a'/></library>");
    }

    @Test
    public void brokenKeyrefsAndFacetValuesAreReported() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.addSchemaSource(new StreamSource(BOOKS), null);
        try {
            validate(config, "<library><book id='a' n='11'/></library>");
            fail("n=11 accepted");
        } catch (TransformerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("maxInclusive"));
        }

        String head = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='e'>" +
                "<xs:complexType><xs:attribute name='a'/></xs:complexType>" +
                "<xs:key name='k'><xs:selector xpath='.'/><xs:field xpath='@a'/></xs:key>";
        List<String> errors = compile(TestLicense.licensed(new EnterpriseConfiguration()), head +
                "<xs:keyref name='r' refer='nokey'><xs:selector xpath='.'/><xs:field xpath='@a'/></xs:keyref>" +
                "</xs:element></xs:schema>");
        assertTrue(errors.toString(), errors.toString().contains("not a known key or unique constraint"));
        errors = compile(TestLicense.licensed(new EnterpriseConfiguration()), head +
                "<xs:keyref name='r' refer='k'><xs:selector xpath='.'/><xs:field xpath='@a'/></xs:keyref>" +
                "<xs:keyref name='r2' refer='r'><xs:selector xpath='.'/><xs:field xpath='@a'/></xs:keyref>" +
                "</xs:element></xs:schema>");
        assertTrue(errors.toString(), errors.toString().contains("not to a keyref"));
        errors = compile(TestLicense.licensed(new EnterpriseConfiguration()),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:simpleType name='s'>" +
                "<xs:restriction base='xs:integer'><xs:maxInclusive value='ten'/></xs:restriction>" +
                "</xs:simpleType></xs:schema>");
        assertTrue(errors.toString(), errors.toString().contains("maxInclusive"));
    }

    @Test
    public void topLevelNotationIsAccepted() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        List<String> errors = compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:notation name='png' public='image/png'/></xs:schema>");
        assertTrue(errors.toString(), errors.isEmpty());
        assertTrue(config.isDeclaredNotation("", "png"));
    }

    @Test
    public void minOccursAboveTheDefaultMaxOccursIsReported() throws Exception {
        List<String> errors = compile(TestLicense.licensed(new EnterpriseConfiguration()),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='r'><xs:complexType>" +
                "<xs:sequence><xs:element name='a' minOccurs='3'/></xs:sequence></xs:complexType></xs:element></xs:schema>");
        assertTrue(errors.toString(), errors.toString().contains("maxOccurs must not be less than minOccurs"));
    }

    @Test
    public void unboundedElementInAllIsReportedUnderXsd10() throws Exception {
        List<String> errors = compile(TestLicense.licensed(new EnterpriseConfiguration()),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='r'><xs:complexType>" +
                "<xs:all><xs:element name='a' maxOccurs='unbounded'/></xs:all></xs:complexType></xs:element></xs:schema>");
        assertTrue(errors.toString(), errors.toString().contains("Within <xs:all>"));
    }

    @Test
    public void minVersionAfterAnUnknownTypeUnavailableSuppressesTheElement() throws Exception {
        List<String> errors = compile(TestLicense.licensed(new EnterpriseConfiguration()),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:vc='http://www.w3.org/2007/XMLSchema-versioning'>" +
                "<xs:element name='e' type='xs:string' vc:typeUnavailable='xs:nosuch' vc:minVersion='9.0'/>" +
                "<xs:element name='e' type='xs:integer'/></xs:schema>");
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void overrideUnderXsd10IsReportedNotCrashed() throws Exception {
        List<String> errors = compile(TestLicense.licensed(new EnterpriseConfiguration()),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:override schemaLocation='" + BOOKS + "'>" +
                "<xs:simpleType name='small'><xs:restriction base='xs:integer'/></xs:simpleType></xs:override></xs:schema>");
        assertTrue(errors.toString(), errors.toString().contains("xs:override requires XML Schema 1.1"));
    }

    @Test
    public void restrictionWithOpenContentAndNoParticleAcceptsAttributes() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
        List<String> errors = compile(config,
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:complexType name='d'><xs:complexContent>" +
                "<xs:restriction base='xs:anyType'><xs:openContent mode='interleave'><xs:any processContents='skip'/>" +
                "</xs:openContent><xs:attribute name='a'/></xs:restriction></xs:complexContent></xs:complexType></xs:schema>");
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void fnGroupContentIsValidatedAgainstGroupType() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.addSchemaSource(new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:import namespace='http://www.w3.org/2005/xpath-functions'/></xs:schema>"), "file:/s.xsd"), null);
        String head = "<fn:analyze-string-result xmlns:fn='http://www.w3.org/2005/xpath-functions'><fn:match>";
        validate(config, head + "a<fn:group nr='1'>b<fn:group nr='2'/></fn:group></fn:match></fn:analyze-string-result>");
        try {
            validate(config, head + "<fn:group nr='1'><fn:match/></fn:group></fn:match></fn:analyze-string-result>");
            fail("fn:match inside fn:group accepted");
        } catch (TransformerException expected) {
        }
    }

    @Test
    public void openContentOnATypeWithNoParticleAdmitsElements() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='e1'><xs:complexType>" +
                "<xs:openContent mode='interleave'><xs:any processContents='skip'/></xs:openContent>" +
                "</xs:complexType></xs:element></xs:schema>"), "file:/s.xsd"), null);
        validate(config, "<e1><anything/></e1>");
    }

    @Test
    public void invalidSchemaImportedByAQueryIsRejected() throws Exception {
        File xsd = File.createTempFile("bad", ".xsd");
        xsd.deleteOnExit();
        Files.write(xsd.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:element name='e' type='xs:integer' fixed='abc'/></xs:schema>").getBytes("UTF-8"));
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        try {
            config.newStaticQueryContext().compileQuery(
                    "import schema default element namespace '' at '" + xsd.toURI() + "';\n1");
            fail("invalid schema imported");
        } catch (XPathException expected) {
        }
    }

    @Test
    public void unboundedRestrictionOfAnAllGroupIsRejected() throws Exception {
        List<String> errors = compile(TestLicense.licensed(new EnterpriseConfiguration()),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:complexType name='B'><xs:all><xs:element name='a'/></xs:all></xs:complexType>" +
                "<xs:complexType name='D'><xs:complexContent><xs:restriction base='B'>" +
                "<xs:sequence maxOccurs='unbounded'><xs:element name='a'/></xs:sequence>" +
                "</xs:restriction></xs:complexContent></xs:complexType></xs:schema>");
        assertTrue(errors.toString(), errors.toString().contains("greater maxOccurs"));
    }

    @Test
    public void localElementConsistentWithASubstitutionGroupMemberIsAccepted() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
        List<String> errors = compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:element name='h' type='xs:decimal'><xs:alternative test='@a' type='xs:integer'/></xs:element>" +
                "<xs:element name='m' type='xs:integer' substitutionGroup='h'/>" +
                "<xs:element name='r'><xs:complexType><xs:sequence><xs:element ref='h'/>" +
                "<xs:element name='m' type='xs:integer'/></xs:sequence></xs:complexType></xs:element></xs:schema>");
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void memberWithoutTypeIsCheckedAgainstEveryHead() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
        List<String> errors = compile(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:element name='h1' type='xs:string'/><xs:element name='h2' type='xs:integer'/>" +
                "<xs:element name='m' substitutionGroup='h1 h2'/></xs:schema>");
        assertTrue(errors.toString(), errors.toString().contains("cannot be in the substitution group of h2"));
    }

    @Test
    public void restrictionToUnboundedRepeatsIsCheckedAgainstTheBase() throws Exception {
        String schema = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:complexType name='B'><xs:sequence><xs:element name='a' minOccurs='%s' maxOccurs='%s'/></xs:sequence></xs:complexType>" +
                "<xs:complexType name='D'><xs:complexContent><xs:restriction base='B'><xs:sequence>" +
                "<xs:element name='a' minOccurs='2' maxOccurs='%s'/></xs:sequence></xs:restriction></xs:complexContent></xs:complexType>" +
                "</xs:schema>";
        List<String> errors = compile(TestLicense.licensed(new EnterpriseConfiguration()), String.format(schema, "2", "5", "unbounded"));
        assertTrue(errors.toString(), errors.toString().contains("Occurrence limits on restricted type exceed those on base type"));
        errors = compile(TestLicense.licensed(new EnterpriseConfiguration()), String.format(schema, "0", "unbounded", "unbounded"));
        assertTrue(errors.toString(), errors.isEmpty());
        errors = compile(TestLicense.licensed(new EnterpriseConfiguration()), String.format(schema, "2", "900", "1200"));
        assertTrue(errors.toString(), errors.toString().contains("Occurrence limits on restricted type exceed those on base type"));
    }

    @Test
    public void elementOfAbstractTypeWithoutXsiTypeIsInvalid() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:complexType name='shape' abstract='true'/>" +
                "<xs:element name='s' type='shape'/></xs:schema>"), "file:/s.xsd"), null);
        try {
            validate(config, "<s/>");
            fail("element of an abstract type accepted");
        } catch (TransformerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("abstract"));
        }
    }
}
