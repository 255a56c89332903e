package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.config.ConfigurationReader;
import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line validator, run in a process of its own as from the command line, since an
 * invalid document ends the process with exit code 2.
 */

public class ValidateTest {

    /**
     * Declares order (a sequence of integer items) and a global note element. This makes note
     * usable with -top, while other has no declaration.
     */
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

    /** The exit code of the last run. */
    private int exitCode;

    /**
     * A licensed Enterprise configuration is supplied. The main method lets the child process
     * start this class by name.
     */
    public static class LicensedValidate extends Validate {
        protected void setConfiguration() {
            config = TestLicense.licensed(new EnterpriseConfiguration());
        }

        public static void main(String[] args) {
            new LicensedValidate().doValidate(args, "Validate");
        }
    }

    /** Reads its configuration from the file named by the system property "conf". */
    public static class LicensedValidateFromFile extends Validate {
        protected void setConfiguration() {
            try {
                config = TestLicense.licensed((EnterpriseConfiguration) new ConfigurationReader()
                        .makeConfiguration(new StreamSource(System.getProperty("conf"))));
            } catch (XPathException e) {
                // A configuration that cannot be read ends the child with an uncaught error, which
                // the test sees on standard error.
                throw new AssertionError(e);
            }
        }

        public static void main(String[] args) {
            new LicensedValidateFromFile().doValidate(args, "Validate");
        }
    }

    private String file(String name, String content) throws IOException {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** Runs the validator and returns what it wrote to standard error. */
    private String run(String... args) throws IOException {
        return run(LicensedValidate.class, null, args);
    }

    private String run(Class<?> main, String conf, String... args) throws IOException {
        // The child runs on the same Java installation and class path as the test.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        if (conf != null) {
            command.add("-Dconf=" + conf);
        }
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        // Standard output goes to the console and only standard error is captured. Error output is
        // drained to the end before waitFor, so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream err = process.getErrorStream();
        byte[] bytes = new byte[4096];
        for (int n; (n = err.read(bytes)) != -1; ) {
            buffer.write(bytes, 0, n);
        }
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Decoded with the platform default charset.
        return new String(buffer.toByteArray());
    }

    @Test
    public void validatesStrictAndLax() throws IOException {
        String xsd = file("s.xsd", XSD);
        // A valid document must produce no error output at all and exit code 0.
        assertEquals("", run("-xsd:" + xsd, "-s:" + file("good.xml", GOOD)));
        assertEquals(0, exitCode);

        // The instance file is also accepted as a plain argument, without -s:.
        String bad = run("-xsd:" + xsd, file("bad.xml", BAD));
        assertEquals(2, exitCode);
        assertTrue(bad, bad.contains("Validation error on line 3 column 17 of bad.xml"));
        assertTrue(bad, bad.contains("The content \"x\" of element <item> does not match the required simple type"));

        String undeclared = file("other.xml", "<other>" + GOOD + "</other>");
        assertTrue(run("-xsd:" + xsd, undeclared).contains("Cannot validate <other>: no element declaration available"));
        // Under lax validation, an element without a declaration is passed over silently.
        assertEquals("", run("-xsd:" + xsd, "-val:lax", undeclared));

        String top = run("-xsd:" + xsd, "-top:note", "-s:" + file("good.xml", GOOD));
        assertTrue(top, top.contains("Top-level element name is <order>, required name is <note>"));
    }

    @Test
    public void validatesWithExportedComponentModel() throws IOException {
        String scm = new File(dir.getRoot(), "s.scm").getPath();
        // The first run only exports the compiled schema component model. The later runs validate
        // from that file without the XSD.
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
        // With no -xsd, the schema is located through xsi:noNamespaceSchemaLocation, relative to
        // the document in the same folder.
        assertEquals("", run(located));
        assertTrue(run("-xsiloc:off", located).contains("Cannot validate <order>: no element declaration available"));
        // the same through the configuration feature, as --feature:value
        assertTrue(run("--useXsiSchemaLocation:false", located).contains("Cannot validate <order>: no element declaration available"));
    }

    @Test
    public void theConfigurationsXsdVersionHoldsWithoutXsdversion() throws IOException {
        // Only the configuration file sets version 1.1. Under 1.1, vc:minVersion='1.1' keeps the
        // integer declaration and the exclusive vc:maxVersion='1.1' drops the string one, so "x"
        // fails.
        String conf = file("conf.xml", "<configuration edition='EE'><global xsd-version='1.1'/></configuration>");
        String xsd = file("a.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                + " xmlns:vc='http://www.w3.org/2007/XMLSchema-versioning'>"
                + "<xs:element name='a' type='xs:integer' vc:minVersion='1.1'/>"
                + "<xs:element name='a' type='xs:string' vc:maxVersion='1.1'/></xs:schema>");
        String out = run(LicensedValidateFromFile.class, conf, "-xsd:" + xsd, "-s:" + file("a.xml", "<a>x</a>"));
        assertTrue(out, out.contains("The content \"x\" of element <a> does not match the required simple type"));
    }
}
