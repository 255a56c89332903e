package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ConversionRules;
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

/**
 * A class to represent the enumeration facet of a simple type definition
 */

public class EnumerationFacet extends Facet {

    /**
     * The string value of a single xsd:enumeration facet, as written in the schema document
     */

    private String value;
    /**
     * Stays null for facets that are not namespace-sensitive; checkFacetRestriction rejects a null
     * context only when the base type is namespace-sensitive.
     */
    NamespaceResolver namespaceContext = null; // used only for QName and NOTATION enumerations

    /**
     * get the local name of this facet, as it appears in a schema document
     */

    @Override
    public String getName() {
        return "enumeration";
    }

    /**
     * Get the string value of the facet, as originally written
     */

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Get the namespace context, for facets on QNames and NOTATIONs.
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the string value of the facet as written in a schema document
     */

    public void setValue(String value) {
        this.value = value;
    }


    public Value getTypedValue(SimpleType type, Configuration config)
            throws SchemaException, UnresolvedReferenceException {

        try {
            ConversionRules rules = config.getConversionRules();
            // The string is converted according to the supplied type, so the same lexical value
            // can yield different typed values, or a list of several items, for different types.
            SequenceIterator iter = type.getTypedValue(getValue(), namespaceContext, rules);
            return Value.asValue(SequenceExtent.makeSequenceExtent(iter));
        } catch (XPathException e) {
            throw new SchemaException(e);
        }

    }

    /**
     * Check the validity of the facet
     * @param type the type to which this facet belongs
     * @param base the base type that this facet refines
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if the facet is definitely invalid
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // for a user-defined atomic base type, converting the value to its typed value
        // (and discarding the result) is enough to report any error

        if (base instanceof UserAtomicType) {
            getTypedValue(base, type.getConfiguration());
        } else {

            // QName and NOTATION values cannot be parsed without prefix bindings, so a missing
            // context is reported before validation is attempted.
            if (namespaceContext == null && base.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }

            // NOTATION values are checked against the schema being compiled

            ConversionRules rules = type.getConfiguration().getConversionRules();
            // The notation set must be installed on the rules before validateContent, or NOTATION
            // values could not be checked against the notations of the schema being compiled.
            // The configuration's own notation set is put back afterwards.
            rules.setNotationSet(compiler.getPreparedSchema());
            ValidationFailure err;
            try {
                err = base.validateContent(getValue(), namespaceContext, rules);
            } finally {
                rules.setNotationSet(type.getConfiguration());
            }
            if (err != null) {
                throw new SchemaException("Enumeration value " + Err.wrap(value) +
                        " is not permitted by the base type " + base.getDescription() + ": " + err.getMessage());
            }
        }
    }

    /**
     * Set the namespace context. This is a map from prefixes to URIs, used when resolving
     * QName values of the enumeration (needed for facets of type xs:QName and xs:NOTATION)
     */

    public void setNamespaceContext(NamespaceResolver map) {
        namespaceContext = map;
    }

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // This facet accepts every value; checking values against enumerations is done by
        // EnumerationFacetSet.
        return true;
    }



}
