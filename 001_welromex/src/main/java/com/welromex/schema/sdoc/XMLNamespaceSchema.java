/*
 * Builds a schema for the XML namespace holding four global attribute declarations: xml:lang,
 * xml:space, xml:base and xml:id. xml:lang gets a union of xs:language and a locally defined
 * zero-length string type, xml:space gets an NCName restricted by enumeration to "default" and
 * "preserve", and xml:base and xml:id take built-in atomic types directly. Each call to
 * buildSchema creates new type and declaration objects and returns the filled schema.
 */
package com.welromex.schema.sdoc;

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

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;

/**
 * This class builds a PreparedSchema containing the definitions of the attributes in the XML namespace:
 * xml:lang, xml:space, xml:base, and xml:id.
 */
public class XMLNamespaceSchema {

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/XML/1998/namespace");
        // Holds the union's member type references, xs:language first and the zero-length string
        // type second.
        List members = new ArrayList(2);
        TypeReference base = new TypeReference(StandardNames.XS_LANGUAGE, config, null);
        members.add(base);

        // A zero-length string type, used as a member of the union type of xml:lang
        UserAtomicType zeroLengthString = new UserAtomicType(config);
        // The zero-length string type is derived from xs:string and restricted to length 0.
        // Combined in the union with xs:language, this lets xml:lang hold an empty value.
        TypeReference zblRef = new TypeReference(StandardNames.XS_STRING, config, null);
        // The member reference added below is built from this type's fingerprint, so the base type
        // and name must be set on it before that reference is made.
        zeroLengthString.setBaseTypeReference(zblRef);
        zeroLengthString.setNameCode(config.getNamePool().allocate("saxon", "http://saxon.sf.net/", "zero-length-string"));
        schema.addType(zeroLengthString);
        List facetList = new ArrayList(1);
        LengthFacet lengthFacet = new LengthFacet();
        // A length of 0 admits only the empty string. With this type as a union member, xml:lang
        // accepts "" as well as any xs:language value.
        lengthFacet.setNumericValue(0);
        facetList.add(lengthFacet);
        zeroLengthString.setFacetList(facetList);
        members.add(new TypeReference(zeroLengthString.getFingerprint(), config, null));

        UserUnionType type = new UserUnionType(config);
        type.setMemberTypeReferences(members);
        // The union takes the standard xml:lang type name, while the zero-length member type is
        // named in the Saxon namespace and added to the schema with addType.
        type.setNameCode(StandardNames.XML_LANG_TYPE);
        AttributeDecl at = new AttributeDecl(schema.getConfiguration(), true);
        at.setNameCode(StandardNames.XML_LANG);
        at.setSimpleType(type);
        schema.addAttributeDecl(at);

        // This NCName-based type gets no name and is not added with addType, so it is reachable
        // only through the xml:space declaration below.
        UserAtomicType atype3 = new UserAtomicType(config);
        TypeReference base3 = new TypeReference(StandardNames.XS_NCNAME, config, null);
        atype3.setBaseTypeReference(base3);
        facetList = new ArrayList(1);
        EnumerationFacet enumFacet = new EnumerationFacet();
        enumFacet.setValue("default");
        EnumerationFacet enumFacet2 = new EnumerationFacet();
        enumFacet2.setValue("preserve");
        facetList.add(enumFacet);
        facetList.add(enumFacet2);
        atype3.setFacetList(facetList);
        // The facet list holds two fixed values. If merging them throws a SchemaException, it is
        // rethrown as an AssertionError carrying the same message, so buildSchema declares no
        // checked exception.
        try {
            atype3.mergeEnumerationFacets(null);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }
        at = new AttributeDecl(schema.getConfiguration(), true);
        at.setNameCode(StandardNames.XML_SPACE);
        at.setSimpleType(atype3);
        schema.addAttributeDecl(at);

        at = new AttributeDecl(schema.getConfiguration(), true);
        at.setNameCode(StandardNames.XML_BASE);
        at.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(at);

        at = new AttributeDecl(schema.getConfiguration(), true);
        at.setNameCode(StandardNames.XML_ID);
        at.setSimpleType(BuiltInAtomicType.ID);
        schema.addAttributeDecl(at);

        return schema;
    }

}
