package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * IdentityConstraint (superclass of Unique/Key/KeyRef)
 * 
 * Content: (annotation?, selector, field+)
 */
public abstract class IdentityConstraint extends SchemaStructure
		implements UserSchemaComponent, SerializableSchemaComponent {
	/**
	 * Stays null until setSelector is called; validate reports an error if it is still null, and
	 * typeCheck and serialize dereference it without a check.
	 */
	private IdentitySelector selector = null;
	/**
	 * Field order is preserved, and serialize emits fields in the order they were added.
	 */
	private List<IdentityField> fields;
	private int nameCode;

    /**
     * Protected constructor to prevent this class itself from being used directly
     */

    protected IdentityConstraint() {
		fields = new ArrayList<IdentityField>(3);
	}

	public void addField(IdentityField field) {
		// A null field is silently dropped, so a constraint given only null fields fails the
		// at-least-one-field rule in validate.
		if (field != null) {
			fields.add(field);
		}
	}

	public Iterator<IdentityField> iterateFields() {
		return fields.iterator();
	}

	public List<IdentityField> getFields() {
		// Returns the live list, so changes made by callers affect this constraint directly.
		return fields;
	}

	public String getName() {
		return getConfiguration().getNamePool().getLocalName(nameCode);
	}
	
	public String getTargetNamespace() {
		return getConfiguration().getNamePool().getURI(nameCode);
	}

	public IdentitySelector getSelector() {
		return selector;
	}

	public void setSelector(IdentitySelector selector) throws SchemaException {
		this.selector = selector;
	}

	public void setNameCode(int nc) {
		nameCode = nc;
	}

	public int getFingerprint() {
		// The low 20 bits of the name code identify the name independently of any prefix carried
		// in the higher bits.
		return nameCode & 0xfffff;
	}

	/**
	 * Perform fixup for a schema component. An identity constraint has no
	 * references to resolve here, so this only marks fixup as complete.
	 * 
	 * @param compiler
	 *            The schema builder.
	 * @throws SchemaException
	 */

	@Override
	public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // 3: fixup complete
        setFixupStatus(3);
		// Always succeeds, because no references are resolved at this stage.
		return true;
	}

	/**
	 * Perform validation for the object as prescribed in the schema specification
	 *
	 * @param compiler
	 *            The schema builder
	 * @return true if the component has not been detected as invalid.
     * @throws SchemaException
	 */

	public boolean validate(SchemaCompiler compiler) throws SchemaException {
		// Only the first problem found is reported, in this order: name, then selector, then
		// fields.
		String err = null;
		if (!compiler.getConfiguration().getNameChecker().isValidNCName(getName())) {
			err = "The name of an IdentityConstraint must be an NCName.";
		}
		else if (selector == null) {
			err = "Selector for IdentityConstraint cannot be null.";
		}		
		else if (fields.size() < 1) {
			err = "There must be at least one field in an identity constraint.";
		}
		if (err != null) {
			compiler.error(err, this);
			return false;
		}
		return true;
	}

	/**
	 * Perform static type checking on the components of the schema object that
	 * contain XPath expressions or XSLT patterns.
	 *
	 * @param compiler
	 *            The compiler
	 * @param contextType
	 *            The type to apply for the owning element declaration
	 */

	public void typeCheck(SchemaCompiler compiler, SchemaType contextType) {
		EnterpriseConfiguration config = compiler.getConfiguration();
		// Warnings raised while compiling the expressions are sent through the schema compiler,
		// attributed to this constraint.
		IndependentContext env = new IndependentContext(config) {
			@Override
			public void issueWarning(String s, SourceLocator locator) {
				compiler.warning(s, IdentityConstraint.this);
			}
		};
		ExpressionVisitor visitor = ExpressionVisitor.make(env);
		visitor.setExecutable(env.getExecutable());

		// Type-check the selector XPath expression
		ItemType contextItemType = new ContentTypeTest(Type.ELEMENT, contextType, config);
		TypeHierarchy th = config.getTypeHierarchy();
		// The selector must be type-checked before its item type is read, because that item type
		// is the context type for every field.
		selector.getSelection().typeCheck(visitor, contextItemType);
		ItemType selectorType = selector.getSelection().getItemType(th);
		for (int i = 0; i < fields.size(); i++) {
			IdentityField field = fields.get(i);
			field.getSelection().typeCheck(visitor, selectorType);
		}
	}

	/**
	 * Perform elaboration of a schema component. This done after fixup and
	 * validation, it is used only if there is some reason to create new objects
	 * representing the result of the elaboration. In other cases, fixup()
	 * should perform all the work.
	 * 
	 * @param compiler
	 *            the schema-building context
	 * @throws SchemaException
	 */

	@Override
	public void elaborate(SchemaCompiler compiler) throws SchemaException {
	}

	/**
	 * Serialize this component to an XML document
	 */

	public void serialize(SchemaModelSerializer serializer) throws XPathException {
		serializer.setIsSerialized(this);
		// kind stays null for any subclass other than Key, Unique or KeyRef.
		String kind = null;
		if (this instanceof Key) {
			kind = "key";
		} else if (this instanceof Unique) {
			kind = "unique";
		} else if (this instanceof KeyRef) {
			kind = "keyref";
		}
		serializer.startElement(kind);
		serializer.emitAttribute("id", serializer.getId(this, false));
		serializer.emitAttribute("name", getName());
		// The namespace attribute is emitted only when the name pool returns a non-null URI.
		if (getTargetNamespace() != null) {
			serializer.emitAttribute("targetNamespace", getTargetNamespace());
		}
		if (this instanceof KeyRef) {
			// A keyref refers to its target key by serializer id, so the target must be a
			// component the serializer can assign an id to.
			IdentityConstraint target = (IdentityConstraint)((KeyRef)this).getTarget();
			serializer.emitAttribute("key", serializer.getId(target, false));
		}
		serializer.startElement("selector");
		serializer.emitNamespaceContext(selector.getNamespaceContext());
		serializer.emitAttribute("xpath", selector.getXPath());
		serializer.endElement();
		for (int i = 0; i < fields.size(); i++) {
			IdentityField f = fields.get(i);
			serializer.startElement("field");
			serializer.emitNamespaceContext(f.getNamespaceContext());
			serializer.emitAttribute("xpath", f.getXPath());
			serializer.endElement();
		}
		serializer.endElement();
	}
}
