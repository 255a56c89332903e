/*
 * Builds, entirely in code, a schema for the XPath functions namespace that describes the
 * analyze-string-result, match, non-match and group elements and the no-namespace nr attribute.
 * Components are registered on one SingleNamespaceSchema and linked by fingerprint-based
 * TypeReferences and particle targets. Some links are made before their target exists, so the
 * model is finished later by fixup and validate on a fresh SchemaCompiler. Any failure becomes an
 * AssertionError, because the definitions are fixed.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;

/**
 * Build schema definitions for the XPath functions namespace, without loading a schema document.
 */
public class FnNamespaceSchema {

    /**
     * Build the schema.
     * A schema consists of a set of mutually-interdependent components, which means
     * that some of them need to be constructed in a partial state and completed later
     *
     * @param config The saxon configuration
     * @return The constructed schema
     */

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {

        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/2005/xpath-functions");
        NamePool pool = config.getNamePool();

        AttributeDecl ad = new AttributeDecl(config, true);
        // The empty prefix and URI put nr in no namespace, unlike the elements and types below.
        ad.setNameCode(pool.allocate("", "", "nr"));
        ad.setTypeReference(new TypeReference(StandardNames.XS_POSITIVE_INTEGER, config, null));
        schema.addAttributeDecl(ad);

        AttributeUse au = new AttributeUse(config);
        // The use takes the declaration's name code and targets it, which ties group-type's
        // attribute to the global nr declaration.
        au.setNameCode(ad.getNameCode());
        au.setTarget(ad);
        au.setUse((short) 5);

        UserComplexType groupType = new UserComplexType(config, null);
        groupType.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "group-type"));
        groupType.setBaseTypeReference(new TypeReference(StandardNames.XS_ANY_TYPE, config, null));
        groupType.setVariety(3);
        groupType.addAttributeUse(au);
        schema.addType(groupType);

        // This particle is set on group-type before its target exists; the group declaration it
        // points to is only created and attached further down.
        Particle p = new ElementParticle(config, null);
        p.setMinOccurs(0);
        p.setMaxOccurs(-1);
        try {
            groupType.setParticle(p);
        } catch (SchemaException err) {
            // Setting a particle on a newly built type is not expected to fail, so a
            // SchemaException here is treated as a broken invariant.
            throw new AssertionError(err.getMessage());
        }

        ElementDecl group = new ElementDecl(config, true, null);
        group.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "group"));
        // Referencing by fingerprint works because group-type already has its name code and is
        // registered.
        group.setTypeReference(new TypeReference(groupType.getFingerprint(), config, null));
        // Targeting group from group-type's own particle makes the definition recursive, so a
        // group element may contain nested group elements.
        p.setTarget(group);
        schema.addElementDecl(group);

        UserComplexType matchType = new UserComplexType(config, null);
        matchType.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "match-type"));
        matchType.setBaseTypeReference(new TypeReference(StandardNames.XS_ANY_TYPE, config, null));
        matchType.setVariety(3);
        schema.addType(matchType);

        p = new ElementParticle(config, null);
        p.setMinOccurs(0);
        p.setMaxOccurs(-1);
        // match-type reuses the same group declaration, so a match element may hold group children
        // but has no nr attribute.
        p.setTarget(group);
        try {
            matchType.setParticle(p);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        ElementDecl match = new ElementDecl(config, true, null);
        match.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "match"));
        match.setTypeReference(new TypeReference(matchType.getFingerprint(), config, null));
        schema.addElementDecl(match);

        ElementDecl nonMatch = new ElementDecl(config, true, null);
        nonMatch.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "non-match"));
        nonMatch.setTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
        schema.addElementDecl(nonMatch);

        UserComplexType resultType = new UserComplexType(config, null);
        resultType.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions",
                "analyze-string-result-type"));
        resultType.setBaseTypeReference(new TypeReference(StandardNames.XS_ANY_TYPE, config, null));
        resultType.setVariety(2);
        schema.addType(resultType);

        // The choice allows one match or one non-match per occurrence. The wrapping particle has
        // minOccurs 0 and the same maxOccurs of -1 as the other repeating particles, so the result
        // element may be empty.
        ModelGroup mg = new ChoiceModelGroup();
        p = new ElementParticle(config, null);
        p.setMinOccurs(1);
        p.setMaxOccurs(1);
        p.setTarget(match);
        mg.addParticle(p);
        p = new ElementParticle(config, null);
        p.setMinOccurs(1);
        p.setMaxOccurs(1);
        p.setTarget(nonMatch);
        mg.addParticle(p);
        p = new ModelGroupParticle(config, null);
        p.setMinOccurs(0);
        p.setMaxOccurs(-1);
        p.setTarget(mg);
        try {
            resultType.setParticle(p);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        ElementDecl result = new ElementDecl(config, true, null);
        result.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "analyze-string-result"));
        result.setTypeReference(new TypeReference(resultType.getFingerprint(), config, null));
        schema.addElementDecl(result);

        SchemaCompiler compiler = new SchemaCompiler(config);
        compiler.setPreparedSchema(schema);

        try {
            // fixup runs first to complete the partly built components, then validate checks the
            // finished schema. Either exception means the hard-coded definitions are inconsistent.
            schema.fixup(compiler);
            schema.validate(compiler);

        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        } catch (ValidationException err) {
            throw new AssertionError(err.getMessage());
        }

        return schema;
    }

}
