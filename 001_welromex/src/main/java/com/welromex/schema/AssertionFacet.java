package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Represents an xs:assert element: this is logically a facet in the simple type definition,
 * but it has very different characteristics from all the other facets, so it needs special
 * handling.
 */
public class AssertionFacet extends Facet {

    /**
     * Assertion test for a simple type, usable as a facet.
     */
    Configuration config;

    Assertion assertion;

    public AssertionFacet(Assertion a) {
        assertion = a;
    }

    public String getName() {
        return "assertion";
    }

    public String getValue() {
        return assertion.getConditionText();
    }

    public void checkFacetRestriction(UserSimpleType declaration, SimpleType base, SchemaCompiler compiler)
    throws SchemaException {
        // no action
    }

    public boolean testAtomicValue(AtomicValue value) {
        // No context item and no controller: the assertion sees the value only through $value. Any
        // non-null result, including an empty list, counts as a failure.
        return assertion.test(null, value, null) == null;
    }

    public boolean testListValue(Value value) {
        return assertion.test(null, value, null) == null;
    }


    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assert");
        // The fixed attribute is written only when true.
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        // The assertion writes its own element nested inside the assert element.
        assertion.serialize(serializer);
        serializer.endElement();
    }
}
