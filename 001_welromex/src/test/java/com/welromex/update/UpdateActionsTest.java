package com.welromex.update;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.om.Axis;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.type.Type;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Applies single actions directly, without a pending update list. A null context is passed, and
 * each action records the document it changed in the affected set.
 */
public class UpdateActionsTest {

    private final Configuration config = new Configuration();

    private static NodeInfo child(NodeInfo parent, int n) {
        AxisIterator it = parent.iterateAxis(Axis.CHILD);
        NodeInfo node = null;
        for (int i = 0; i <= n; i++) {
            node = (NodeInfo) it.next();
        }
        return node;
    }

    @Test
    public void insertDeleteAndRenameChangeTheTree() throws Exception {
        config.setTreeModel(Builder.LINKED_TREE);
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader("<a><b/><c/></a>")));
        NodeInfo a = child(doc, 0);
        NodeInfo b = child(a, 0);
        NodeInfo c = child(a, 1);
        NodeInfo e = child(config.buildDocument(new StreamSource(new StringReader("<e>x</e>"))), 0);

        Set affected = new HashSet();
        new RenameAction(b, config.getNamePool().allocate("", "", "d")).apply(null, affected);
        new DeleteAction(c).apply(null, affected);
        // With d the only child left, e ends up after it.
        new InsertAction(new NodeInfo[]{e}, (MutableNodeInfo) a, 117, true).apply(null, affected);
        // a second delete of the same node does nothing
        new DeleteAction(c).apply(null, affected);

        assertTrue(affected.contains(doc));
        String out = QueryResult.serialize(a).replaceAll(">\\s+<", "><");
        // The declaration is not stripped here, so only the end of the output is compared.
        assertTrue(out, out.endsWith("<a><d/><e>x</e></a>"));
        assertEquals(Type.ELEMENT, child(a, 1).getNodeKind());
    }

    @Test
    public void insertPhasesAndUnknownPosition() throws Exception {
        config.setTreeModel(Builder.LINKED_TREE);
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader("<a><b/></a>")));
        MutableNodeInfo b = (MutableNodeInfo) child(child(doc, 0), 0);
        NodeInfo[] none = new NodeInfo[0];
        // The phase depends on the position alone: 120 gives phase 1 and 118 gives phase 2. An
        // empty node array is enough here.
        assertEquals(1, new InsertAction(none, b, 120, true).getApplyPhase());
        assertEquals(2, new InsertAction(none, b, 118, true).getApplyPhase());
        try {
            // Position 121 is accepted by the constructor and rejected only on apply.
            new InsertAction(none, b, 121, true).apply(null, new HashSet());
            throw new AssertionError("unknown position accepted");
        } catch (UnsupportedOperationException expected) {
            // the action names positions 116 to 120 only
        }
    }
}
