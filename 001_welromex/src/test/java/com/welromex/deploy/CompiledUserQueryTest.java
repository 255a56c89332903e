package com.welromex.deploy;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.TestLicense;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.EvaluableItem;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.Value;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CompiledUserQueryTest {

    /**
     * What a query compiler would generate for
     * <code>declare variable $min external; &lt;r>{count(/a/b[@v > $min])}&lt;/r></code>.
     */
    private static final class CountQuery extends CompiledUserQuery {

        private ValueRepresentation min;

        public void setExternalVariable(String name, ValueRepresentation value) {
            if ("min".equals(name)) {
                min = value;
            }
        }

        public void initializeGlobals(XPathContext context) {
        }

        public void importSchemata(Configuration config) {
        }

        public void process(XPathContext c) throws XPathException {
            SimpleAtomicComparer greater = new SimpleAtomicComparer() {
                public boolean compare(AtomicValue v1, AtomicValue v2) {
                    return ((NumericValue) v1).compareTo(v2) > 0;
                }
            };
            NodeInfo a = (NodeInfo) getContextNode(c.getContextItem()).iterateAxis(Axis.CHILD).next();
            AxisIterator bs = a.iterateAxis(Axis.CHILD);
            int count = 0;
            NodeInfo b;
            while ((b = (NodeInfo) bs.next()) != null) {
                final NodeInfo v = (NodeInfo) b.iterateAxis(Axis.ATTRIBUTE).next();
                Value data = new ItemClosure(new EvaluableItem() {
                    public Item evaluateItem(XPathContext context) throws XPathException {
                        return v.atomize().itemAt(0);
                    }
                }, c, StandardNames.XS_UNTYPED_ATOMIC);
                if (generalCompare(data.iterate(), Value.asValue(min).iterate(), greater, c)) {
                    count++;
                }
            }
            SequenceReceiver out = c.getReceiver();
            out.startElement(namePool.allocate("", "", "r"), StandardNames.XS_UNTYPED, 0, 0);
            out.startContent();
            out.characters(String.valueOf(count), 0, 0);
            out.endElement();
        }
    }

    @Test
    public void generatedQueryClassRunsWithItsContextAndParameters() throws Exception {
        EnterpriseConfiguration config = TestLicense.licensed((EnterpriseConfiguration) Configuration.newConfiguration());
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(config.buildDocument(new StreamSource(new StringReader(
                "<a><b v='1'/><b v='5'/><b v='10'/></a>"))));
        dqc.setParameter("min", Int64Value.makeIntegerValue(2));

        CountQuery query = new CountQuery();
        query.setConfiguration(config);
        query.setDynamicContext(dqc);
        Properties props = new Properties();
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        query.run(new StreamResult(out), props);

        // @v is untyped, so it is compared as a number: "10" > 2 holds
        assertEquals("<r>2</r>", out.toString());
    }
}
