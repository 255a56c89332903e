package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Represents the xs:assert facet
 */

public class AssertionFacet extends Facet {

    /**
     * Not assigned anywhere in this class.
     */
    Configuration config;
    Assertion assertion;

    public AssertionFacet(Assertion assertion) {
        this.assertion = assertion;
    }

    public String getName() {
        return "assert";
    }

    public String getValue() {
        return assertion.getConditionText();
    }

    public void checkFacetRestriction(UserSimpleType derivedType, SimpleType baseType)
            throws SchemaException {
        // no constraints on a facet restricting an assertion facet in the base type
    }

    /**
    * Test whether an atomic value satisfies the assertion
    */

    public boolean testAtomicValue(AtomicValue value) {
        // No context item and no controller are passed, so only the value variable gives the
        // assertion something to test, and no doc() restriction is put in place. Any non-null
        // result, including an empty list, counts as failure.
        return assertion.test(null, value, null) == null;
    }

    /**
     * Test whether a list value satisfies the assertion
     */

    public boolean testListValue(Value value) {
        return assertion.test(null, value, null) == null;
    }



    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assert");
        // The fixed attribute is written only when true; the nested assertion element carries the
        // test and its static context.
        if (isFixed()) serializer.emitAttribute("fixed", "true");
        assertion.serialize(serializer);
        serializer.endElement();
    }
}
