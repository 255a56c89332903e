package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * This class represents an attribute wildcard contained within a definition. It wraps
 * an underlying Wildcard, which may be shared with other definitions.
 */

public class AttributeWildcard extends SchemaStructure implements UserSchemaComponent {

    /**
     * This wildcard may be shared with other definitions, so any change to it affects all of them.
     */
    private Wildcard wildcard;

    /**
     * Create the (analogue) element representing an attribute Wildcard
     * @param config The configuration of the processor
     */

    public AttributeWildcard(EnterpriseConfiguration config) {
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
        setConfiguration(config);
    }

    /**
     * Create an AttributeWildcard existing for the purposes of a single definition but based on an underlying
     * Wildcard shared with other definitions.
     * @param wc the underlying wildcard object
     */

    public AttributeWildcard(Wildcard wc) {
        // The configuration is taken from the wrapped wildcard.
        this.wildcard = wc;
        setConfiguration(wc.getConfiguration());
    }


    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Validate the underlying Wildcard, and check that the intersection or union of
     * this wildcard with other wildcards is expressible
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Expressibility is checked only after the wildcard itself has validated.
        if (!wildcard.validate(compiler)) {
            return false;
        }
        if (wildcard.isInexpressible()) {
            compiler.error("The intersection or union of this wildcard with other wildcards is inexpressible", this);
            return false;
        }
        return true;
    }

    /**
     * Serialize the attribute wildcard as an attributeWildcard element in the model,
     * containing a reference to the underlying wildcard.
     *
     * @param serializer Destination for the serialized representation
     * @throws XPathException if a serialization error occurs
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Only a reference is written here. The wildcard itself is serialized separately, under
        // this id.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("attributeWildcard");
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }

    public int getValidationStatus() {
        // This always returns 0, whatever validate() returned.
        return 0;
    }

}
