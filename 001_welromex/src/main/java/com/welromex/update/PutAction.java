/*
 * Queues the writing of a node to a URI: when applied, it serializes the node as XML to a
 * StreamResult built from outputUri. It reports phase 6, which the pending update list runs last,
 * after the attribute pass. It adds no root to the affected set, so a write alone triggers no
 * index reset or revalidation.
 */
package com.welromex.update;

import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

public class PutAction extends PendingUpdateAction
{
    private NodeInfo node;
    private String outputUri;

    public static final int PHASE = 6;

    public PutAction(NodeInfo node, String outputUri) {
        this.node = node;
        this.outputUri = outputUri;
    }

    @Override
    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // Serialize the node as XML to the output URI
        Result result = new StreamResult(outputUri);
        // The configuration's defaults act only as fallbacks here, so overriding method applies to
        // this write alone.
        Properties props = new Properties(context.getConfiguration().getDefaultSerializationProperties());
        props.setProperty("method", "xml");
        QueryResult.serialize(node, result, props);
    }

    @Override
    public NodeInfo getTargetNode() {
        return node;
    }

    @Override
    public int getApplyPhase() {
        return PHASE;
    }


}
