/*
 * Writes validation statistics as an XML document through a StAX writer that feeds a Saxon
 * Receiver. Each map entry becomes an empty component element under a schemaCoverage root, giving
 * kind, target namespace, name and use count. The writer is closed at the end of the call.
 * Stream-writing failures are rethrown as XPathException.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StreamWriterToReceiver;
import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * Class to report validation statistics
 */
public class StatisticsReporter implements ValidationStatisticsRecipient {

    private XMLStreamWriter writer;

    public StatisticsReporter(Receiver receiver) {
        writer = new StreamWriterToReceiver(receiver);
    }

    public void notifyValidationStatistics(Map<SchemaComponent, Integer> statistics) throws XPathException {
        try {
            writer.writeStartDocument();
            writer.writeStartElement("schemaCoverage");
            for (Map.Entry<SchemaComponent, Integer> entry : statistics.entrySet()) {
                SchemaComponent component = entry.getKey();
                int count = entry.getValue();
                // For a component that is neither a SchemaType nor an ElementDecl, all three
                // values stay null.
                String kind = null;
                String namespace = null;
                String localname = null;
                if (component instanceof SchemaType) {
                    // Any schema type that is not complex is labelled simpleType.
                    kind = ((SchemaType)component).isComplexType() ? "complexType" : "simpleType";
                    namespace = ((SchemaType)component).getTargetNamespace();
                    localname = ((SchemaType)component).getName();
                } else if (component instanceof ElementDecl) {
                    kind = "element";
                    namespace = ((ElementDecl)component).getTargetNamespace();
                    localname = ((ElementDecl)component).getName();
                }
                writer.writeEmptyElement("component");
                writer.writeAttribute("kind", kind);
                writer.writeAttribute("namespace", namespace);
                writer.writeAttribute("name", localname);
                // The count is written as its decimal text, so 3 becomes "3".
                writer.writeAttribute("count", count + "");
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            // Closing here ends the output, so each instance is meant for one report.
            writer.close();
        } catch (XMLStreamException e) {
            throw new XPathException("Failure to write to statistics report file", e);
        }

    }
}
