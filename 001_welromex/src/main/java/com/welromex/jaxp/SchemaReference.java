/*
 * Wraps a PreparedSchema as a JAXP Schema and builds validators from it. newValidator returns a
 * ValidatorImpl on a new pipeline configuration. newValidatorHandler builds a SAX chain: the
 * returned ValidatorHandlerImpl forwards events to a ReceivingContentHandler, which feeds the
 * configuration's strict document validator, which writes to a TypedContentHandler proxy.
 */
package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;

import java.io.Serializable;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.value.Whitespace;

import org.xml.sax.helpers.XMLFilterImpl;

/**
Deliver a PreparedSchema, suitably wrapped.
*/

public class SchemaReference extends Schema implements Serializable {
    private PreparedSchema schema;

    public SchemaReference(PreparedSchema schema) {
        this.schema = schema;
    }

    public PreparedSchema getPreparedSchema() {
        return schema;
    }

    // Javadoc inherited
    public Validator newValidator() {
        PipelineConfiguration pipe = schema.getConfiguration().makePipelineConfiguration();
        // Validation errors are recovered from rather than ending validation at the first one.
        pipe.setRecoverFromValidationErrors(true);
        return new ValidatorImpl(pipe, schema);
    }

    // Javadoc inherited
    public ValidatorHandler newValidatorHandler() {
        EnterpriseConfiguration config = schema.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // there are different sources for the methods to call, so there are two proxies
        TypedContentHandler proxy = new TypedContentHandler();
        proxy.setPipelineConfiguration(pipe);
        // A later setContentHandler on the returned handler replaces this XMLFilterImpl as the end
        // of the chain.
        proxy.setUnderlyingContentHandler(new XMLFilterImpl());
        // The validator's typed output goes to proxy, keyed to this schema's system ID.
        Receiver realValidator = config.getDocumentValidator(proxy, schema.getSystemId(),
                Validation.STRICT | Validation.VALIDATE_OUTPUT, Whitespace.NONE, null, -1);

        // The reader, validator and returned handler all share this pipe, so an error handler or
        // resolver set on the returned handler applies to the whole chain.
        pipe.setRecoverFromValidationErrors(true);
        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setReceiver(realValidator);
        rch.setPipelineConfiguration(pipe);
        ValidatorHandlerImpl val = new ValidatorHandlerImpl();
        val.setPipelineConfiguration(pipe);
        val.setReceivingContentHandler(rch);
        // Kept so setContentHandler and getTypeInfoProvider reach the end of the chain.
        val.setFinalProxy(proxy);
        return val;
    }
}
