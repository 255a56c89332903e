/*
 * Holds a single enumeration value in string form, along with the namespace bindings needed to
 * read it. checkFacetRestriction confirms that the string is a valid value of the base type. For a
 * user-defined atomic base it parses the string through getTypedValue. For any other base it uses
 * the base type's validateContent. testAtomicValue does not restrict values at all.
 */
package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

public class EnumerationFacet extends Facet {

    private String value;           // the string-form of the allowed value
    /**
     * Prefix bindings used when the value is namespace-sensitive, such as a QName. It stays null
     * until setNamespaceContext is called.
     */
    NamespaceResolver namespaceContext = null;

    public String getName() {
        return "enumeration";
    }

    public String getValue() {
        return value;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Parses the stored string as the given type, using the namespace context and the
     * configuration's name checker. The resulting items are collected into one Value, and any
     * parse failure is rethrown as a SchemaException.
     */
    public Value getTypedValue(SimpleType type, Configuration config) throws SchemaException, UnresolvedReferenceException {
        try {
            NameChecker checker = config.getNameChecker();
            SequenceIterator iter = type.getTypedValue(getValue(), namespaceContext, checker);
            return Value.asValue(SequenceExtent.makeSequenceExtent(iter));
        } catch (XPathException e) {
            throw new SchemaException(e);
        }

    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
    throws SchemaException, UnresolvedReferenceException {
        // The typed result is discarded, because the call is made only so that it throws when the
        // value is outside the base type's value space.
        if (base instanceof UserAtomicType) {
            // The value must be in the value space of the base type
            getTypedValue((UserAtomicType)base, type.getConfiguration());
        } else {
            // A namespace-sensitive base cannot be checked without prefix bindings, so the check
            // fails here with a specific message.
            if (namespaceContext == null && base.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }
            // A null result means the string is valid, while a failure object supplies the detail
            // appended to the error.
            ValidationFailure err = base.validateContent(getValue(),
                        namespaceContext, type.getConfiguration().getNameChecker());
            if (err != null) {
                throw new SchemaException("Enumeration value " + Err.wrap(value) +
                                    " is not permitted by the base type " + base.getDescription() +
                                    ": " + err.getMessage());
            }
        }
    }

    public void setNamespaceContext(NamespaceResolver map) {
        namespaceContext = map;
    }

    public boolean testAtomicValue(AtomicValue value) {
        // This facet holds only the string form of the value, so it accepts every value
        return true;
    }

}
