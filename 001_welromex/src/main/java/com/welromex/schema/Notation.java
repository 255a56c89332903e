package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Represents an xs:notation declaration.
* */
public class Notation extends SchemaStructure
	implements UserSchemaComponent, SerializableSchemaComponent {

	/**
	 * The name code keeps the prefix bits, so any comparison by name has to use getFingerprint,
	 * not the raw code.
	 */
	private int nameCode; // this includes the namespace prefix
	private String notationSystemId;
	private String notationPublicId;

    /**
     * Build a notation
     * @param config the Configuration
     * @param locator Location in instance document or stylesheet
     */
    public Notation(EnterpriseConfiguration config, SourceLocator locator) {
        this.setConfiguration(config);
        this.setLocator(locator);
    }
    /**
     * Set the name code of the notation
     * */
    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }
    /**
     * get fingerprint of notation name
     * */
    public int getFingerprint() {
        // keep only the fingerprint bits of the name code
        return nameCode & NamePool.FP_MASK;
    }
    /**
     * Set the notation system id
     * */
    public void setNotationSystemId(String systemId) {
        notationSystemId = systemId;
    }
    /**
     * set the notation public id.
     * */
    public void setNotationPublicId(String publicId) {
        notationPublicId = publicId;
    }
    /**
     * Get the notation system id, if any
     * */
    public String getNotationSystemId() {
        return notationSystemId;
    }
    /**
     * Get the notation public id, if any
     * */
    public String getNotationPublicId() {
        return notationPublicId;
    }
	/**
	 * Get the local name of the notation
	 */
    public String getName() {
        // Both the name and the namespace are taken from the name pool through the full name code,
        // so the configuration has to be set before these calls.
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

	/**
    Validate the notation name.
	*/
    public boolean validate(SchemaCompiler compiler) {
    	return true;
    }
    /**
     * Dummy Notation Fixup
     * @param compiler the schema compiler
     * @throws SchemaException if the Notation is illegal
     * @return true if the Notation is valid
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // There is nothing to resolve for a notation, so fixup always succeeds and records status
        // 3.
        setFixupStatus(3);
        return true;
    }

    /**
     * Dummy elaboration. Nothing to do.
     *
     */
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Serialize a Notation
     * @param serializer the serializer to use for this task
     * @throws XPathException if a failure occurs
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Passing true to getId here marks this as the place where the component is defined,
        // unlike the false passed when a group is referenced.
        String id = serializer.getId(this, true);

        serializer.startElement("notation");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // An absent or empty target namespace leaves the attribute out, and the public and system
        // ids are written only when they are set.
        if (getTargetNamespace()!=null && getTargetNamespace().length()>0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (notationPublicId!=null) {
            serializer.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId!=null) {
            serializer.emitAttribute("systemId", notationSystemId);
        }
        serializer.endElement();
    }


}
