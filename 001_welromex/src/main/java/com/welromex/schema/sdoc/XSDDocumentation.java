/*
 * Checks the attributes of an xs:documentation element: a source attribute must be a valid URI and
 * an xml:lang attribute must convert to the xs:language type. validate and validateSubtree are
 * empty, so the element's content is not checked.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.lib.StandardURIChecker;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;

/**
 * An xs:documentation element in the schema document
 */

public class XSDDocumentation extends SchemaElement {

    /**
     * Method to allow annotation elements to fully process all attributes
     */
    public void processAllAttributes() throws SchemaException {
        // Attributes are checked first for every element; the name test below then singles out
        // xs:appinfo, which this class also handles.
        prepareAttributes();
        if (getFingerprint() == StandardNames.XS_APPINFO) {
            AxisIterator kids = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo child = (NodeInfo) kids.next();
                if (child == null) {
                    break;
                }
            }
        }
    }

    /**
     * Process the attributes of this element
     */
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        String[] allowed = new String[]{
            "source"};
        allowAttributes(atts, allowed);

        String source = atts.getValue("", "source");
        if (source != null) {
            // A missing source is allowed; a present one must pass the standard URI checker's
            // test.
            if (!StandardURIChecker.getInstance().isValidURI(source)) {
                error("Value of source attribute must be a valid anyURI value");
            }
        }

        String lang = atts.getValue("http://www.w3.org/XML/1998/namespace", "lang");
        if (lang != null) {
            // A bad code comes back as a ValidationFailure result rather than an exception, e.g.
            // "en-GB" converts while "en_GB" fails.
            ConversionResult val = StringValue.convertStringToBuiltInType(lang, BuiltInAtomicType.LANGUAGE,
                    getConfiguration().getConversionRules());
            if (val instanceof ValidationFailure) {
                error("Value of xml:lang attribute is not a valid language code");
            }
        }
    }


    public void validateSubtree(SchemaCompiler compiler) {
    }

    public void validate(SchemaCompiler compiler) {
    }
}
