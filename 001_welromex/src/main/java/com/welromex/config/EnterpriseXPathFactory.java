package com.welromex.config;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.sdoc.SchemaDocument;
import com.welromex.schema.sdoc.SchemaReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * An XPathFactory whose configuration is an EnterpriseConfiguration, so schemas can be loaded and
 * used in XPath expressions.
 */
public class EnterpriseXPathFactory extends XPathFactoryImpl {

    /**
     * Create an EnterpriseXPathFactory
     */

    public EnterpriseXPathFactory() {
        super();
        Configuration config = new EnterpriseConfiguration();
        // The schema validation mode is set before the configuration is installed, so every XPath
        // object made from this factory sees it.
        config.setSchemaValidationMode(Validation.LAX);
        config.setProcessor(this);
        setConfiguration(config);
    }

    /**
            * Create an EnterpriseXPathFactory with a preloaded configuration
     */

    public EnterpriseXPathFactory(EnterpriseConfiguration config) {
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
        // The cast fails with ClassCastException if a configuration of another type was installed
        // later.
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        SchemaCompiler compiler = config.newSchemaCompiler();
        // Reading and compiling happen first; validate then checks the compiled components as a
        // whole.
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, config.makePipelineConfiguration(), null);
        compiler.validate(schemadoc);
    }


}
