/*
 * Builds the schema for the XML namespace in code and returns it as a PreparedSchema. It creates
 * one SingleNamespaceSchema, adds a named zero-length string type to it, and then adds four global
 * attribute declarations, each given a fixed name code. The xmlLang attribute takes a union of a
 * built-in type and that zero-length string type. The xmlSpace attribute takes a type restricted
 * to two enumeration values. The xmlBase and xmlId attributes take the built-in anyURI and ID
 * types.
 */
package com.welromex.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.LengthFacet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;

/**
 * This class constructs a pseudo-schema for the XML namespace, as no external document is available.
 */

public class XMLNamespaceSchema {

    /**
     * Build the schema for the XML namespace.
     *
     * @param config the Saxon configuration
     * @return the schema document as a prepared schema
     */

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/XML/1998/namespace");
        // Member references are added in order: first the built-in type with fingerprint 555, then
        // the zero-length string type once it has been built.
        List members = new ArrayList<>(2);
        members.add(new TypeReference(555, config, null));

        // Define the zero length string type, a restriction of a built-in type with length 0.
        // Not a standard XSD type, just used internally
        UserAtomicType zeroLengthString = new UserAtomicType(config);
        zeroLengthString.setBaseTypeReference(new TypeReference(513, config, null));
        // The name must be allocated before the second member reference is built, because that
        // reference is made from this type's fingerprint.
        zeroLengthString.setNameCode(config.getNamePool().allocate("saxon", "http://saxon.sf.net/", "zero-length-string"));
        schema.addType(zeroLengthString);
        List facetList = new ArrayList(1);
        LengthFacet lengthFacet = new LengthFacet();
        // With length 0, the empty string is the only value this type accepts, so an empty value
        // becomes a valid member of the union.
        lengthFacet.setNumericValue(0);
        facetList.add(lengthFacet);
        zeroLengthString.setFacetList(facetList);

        members.add(new TypeReference(zeroLengthString.getFingerprint(), config, null));
        UserUnionType union = new UserUnionType(config);
        union.setMemberTypeReferences(members);
        union.setNameCode(config.getNamePool().allocate("saxon", "http://saxon.sf.net/", "union-of-language-and-zero-length-string"));

        AttributeDecl xmlLang = new AttributeDecl(schema.getConfiguration(), true);
        xmlLang.setNameCode(387);
        xmlLang.setSimpleType(union);
        schema.addAttributeDecl(xmlLang);


        // Anonymous type allowing only "default" and "preserve"
        UserAtomicType preserveSpace = new UserAtomicType(config);
        // This type is given no name and is not added with addType; it is reachable only through
        // the xmlSpace declaration.
        preserveSpace.setBaseTypeReference(new TypeReference(559, config, null));
        facetList = new ArrayList(1);
        EnumerationFacet defaultFacet = new EnumerationFacet();
        defaultFacet.setValue("default");
        EnumerationFacet preserveFacet = new EnumerationFacet();
        preserveFacet.setValue("preserve");
        facetList.add(defaultFacet);
        facetList.add(preserveFacet);
        preserveSpace.setFacetList(facetList);
        try {
            // The facets are fixed literals, so a SchemaException is not expected here. It is
            // rethrown as an unchecked AssertionError because buildSchema declares no checked
            // exception.
            preserveSpace.mergeEnumerationFacets(null);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        AttributeDecl xmlSpace = new AttributeDecl(schema.getConfiguration(), true);
        xmlSpace.setNameCode(386);
        xmlSpace.setSimpleType(preserveSpace);
        schema.addAttributeDecl(xmlSpace);

        AttributeDecl xmlBase = new AttributeDecl(schema.getConfiguration(), true);
        xmlBase.setNameCode(385);
        xmlBase.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xmlBase);

        AttributeDecl xmlId = new AttributeDecl(schema.getConfiguration(), true);
        xmlId.setNameCode(388);
        xmlId.setSimpleType(BuiltInAtomicType.ID);
        schema.addAttributeDecl(xmlId);
        return schema;
    }

}
