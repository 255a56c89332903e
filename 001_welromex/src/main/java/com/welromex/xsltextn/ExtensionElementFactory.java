package com.welromex.xsltextn;

/**
 * An <CODE>ExtensionElementFactory</CODE> is essentially a subclass
 * factory for creating subclasses of StyleElement. A user-defined
 * ExtensionElementFactory can be registered to handle elements in a particular
 * namespace, typically a namespace holding user-defined (non-standard) extension
 * instructions.
 * <P>An ExtensionElementFactory needs to be registered with the
 * {@link com.welromex.config.ProfessionalConfiguration}.</P>
 *
 */
public interface ExtensionElementFactory {

	/**
	 * Returns the StyleElement subclass for a local name in this factory's namespace, or null when
	 * the name is not an extension element.
	 */
	public Class getExtensionClass(String localname);

}
