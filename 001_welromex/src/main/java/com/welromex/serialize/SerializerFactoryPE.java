package com.welromex.serialize;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ptree.PTreeEmitter;

import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.serialize.CharacterMapIndex;
import net.sf.saxon.trans.XPathException;

/**
 * The serializer factory of the Professional configuration. Besides the standard output methods
 * it handles the "ptree" method in the http://saxon.sf.net/ namespace, which writes the result as
 * a persistent tree, when that feature is licensed.
 */

public class SerializerFactoryPE extends SerializerFactory {

    private ProfessionalConfiguration config;

    /**
     * The Professional configuration is kept so that the licence can be checked.
     */
    public SerializerFactoryPE(ProfessionalConfiguration config) {
        super(config);
        this.config = config;
    }

    /**
     * Get a receiver that serializes to the given result. The "ptree" method in the
     * http://saxon.sf.net/ namespace is handled here; other methods are handled by the superclass.
     */

    public Receiver getReceiver(Result result, PipelineConfiguration pipe, Properties props, CharacterMapIndex charMapIndex) throws XPathException {
        // The method name is checked before the licence, so other output methods never trigger a
        // licence load here.
        if (result instanceof StreamResult && props != null &&
                "{http://saxon.sf.net/}ptree".equals(props.getProperty(OutputKeys.METHOD)) &&
                config.isLicensedFeature(1)) {
            // The emitter is used only for a StreamResult with the ptree method and the licence.
            // Any other result, null properties or a missing licence falls through to the
            // superclass.
            PTreeEmitter emitter = new PTreeEmitter();
            emitter.setPipelineConfiguration(pipe);
            emitter.setOutputProperties(props);
            emitter.setStreamResult((StreamResult)result);
            // The emitter is returned directly, and charMapIndex is not passed to it.
            return emitter;
        }
        return super.getReceiver(result, pipe, props, charMapIndex);
    }
}
