package com.welromex.update;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.AttributeCollectionImpl;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Tests the pending update list on linked trees: several kinds of action applied together, the
 * order in which they take effect, the conflicts raised on add, and that a failed apply leaves the
 * tree as it was.
 */
public class PendingUpdateListTest {

    private final Configuration config = new Configuration();
    private NamePool pool;
    private XPathContext context;

    @Before
    public void setUp() {
        // Nodes of the default tree model are not MutableNodeInfo, so the casts in the tests need
        // the linked tree.
        config.setTreeModel(Builder.LINKED_TREE);
        pool = config.getNamePool();
        context = new Controller(config).newXPathContext();
    }

    private NodeInfo parse(String xml) throws XPathException {
        // Returns the document element, not the document node.
        return child(config.buildDocument(new StreamSource(new StringReader(xml))), 0);
    }

    /**
     * n counts from 0 over children of every kind, text included, so for <c>old</c> child 0 is the
     * text node.
     */
    private static NodeInfo child(NodeInfo parent, int n) {
        AxisIterator it = parent.iterateAxis(Axis.CHILD);
        NodeInfo node = null;
        for (int i = 0; i <= n; i++) {
            node = (NodeInfo) it.next();
        }
        return node;
    }

    /**
     * Matches on local name only, ignoring namespace; null when no attribute has that name.
     */
    private static NodeInfo attribute(NodeInfo element, String name) {
        AxisIterator it = element.iterateAxis(Axis.ATTRIBUTE);
        NodeInfo att;
        while ((att = (NodeInfo) it.next()) != null) {
            if (att.getLocalPart().equals(name)) {
                return att;
            }
        }
        return null;
    }

    private AttributeCollectionImpl attributes(String name, String value) {
        AttributeCollectionImpl atts = new AttributeCollectionImpl(config);
        atts.addAttribute(pool.allocate("", "", name), 631, value, 0, 0);
        return atts;
    }

    private static String serialize(NodeInfo node) throws XPathException {
        // Drops the XML declaration and whitespace between tags, so expected strings can be
        // written on one line.
        return QueryResult.serialize(node).replaceFirst("^<\\?xml[^>]*>", "").replaceAll(">\\s+<", "><").trim();
    }

    @Test
    public void replaceNodeAttributeAndValueAndRename() throws Exception {
        // Children of a are b, c and d as 0, 1 and 2. All four actions touch one document, so
        // exactly one affected tree is expected.
        MutableNodeInfo a = (MutableNodeInfo) parse("<a x='1' y='2'><b/><c>old</c><d/></a>");
        DocumentInfo doc = a.getDocumentRoot();
        NodeInfo e = parse("<e>x</e>");

        PendingUpdateListImpl pul = new PendingUpdateListImpl(config);
        pul.add(new ReplaceNodeAction((MutableNodeInfo) child(a, 0), new NodeInfo[]{e}, true));
        pul.add(new ReplaceAttributeAction(a, attribute(a, "x"), attributes("z", "3")));
        pul.add(new ReplaceValueAction("new", (MutableNodeInfo) child(a, 1)));
        pul.add(new RenameAction(child(a, 2), pool.allocate("", "", "f")));
        pul.apply(context, 4);

        // The x attribute is gone and z sits after y.
        assertEquals("<a y=\"2\" z=\"3\"><e>x</e><c>new</c><f/></a>", serialize(a));
        assertEquals(1, pul.getAffectedTrees().size());
        // The affected tree is the document node, not element a.
        assertEquals(doc, pul.getAffectedTrees().iterator().next());
    }

    @Test
    public void elementContentIsReplacedAfterInserts() throws Exception {
        MutableNodeInfo a = (MutableNodeInfo) parse("<a>old</a>");
        PendingUpdateListImpl pul = new PendingUpdateListImpl(config);
        // The value replacement is added before the insert, yet no n survives, because replacing
        // element content is applied after inserts.
        pul.add(new ReplaceValueAction("new", a));
        pul.add(new InsertAction(new NodeInfo[]{parse("<n/>")}, a, 117, true));
        pul.apply(context, 4);
        assertEquals("<a>new</a>", serialize(a));
    }

    @Test
    public void twoUpdatesOfOneKindOnOneNodeConflict() throws Exception {
        MutableNodeInfo a = (MutableNodeInfo) parse("<a x='1'><b/></a>");
        PendingUpdateListImpl pul = new PendingUpdateListImpl(config);
        // A second rename of the same node fails on add with XUDY0015. A second replace of the
        // same attribute fails with XUDY0016. The first action of each kind stays on the list.
        pul.add(new RenameAction(child(a, 0), pool.allocate("", "", "c")));
        try {
            pul.add(new RenameAction(child(a, 0), pool.allocate("", "", "d")));
            fail("second rename accepted");
        } catch (XPathException err) {
            assertEquals("XUDY0015", err.getErrorCodeLocalPart());
        }
        pul.add(new ReplaceAttributeAction(a, attribute(a, "x"), attributes("y", "2")));
        try {
            pul.add(new ReplaceAttributeAction(a, attribute(a, "x"), attributes("z", "3")));
            fail("second replace accepted");
        } catch (XPathException err) {
            assertEquals("XUDY0016", err.getErrorCodeLocalPart());
        }
    }

    @Test
    public void duplicateAttributeNameLeavesTreeUnchanged() throws Exception {
        MutableNodeInfo a = (MutableNodeInfo) parse("<a x='1' y='2'><b/></a>");
        PendingUpdateListImpl pul = new PendingUpdateListImpl(config);
        pul.add(new RenameAction(child(a, 0), pool.allocate("", "", "c")));
        // Replacing x by y clashes with the existing y only at apply, not at add.
        pul.add(new ReplaceAttributeAction(a, attribute(a, "x"), attributes("y", "3")));
        try {
            pul.apply(context, 4);
            fail("two attributes named y accepted");
        } catch (XPathException err) {
            assertEquals("XUDY0021", err.getErrorCodeLocalPart());
        }
        // After XUDY0021 none of the actions took effect: x still holds 1 and b keeps its name.
        assertEquals("1", a.getAttributeValue(pool.allocate("", "", "x") & 0xfffff));
        assertEquals("b", child(a, 0).getLocalPart());
        assertNull(attribute(a, "z"));
    }
}
