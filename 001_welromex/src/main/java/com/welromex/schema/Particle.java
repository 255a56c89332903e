package com.welromex.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This class contains schema information represented by a particle. This can be
 *  an xs:element, or any other type of particle
 * */
public abstract class Particle
	extends SimpleComponentReference
    implements UserSchemaComponent {

	/**
	 * Both bounds default to 1, so a particle with no explicit occurrence settings occurs exactly
	 * once.
	 */
	private int maxOccurs = 1;		// Default is 1
	private int minOccurs = 1;		// Default is 1
    /**
     * This flag is written only through setVulnerable; the base markVulnerableSubParticles leaves
     * it untouched.
     */
    private boolean vulnerable = false;

    /**
     * Constant representing unlimited number for maxOccurs.
     */

    public static final int UNBOUNDED = -1;

    /**
	 * Get the {max occurs} of the typed particle.
	 */
	public final int getMaxOccurs() {
	    return maxOccurs;
	}

    /**
	 * Get the {min occurs} setting for the particle.
	 */	
	public final int getMinOccurs() {
	    return minOccurs;
	}

    /**
	 * Set the {max occurs} setting for the particle.
	 */
	public final void setMaxOccurs(int maxOccurs) {
	    this.maxOccurs = maxOccurs;
	}

    /**
	 * Set the {min occurs} setting for the particle.
	 */	
	public final void setMinOccurs(int minOccurs) {
	   this.minOccurs = minOccurs;
	}


    public abstract Term getTerm();

    /**
    * Indicate that this particular occurrence may match a permitting wildcard in more than one
    * branch of the content model.
    */

    public final void setVulnerable(boolean vulnerable) {
        this.vulnerable = vulnerable;
    }

    /**
     * Mark descendant particles that may be matched ambiguously by more than one branch of the
     * content model. Does nothing by default; subclasses override this.
     */

    public void markVulnerableSubParticles() {
    }

    /**
    * Indicate whether this particular occurrence may match a permitting wildcard in more than one
    * branch of the content model.
    */

    public final boolean isVulnerable() {
        return vulnerable;
    }

    /**
	 * Compute the cardinality of the particle.
	 * The return value is one of the following cardinality codes:
	 * <ol>
	 * <li>exactly one</li>
	 * <li>one or more</li>
	 * <li>zero or more</li>
	 * <li>zero or one</li>
	 * </ol>
	 * or 0 if maxOccurs is zero. */
	static public int computeParticleCardinality(int minOccurs, int maxOccurs) {
		// UNBOUNDED (-1) is tested separately, because it is smaller than any real bound and would
		// otherwise fall into the zero case.
		if ((maxOccurs == UNBOUNDED) || (maxOccurs > 1)) {
			// A minOccurs of zero gives zero or more; any minOccurs of 1 or more gives one or more.
			if (minOccurs >= 1)
				return StaticProperty.ALLOWS_ONE_OR_MORE;
			else
				return StaticProperty.ALLOWS_ZERO_OR_MORE;
		} else if (maxOccurs == 1) {
			// With maxOccurs 1, any minOccurs other than zero counts as exactly one.
			if (minOccurs == 0)
				return StaticProperty.ALLOWS_ZERO_OR_ONE;
			else
				return StaticProperty.EXACTLY_ONE;
		} else {
			// Reached for maxOccurs 0, or for any negative value other than UNBOUNDED; 0 means the
			// particle allows no occurrences.
			return 0;
		}
	}

	/**
    * Optimized method to test if the term in this particle is a particle wildcard.
     * @return true if the particle contains an element wildcard
     */

    public abstract boolean containsElementWildcard();

	/**
	 * Get the union of the element names that can appear as children of this particle.
     * Note that strictly speaking, the resulting set is not necessarily the complete union if
     * we have particles nested more than one level deep, but the current consumers of this code
     * work only on particles containing elements directly, so we don't need to work through more than
     * one level.
     *
     * @param result a bit set containing the name codes of elements that can match this particle
     * @param ignoreWildcards true if gathering result for union constraint computation
	 */


    public abstract void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException;

	/**
	 * Get the cardinality of the particular element within this particle
	 * Returns 0 if the particular element does not occur within this particle,
     * or if the element is not permitted at all
	 */
	public abstract int getElementParticleCardinality(int fingerprint);

	/**
	 * Does this particle include zero as one of its possible occurrences?
	 @return true if the particle is might have allowed occurrences zero.
	 */

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

	/**
	 * Get the type of a particular element nested within this particle, if any
	 */
	public abstract SchemaType getElementParticleType(int fingerprint);

   /**
   * Fixup component after the component is fetched
   * @return true if the particle is valid (according to the W3C definition of "valid")
   */
    public abstract boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException;

    /**
     * Validate the particle.
     *
     * @param compiler the schema compiler
  	 * @return true if the particle is valid
     * @throws SchemaException if the particle violates a constraint
     */

	public abstract boolean validate(SchemaCompiler compiler) throws SchemaException;

	/**
	 * Compiles the subtree. Not called for nodes within the top-level component (the compilation
	 * of the component itself is the responsibility of the component). So this method is not
	 * called for the particle that is the content particle of a complex type; it is called for
	 * all its subsidiary particles however.
	 *
      * @param compiler the schema compiler
	 */
	public abstract void compile(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check whether a particle is "Pointless" as defined in the XSD specification.
     * This is (amongst other things) a <xs:choice> or <xs:all> that has no element or wildcard children, but
     * whose parent is not an <xs:all>.
     *
     * @param container the group whose content model contains this particle
     * @return true if the particle is (according to the XSD specification) "pointless". This means that
     * it can be removed without affecting the semantics of the content model.
     */

    public abstract boolean isPointless(ModelGroup container);

	/**
     * Serialize the particle (between <particle> markers)
	 * @param serializer the serializer to use for this task
     *@throws XPathException if a failure occurs
	 */
	public abstract void serializeParticle(SchemaModelSerializer serializer) throws XPathException;

}
