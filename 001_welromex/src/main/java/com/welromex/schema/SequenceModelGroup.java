package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Class representing a model group of <code>compositor="sequence"</code>
 */
public class SequenceModelGroup extends ModelGroup {

    /**
     * Determine whether this particle can match an empty sequence
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // A sequence is emptiable only if every member is; an empty sequence is emptiable.
        for (int i=0; i<contentModel.size(); i++) {
            if (!contentModel.get(i).isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine if this is a pointless compositor. A pointless compositor is one that serves no useful purpose
     * when included in a content model. It consists either of a compositor
     * containing no particles, or a compositor containing a single particle,
     * or a sequence appearing within a sequence model group.
     *
     * @param container the model group of which this is a member, or null if it is a direct member
     *                  of a complex type content model
     *                  @return true if the model group is "pointless", as defined above
     */

    public boolean isPointless(ModelGroup container) {
        // With zero or one particle the compositor adds no grouping, so it can be collapsed.
        if (contentModel.size() == 0) {
            return true;
        }
        if (contentModel.size() == 1) {
            return true;
        }
        // Nesting sequence in sequence does not change what is matched, so the inner one can be
        // flattened.
        if (container instanceof SequenceModelGroup) {
            return true;
        }
        return false;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Checked before the general rules so that this specific error is the one reported.
        if (containsAll(false)) {
            compiler.error("An <xs:sequence> model group must not contain an <xs:all> model group", this);
            return false;
        }
        return super.validate(compiler);
    }

    /**
     * Get the name of the compositor ("sequence" or "choice" or "all")
     */

    public String getCompositorName() {
        return "sequence";
    }
}
