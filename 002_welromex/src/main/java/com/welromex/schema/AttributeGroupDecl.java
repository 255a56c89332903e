package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntToIntArrayMap;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.sort.IntToIntMap;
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
 * Implementation of an XML schema Attribute Group Definition
 */

public final class AttributeGroupDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    private List<AttributeUse> attributes;
    private List<AttributeGroupReference> references;
    private AttributeWildcard anyAttribute = null;
    private int nameCode = -1;
    /**
     * Filled on the first call to getDeclaredAttributes and null until then.
     */
    private IntHashMap<AttributeUse> declaredAttributes = null;
    /**
     * Maps each attribute fingerprint to a counter slot; null until buildCounterMap runs.
     */
    private IntToIntMap counterMap;
    private AttributeGroupDecl redefinedAttributeGroup; // the group that this group redefines

    public AttributeGroupDecl(EnterpriseConfiguration config) {
        setConfiguration(config);
        // The add methods ignore null, so neither list ever holds a null entry.
        attributes = new ArrayList<AttributeUse>(10);
        references = new ArrayList<AttributeGroupReference>(10);
    }

    /**
     * Get the local name of the attribute group
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    public void addAttributeUse(AttributeUse use) {
        if (use == null) return;
        attributes.add(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference attrGroup) {
        if (attrGroup == null) return;
        references.add(attrGroup);
    }

    public void setRedefinedAttributeGroupDecl(AttributeGroupDecl other) {
        redefinedAttributeGroup = other;
    }

    /**
     * Get an iterator over the "locally defined" attribute declarations: that is,
     * attributeUse definitions appearing as children of this attribute group definition.
     * The iterator does not look any further than the attributes that are physically
     * defined as children of this attribute group definition.
     * @return an iterator whose items are of type AttributeUse
     */

    public Iterator getLocalAttributes() {
        return attributes.iterator();
    }

    /**
     * Get an iterator over the attribute group references defined within this attribute group
     * @return an iterator where each item will be a AttributeGroupReference
     */

    public Iterator getLocalAttributeGroupReferences() {
        return references.iterator();
    }

    /**
     * Look for cycles in the references for this attribute group.
     * @param references a stack representing the chain of "seen" references, with the most
     * recently visited reference at the top.
     */

    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // Finding this group already on the chain means one of its references leads back to it.
        if (references.contains(this)) {
            throw new SchemaException(
                    "The definition of attribute group " +
                            Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) +
                            " is circular", this);
        }
        Iterator iter = getLocalAttributeGroupReferences();
        // This group stays on the stack only while its own references are explored, so the stack
        // holds just the current chain. A group reached along separate branches, as when A refers
        // to B and C and both refer to D, is not reported as circular.
        references.push(this);
        while (iter.hasNext()) {
            AttributeGroupReference group = (AttributeGroupReference)iter.next();
            group.lookForCycles(references, compiler);
        }
        references.pop();
    }

    /**
     * Get the attribute wildcard defined as part of this attribute group. (This
     * excludes any wildcard that is copied from an included attribute group)
     * @return the wildcard as an "anyAttribute" element, or null if not present.
     */

    public AttributeWildcard getLocalAttributeWildcard() {
        return anyAttribute;
    }

    /**
     * Get the attribute wildcard for this attribute group as a whole
     * @param compiler SchemaCompiler in use (used for error reporting)
     * @return the merged effective wildcard, or null if there is none
     * @throws net.sf.saxon.type.UnresolvedReferenceException if there are forward references to other schema
     * components that have not yet been resolved.
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws UnresolvedReferenceException {
        // The effective wildcard is the intersection of the local wildcard and those of all
        // referenced groups. A group without a wildcard imposes no constraint, so the result is
        // null only when none has one.
        AttributeWildcard localWildcard = getLocalAttributeWildcard();
        Wildcard wildcard = (localWildcard==null ? null : localWildcard.getWildcard());
        Iterator groups = getLocalAttributeGroupReferences();
        while (groups.hasNext()) {
            AttributeGroupReference group = (AttributeGroupReference)groups.next();
            AttributeWildcard groupAttrWildcard = group.getAttributeWildcard(compiler);
            Wildcard groupWildcard = (groupAttrWildcard==null ? null : groupAttrWildcard.getWildcard());
            if (groupWildcard!=null) {
                if (wildcard==null) {
                    wildcard = groupWildcard;
                } else {
                    wildcard = Wildcard.makeIntersection(wildcard, groupWildcard, getConfiguration().getNamePool());
                } 
            }
        }
        // A new AttributeWildcard wraps the merged wildcard on every call.
        return wildcard==null ? null : new AttributeWildcard(wildcard);
    }

    /**
     * Get an iterator over all the attribute defined in this attribute group. This
     * returns the locally-defined attributeUse declarations, plus those included
     * by reference to other attribute group declarations.
     * @return an iterator over all the user-declared attributes defined in the group
     */

    public Iterator<AttributeUse> getAttributeUses() {
        List<AttributeUse> list = new ArrayList<AttributeUse>(20);
        gatherAttributeUses(list);
        return list.iterator();
    }

    /**
     * Add this group, and recursively groups referenced by this group, to a list
     * of attribute uses
     * @param list the list into which all the attributes from this group, and
     * those defined in groups referenced from this group, will be placed
     */

    public void gatherAttributeUses(List<AttributeUse> list) {
        Iterator<AttributeUse> direct = attributes.iterator();
        while (direct.hasNext()) {
            AttributeUse use = direct.next();
            list.add(use);
        }
        // References are visited after the local attributes and in declaration order, giving a
        // depth-first list in which duplicates are kept. Nothing here guards against a circular
        // reference, which would recurse without end; validate calls this only after fixup has
        // checked for cycles.
        for (int i=0; i<references.size(); i++) {
            AttributeGroupDecl decl = (AttributeGroupDecl)references.get(i).getTarget();
            decl.gatherAttributeUses(list);
        }
    }

    /**
     * Get the "counter map" used to hold counts of occurrences of each
     * attribute; a value in this map is mapped to a slot in an array
     */
    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    /**
     * Get a name for display in error messages
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the anyAttribute wildcard appearing locally in this attribute group
     * @param wildcard the local wildcard
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        anyAttribute = wildcard;
    }

    /**
     * Set fixup status of the attribute group. We also validate all the attributes now,
     * adding a pointer to the corresponding AttributeDecl to each AttributeUse
     * @return false if non-recoverable errors are found
     * @param compiler the schemaCompiler in use
     * @throws net.sf.saxon.type.SchemaException if one of the attribute uses does not refer
     * to an attribute declaration (cannot happen once we get as far as fix-up).
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == 0) {
            // Status 2 marks the group as in progress while its parts are fixed up; success ends
            // at 3, and any unresolved or failing attribute or reference leaves 4 and a false
            // result.
            setFixupStatus(2);
            Iterator<AttributeUse> iter = attributes.iterator();
            while (iter.hasNext()) {
                AttributeUse use = iter.next();
                AttributeDecl decl = (AttributeDecl)PreparedSchema.validateReference(use, compiler);
                if (decl == null) {
                    setFixupStatus(4);
                } else {
                    boolean ok = decl.fixup(compiler);
                    if (!ok) {
                        setFixupStatus(4);
                    }
                }
            }
            Iterator<AttributeGroupReference> iter2 = references.iterator();
            while (iter2.hasNext()) {
                AttributeGroupReference ref = iter2.next();
                AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(ref, compiler);
                if (decl == null) {
                    ref.setFixupStatus(4);
                    setFixupStatus(4);
                } else {
                    boolean ok = decl.fixup(compiler);
                    if (!ok) {
                        setFixupStatus(4);
                    }
                }
            }
            if (getFixupStatus() == 4) {
                return false;
            }
            // Cycle detection runs only when every local attribute and every reference has
            // resolved; any failure returns false above without reaching it.
            lookForCycles(new Stack<SchemaStructure>(), compiler);
            setFixupStatus(3);
        }
        return getFixupStatus() != 4;
    }

    /**
     * Check constraints. In the case of AttributeGroupDecl, we check that (a) the group does not
     * contain references to itself (or an attribute group that it redefines), and that when types
     * are derived by restriction, the restricted type is a valid restriction of the base type.
     * @param compiler the SchemaCompiler. This provides late binding to element declarations
     * and type declarations that could not be resolved earlier.
     * @return true if the component is validated successfully. Any errors are reported to the
     * ErrorListener, and also returned as the result of the method.
     * @throws SchemaException if the referenced attribute group is not found
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        if (getFixupStatus() == 0) {
            result = fixup(compiler);
        }
        if (getFixupStatus() == 4) {
            setValidationStatus(4);
            return false;
        }
        // Status 2 means validate has been re-entered on this group while still in progress, which
        // indicates a circular chain. Statuses 3 and 4 mean validation has already finished, so it
        // is not repeated.
        switch (getValidationStatus()) {
            case 2:
                compiler.error(
                        "The definition of attribute group " +
                                Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) +
                                " is circular", this);
                return false;
            case 3:
                return true;
            case 4:
                return false;
        }
        setValidationStatus(2);
        Iterator iter = attributes.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            UserSchemaComponent structure = (UserSchemaComponent)obj;
            // Results are combined with &= rather than returning early, so every attribute and
            // reference is validated and all their errors are reported in one pass.
            result &= structure.validate(compiler);
        }
        iter = references.iterator();
        while (iter.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)iter.next();
            result &= ref.validate(compiler);
        }
        if (!result) {
            setValidationStatus(4);
            return false;
        }
        AttributeWildcard wild = getAttributeWildcard(compiler);
        if (wild != null) {
            result = wild.validate(compiler);
        }

        if (result) {

            String foundID = null;
            // Check that the group, including referenced groups, has at most one ID attribute
            // and no attribute that appears more than once
            List<AttributeUse> attributeList = new ArrayList<AttributeUse>();
            // The list includes attributes from referenced groups, so a duplicate or a second ID
            // may come from two different groups. Duplicates are matched by fingerprint.
            gatherAttributeUses(attributeList);
            Iterator<AttributeUse> agi = attributeList.iterator();
            IntHashSet fingerprintSet = new IntHashSet(attributeList.size()*2);
            TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
            while (agi.hasNext()) {
                AttributeUse att = agi.next();
                result &= att.validate(compiler);
                if (result) {
                    AttributeDecl decl = (AttributeDecl)att.getTarget();
                    SimpleType stype = decl.getSimpleType();
                    // Only atomic types derived from xs:ID count; list and union types are never
                    // counted as ID attributes.
                    if (stype.isAtomicType() &&
                            th.isSubType((AtomicType)stype, BuiltInAtomicType.ID)) {
                        if (foundID != null) {
                            compiler.error("Attribute group contains more than one ID attribute (" +
                                    foundID + ", " + att.getDisplayName() + ')', this);
                            result = false;
                        }
                        // foundID is overwritten even after an error, so a third ID attribute is
                        // reported against the second, not the first.
                        foundID = att.getDisplayName();
                    }
                    int key = att.getFingerprint();
                    if (fingerprintSet.contains(key)) {
                        compiler.error("Attribute " + Err.wrap(att.getDisplayName(), 2) +
                                " appears more than once in attribute group", this);
                        result = false;
                    }
                    // Every later occurrence of a fingerprint is reported, so an attribute
                    // appearing three times gives two errors.
                    fingerprintSet.add(key);
                }
            }

            // build a map of all the attributes in the group and its descendants; map each attribute
            // fingerprint to a unique integer.

            buildCounterMap();
        }
        // The redefinition check runs even when the checks above failed, and its outcome is folded
        // into result.
        if (redefinedAttributeGroup != null) {
            result &= isValidRestriction(redefinedAttributeGroup, compiler);
        }

        // build a map of all the attributes in the group and its descendants; map each
        // attribute fingerprint to the AttributeUse

        getDeclaredAttributes();

        // Status 3 is recorded whatever the result, so only this call's return value carries a
        // failure; a repeated call returns true from the switch above.
        setValidationStatus(3);
        return result;
    }

    /**
     * Build a map of all the attributes in the group and its descendants; map each attribute fingerprint
     * to a unique integer.
     */

    public void buildCounterMap() {
        List<AttributeUse> attributeList = new ArrayList<AttributeUse>();
        gatherAttributeUses(attributeList);
        int size = attributeList.size();
        // Fewer than 8 attributes use an array-backed map and larger groups a hash map; both get
        // two spare slots, so 5 attributes give an IntToIntArrayMap sized 7.
        if (size<8) {
            counterMap = new IntToIntArrayMap(size+2);
        } else {
            counterMap = new IntToIntHashMap(size+2);
        }
        int counterIndex = 0;
        Iterator<AttributeUse> agi = attributeList.iterator();
        while (agi.hasNext()) {
            AttributeUse att = agi.next();
            int key = att.getFingerprint();
            // Counters are numbered from 0 in gatherAttributeUses order: local attributes a and b
            // plus c from a referenced group map to 0, 1 and 2. A repeated fingerprint still
            // consumes a new index.
            counterMap.put(key, counterIndex++);
        }
    }

    /**
     * Check that this attribute group is a valid restriction of another attribute group
     * @param base the "other" attribute group (which this one redefines)
     * @param compiler SchemaCompiler to be used for reporting warnings and errors
     * @return true if the constraints are satisfied
     * @throws SchemaException if an error occurs
     */

    public boolean isValidRestriction(AttributeGroupDecl base, SchemaCompiler compiler)
            throws SchemaException {

        boolean result = true;

        // Check that every attributeUse R in this type T is a valid restriction of the corresponding
        // attributeUse B in the base B.

        Iterator<AttributeUse> attributes = getAttributeUses();
        while (attributes.hasNext()) {
            AttributeUse att = attributes.next();
            if (att.isProhibited()) {
                // A rule is vacuously valid if R is prohibited
                continue;
            }
            int fingerprint = att.getFingerprint();
            // getAttributeUse searches the base's full attribute list, so attributes the base
            // takes from its own referenced groups also count.
            AttributeUse baseAtt = base.getAttributeUse(fingerprint);
            if (baseAtt == null || baseAtt.isProhibited()) {
                // If B is prohibited, or if B is absent, this step in the restriction is valid
                // provided there is a matching wildcard W' that permits the attribute namespace
                AttributeWildcard wild = base.getAttributeWildcard(compiler);
                if (wild == null) {
                    compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), 2) +
                            " is " + (baseAtt == null ? "not defined" : "prohibited") + " in the base type",
                            this);
                    result = false;
                } else if (!wild.getWildcard().matches(fingerprint, false, getConfiguration())) {
                    compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), 2) +
                            " is " + (baseAtt == null ? "not defined" : "prohibited") + " in the base type",
                            this);
                    result = false;
                }
            } else {
                // If B is required, R must be required. (Can't have R optional if B is required)
                if (baseAtt.isRequired() && !att.isRequired()) {
                    compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), 2) +
                            " is optional but the base attribute is required", this);
                    result = false;
                }
                // The type of R must derive validly (by restriction) from the type of B
                AttributeDecl decl = (AttributeDecl)att.getTarget();
                AttributeDecl baseDecl = (AttributeDecl)baseAtt.getTarget();
                String reason = UserSimpleType.isTypeDerivationOK(decl.getSimpleType(),
                                                                 baseDecl.getSimpleType(), 0);
                if (reason != null) {
                    compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), 2) +
                            " is inconsistent with the base type. " + reason, this);
                    result = false;
                }

                // If B is not fixed, R may be fixed or not. If B is fixed, R must also be fixed, to the same value.
                Value baseFixed = baseAtt.getFixedValue();
                // The base's fixed value comes from its attribute use if present, otherwise from
                // its declaration.
                if (baseFixed == null) {
                    baseFixed = baseDecl.getFixedValue();
                }
                if (baseFixed != null) {
                    // getUnderlyingDefaultValue also falls back to the declaration, so a default
                    // at either level conflicts with a fixed base.
                    if (att.getUnderlyingDefaultValue() != null) {
                        compiler.error("Invalid restriction: attribute " +
                        		Err.wrap(att.getDisplayName(), 2) +
                                " has a default value but the base attribute is fixed", this);
                        result = false;
                    }
                    Value attFixed = att.getUnderlyingFixedValue();
                    if (attFixed == null) {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), 2) +
                        " must have the same fixed value as the base attribute", this);
                        result = false;
                    } else if (!attFixed.getSchemaComparable().equals(baseFixed.getSchemaComparable())) {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), 2) +
                                " has a fixed value different from that of the base attribute", this);
                        result = false;
                    }
                }
            }
        }

        // Check that every required attribute defined in B is also defined in R.
        Iterator<AttributeUse> baseAttributes = base.getAttributeUses();
        while (baseAttributes.hasNext()) {
            AttributeUse baseAtt = baseAttributes.next();
            if (baseAtt.isRequired()) {
                // Lookup is by fingerprint only, so a prohibited use of the same name in this
                // group also satisfies the check.
                AttributeUse thisAtt = getAttributeUse(baseAtt.getFingerprint());
                if (thisAtt == null) {
                    compiler.error("Invalid restriction: base type has a required attribute " +
                    	Err.wrap(baseAtt.getDisplayName(), 2), this);
                    result = false;
                }
            }
        }

        // Check that wildcards are compatible; that the wildcard on B is compatible with the wildcard on R; (we've
        // already checked each attributeUse that overrides. Also check that processContents="strict" is not changed
        // to other values.

        AttributeWildcard wild = getAttributeWildcard(compiler);
        if (wild != null) {
            AttributeWildcard baseWild = base.getAttributeWildcard(compiler);
            if (baseWild == null) {
                compiler.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not", this);
                return false;
            } else if (!wild.getWildcard().isSubset(baseWild.getWildcard(), compiler.getNamePool())) {
                compiler.error("Invalid restriction: this type has an <anyAttribute> wildcard which allows " +
                        "attribute names that are not permitted by the <anyAttribute> on the base type", this);
                return false;
            } else if (baseWild.getWildcard().compareStrength(wild.getWildcard()) > 0) {
                compiler.error("Invalid <anyAttribute> restriction: this type has a weaker " +
                        "processContents than the base type", this);
                return false;
            }
        }
        return result;
    }

    /**
     * Check whether this attribute group is the same declaration as another attribute group
     * @param other the other attribute group
     * @return true if this is the same declaration as other
     */

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        return this == other || (
                getFingerprint() == other.getFingerprint() &&
                getLineNumber() == other.getLineNumber() &&
                getColumnNumber() == other.getColumnNumber() &&
                getSystemId().equals(other.getSystemId()));
    }

    /**
     * Get the fingerprint of this attribute group
     * @return the fingerprint, as allocated in the namepool
     */

    public int getFingerprint() {
        // Only the low 20 bits of the name code form the fingerprint: name code 0x00300005 gives
        // 5. The initial -1 masks to 0xfffff.
        return nameCode & 0xfffff;
    }

     /**
     * Set the Name Code, which identifies the name used to reference this attribute group
     * @param nameCode Name code representing the name of the attribute group
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the list of declared attributes in the group.
     * @return a map (IntHashMap) of declared attributes, indexed by fingerprint
     */

    public IntHashMap<AttributeUse> getDeclaredAttributes() {
        // The map is built on the first call and cached; attributes added afterwards are not
        // reflected in it.
        if (declaredAttributes == null) {
            IntHashMap<AttributeUse> map =new IntHashMap<AttributeUse>(10);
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
     * Get the AttributeUse with a given fingerprint
     * @param fingerprint the attribute's fingerprint
     * @return the AttributeUse with that fingerprint, or null if not found
     */

    public final AttributeUse getAttributeUse(int fingerprint) {
        // Gathers a fresh list and scans it linearly on every call, rather than using the cached
        // declared-attributes map.
        Iterator<AttributeUse> iter = getAttributeUses();
        while (iter.hasNext()) {
            AttributeUse att = iter.next();
            if (att.getFingerprint() == fingerprint) {
                return att;
            }
        }
        return null;
    }

    /**
     * Serialize to a SchemaModelSerializer
     * @param serializer the SchemaModelSerializer to which the attribute group information
     * is to be serialized
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attributeGroup");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is omitted for a group with no namespace.
        if (getTargetNamespace() != null && getTargetNamespace().length()>0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        serializeContents(serializer);
        serializer.endElement();
    }

    public void serializeContents(SchemaModelSerializer serializer) throws XPathException {

        // Uses from referenced groups are written inline and no references are emitted, so the
        // serialized group stands alone. The wildcard written below is likewise the merged one.
        Iterator<AttributeUse> uses = getAttributeUses();
        while (uses.hasNext()) {
            AttributeUse use = uses.next();
            use.serialize(serializer);
        }
        if (getAttributeWildcard(null) != null) {
            getAttributeWildcard(null).serialize(serializer);
        }
    }

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Rebuilds the counter map from the current attribute list, replacing any map built during
        // validate.
        buildCounterMap();
    }
}
