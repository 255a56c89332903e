package com.welromex.validate;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;
import com.welromex.jaxp.SchemaFactoryImpl;

import org.junit.Test;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Checks key, unique, keyref and ID uniqueness through the JAXP Validator. Errors are kept as
 * messages so the tests match on text.
 */
public class IdentityConstraintTest {

    /**
     * bookKey needs a distinct id on every book. isbnUnique lets a book have no isbn. loanRef
     * needs the text of each loan to equal some book id.
     */
    private static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='lib'><xs:complexType><xs:sequence>"
            + "<xs:element name='book' maxOccurs='unbounded'><xs:complexType>"
            + "<xs:attribute name='id' type='xs:string'/><xs:attribute name='isbn' type='xs:integer'/>"
            + "</xs:complexType></xs:element>"
            + "<xs:element name='loan' minOccurs='0' maxOccurs='unbounded' type='xs:string'/>"
            + "</xs:sequence></xs:complexType>"
            + "<xs:key name='bookKey'><xs:selector xpath='book'/><xs:field xpath='@id'/></xs:key>"
            + "<xs:unique name='isbnUnique'><xs:selector xpath='book'/><xs:field xpath='@isbn'/></xs:unique>"
            + "<xs:keyref name='loanRef' refer='bookKey'><xs:selector xpath='loan'/><xs:field xpath='.'/></xs:keyref>"
            + "</xs:element></xs:schema>";

    private static List<String> validate(String doc) throws Exception {
        return validate(SCHEMA, doc);
    }

    /**
     * Each call builds its own configuration and schema.
     */
    private static List<String> validate(String schema, String doc) throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        Validator validator = new SchemaFactoryImpl(config)
                .newSchema(new StreamSource(new StringReader(schema))).newValidator();
        final List<String> errors = new ArrayList<String>();
        validator.setErrorHandler(new ErrorHandler() {
            // Warnings are ignored; only errors and fatal errors are listed.
            public void warning(SAXParseException e) {
            }
            public void error(SAXParseException e) {
                errors.add(e.getMessage());
            }
            public void fatalError(SAXParseException e) {
                errors.add(e.getMessage());
            }
        });
        // A SAXException from validate also goes into the list, so tests see every failure as a
        // message rather than as a thrown exception.
        try {
            validator.validate(new StreamSource(new StringReader(doc)));
        } catch (SAXException e) {
            errors.add(e.getMessage());
        }
        return errors;
    }

    @Test
    public void duplicateKeysAndDanglingKeyrefsAreReported() throws Exception {
        assertEquals(new ArrayList<String>(),
                validate("<lib><book id='a' isbn='1'/><book id='b' isbn='2'/><book id='c'/><loan>b</loan></lib>"));
        // isbn 1 and 01 clash because the field is an xs:integer and both values equal 1. Typed
        // values appear unquoted in the message, while string values appear quoted.
        String errors = validate("<lib><book id='a' isbn='1'/><book id='a' isbn='01'/><loan>z</loan></lib>").toString();
        assertTrue(errors, errors.contains("Non-unique value found for constraint bookKey: \"a\""));
        assertTrue(errors, errors.contains("Non-unique value found for constraint isbnUnique: 1"));
        assertTrue(errors, errors.contains("No referenced value found for keyRef {loanRef}: \"z\""));
    }

    @Test
    public void aKeyFieldOnAnUndeclaredAttributeTakesItsValue() throws Exception {
        // id is not declared and is only allowed by a skipped anyAttribute. The key field still
        // reads its value and catches the duplicate.
        String schema = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='lib'><xs:complexType><xs:sequence>"
                + "<xs:element name='book' maxOccurs='unbounded'><xs:complexType>"
                + "<xs:anyAttribute processContents='skip'/></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType>"
                + "<xs:key name='bookKey'><xs:selector xpath='book'/><xs:field xpath='@id'/></xs:key>"
                + "</xs:element></xs:schema>";
        assertEquals(new ArrayList<String>(), validate(schema, "<lib><book id='a'/><book id='b'/></lib>"));
        String errors = validate(schema, "<lib><book id='a'/><book id='a'/></lib>").toString();
        assertTrue(errors, errors.contains("Non-unique value found for constraint bookKey"));
    }

    @Test
    public void duplicateIdsInSimpleContentAreReported() throws Exception {
        // The text of book is an xs:ID by simple-content extension, so two books with text a break
        // ID uniqueness, while a and b pass.
        String schema = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='lib'><xs:complexType><xs:sequence>"
                + "<xs:element name='book' maxOccurs='unbounded'><xs:complexType><xs:simpleContent>"
                + "<xs:extension base='xs:ID'><xs:attribute name='n' type='xs:string'/></xs:extension>"
                + "</xs:simpleContent></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
        assertEquals(new ArrayList<String>(), validate(schema, "<lib><book n='1'>a</book><book>b</book></lib>"));
        String errors = validate(schema, "<lib><book n='1'>a</book><book>a</book></lib>").toString();
        assertTrue(errors, errors.contains("ID value 'a' is not unique"));
    }
}
