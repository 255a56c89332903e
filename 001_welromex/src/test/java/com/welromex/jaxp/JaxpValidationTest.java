package com.welromex.jaxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import org.junit.Test;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JAXP validation: SchemaFactory -> Schema -> Validator and ValidatorHandler.
 */

public class JaxpValidationTest {

    private static final String XSD =
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n" +
            "  <xs:element name='order'><xs:complexType><xs:sequence>\n" +
            "    <xs:element name='item' type='itemType' maxOccurs='unbounded'/>\n" +
            "  </xs:sequence></xs:complexType></xs:element>\n" +
            "  <xs:complexType name='itemType'><xs:simpleContent><xs:extension base='xs:integer'>\n" +
            "    <xs:attribute name='id' type='xs:ID' use='required'/>\n" +
            "    <xs:attribute name='unit' type='xs:string' default='each'/>\n" +
            "  </xs:extension></xs:simpleContent></xs:complexType>\n" +
            "</xs:schema>";

    private static Schema schema() throws SAXException {
        return schema(XSD);
    }

    private static Schema schema(String xsd) throws SAXException {
        SchemaFactoryImpl factory = new SchemaFactoryImpl(TestLicense.licensed(new EnterpriseConfiguration()));
        return factory.newSchema(new StreamSource(new StringReader(xsd)));
    }

    private static StreamSource doc(String xml) {
        return new StreamSource(new StringReader(xml), "file:/doc.xml");
    }

    @Test
    public void validatorReportsErrorsAndThrows() throws Exception {
        Validator validator = schema().newValidator();
        final List<SAXParseException> errors = new ArrayList<SAXParseException>();
        validator.setErrorHandler(new DefaultHandler() {
            public void error(SAXParseException e) {
                errors.add(e);
            }
        });
        validator.validate(doc("<order>\n<item id='a'>3</item>\n</order>"));
        assertTrue(errors.isEmpty());

        try {
            validator.validate(doc("<order>\n<item id='a'>3</item>\n<item id='b'>x</item>\n</order>"));
            fail("invalid document accepted");
        } catch (SAXException e) {
            // expected
        }
        assertEquals(1, errors.size());
        assertEquals(3, errors.get(0).getLineNumber());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("does not match the required simple type"));
    }

    @Test
    public void validatorWithoutErrorHandlerThrowsTheValidationError() throws Exception {
        Validator validator = schema().newValidator();
        validator.setErrorHandler(null);
        try {
            validator.validate(doc("<order><item id='b'>x</item></order>"));
            fail("invalid document accepted");
        } catch (SAXException e) {
            // expected
        }
    }

    @Test
    public void validatingReaderRefusesADoctypeWhenAskedTo() throws Exception {
        ValidatingReader reader = new ValidatingReader(TestLicense.licensed(new EnterpriseConfiguration()));
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            reader.parse(new InputSource(new StringReader("<!DOCTYPE order []><order/>")));
            fail("DOCTYPE accepted");
        } catch (SAXParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("DOCTYPE"));
        }
    }

    @Test
    public void validatorHandlerReportsTypes() throws Exception {
        ValidatorHandler handler = schema().newValidatorHandler();
        final TypeInfoProvider types = handler.getTypeInfoProvider();
        final StringBuilder seen = new StringBuilder();
        handler.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String local, String qName, Attributes atts) {
                seen.append(local).append(':').append(types.getElementTypeInfo().getTypeName());
                for (int i = 0; i < atts.getLength(); i++) {
                    seen.append(" @").append(atts.getLocalName(i)).append(':')
                            .append(types.getAttributeTypeInfo(i).getTypeName())
                            .append(types.isIdAttribute(i) ? " id" : "")
                            .append(types.isSpecified(i) ? "" : " defaulted");
                }
                seen.append('\n');
            }
        });
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XMLReader reader = parserFactory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader("<order><item id='a'>3</item></order>")));
        assertEquals("item:itemType @id:ID id @unit:string defaulted", seen.toString().split("\n")[1]);
    }

    @Test
    public void anIncludeAnsweredWithStringDataCompilesFromTheString() throws Exception {
        SchemaFactoryImpl factory = new SchemaFactoryImpl(TestLicense.licensed(new EnterpriseConfiguration()));
        final LSInput included = ((DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .getDOMImplementation()).createLSInput();
        included.setStringData(XSD);
        factory.setResourceResolver((type, ns, publicId, systemId, base) -> included);
        Schema schema = factory.newSchema(new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:include schemaLocation='http://unreachable.invalid/order.xsd'/></xs:schema>"), "file:/main.xsd"));
        schema.newValidator().validate(doc("<order><item id='a'>3</item></order>"));
    }

    @Test
    public void contentNotOfTheTypeOfAFixedValueIsAReportedError() throws Exception {
        Validator validator = schema("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:element name='n' type='xs:integer' fixed='1'/></xs:schema>").newValidator();
        final List<SAXParseException> errors = new ArrayList<SAXParseException>();
        validator.setErrorHandler(new DefaultHandler() {
            public void error(SAXParseException e) {
                errors.add(e);
            }
        });
        try {
            validator.validate(doc("<n>x</n>"));
            fail("invalid document accepted");
        } catch (SAXException e) {
            // expected
        }
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("does not match the required simple type"));
    }

    @Test
    public void nilledElementWithADefaultIsValid() throws Exception {
        schema("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xs:element name='e' nillable='true' default='d'/></xs:schema>").newValidator()
                .validate(doc("<e xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:nil='true'/>"));
    }

    @Test
    public void mixedTextAloneSatisfiesAnOptionalAllGroup() throws Exception {
        schema("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='p'><xs:complexType mixed='true'>" +
                "<xs:all minOccurs='0'><xs:element name='b'/></xs:all></xs:complexType></xs:element></xs:schema>").newValidator()
                .validate(doc("<p>text</p>"));
    }
}
