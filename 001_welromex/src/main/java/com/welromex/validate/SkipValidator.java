package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A SkipValidator is an implementation of the "skip" content validator. Its function
 * is to annotate all descendant elements as xs:untyped and attributes as xs:untypedAtomic.
 */

public class SkipValidator extends ContentValidator {

    boolean stripIdProperty = false;
    TypeHierarchy typeHierarchy;

    /**
     * Set the pipeline configuration, deciding whether ID properties are to be stripped
     * @param pipe the pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Under XQuery the ID and IDREF flags are never set on skipped content.
        stripIdProperty = pipe.getHostLanguage() == Configuration.XQUERY;
        typeHierarchy = pipe.getConfiguration().getTypeHierarchy();
    }

    @Override
    public SchemaType getSchemaType() {
        return null;
    }

    @Override
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // 0x2000: validation status known; 0x800: is ID; 0x1000: is IDREF
        if (!stripIdProperty && typeCode != StandardNames.XS_UNTYPED && (properties & 0x2000) == 0) {
            if (typeHierarchy.isIdCode(typeCode)) {
                properties = properties | 0x800;
            } else if (typeHierarchy.isIdrefsCode(typeCode)) {
                properties = properties | 0x1000;
            }
            properties |= 0x2000;
        }
        // Whatever type came in, the element is passed on as xs:untyped; only the property bits
        // keep the ID or IDREF meaning.
        super.startElement(nameCode, StandardNames.XS_UNTYPED, locationId, properties);
    }

     /**
     * Return the ContentValidator that will be used for validating children
     * of this element: the same validator is used for all descendant content
     */

    @Override
    protected ContentValidator getChildValidator() {
        // Returning this validator makes skip processing apply to the whole subtree, not just the
        // immediate element.
        return this;
    }

    @Override
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        int newTypeCode = StandardNames.XS_UNTYPED_ATOMIC;
        // DTD-derived attribute types are kept; all other attribute types become xs:untypedAtomic.
        if ((typeCode & NodeInfo.IS_DTD_TYPE) != 0) {
            // preserve DTD attribute type information
            newTypeCode = typeCode;
        }
        if (!stripIdProperty && typeCode != StandardNames.XS_UNTYPED_ATOMIC && (properties & 0x2000) == 0) {
            if (typeHierarchy.isIdCode(typeCode)) {
                properties = properties | 0x800;
            } else if (typeHierarchy.isIdrefsCode(typeCode)) {
                properties = properties | 0x1000;
            }
            properties |= 0x2000;
        }
        nextReceiver.attribute(nameCode, newTypeCode, value, locationId, properties);
    }
}
