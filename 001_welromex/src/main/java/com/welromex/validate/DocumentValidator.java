package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * A DocumentValidator is the first stage of the pipeline that validates a document. It checks
 * the rule that applies to the document node itself: a document node being validated must have
 * exactly one element child and no text node children. Everything else is passed on unchanged
 * to the next stage, which validates the elements.
 */

public class DocumentValidator extends ValidatingFilter {

    /**
     * True between startDocument and endDocument. Events that arrive without a startDocument
     * (an element on its own) are passed through without any document-level check.
     */
    private boolean inDocument = false;
    /**
     * The number of elements currently open; 0 means the events are children of the document node.
     */
    private int level = 0;
    /**
     * Counts the element children of the document node; a second child is reported at once, so the
     * third and later ones add no further errors.
     */
    private int elementChildren = 0;

    /**
     * Set the pipeline configuration, choosing the error code of the host language
     * @param pipe the pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        // The superclass receives the configuration first; for a host language other than XSLT or
        // XQuery the default error code stays.
        super.setPipelineConfiguration(pipe);
        int hostLanguage = pipe.getHostLanguage();
        if (hostLanguage == Configuration.XSLT) {
            setErrorCode("XTTE1550");
        } else if (hostLanguage == Configuration.XQUERY) {
            setErrorCode("XQDY0061");
        }
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        inDocument = true;
        level = 0;
        // All counters are reset here, so one filter can validate several documents in turn.
        elementChildren = 0;
        nextReceiver.startDocument(properties);
    }

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // A second element child of the document node is reported at its own start tag.
        if (inDocument && level == 0 && ++elementChildren == 2) {
            reportValidationError(new ValidationException(
                    "A document node being validated must have exactly one element child, not more"),
                    false, locationId, 1);
        }
        level++;
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // Each end tag matches a start tag, so the level is back to 0 when the events return to
        // the document node.
        level--;
        nextReceiver.endElement();
    }

    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // A zero-length text event is ignored, but whitespace-only text at document level is still
        // reported.
        if (inDocument && level == 0 && chars.length() > 0) {
            reportValidationError(new ValidationException(
                    "A document node being validated must have no text node children"),
                    false, locationId, 1);
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    @Override
    public void endDocument() throws XPathException {
        // The check applies only to a document that was opened here; standalone element events
        // never reach it.
        if (inDocument && elementChildren == 0) {
            reportValidationError(new ValidationException(
                    "A document node being validated must have an element child"),
                    false, 0, 1);
        }
        inDocument = false;
        nextReceiver.endDocument();
        // In continue mode the errors above were only recorded; they fail the validation here.
        reportIfInvalid();
    }
}
