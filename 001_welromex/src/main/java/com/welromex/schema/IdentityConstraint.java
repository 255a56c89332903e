package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Cardinality;

/**
 * This abstract class represents an identity constraint
 */


public abstract class IdentityConstraint extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Stays null until setSelector is called; validate reports a null selector, but typeCheck and
     * serialize dereference it without checking, so they must only run after validation succeeds.
     */
    private IdentitySelector selector = null;
    private List<IdentityField> fields = null;
    /**
     * Encoded name from the configuration's NamePool; the low 20 bits are the fingerprint, and the
     * local name and URI are looked up from the full code.
     */
    private int nameCode;

    /**
     * Constructor
     */

    protected IdentityConstraint() {
        // Never null after construction, so validate can test size() and the loops can run without
        // a null guard.
        fields = new ArrayList<IdentityField>(3);
    }

    /**
     * add a field to an identity constraint definition
     *
     * @param field the new IdentityField
     */

    public void addField(IdentityField field) {
        // Null fields are silently dropped, so the field count reflects only real fields;
        // duplicates are kept, in order.
        if (field != null) {
            fields.add(field);
        }
    }

    /**
     * Get an iterator over the IdentityFields
     *
     * @return the iterator over the IdentityFields
     */

    public Iterator<IdentityField> iterateFields() {
        return fields.iterator();
    }

    /**
     * Get the list of IdentityFields
     *
     * @return the list of IdentityFields
     */

    public List<IdentityField> getFields() {
        // Returns the live list, not a copy; changes made by callers affect validation, type
        // checking and serialization.
        return fields;
    }

    /**
     * Get the local name of the identity constraint
     *
     * @return the local name
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the namespace URI of the identity constraint's name
     *
     * @return the namespace URI
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the IdentitySelector of this identity constraint.
     *
     * @return the IdentitySelector
     */

    public IdentitySelector getSelector() {
        return selector;
    }

    /**
     * Set the IdentitySelector on an identity constraint definition
     *
     * @param sel the selector expression
     */

    public void setSelector(IdentitySelector sel) throws SchemaException {
        selector = sel;
    }

    /**
     * Set the name code
     *
     * @param nc the name code
     */

    public void setNameCode(int nc) {
        nameCode = nc;
    }

    /**
     * Get the fingerprint of the identity constraint
     *
     * @return the fingerprint
     */

    public int getFingerprint() {
        // Masks off the high bits and keeps the low 20 bits. For example, 0x00312345 gives
        // 0x12345.
        return nameCode & NamePool.FP_MASK;
    }

    /*
     * Mark this identity constraint as fixed up; there are no references to resolve.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status 3 is set directly, because an identity constraint holds no references that need
        // resolving.
        setFixupStatus(3);
        return true;
    }

    /*
     * Perform validity checks on an identity constraint definition. This is called after fixup.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Only the first failing rule is reported: the name is checked first, then the selector,
        // then the field count.
        String err = null;
        if (!compiler.getConfiguration().getNameChecker().isValidNCName(getName())) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err = "There must be at least one field in an identity constraint.";
        }
        if (err != null) {
            compiler.error(err, this);
            return false;
        }
        return true;
    }

    /**
     * Elaborate this component: a no-op for identity constraints
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // no action
    }

    /**
     * Type-check the expressions making up the selector and field xpaths
     * This is done during compilation, to detect (for example) a field that may select
     * several nodes, or a node whose type is not simple
     * @param contextType the complex type in whose context the identity constraint occurs
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    public void typeCheck(final SchemaCompiler compiler, SchemaType contextType) throws XPathException {
        EnterpriseConfiguration config = compiler.getConfiguration();
        // Anonymous static context, so warnings raised during analysis are attributed to this
        // constraint rather than to an unknown location.
        DedicatedStaticContext env = new DedicatedStaticContext(config) {
            public void issueWarning(String s, SourceLocator locator) {
                compiler.warning(s, IdentityConstraint.this);
            }
        };
        ExpressionVisitor visitor = ExpressionVisitor.make(env, env.getExecutable());
        // The selector is analysed against elements whose content type is the type that declares
        // the constraint.
        ItemType contextItemType = new ContentTypeTest(Type.ELEMENT, contextType, config);
        // The selector must be analysed before its node test is read, because each field is then
        // analysed against that node test.
        selector.getSelection().analyze(visitor, contextItemType);

        // This checking has to be done at compile time, in case the expressions are never evaluated
        // at run-time.

        ItemType selectorType = selector.getSelection().getNodeTest();
        for (int i = 0; i < fields.size(); i++) {
            IdentityField field = fields.get(i);
            field.getSelection().analyze(visitor, selectorType);
            // Cardinality comes from the field's equivalent expression, not from its pattern, and
            // is computed against the selector's item type.
            int card = field.getCardinality(visitor, selectorType);
            // These are warnings rather than errors, because the problem only makes an instance
            // invalid if the case actually occurs.
            if (Cardinality.allowsMany(card)) {
                compiler.warning("The field expression may select multiple nodes, which would make the instance document invalid",
                    field);
            } else if (this instanceof Key && Cardinality.allowsZero(card)) {
                compiler.warning("The field expression may select no nodes, which would make the instance document invalid",
                    field);
            } else {
                // The content type is checked only when the cardinality checks pass, so each field
                // gets at most one warning.
                NodeTest fieldType = field.getSelection().getNodeTest();
                SchemaType contentType = fieldType.getContentType();
                // AnyType is let through because it says nothing about the content, so no warning
                // can be justified.
                if (contentType != AnyType.getInstance() && !contentType.isSimpleType() &&
                        !(contentType.isComplexType() && ((ComplexType)contentType).isSimpleContent())) {
                    compiler.warning("The node selected by the field expression must have a simple type, or a complex type with simple content", field);
                }
            }
        }
    }


    /**
     * Serialize the schema component
     *
     * @param serializer The SchemaModelSerializer that does the serialization
     * @throws net.sf.saxon.trans.XPathException
     *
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
        // Records this component as serialized before emitting, so that references back to it can
        // resolve to the same id.
        serializer.emitAttribute("id", serializer.getId(this, false));
        serializer.emitAttribute("name", getName());

        if (getTargetNamespace() != null) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }

        if (this instanceof KeyRef) {
            // For a keyref, the key attribute holds the serializer id of the referenced
            // constraint, not its name.
            IdentityConstraint target = (IdentityConstraint)((KeyRef)this).getTarget();
            serializer.emitAttribute("key", serializer.getId(target, false));
        }

        // The selector element is written before the fields, and the fields are written in list
        // order, so a reload rebuilds them in the same sequence.
        serializer.startElement("selector");

        //namespace
        serializer.emitNamespaceContext(selector.getNamespaceContext());

        //xpath
        serializer.emitAttribute("xpath", selector.getXPath());

        //xpathDefaultNs
        serializer.emitAttribute("defaultNamespace", selector.getXPathDefaultNamespace());
        serializer.endElement();

        for (int i = 0; i < fields.size(); i++) {
            IdentityField f = fields.get(i);
            serializer.startElement("field");

            serializer.emitNamespaceContext(f.getNamespaceContext());
            serializer.emitAttribute("xpath", f.getXPath());
            serializer.emitAttribute("defaultNamespace", f.getXPathDefaultNamespace());
            serializer.endElement();
        }

        serializer.endElement();
    }
}
