package com.welromex.ptree;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class PTreeTest {

    /**
     * Covers a namespaced element and attribute, an escaped ampersand, a processing instruction, a
     * comment, nesting and an empty element.
     */
    private static final String DOC = "<r xmlns:p=\"urn:p\" a=\"1\">\n"
            + "  <p:x b=\"two\" p:c=\"3\">text &amp; more</p:x><?pi data?><!--c-->\n"
            + "  <z><w>deep</w></z><v/></r>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String roundTrip(String xml, String name) throws Exception {
        File in = write(name + ".xml", xml);
        File ptree = new File(tmp.getRoot(), name + ".ptree");
        File out = new File(tmp.getRoot(), name + ".out.xml");
        // The writer takes the XML and the ptree path; the reader takes the ptree and the XML
        // output path.
        PTreeWriter.main(new String[]{in.getPath(), ptree.getPath()});
        PTreeReader.main(new String[]{ptree.getPath(), out.getPath()});
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    private File write(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void aDocumentWrittenAsAPTreeReadsBackToTheSameXml() throws Exception {
        // Only the XML declaration is added. Spacing, the escaped & and the <v/> form must survive
        // unchanged.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + DOC, roundTrip(DOC, "doc"));
    }

    @Test
    public void textAndAttributesBeyondTheSizeOfOneUtfRecordReadBack() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 30,000 euro signs are 90,000 bytes in UTF-8. That is more than the 65,535 a 16-bit UTF
        // record length can express, in both text and attribute.
        for (int i = 0; i < 30000; i++) {
            sb.append("\u20ac");
        }
        String big = "<a b=\"" + sb + "\">" + sb + "</a>";
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + big, roundTrip(big, "big"));
    }

    @Test
    public void docOfAPTreeInAQueryGivesTheDocument() throws Exception {
        File ptree = new File(tmp.getRoot(), "q.ptree");
        PTreeWriter.main(new String[]{write("q.xml", DOC).getPath(), ptree.getPath()});
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        // doc() on the .ptree file relies on this resolver being set.
        config.setParameterizedURIResolver();
        XQueryEvaluator query = new Processor(config).newXQueryCompiler()
                .compile("declare namespace p='urn:p'; "
                        + "string-join((doc('" + ptree.toURI() + "')/r/p:x/(@b, @p:c, .), name(doc('"
                        + ptree.toURI() + "')/r/z/w/..)), '|')").load();
        // The string value decodes &amp; to &, and .. from w reaches z.
        assertEquals("text & more|two|3|z", query.evaluate().toString());
    }

    @Test
    public void aQueryResultSerializedAsAPTreeKeepsItsTypeAnnotations() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed(new EnterpriseConfiguration());
        config.addSchemaSource(new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='n' type='xs:integer'/></xs:schema>")));
        config.setParameterizedURIResolver();
        XQueryCompiler compiler = new Processor(config).newXQueryCompiler();
        File ptree = new File(tmp.getRoot(), "typed.ptree");
        Serializer out = new Serializer();
        out.setOutputFile(ptree);
        // The saxon:ptree method makes the serializer write the binary form instead of XML.
        compiler.compile("import schema default element namespace ''; declare namespace saxon='http://saxon.sf.net/'; "
                + "declare option saxon:output 'method=saxon:ptree'; validate { document { <n>12</n> } }").load().run(out);
        // true only if the xs:integer annotation was stored and read back, not just the text 12.
        assertEquals("true", compiler.compile("import schema default element namespace ''; doc('" + ptree.toURI()
                + "')/n instance of element(n, xs:integer)").load().evaluate().toString());
    }

    @Test
    public void aQueryResultThatIsAnElementWrittenAsAPTreeReadsBack() throws Exception {
        File ptree = new File(tmp.getRoot(), "element.ptree");
        Serializer out = new Serializer();
        out.setOutputFile(ptree);
        new Processor(TestLicense.licensed(new EnterpriseConfiguration())).newXQueryCompiler()
                .compile("declare namespace saxon='http://saxon.sf.net/'; declare option saxon:output 'method=saxon:ptree'; "
                        + "<skus total='{1 + 2}'>{for $s in ('a1', 'b2') return <s>{$s}</s>}</skus>").load().run(out);
        File xml = new File(tmp.getRoot(), "element.xml");
        PTreeReader.main(new String[]{ptree.getPath(), xml.getPath()});
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><skus total=\"3\"><s>a1</s><s>b2</s></skus>",
                new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
    }
}
