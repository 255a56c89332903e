package com.welromex.update;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UpdateQueryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EnterpriseConfiguration config;
    private DocumentInfo doc;

    @Before
    public void setUp() throws XPathException {
        config = TestLicense.licensed((EnterpriseConfiguration) Configuration.newConfiguration());
        ParseOptions options = new ParseOptions();
        options.setTreeModel(Builder.LINKED_TREE);
        doc = config.buildDocument(new StreamSource(new StringReader(
                "<a x='1'><b/><old/><r/><k><j/></k></a>")), options);
    }

    private XQueryExpression compile(String query) throws XPathException {
        StaticQueryContext sqc = config.newStaticQueryContext();
        sqc.setUpdatingEnabled(true);
        return sqc.compileQuery(query);
    }

    private static String serialize(NodeInfo node) throws XPathException {
        return QueryResult.serialize(node).replaceFirst("^<\\?xml[^>]*>", "").replaceAll(">\\s+<", "><").trim();
    }

    @Test
    public void updatingQueryChangesTheDocumentAndPutsACopy() throws Exception {
        File out = new File(folder.getRoot(), "k.xml");
        XQueryExpression query = compile(
                "insert node <c/> into /a, delete node /a/old, replace node /a/b with <n/>, "
                + "replace value of node /a/@x with '2', rename node /a/r as 's', "
                + "put(copy $k := /a/k modify rename node $k/j as 'm' return $k, '" + out.toURI() + "')");
        assertTrue(query.isUpdateQuery());
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(doc);

        assertTrue(query.runUpdate(dqc).contains(doc));
        assertEquals("<a x=\"2\"><n/><s/><k><j/></k><c/></a>", serialize(doc));
        String put = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(put, put.endsWith("<k><m/></k>"));
    }

    @Test
    public void conflictingOrMisplacedUpdatesAreRejected() throws Exception {
        String[][] cases = {
            {"rename node /a/r as 'c', rename node /a/r as 'd'", "XUDY0015"},
            {"<w>{delete node /a/old}</w>", "XUST0001"},
            {"copy $c := <w/> modify delete node /a/old return $c", "XUDY0014"},
        };
        for (String[] c : cases) {
            try {
                DynamicQueryContext dqc = new DynamicQueryContext(config);
                dqc.setContextItem(doc);
                XQueryExpression query = compile(c[0]);
                if (query.isUpdateQuery()) {
                    query.runUpdate(dqc);
                } else {
                    query.evaluate(dqc);
                }
                fail(c[0] + " accepted");
            } catch (XPathException err) {
                assertEquals(c[0], c[1], err.getErrorCodeLocalPart());
            }
        }
        assertEquals("<a x=\"1\"><b/><old/><r/><k><j/></k></a>", serialize(doc));
    }

    @Test
    public void copyOfAnElementCanBeModified() throws Exception {
        NodeInfo c = (NodeInfo) compile(
                "copy $c := <a><b>t</b></a> modify (rename node $c/b as 'x', insert node attribute n {1} into $c) "
                + "return $c").evaluateSingle(new DynamicQueryContext(config));
        assertEquals("<a n=\"1\"><x>t</x></a>", serialize(c));
    }

    @Test
    public void revalidationReportsAnIdrefLeftWithoutItsId() throws Exception {
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='r'><xs:complexType>"
                + "<xs:attribute name='id' type='xs:ID'/><xs:attribute name='ref' type='xs:IDREF'/>"
                + "</xs:complexType></xs:element></xs:schema>")));
        ParseOptions options = new ParseOptions();
        options.setTreeModel(Builder.LINKED_TREE);
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(config.buildDocument(new StreamSource(new StringReader("<r id='a' ref='a'/>")), options));
        try {
            compile("declare revalidation strict; replace value of node /r/@ref with 'z'").runUpdate(dqc);
            fail("dangling IDREF accepted");
        } catch (XPathException err) {
            assertTrue(err.getMessage(), err.getMessage().contains("IDREF"));
        }
    }

    @Test
    public void copyOfAnAttributeCanBeRenamed() throws Exception {
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(doc);
        NodeInfo c = (NodeInfo) compile("copy $c := /a/@x modify rename node $c as 'key' return $c").evaluateSingle(dqc);
        assertEquals("key=1", c.getDisplayName() + "=" + c.getStringValue());
    }
}
