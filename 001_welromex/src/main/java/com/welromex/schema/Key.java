package com.welromex.schema;

/**
 * This class represents an identity constraint of the type xs:key
 *
 */


public class Key extends IdentityConstraint {

    /**
     * Constructor
     */

    public Key() {
    }

}
