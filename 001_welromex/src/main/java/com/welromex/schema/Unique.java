/*
 * Declares no members of its own, so it behaves exactly as IdentityConstraint.
 */
package com.welromex.schema;

public class Unique extends IdentityConstraint {
}
