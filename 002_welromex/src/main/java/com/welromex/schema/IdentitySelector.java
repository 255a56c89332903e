/*
 * Holds the selector of an identity constraint: its XPath text, the compiled Selection and the
 * namespace resolver. IdentityConstraint.typeCheck type-checks the selection against the owning
 * element's type and uses its item type as the context for every field.
 */
package com.welromex.schema;

import com.welromex.stream.Selection;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.SchemaException;

/**
* The selector element declaration within an identity constraint
*/

public class IdentitySelector extends SchemaStructure {

	private String xpath;
	/**
	 * Null until setSelection is called, so the selection must be attached before
	 * IdentityConstraint.typeCheck runs.
	 */
	private Selection selection;
	private NamespaceResolver namespaceContext;


	public IdentitySelector(String xpath) throws SchemaException {
		setXPath(xpath);
	}

	public String getXPath() {
		return xpath;
	}

	public Selection getSelection() {
		return selection;
	}

	public void setXPath(String xpath) throws SchemaException {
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
