package com.welromex.schema;

import net.sf.saxon.type.SimpleType;

/**
 * ContentType describes the content type of a complex type.
 */

public class ContentType {

    /**
     * The variety of the content type
     */

    public int variety;

    /**
     * The particle of the content type
     */

    public Particle particle;

    /**
     * The open content wildcard, represented as a Wildcard (which has its own namespace
     * and processContents properties). The wildcard may be null.
     */

    public Wildcard openContentWildcard;

    /**
     * The open content mode.
     */

    public String openContentMode;

    /**
     * The simple type definition of the content type, for a complexType with simple content.
     */

    public SimpleType simpleTypeDefinition;
}
