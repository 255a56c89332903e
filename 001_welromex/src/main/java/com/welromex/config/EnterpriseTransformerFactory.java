package com.welromex.config;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.sdoc.SchemaDocument;
import com.welromex.schema.sdoc.SchemaReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * This class extends ProfessionalTransformerFactory to use an EnterpriseConfiguration
 * and to allow schemas to be loaded
 */

public class EnterpriseTransformerFactory extends ProfessionalTransformerFactory {

    /**
     * Create a EnterpriseTransformerFactory
     */

    public EnterpriseTransformerFactory() {
        // The new configuration is bound to this factory and then installed, so schema loading
        // through addSchema has an EnterpriseConfiguration to cast to.
        super();
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        config.setProcessor(this);
        setConfiguration(config);
    }

    /**
     * Create a EnterpriseTransformerFactory with a preloaded configuration
     */

    public EnterpriseTransformerFactory(EnterpriseConfiguration config) {
        // The supplied configuration is installed as given; it is not bound to this factory with
        // setProcessor, unlike the no-argument constructor.
        super();
        setConfiguration(config);
    }

    /**
     * Load a schema document, compile it and validate the resulting schema components.
     *
     * @param schemaSource the location from which the schema document should be read
     *
     * @throws TransformerException if loading or validating the schema fails for any reason.
     *
     */

    public void addSchema(Source schemaSource) throws TransformerException {
        // This cast throws ClassCastException if setConfiguration was later given a configuration
        // that is not an EnterpriseConfiguration.
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        SchemaCompiler compiler = config.newSchemaCompiler();
        // The document must be read before validate is called, because validation works on the
        // schema components the read produced.
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, config.makePipelineConfiguration(), null);
        compiler.validate(schemadoc);
    }
}
