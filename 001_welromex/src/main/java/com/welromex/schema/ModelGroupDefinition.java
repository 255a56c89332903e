package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A Model Group Definition, which is a Term within a content model
 *
 */

public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent {

    private int nameCode;
    private ModelGroupDefinition redefinedModelGroupDefinition;


    /**
     * Create a ModelGroupDefinition
     *
     * @param config  the configuration
     * @param locator identifies the location of the definition in the schema document (for diagnostics)
     */

    public ModelGroupDefinition(EnterpriseConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    public void setRedefinedModelGroupDefinition(ModelGroupDefinition other) {
        redefinedModelGroupDefinition = other;
    }

    public int getNameCode() {
        return nameCode;
    }


    public int getFingerprint() {
        // The low 20 bits of the name code form the fingerprint; higher bits are discarded.
        return nameCode & NamePool.FP_MASK;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the name of the compositor used when serializing this group
     *
     * @return "modelGroupDefinition"
     */

    public String getCompositorName() {
        return "modelGroupDefinition";
    }

    public boolean isEmptiable() throws UnresolvedReferenceException {
        Iterator<Particle> iter = iterateParticles();
        while (iter.hasNext()) {
        Particle p = iter.next();
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is this a pointless model group? This test applies only at the top level: it does not descend
     * recursively to look for pointless particles within this modelgroup
     *
     * @param container either a group containing the model group, or null if there is no such containing group
     * @return true if the content model is empty or contains a single particle
     */
    public boolean isPointless(ModelGroup container) {
        // A named group wrapping zero or one particle adds no structure, so it can be unpacked
        // into its container.
        return contentModel.isEmpty() || contentModel.size()==1;
    }

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {


        if (references.contains(this)) {
            String err = "The definition of group " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint()))
                    + " is circular";


            // The content is cleared before throwing so later traversals of this group do not
            // recurse around the cycle again.
            contentModel = new ArrayList<Particle>(20);        // discard the circular content
            throw new SchemaException(err, this);

        }

        super.lookForCycles(references, compiler);
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Status 2 marks validation in progress, so a recursive reference returns true instead of
        // looping; status 3 means already validated and returns true, status 4 means failed and returns false.
        switch (getValidationStatus()) {
            case 3:
                return true;
            case 2:
                // Not a problem - the cycle only needs to be checked once
                return true;
            case 4:
                return false;
        }

        boolean result = true;
        setValidationStatus(2);
        // A group definition must contain a compositor; an empty or absent content model is an
        // error.
        if (contentModel == null || contentModel.isEmpty()) {
            String err = "The group should contain 'all' or 'sequence' or 'choice'";
            compiler.error(err, this);
            setValidationStatus(4);
            return false;
        } else if (redefinedModelGroupDefinition != null) {
            TypeReference ref = new TypeReference(StandardNames.XS_ANY_TYPE, getConfiguration(), this);
            ref.setTarget(AnyType.getInstance());
            UserComplexType r = new UserComplexType(compiler.getConfiguration(), this);
            ModelGroupParticle rp = new ModelGroupParticle(compiler.getConfiguration(), null);
            rp.setTarget(this);
            r.setParticle(rp);
            // Both wrapper types are given the same variety and base, so the comparison depends
            // only on the two groups.
            r.setVariety(2);
            r.setBaseTypeReference(ref);
            r.validate(compiler);

            UserComplexType b = new UserComplexType(compiler.getConfiguration(), redefinedModelGroupDefinition);
            ModelGroupParticle bp = new ModelGroupParticle(compiler.getConfiguration(), null);
            bp.setTarget(redefinedModelGroupDefinition);
            b.setParticle(bp);
            b.setVariety(2);
            b.setBaseTypeReference(ref);
            b.validate(compiler);

            String problem = r.isSubsumedBy(b, compiler);
            if (problem != null) {
                compiler.error("Group " + getName() + " is not a valid restriction of the group that it redefines. " + problem, this);
                result = false;
            }

        }
        result &= super.validate(compiler);
        // Status 3 records success and 4 failure, and either one short-circuits later calls.
        setValidationStatus(result ? 3 : 4);
        return result;
    }

    public boolean isSameGroup(ModelGroupDefinition other) {
        // Two definitions are treated as the same group when they share a name and the same source
        // location, even if they are distinct objects.
        return this == other ||
            (getFingerprint() == other.getFingerprint() &&
             getLineNumber() == other.getLineNumber() &&
             getColumnNumber()==other.getColumnNumber() &&
             getSystemId().equals(other.getSystemId()));

    }

    /**
     * Serialize this model group definition
     *
     * @param serializer handles output
     * @throws XPathException if anything goes wrong
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("modelGroupDefinition");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is omitted for a group in no namespace.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }


}
