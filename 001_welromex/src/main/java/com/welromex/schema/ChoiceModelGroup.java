package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Class to represent a choice model group in a content model
 */

public class ChoiceModelGroup extends ModelGroup {

    
	/**
	 * Determine whether the particle is emptiable, that is, whether it
	 * can match an empty sequence. This may require a recursive examination of the
	 * particle itself and its children.
	 * @return true if a sequence of zero elements matches this particle.
	 */

	public boolean isEmptiable () throws UnresolvedReferenceException {
		// The choice is emptiable if any one branch is. An empty choice is not emptiable.
		for (int i=0; i<contentModel.size(); i++) {
			if (contentModel.get(i).isEmptiable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determine whether the particle is pointless. This is the case if the choice is empty,
	 * contains only one particle, or is itself contained in a choice.
     * @param container the containing (parent) model group
	 */

	public boolean isPointless(ModelGroup container) {
		// A nested choice is pointless because its branches can be merged into the containing
		// choice.
		return contentModel.isEmpty() || 
				contentModel.size() == 1 ||
				container instanceof ChoiceModelGroup;
	}

	/**
	 * Mark particles as vulnerable
     * @param isRepeatable true if the containing particle has maxOccurs>1
	 */

	public void markVulnerableSubParticles(boolean isRepeatable) {
		// When the choice repeats, every direct child becomes vulnerable.
		if (isRepeatable) {
			for (int i=0; i<contentModel.size(); i++) {
				Particle p = (Particle)contentModel.get(i);
				p.setVulnerable(true);
			}
		}
		for (int i=0; i<contentModel.size(); i++) {
			Particle p = (Particle)contentModel.get(i);
			// Recursion goes only into model-group particles, which are the only ones with
			// sub-particles.
			if (p instanceof ModelGroupParticle) {
				p.markVulnerableSubParticles();
			}
		}
	}

    /**
     * Check particle validity
     * @throws net.sf.saxon.type.SchemaException if invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // An xs:all group is forbidden inside a choice.
        if (containsAll(false)) {
            compiler.error("A choice model group must not contain an <xs:all> model group", this);
            return false;
        }
        return super.validate(compiler);
    }

    /**
     * Get the name of the compositor, as a string (used on output)
     */

    public String getCompositorName() {
        return "choice";
    }

}
