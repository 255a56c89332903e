package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.config.ConfigurationReader;
import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line validator, run in-process on the paths that do not end the process.
 */

public class ValidateTest {

    private static final String XSD =
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n" +
            "  <xs:element name='order'><xs:complexType><xs:sequence>\n" +
            "    <xs:element name='item' type='xs:integer' maxOccurs='unbounded'/>\n" +
            "  </xs:sequence></xs:complexType></xs:element>\n" +
            "  <xs:element name='note' type='xs:string'/>\n" +
            "</xs:schema>";
    private static final String GOOD = "<order>\n  <item>3</item>\n</order>";
    private static final String BAD = "<order>\n  <item>3</item>\n  <item>x</item>\n</order>";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static class LicensedValidate extends Validate {
        protected void setConfiguration() {
            config = TestLicense.licensed(new EnterpriseConfiguration());
        }
    }

    private String file(String name, String content) throws IOException {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** Runs the validator and returns what it wrote to standard error. */
    private static String run(String... args) {
        return run(new LicensedValidate(), args);
    }

    private static String run(Validate validate, String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            validate.doValidate(args, "Validate");
        } finally {
            System.setErr(err);
        }
        return new String(buffer.toByteArray());
    }

    @Test
    public void validatesStrictAndLax() throws IOException {
        String xsd = file("s.xsd", XSD);
        assertEquals("", run("-xsd:" + xsd, "-s:" + file("good.xml", GOOD)));

        String bad = run("-xsd:" + xsd, file("bad.xml", BAD));
        assertTrue(bad, bad.contains("Validation error on line 3 column 17 of bad.xml"));
        assertTrue(bad, bad.contains("The content \"x\" of element <item> does not match the required simple type"));

        String undeclared = file("other.xml", "<other>" + GOOD + "</other>");
        assertTrue(run("-xsd:" + xsd, undeclared).contains("Cannot validate <other>: no element declaration available"));
        assertEquals("", run("-xsd:" + xsd, "-val:lax", undeclared));

        String top = run("-xsd:" + xsd, "-top:note", "-s:" + file("good.xml", GOOD));
        assertTrue(top, top.contains("Top-level element name is <order>, required name is <note>"));
    }

    @Test
    public void validatesWithExportedComponentModel() throws IOException {
        String scm = new File(dir.getRoot(), "s.scm").getPath();
        assertEquals("", run("-xsd:" + file("s.xsd", XSD), "-scmout:" + scm));

        assertEquals("", run("-scmin:" + scm, "-s:" + file("good.xml", GOOD)));
        String bad = run("-scmin:" + scm, "-s:" + file("bad.xml", BAD));
        assertTrue(bad, bad.contains("The content \"x\" of element <item> does not match the required simple type"));
    }

    @Test
    public void xsiSchemaLocationCanBeSwitchedOff() throws IOException {
        file("s.xsd", XSD);
        String located = file("located.xml", "<order xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:noNamespaceSchemaLocation='s.xsd'><item>3</item></order>");
        assertEquals("", run(located));
        assertTrue(run("-xsiloc:off", located).contains("Cannot validate <order>: no element declaration available"));
        // the same through the configuration feature, as --feature:value
        assertTrue(run("--useXsiSchemaLocation:false", located).contains("Cannot validate <order>: no element declaration available"));
    }

    @Test
    public void theConfigurationsXsdVersionHoldsWithoutXsdversion() throws IOException {
        final String conf = file("conf.xml", "<configuration edition='EE'><global xsd-version='1.1'/></configuration>");
        Validate fromFile = new Validate() {
            protected void setConfiguration() {
                try {
                    config = TestLicense.licensed((EnterpriseConfiguration) new ConfigurationReader().makeConfiguration(new StreamSource(conf)));
                } catch (XPathException e) {
                    throw new AssertionError(e);
                }
            }
        };
        String xsd = file("a.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                + " xmlns:vc='http://www.w3.org/2007/XMLSchema-versioning'>"
                + "<xs:element name='a' type='xs:integer' vc:minVersion='1.1'/>"
                + "<xs:element name='a' type='xs:string' vc:maxVersion='1.1'/></xs:schema>");
        String out = run(fromFile, "-xsd:" + xsd, "-s:" + file("a.xml", "<a>x</a>"));
        assertTrue(out, out.contains("The content \"x\" of element <a> does not match the required simple type"));
    }
}
