/*
 * Holds one field of an identity constraint: its XPath text, the compiled Selection and the
 * namespace resolver. IdentityConstraint.typeCheck checks each field's selection against the
 * selector's item type, and serialize writes the XPath with its namespace context.
 */
package com.welromex.schema;

import com.welromex.stream.Selection;

import net.sf.saxon.om.NamespaceResolver;

/**
* field element declaration within an identity constraint
*/

public class IdentityField extends SchemaStructure {

	private String xpath;
	/**
	 * Not set by the constructor, so it stays null until setSelection is called; typeCheck in
	 * IdentityConstraint dereferences it.
	 */
	private Selection selection;
	private NamespaceResolver namespaceContext;


	public IdentityField(String xpath) {
		setXPath(xpath);
	}

	public String getXPath() {
		return xpath;
	}

	public Selection getSelection() {
		return selection;
	}

	public void setXPath(String xpath) {
		this.xpath = xpath;
	}

	public void setSelection(Selection selection) {
		this.selection = selection;
	}	

	public void setNamespaceContext(NamespaceResolver resolver) {
		this.namespaceContext = resolver;
	}

	public NamespaceResolver getNamespaceContext() {
		return namespaceContext;
	}

}
