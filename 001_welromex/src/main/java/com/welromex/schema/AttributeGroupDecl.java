package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.expr.sort.IntToIntArrayMap;
import net.sf.saxon.expr.sort.IntToIntHashMap;
import net.sf.saxon.expr.sort.IntToIntMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Value;

/**
 * Implements a named attribute group.
 */
public final class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    /** List of AttributeUse objects */
    private List<AttributeUse> attributes;

    /** List of AttributeGroupReference objects */
    private List<AttributeGroupReference> references;

    /**
     * The <anyAttribute> wildcard, if there is one
     */
    private AttributeWildcard anyAttribute = null;

    /** The namecode of the attribute group */
    private int nameCode = -1;

    /** Cached map of declared attributes */
    private IntHashMap<AttributeUse> declaredAttributes = null;

    /** Map from attribute fingerprints to counter positions */
    private IntToIntMap counterMap;

    /** The attribute group being redefined, if there is one */
    private AttributeGroupDecl redefinedAttributeGroup;

    /**
     * Constructor to create an attribute group
     *
     * @param config the Configuration
     */

    public AttributeGroupDecl(EnterpriseConfiguration config) {
        setConfiguration(config);
        attributes = new ArrayList<AttributeUse>(10);
        references = new ArrayList<AttributeGroupReference>(10);
    }

    /**
     * Get the name of the attribute group
     *
     * @return the local part of its name
     */
    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of the attribute group
     *
     * @return the URI part of its name
     */
    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Add an attribute use to this attribute group
     *
     * @param use the attribute use
     */
    public void addAttributeUse(AttributeUse use) {
        // A null use is dropped silently, so the list never holds null and later loops need no
        // null checks.
        if (use == null) return;
        attributes.add(use);
    }

    /**
     * Add an attribute group reference to this attribute group
     *
     * @param attrGroup  the attributeGroup reference
     */

    public void addAttributeGroupReference(AttributeGroupReference attrGroup) {
        // A null reference is dropped silently, like a null attribute use.
        if (attrGroup == null) return;
        references.add(attrGroup);
    }

    /**
     * Set the redefined attribute group definition if this is the
     * redefining definition
     * @param other    the attribute group that this one redefines
     */

    public void setRedefinedAttributeGroupDecl(AttributeGroupDecl other) {
        redefinedAttributeGroup = other;
    }

    /**
     * Get the attributes used by this attribute group
     *
     * @return an iterator over the attribute uses; each object returned by the Iterator
     *         is a {@link AttributeUse}
     */

    public Iterator getLocalAttributes() {
        return attributes.iterator();
    }

    /**
     * Get the attribute group references used by this attribute group
     *
     * @return an iterator over the attribute group references; each object returned by the Iterator
     *         is a {@link AttributeGroupReference}
     */

    public Iterator getLocalAttributeGroupReferences() {
        return references.iterator();
    }

    /**
     * Look for cycles in the component and its dependents.
     *
     * @param references  a stack of containing component references in the
     * usual case, a one-element stack containing the reference being evaluated.
     * @param compiler The schema compiler
     * @throws SchemaException if the definition is circular
     *
     */

    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // The stack holds both group declarations and references on the current path. Finding this
        // group already on it means a chain of references has led back here.
        if (references.contains(this)) {
            throw new SchemaException(
                    "The definition of attribute group " +
                            Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) + " is circular", this);
        }
        Iterator iter = getLocalAttributeGroupReferences();
        // Push before visiting the references and pop after, so the stack holds only the current
        // path. A group reached twice through separate branches is therefore not reported as
        // circular.
        references.push(this);
        while (iter.hasNext()) {
            AttributeGroupReference group = (AttributeGroupReference)iter.next();
           group.lookForCycles(references, compiler);
        }
        references.pop();

    }

    /**
     * Get the attribute wildcard used by this attribute group
     *
     * @return the attribute wildcard for the attribute group.  Returns null if no <anyAttribute> wildcard is defined.
     */
    public AttributeWildcard getLocalAttributeWildcard() {
        return anyAttribute;
    }

    /**
     * Get the overall attribute wildcard used by this attribute group, taking into account the wildcard
     * intersection rules
     *
     * @param compiler the schema compiler
     * @return the attribute wildcard for the attribute group.  Returns null if no <anyAttribute> wildcard is defined.
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws UnresolvedReferenceException {
        // The local wildcard is intersected with each referenced group's wildcard. A group without
        // one adds no constraint. For example, no local wildcard and one referenced group with a
        // wildcard gives that group's wildcard.
        AttributeWildcard awc = getLocalAttributeWildcard();
        Wildcard wat = awc == null ? null : awc.getWildcard();
        Iterator groups = getLocalAttributeGroupReferences();
        while (groups.hasNext()) {
            // The reference resolves its target here and throws UnresolvedReferenceException if it
            // cannot.
            AttributeWildcard gawc = ((AttributeGroupReference)groups.next()).
                    getAttributeWildcard(compiler);
            Wildcard gat = gawc == null ? null : gawc.getWildcard();
            if (gat != null) {
                if (wat == null) {
                    wat = gat;
                } else {
                    wat = Wildcard.makeIntersection(
                            wat, gat, getConfiguration().getNamePool());
                }
            }
        }
        // A new AttributeWildcard is built on every call, so two calls never return the same
        // object.
        return (wat == null ? null : new AttributeWildcard(wat));
    }

    /**
     * Iterate over all attributes defined in an attribute group, resolving group references recursively
     * @return  an Iterator returning the AttributeUse objects (caution - not AttributeUseReference
     * objects).
     */

    public Iterator<AttributeUse> getAttributeUses() {
        // A fresh list is built on every call. It holds the direct uses first, then those of each
        // referenced group depth-first, and a duplicated fingerprint appears more than once.
        List<AttributeUse> list = new ArrayList<AttributeUse>(20);
        gatherAttributeUses(list);
        return list.iterator();
    }

    /**
     * Auxiliary method to return a list of the attributes defined in this group
     * @param list list into which the attributes will be placed
     */

    public void gatherAttributeUses(List<AttributeUse> list) {
        // This order sets the counter numbers assigned in buildCounterMap.
        Iterator<AttributeUse> direct = attributes.iterator();
        while (direct.hasNext()) {
            AttributeUse use = direct.next();
            list.add(use);
        }
        for (int i = 0; i < references.size(); i++) {
            // getTarget throws if the reference is unresolved, so call this only after fixup. The
            // recursion relies on the cycle check in fixup, because a circular group would recurse
            // without end.
            AttributeGroupDecl decl = (AttributeGroupDecl)references.get(i).getTarget();
            decl.gatherAttributeUses(list);
        }
    }

    /**
     * Get the map from attribute fingerprints to counter values
     * @return the counter map
     */

    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    /**
     * Get the name of the attribute group, for diagnostics
     *
     * @return the name, as a lexical QName
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the <anyAttribute> wildcard for this attribute group.
     *
     * @param wildcard the attribute wildcard
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        anyAttribute = wildcard;
    }

    /**
     * Resolve references to attribute declarations and attribute groups. May fail if they are not all available, which may
     * happen if they are imported from another schema. In this case it needs to be retried later.
     *
     * @param compiler The schema compiler
     * @return true if all references successfully resolved; false if not
     * @throws SchemaException if the resolution attempt failed and cannot be retried
     */
    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {

        // Status 2 is set on entry. A re-entrant call reached through the references sees a
        // non-zero status and returns true at once instead of looping.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
        } else {
            return getFixupStatus() != 4;
        }

        Iterator<AttributeUse> iter = attributes.iterator();
        while (iter.hasNext()) {
            AttributeUse use = iter.next();
            // validateReference gives null for an unresolved reference. The failure is recorded
            // and the loop goes on, so the remaining uses are still fixed up.
            AttributeDecl decl = (AttributeDecl)PreparedSchema.validateReference(use, compiler);
            if (decl == null) {
                setFixupStatus(4);
                continue;
            }
            boolean declOk = decl.fixup(compiler);
            if (!declOk) {
                setFixupStatus(4);
            }
        }

        Iterator<AttributeGroupReference> iter2 = references.iterator();
        while (iter2.hasNext()) {
            AttributeGroupReference ref = iter2.next();
            AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(ref, compiler);
            if (decl == null) {
                // The reference itself is marked failed as well, so its own validate() later
                // returns false.
                ref.setFixupStatus(4);
                setFixupStatus(4);
                continue;
            }
            boolean declOk = decl.fixup(compiler);
            if (!declOk) {
                setFixupStatus(4);
            }
        }

        // The cycle check runs only once every reference has resolved, because lookForCycles looks
        // groups up by fingerprint.
        if (getFixupStatus() == 4) {
            return false;
        }
        // Throws SchemaException if the groups are circular, leaving the status at 2.
        lookForCycles(new Stack(), compiler);

        setFixupStatus(3);
        return true;
    }

    /**
     * Validate this the attribute group for correctness. Includes checking that
     * an attribute is not defined twice, that there is at most one ID attribute (XSD 1.0),
     * and that a redefinition is a valid restriction of the redefined group.
     * @param compiler The schema compiler
     * @return true if the attribute group is valid
     * @throws SchemaException if the attribute group is invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;

        // validate may be reached before fixup, so fixup is run on demand.
        if (getFixupStatus() == 0) {
            result = fixup(compiler);
        }

        if (getFixupStatus() == 4) {
            setValidationStatus(4);
            return false;
        }
        
        // Status 2 is set below while this group is being validated. Meeting it again means
        // validation has come back to this group through its own references.
        switch (getValidationStatus()) {
            case 2:
                compiler.error("The definition of attribute group " +
                        Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) + " is circular", this);
                return false;
            case 3:
                // A group already validated returns without repeating the checks.
                return true;
            case 4:
                return false;
            default:
                setValidationStatus(2);
                break;
        }

        // Every entry is cast to UserSchemaComponent to validate it.
        Iterator iter = attributes.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            UserSchemaComponent structure = ((UserSchemaComponent)obj);
            result &= structure.validate(compiler);
        }

        iter = references.iterator();
        while (iter.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)iter.next();
            result &= ref.validate(compiler);
        }

        // Stop before the wildcard and name checks if any part failed. gatherAttributeUses below
        // needs every reference resolved.
        if (!result) {
            setValidationStatus(4);
            return false;
        }

        // This is the combined wildcard, which includes those of the referenced groups.
        AttributeWildcard wild = getAttributeWildcard(compiler);
        if (wild != null) {
            result = wild.validate(compiler);
        }
        if (result) {
            String foundID = null;
            List<AttributeUse> attributeList = new ArrayList<AttributeUse>();
            gatherAttributeUses(attributeList);
            Iterator<AttributeUse> agi = attributeList.iterator();
            // check the consistency constraint (name,type) components are unique in the set

            IntHashSet fingerprintSet = new IntHashSet(2*attributeList.size());
            
            TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
            while (agi.hasNext()) {
                AttributeUse att = agi.next();
                // Once result turns false, the remaining attributes are still validated, but the
                // ID and duplicate checks are skipped for them.
                result &= att.validate(compiler);
                if (result) {
                    AttributeDecl decl = (AttributeDecl)att.getTarget();
                    SimpleType stype = decl.getSimpleType();
                    // check the "no more than one attribute of type ID" rule
                    if (stype.isAtomicType() && stype.getFingerprint() != StandardNames.XS_ANY_SIMPLE_TYPE
                            && th.isSubType((AtomicType)stype, BuiltInAtomicType.ID)) {
                        // foundID is updated either way. Under any language version other than 10,
                        // several ID attributes are accepted.
                        if (foundID != null && compiler.getLanguageVersion() == Configuration.XSD10) {
                            compiler.error("Attribute group contains more than one ID attribute (" +
                                    foundID + ", " + att.getDisplayName() + ')', this);
                            result = false;
                        }
                        foundID = att.getDisplayName();
                    }
                    // Duplicates are detected by fingerprint. The same attribute reached through
                    // two group references counts as a duplicate.
                    int key = att.getFingerprint();
                    // check uniquely defined
                    if (fingerprintSet.contains(key)) {
                        compiler.error("Attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " appears more than once in attribute group", this);
                        result = false;
                    } 
                    fingerprintSet.add(key);
                }
            }

            // The counter map is rebuilt only when the wildcard validated.
            buildCounterMap();
        }

        // The redefinition check runs even if earlier checks failed.
        if (redefinedAttributeGroup != null) {
            result &= isValidRestriction(redefinedAttributeGroup, compiler);
        }

        // This fills the declaredAttributes cache. The status becomes 3 even when result is false.
        getDeclaredAttributes();
        setValidationStatus(3);
        return result;
    }
    /**
     * Build the map of attributes to counters
     */

    public void buildCounterMap() {
        // Each fingerprint gets its position in gatherAttributeUses order. For example, direct
        // uses a and b plus c from a referenced group map to 0, 1 and 2. If a fingerprint repeats,
        // the later put wins and the earlier index goes unused.
        List<AttributeUse> attributeList = new ArrayList<AttributeUse>();
        gatherAttributeUses(attributeList);
        int size = attributeList.size();
        // Fewer than 8 attributes use an array map, otherwise a hash map. Both get capacity size +
        // 2.
        if (size < 8) {
            counterMap = new IntToIntArrayMap(size + 2);
        } else {
            counterMap = new IntToIntHashMap(size + 2);
        }
        int counterIndex = 0;
        Iterator<AttributeUse> agi = attributeList.iterator();
        while (agi.hasNext()) {
            AttributeUse att = agi.next();
            int key = att.getFingerprint();
            counterMap.put(key, counterIndex++);
        }
    }

    /**
     * Check that this attributeGroup is a valid restriction of a given attribute Group
     * @param base the base attribute group
     * @throws SchemaException if it isn't a valid restriction
     * @param compiler The schema compiler
     */

    public boolean isValidRestriction(AttributeGroupDecl base, SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        
        Iterator<AttributeUse> attributes = getAttributeUses();
        while (attributes.hasNext()) {
            AttributeUse att = attributes.next();

            // A prohibited use in the restricting group permits nothing, so it needs no
            // counterpart in the base.
            if (att.isProhibited()) {
                // attribute is prohibited, so we're OK.
                continue;
            }
            int fp = att.getFingerprint();
            AttributeUse baseAtt = base.getAttributeUse(fp);
            // An attribute that is absent or prohibited in the base is allowed only if the base
            // wildcard matches its name.
            if (baseAtt == null || baseAtt.isProhibited()) {
                AttributeWildcard wild = base.getAttributeWildcard(compiler);
                if (wild == null) {
                    compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is " + (baseAtt==null ? "not defined" : "prohibited") + " in the base type", this);                      
                    result = false;
                } else {
                    if (!wild.getWildcard().matches(fp, false, getConfiguration(), null)) {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is " + (baseAtt==null ? "not defined" : "prohibited") + " in the base type", this);
                        result = false;
                    }
                }

            } else {
                // A restriction may make an optional attribute required, but not the reverse.
                if (baseAtt.isRequired() && !att.isRequired()) {
                    compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is optional but the base attribute is required", this);
                    result = false;
                }
                // The inheritable flag must match in both directions.
                if (baseAtt.isInheritable() != att.isInheritable()) {
                    if (att.isInheritable()) {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is inheritable, but the corresponding attribute in the base type is not", this);
                    } else {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is not inheritable, but the corresponding attribute in the base type is", this);
                    }
                    result = false;                    
                }

                AttributeDecl decl = (AttributeDecl)att.getTarget();
                AttributeDecl baseDecl = (AttributeDecl)baseAtt.getTarget();
                // isTypeDerivationOK returns null when the derivation is acceptable, otherwise a
                // message explaining why not.
                String reason = UserSimpleType.isTypeDerivationOK(decl.getSimpleType(),
                        baseDecl.getSimpleType(), 0);
                if (reason != null) {
                    compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is inconsistent with the base type. " + reason, this);
                    result = false;
                }

                // A fixed value on the base use takes precedence over one on its declaration.
                Value baseFixed = baseAtt.getFixedValue();
                if (baseFixed == null) {
                    baseFixed = baseDecl.getFixedValue();
                }
                if (baseFixed != null) {
                    // a default value is not allowed when the base attribute is fixed
                    if (att.getUnderlyingDefaultValue() != null) {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " has a default value but the base attribute is fixed", this);
                        result = false;
                    }
                    Value attFixed = att.getUnderlyingFixedValue();
                    if (attFixed != null) {
                        // error -- unless the fixed value is the same as the base
                        if (!attFixed.getSchemaComparable().equals(baseFixed.getSchemaComparable())) {
                            compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " has a fixed value different from that of the base attribute", this);
                            result = false;
                        }
                    } else {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " must have the same fixed value as the base attribute", this);
                        result = false;
                    }
                }

            }
        }

        // Every attribute required in the base must be present here
        Iterator<AttributeUse> baseAttributes = base.getAttributeUses();
        // Any use with the same fingerprint satisfies this check, including a prohibited one.
        while (baseAttributes.hasNext()) {
            AttributeUse baseAtt = baseAttributes.next();
            if (baseAtt.isRequired()) {
                AttributeUse thisAtt = getAttributeUse(baseAtt.getFingerprint());
                if (thisAtt == null) {
                    compiler.error("Invalid restriction: base type has a required attribute "
                            + Err.wrap(baseAtt.getDisplayName(), Err.ATTRIBUTE), this);
                    result = false;
                }
            }
        }

        // Check the <anyAttributes>
        AttributeWildcard wild = getAttributeWildcard(compiler);
        // A wildcard failure returns false at once, without reaching later checks.
        if (wild != null) {
            AttributeWildcard baseWild = base.getAttributeWildcard(compiler);
            if (baseWild == null) {
                compiler.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not",
                        this);
                return false;
            }
            if (!(wild.getWildcard().isSubset(baseWild.getWildcard(), compiler.getNamePool()))) {
                compiler.error("Invalid restriction: this type has an <anyAttribute> wildcard which allows " +
                        "attribute names that are not permitted by the <anyAttribute> on the base type", this);
                return false;
            }
            // A positive result means the base wildcard's processContents is stronger than this
            // one's.
            if (baseWild.getWildcard().compareStrength(wild.getWildcard()) > 0) {
                compiler.error("Invalid <anyAttribute> restriction: this type has a weaker processContents than the base type", this);
                return false;
            }
        }
        return result;
    }

    /**
     * Test whether another attribute group declaration is the same declaration as this one
     * @param other    the attribute group to compare with
     * @return true if it is the same object, or has the same name and the same source location
     */

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        // && binds tighter than ||. The test is object identity, or a match on fingerprint, line,
        // column and system id together.
        return this == other ||
                getFingerprint() == other.getFingerprint() &&
                getLineNumber() == other.getLineNumber() &&
                getColumnNumber() == other.getColumnNumber() &&
                getSystemId().equals(other.getSystemId());
    }


    /**
     * Get the name fingerprint
     * @return the name fingerprint
     */

    public int getFingerprint() {
        // Keeps the low 20 bits of the name code. For example, 0x00312345 gives 0x12345.
        return nameCode & NamePool.FP_MASK;
    }




    /**
     * Set the name code of the attribute group
     * @param nameCode  the name code
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }


     /**
      * Gets the set of attribute declarations explicitly declared or referenced for the type
      * excludes all inherited attributes
      *
      * @return the mapped set of attribute declarations
      */
     public IntHashMap<AttributeUse> getDeclaredAttributes() {
         // The map is built once and cached, so uses added afterwards are not reflected. When a
         // fingerprint repeats, the last use gathered wins.
         if (declaredAttributes == null) {
             IntHashMap<AttributeUse> map = new IntHashMap<AttributeUse>(10);
             Iterator<AttributeUse> iter = getAttributeUses();
             while (iter.hasNext()) {
                 AttributeUse decl = iter.next();
                 map.put(decl.getFingerprint(), decl);
             }
             declaredAttributes = map;
         }
         return declaredAttributes;
     }


    /**
     * Get an attribute use contained in this attribute group, with a given fingerprint, including
     * attributes obtained via referenced attribute groups.
     * @param fingerprint The fingerprint of the required attribute.
     * @return The corresponding attribute use, or null if it is not in the group definition.
     */
    
    public final AttributeUse getAttributeUse(int fingerprint) {
        // This is a linear scan over a freshly gathered list on each call, and the first match
        // wins.
        Iterator<AttributeUse> iter = getAttributeUses();
        while (iter.hasNext()) {
            AttributeUse att = iter.next();
            if (att.getFingerprint() == fingerprint) {
                return att;
            }
        }
        return null;
    }



	public void serialize(SchemaModelSerializer serializer) throws XPathException {

		String id = serializer.getId(this, true);

		serializer.startElement("attributeGroup");

		serializer.emitAttribute("id", id);
		serializer.emitAttribute("name", getName());
		// targetNamespace is omitted when it is null or empty.
		if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
			serializer.emitAttribute("targetNamespace", getTargetNamespace());
		}
		serializeContents(serializer);
		serializer.endElement();
	}

	public void serializeContents(SchemaModelSerializer serializer) throws XPathException {

		// All uses are written out flat, including those from referenced groups.
		Iterator<AttributeUse> uses = getAttributeUses();
		while (uses.hasNext()) {
			AttributeUse use = uses.next();
			use.serialize(serializer);
		}

		// With a null compiler, references resolve through the configuration's super schema only.
		// The wildcard is computed twice, giving two separate objects.
		if (getAttributeWildcard(null) != null)
			getAttributeWildcard(null).serialize(serializer);

	}

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Rebuilds the counter map even if validate already built one.
        buildCounterMap();
    }
}
