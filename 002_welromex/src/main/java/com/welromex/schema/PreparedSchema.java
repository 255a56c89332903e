/*
 * Keeps the components of one compiled schema in per-kind maps keyed by the integer fingerprint of
 * each component's name, and drives their final checking. The add methods fill the maps and, for
 * each newly stored object, append it to a pending component list and record its target namespace.
 * validate() walks that list in a fixed order: it resolves references, computes substitution
 * groups, validates each component, type-checks identity constraints, then drops the list and, on
 * success, registers the schema with its configuration. copyTo() checks for clashing definitions
 * and then pushes every component into another schema through that schema's own add methods, while
 * merge() builds a third schema from two without changing the maps' contents.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * This class represents a Schema: a collection of schema components indexed by the fingerprints
 * of their names.
 */

public class PreparedSchema extends SchemaStructure {

    /**
     * States for processing of the targetNamespace
     */
    public static final int NAMESPACE_UNKNOWN = 1;
    public static final int NAMESPACE_UNDER_CONSTRUCTION = 2;
    public static final int NAMESPACE_KNOWN = 3;
    public static final int NAMESPACE_SEALED = 4;

    /**
     * Set by the public constructor or setConfiguration; validate() adds this schema to it, but
     * only when validation succeeds.
     */
    private EnterpriseConfiguration config;
    /**
     * A namespace is added only when an add method newly places a component, and merge() unions
     * both inputs' sets; nothing ever removes an entry.
     */
    private Set<String> targetNamespaces = new HashSet<String>();  // The target namespaces of the registered components
    /**
     * These six maps are created by the public constructor; the protected no-argument constructor
     * leaves them null.
     */
    private IntHashMap<AttributeDecl> attributes = null;
    private IntHashMap<AttributeGroupDecl> attributeGroups = null;
    private IntHashMap<ModelGroupDefinition> groups = null;
    private IntHashMap<SchemaType> types = null;
    /**
     * Consulted only by getType() after the named lookup fails; addAnonymousType() puts entries
     * here without adding them to components or targetNamespaces.
     */
    private IntHashMap<SchemaType> anonymousTypes = null;
    private IntHashMap<ElementDecl> elements = null;
    /**
     * Created on first add, so every getter and iterator for these two maps checks for null first.
     */
    private IntHashMap<IdentityConstraint> identityConstraints;
    private IntHashMap<Notation> notations;
    private NamePool namePool;
    /**
     * Components waiting for fixup and validation, in registration order; created on first
     * addComponent() and set back to null at the end of validate().
     */
    private transient List components;              // List of UserSchemaComponent objects
    /**
     * Maps a fingerprint to the set of complex types registered as extending it; created on first
     * registration.
     */
    private IntHashMap<Set<UserComplexType>> extensionsOfBuiltInTypes;


    /**
     * Leaves config, namePool and every map unset.
     */
    protected PreparedSchema() {}

    /**
     * Create a new, empty PreparedSchema object for a given configuration
     */

    public PreparedSchema(EnterpriseConfiguration config) {
        // Captured once here; setConfiguration() replaces config but leaves this pool unchanged.
        namePool = config.getNamePool();
        this.config = config;
        // The capacities are only starting sizes; the maps grow as needed.
        attributes = new IntHashMap<AttributeDecl>(10);
        attributeGroups = new IntHashMap<AttributeGroupDecl>(20);
        groups = new IntHashMap<ModelGroupDefinition>(20);
        types = new IntHashMap<SchemaType>(100);
        elements = new IntHashMap<ElementDecl>(100);
        anonymousTypes = new IntHashMap<SchemaType>(100);
    }

    /**
     * Set the configuration containing this schema
     */

    @Override
    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the configuration containing this schema
     */

    @Override
    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Performs no duplicate check; the add methods only call it when the map's previous value was
     * a different object.
     */
    public void addComponent(UserSchemaComponent obj) {
        if (components == null) {
            components = new ArrayList<UserSchemaComponent>(20);
        }
        components.add(obj);
    }

	/**
	 * Calls fixup() on each pending component and counts failures, whether reported by a false
	 * return or a SchemaException. A thrown error goes to the compiler's error listener and the
	 * loop continues, so every fixup error is reported in one pass. The single summary exception
	 * is thrown only after all components are tried. With no pending components nothing happens.
	 */
	private void fixupComponentReferences(SchemaCompiler compiler) throws SchemaException {
        int errors = 0;
        if (components != null) {
            // The size is read again on every pass, so entries appended to the list during a fixup
            // are also visited.
            for (int i = 0; i < components.size(); i++) {
                UserSchemaComponent fixable = (UserSchemaComponent)components.get(i);
                try {
                    boolean b = fixable.fixup(compiler);
                    if (!b) {
                        errors++;
                    }
                } catch (SchemaException err) {
                    errors++;
                    try {
                        compiler.getErrorListener().fatalError(err);
                    } catch (TransformerException e) {
                        // If the listener itself throws, the original schema error is rethrown and
                        // the remaining components are not fixed up.
                        throw err;
                    }
                }
            }

            if (errors > 0) {
                throw new SchemaException("Errors were found in the schema");
            }
        }
    }

    public AttributeDecl getAttributeDecl(int fingerprint) {
        return attributes.get(fingerprint);
    }

    public Iterator iterateAttributeDeclarations() {
        return attributes.valueIterator();
    }

    /**
     * A later declaration with the same fingerprint always replaces the earlier one, with no
     * redefinition-level comparison. The put returns the previous value, so adding the very same
     * object twice leaves components and targetNamespaces unchanged.
     */
    public void addAttributeDecl(AttributeDecl attribute) {
        // no test for duplicates, because of redefines
        if (attributes.put(attribute.getFingerprint(), attribute) != attribute) {
            addComponent(attribute);
            targetNamespaces.add(attribute.getTargetNamespace());
        }
    }

    public AttributeGroupDecl getAttributeGroup(int fingerprint) {
        return attributeGroups.get(fingerprint);
    }

    public Iterator iterateAttributeGroups() {
        return attributeGroups.valueIterator();
    }

    /**
     * Replaces an existing group only when its redefinition level is less than or equal to the new
     * one's, so of two equal levels the later wins. Example: an existing group at level 1 and a
     * new one at level 0 keeps the existing group, and the new one is neither stored nor queued
     * for validation.
     */
    public void addAttributeGroup(AttributeGroupDecl attributeGroup) {
        // no test for duplicates, because of redefines
        AttributeGroupDecl existing = attributeGroups.get(attributeGroup.getFingerprint());
        if (existing == null || existing.getRedefinitionLevel() <= attributeGroup.getRedefinitionLevel()) {
            attributeGroups.put(attributeGroup.getFingerprint(), attributeGroup);
            if (existing != attributeGroup) {
                addComponent(attributeGroup);
                targetNamespaces.add(attributeGroup.getTargetNamespace());
            }
        }
    }

    public ModelGroupDefinition getGroup(int fingerprint) {
        return groups.get(fingerprint);
    }

    public Iterator iterateModelGroups() {
        return groups.valueIterator();
    }

    /**
     * Follows the same redefinition-level rule as addAttributeGroup: a new group at a lower level
     * than the stored one is silently ignored.
     */
    public void addGroup(ModelGroupDefinition group) {
        // no test for duplicates, because of redefines
        ModelGroupDefinition existing = groups.get(group.getFingerprint());
        if (existing == null || existing.getRedefinitionLevel() <= group.getRedefinitionLevel()) {
            groups.put(group.getFingerprint(), group);
            if (existing != group) {
                addComponent(group);
                targetNamespaces.add(group.getTargetNamespace());
            }
        }
    }

    /**
     * Get a type with a particular name
     *
     * @param fingerprint the fingerprint of the type name in the name dictionary
     * @return the type, if a type with this name exists, or null otherwise.
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Fingerprints below 1024 are tried against the built-in types first, so a built-in type
        // found there hides any user type stored under the same fingerprint; otherwise the
        // named-type map is used.
        if (fingerprint < 1024) {
            // try efficient lookup of type
            SchemaType type = BuiltInType.getSchemaType(fingerprint);
            if (type != null) {
                return type;
            }
        }
        return types.get(fingerprint);
    }

    /**
     * Get a type with a particular name, which must be a simple type
     *
     * @param fingerprint the fingerprint of the type name in the name dictionary
     * @return the type, if a type with this name exists and is a simple type, or null otherwise.
     */

    public SimpleType getSimpleType(int fingerprint) {
        // Returns null both when no type has this name and when the named type is not a simple
        // type.
        SchemaType t = getSchemaType(fingerprint);
        if (t instanceof SimpleType) {
            return (SimpleType)t;
        } else {
            return null;
        }
    }

    public Iterator iterateTypes() {
        return types.valueIterator();
    }

    /**
     * Uses the same redefinition-level rule as addGroup. Only UserSchemaComponent instances are
     * queued and contribute a namespace; any other SchemaType is stored but never fixed up or
     * validated by this class.
     */
    public void addType(SchemaType type) {
        int fp = type.getFingerprint();
        SchemaType existing = types.get(fp);
        if (existing == null || existing.getRedefinitionLevel() <= type.getRedefinitionLevel()) {
            types.put(fp, type);
            if (existing != type && type instanceof UserSchemaComponent) {
                addComponent((UserSchemaComponent)type);
                targetNamespaces.add(type.getTargetNamespace());
            }
        }
    }

    /**
     * Overwrites any earlier anonymous type with the same fingerprint, with no level check and no
     * registration for validation.
     */
    public void addAnonymousType(SchemaType type) {
        anonymousTypes.put(type.getFingerprint(), type);
    }

    /**
     * Get the type definition appropriate to an element declaration. The type of a schema element will either
     * be a global type (a UserDefinedType) or a local type (a AnonymousType)
     * @param fingerprint the fingerprint of the schema type (which is also the fingerprint of the element name)
     */

    public SchemaType getType(int fingerprint) {
        // Named and built-in types win, so an anonymous type is returned only when no named type
        // shares its fingerprint.
        SchemaType type = getSchemaType(fingerprint);
        if (type == null) {
            // look for anonymous types
            type = anonymousTypes.get(fingerprint);
        }
        return type;
    }

    /**
     * Both the outer map and the per-fingerprint set are created on demand; registering the same
     * extension twice leaves one entry because the set ignores duplicates.
     */
    public void registerExtensionOfBuiltInType(int fp, UserComplexType extension) {
        if (extensionsOfBuiltInTypes == null) {
            extensionsOfBuiltInTypes = new IntHashMap<Set<UserComplexType>>(20);
        }
        Set<UserComplexType> set = extensionsOfBuiltInTypes.get(fp);
        if (set == null) {
            set = new HashSet<UserComplexType>(4);
            extensionsOfBuiltInTypes.put(fp, set);
        }
        set.add(extension);
    }

    /**
     * Returns the live set held by this schema when one exists, otherwise the immutable empty set,
     * on which any attempt to add throws.
     */
    public Set getExtensionsOfBuiltInType(int fp) {
        if (extensionsOfBuiltInTypes == null) {
            return Collections.EMPTY_SET;
        }
        Set set = extensionsOfBuiltInTypes.get(fp);
        if (set == null) {
            return Collections.EMPTY_SET;
        } else {
            return set;
        }
    }


    // Register an element declaration, replacing any existing declaration
    // with the same name.

    public void addElementDecl(ElementDecl elementDecl) {
        // Replaces unconditionally; the component is queued only when the previous value was a
        // different object or absent.
        if (elements.put(elementDecl.getFingerprint(), elementDecl) != elementDecl) {
            addComponent(elementDecl);
            targetNamespaces.add(elementDecl.getTargetNamespace());
        }
    }

    public ElementDecl getElementDecl(int fingerprint) {
        return elements.get(fingerprint);
    }

    public Iterator iterateElementDeclarations() {
        return elements.valueIterator();
    }

    /**
     * Creates the notation map on first use, then follows the same replace-and-queue rule as
     * addElementDecl.
     */
    public void addNotation(Notation notation) {
        if (notations == null) {
            notations = new IntHashMap<Notation>(20);
        }
        if (notations.put(notation.getFingerprint(), notation) != notation) {
            addComponent(notation);
            targetNamespaces.add(notation.getTargetNamespace());
        }
    }

    public Notation getNotation(int fingerprint) {
        if (notations == null) {
            return null;
        }
        return notations.get(fingerprint);
    }

    /**
     * Yields an empty iterator when no notation has been added, rather than failing on the unset
     * map.
     */
    public Iterator iterateNotations() {
        if (notations == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return notations.valueIterator();
    }

    /**
     * Same lazy creation and replace-and-queue rule as addNotation.
     */
    public void addIdentityConstraint(IdentityConstraint constraint) {
        if (identityConstraints == null) {
            identityConstraints = new IntHashMap<IdentityConstraint>(20);
        }
        if (identityConstraints.put(constraint.getFingerprint(), constraint) != constraint) {
            addComponent(constraint);
            targetNamespaces.add(constraint.getTargetNamespace());
        }
    }

    public IdentityConstraint getIdentityConstraint(int fingerprint) {
        if (identityConstraints == null) {
            return null;
        }
        return identityConstraints.get(fingerprint);
    }

    public Iterator iterateIdentityConstraints() {
        if (identityConstraints == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return identityConstraints.valueIterator();
    }

    /**
     * Returns the live set, so changes made by a caller affect this schema.
     */
    public Set getTargetNamespaces() {
        return targetNamespaces;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    /**
     * Copy the components of this PreparedSchema into another PreparedSchema, after checking
     * that they are consistent with the components already present there
     * @param destination the PreparedSchema that is to receive this PreparedSchema's components
     * @throws net.sf.saxon.type.SchemaException if an inconsistency is reported
     */

    public void copyTo(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {
        // Checking runs to completion before any copying. If compiler.error throws, nothing is
        // copied; if it only records the error, the copy still takes place.
        checkConsistency(destination, compiler);
        copyWithoutChecking(destination);
    }

    /**
     * Copy the components of this PreparedSchema into another PreparedSchema, without checking consistency.
     * @param destination the PreparedSchema that is to receive this PreparedSchema's components
     */

    private void copyWithoutChecking(PreparedSchema destination) {
        // Each type goes through destination.addType, so the destination's redefinition-level rule
        // decides whether it replaces what is there.
        IntIterator iter = types.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            SchemaType type = types.get(fp);
            destination.addType(type);
        }

        // Every anonymous type must be a UserDefinedType, or this cast fails.
        Iterator viter = anonymousTypes.valueIterator();
        while (viter.hasNext()) {
            UserDefinedType type = (UserDefinedType)viter.next();
            destination.addAnonymousType(type);
        }

        viter = elements.valueIterator();
        while (viter.hasNext()) {
            ElementDecl decl = (ElementDecl)viter.next();
            destination.addElementDecl(decl);
        }

        viter = attributes.valueIterator();
        while (viter.hasNext()) {
            AttributeDecl decl = (AttributeDecl)viter.next();
            destination.addAttributeDecl(decl);
        }

        viter = groups.valueIterator();
        while (viter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition)viter.next();
            destination.addGroup(decl);
        }

        viter = attributeGroups.valueIterator();
        while (viter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl)viter.next();
            destination.addAttributeGroup(decl);
        }

        if (notations != null) {
            viter = notations.valueIterator();
            while (viter.hasNext()) {
                Notation decl = (Notation)viter.next();
                destination.addNotation(decl);
            }
        }

        if (identityConstraints != null) {
            viter = identityConstraints.valueIterator();
            while (viter.hasNext()) {
                IdentityConstraint decl = (IdentityConstraint)viter.next();
                destination.addIdentityConstraint(decl);
            }
        }

        // The add calls above have already queued components newly stored in the destination; this
        // set, built after them, lets the next loop append only the pending components the
        // destination does not yet hold.
        HashSet destinationComponents = new HashSet();
        if (destination.components != null) {
            Iterator it = destination.components.iterator();
            while (it.hasNext()) {
                destinationComponents.add(it.next());
            }
        }

        // A component rejected by the destination's redefinition check is still queued here.
        // Example: a group at level 0 not stored because the destination holds one at level 1 is
        // absent from destination.components, so it is appended.
        if (components != null) {
            viter = components.iterator();
            while (viter.hasNext()) {
                UserSchemaComponent comp = (UserSchemaComponent)viter.next();
                if (!destinationComponents.contains(comp)) {
                    destination.addComponent(comp);
                }
            }
        }

        // Adds each registered extension to the destination's set for the same fingerprint.
        if (extensionsOfBuiltInTypes != null) {
            IntIterator ii = extensionsOfBuiltInTypes.keyIterator();
            while (ii.hasNext()) {
                int fp = ii.next();
                Set types = getExtensionsOfBuiltInType(fp);
                Iterator typeIterator = types.iterator();
                while (typeIterator.hasNext()) {
                    UserComplexType type = (UserComplexType)typeIterator.next();
                    destination.registerExtensionOfBuiltInType(fp, type);
                }
            }
        }

    }



    /**
     * Compares each component with the one under the same fingerprint in the destination and
     * reports clashes through compiler.error. Named types, model groups and attribute groups clash
     * only at equal redefinition levels. Element and attribute declarations are compared at any
     * level by isSameDeclaration. Notations and identity constraints clash whenever the objects
     * differ.
     */
    private void checkConsistency(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {
        IntIterator iter = types.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            SchemaType type = types.get(fp);
            // getSchemaType also returns built-in types, so a user type whose fingerprint matches
            // a built-in type is compared against it.
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            if (existing != null && type.getRedefinitionLevel() == existing.getRedefinitionLevel() &&
                    !type.isSameType(existing)) {
                // Stays empty when the existing type carries no source position.
                String loc = "";
                if (existing instanceof SourceLocator) {
                    loc = existingLocation((SourceLocator)existing);
                }
                compiler.error("Duplicate type " + Err.wrap(type.getDisplayName()) + loc,
                        (type instanceof SourceLocator ? (SourceLocator)type : null));
            }
        }

        // Anonymous types are looked up among the destination's named types, not its anonymous
        // map.
        Iterator viter = anonymousTypes.valueIterator();
        while (viter.hasNext()) {
            UserDefinedType type = (UserDefinedType)viter.next();
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            if (existing != null && !type.isSameType(existing)) {
                String loc = "";
                if (existing instanceof SourceLocator) {
                    loc = existingLocation((SourceLocator) existing);
                }
                compiler.error("Duplicate type " + Err.wrap(type.getName()) + loc, type);
            }
        }

        viter = elements.valueIterator();
        while (viter.hasNext()) {
            ElementDecl decl = (ElementDecl)viter.next();
            ElementDecl existing = destination.getElementDecl(decl.getFingerprint());
            if (existing != null && !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate element declaration " + Err.wrap(decl.getDisplayName(), 1) + loc, decl);
            }
        }

        viter = attributes.valueIterator();
        while (viter.hasNext()) {
            AttributeDecl decl = (AttributeDecl)viter.next();
            AttributeDecl existing = destination.getAttributeDecl(decl.getFingerprint());
            if (existing != null && !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate attribute declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
            }
        }

        viter = groups.valueIterator();
        while (viter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition)viter.next();
            ModelGroupDefinition existing = destination.getGroup(decl.getFingerprint());
            if (existing != null &&
                    existing.getRedefinitionLevel() == decl.getRedefinitionLevel() &&
                    !existing.isSameGroup(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate group declaration " + Err.wrap(decl.getName()) + loc, decl);
            }
        }

        viter = attributeGroups.valueIterator();
        while (viter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl)viter.next();
            AttributeGroupDecl existing = destination.getAttributeGroup(decl.getFingerprint());
            if (existing != null &&
                    existing.getRedefinitionLevel() == decl.getRedefinitionLevel() &&
                    !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate attribute group declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
            }
        }

        if (notations != null) {
            viter = notations.valueIterator();
            while (viter.hasNext()) {
                Notation decl = (Notation)viter.next();
                Notation existing = destination.getNotation(decl.getFingerprint());
                if (existing != null && existing != decl) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate notation declaration " + Err.wrap(decl.getName()) + loc, decl);
                }
            }
        }

        if (identityConstraints != null) {
            viter = identityConstraints.valueIterator();
            while (viter.hasNext()) {
                IdentityConstraint decl = (IdentityConstraint)viter.next();
                IdentityConstraint existing = destination.getIdentityConstraint(decl.getFingerprint());
                if (existing != null && existing != decl) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate identity constraint name " + Err.wrap(decl.getName()) + loc, decl);
                }
            }
        }

    }

    private String existingLocation(SourceLocator existing) {
        if (existing.getLineNumber() < 1) {
            return " - previously defined in directly imported component";
        } else {
            return " - previously defined on line " +
                existing.getLineNumber() +
                " of " +
                existing.getSystemId();
        }
    }

    /**
     * Validate all the components of this Schema document
     * @return true if valid, false if errors found
     * @throws net.sf.saxon.type.SchemaException if errors are found
     * @throws net.sf.saxon.type.ValidationException if validation of a component fails
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Fixup must come first because it throws on any error, so substitution groups and
        // component validation run only on a schema whose references all fixed up.
        boolean result = true;
        fixupComponentReferences(compiler);
        // compute the element substitution groups
        Iterator iter = elements.valueIterator();
        while (iter.hasNext()) {
            ElementDecl elementDecl = (ElementDecl)iter.next();
            elementDecl.fixupSubstitutionGroup(compiler);
        }
        if (components != null) {
            iter = components.iterator();

            while (iter.hasNext()) {
                UserSchemaComponent s = (UserSchemaComponent)iter.next();
                // The non-short-circuit &= still calls validate() on every component after a
                // failure, so all errors are reported, but result stays false once any component
                // fails.
                result &= s.validate(compiler);
                // After the first failure, later simple type definitions are no longer entered
                // into the type map.
                if (result && s instanceof SimpleTypeDefinition) {
                    UserSimpleType st = ((SimpleTypeDefinition)s).getSimpleType();
                    int fp = st.getFingerprint();
                    // put it into the map of types under its real name, now we know what it is!
                    types.put(fp, st);
                }
            }
        }

        if (result) {
            // Identity constraints are type-checked only when every component validated.
            compiler.typeCheckIdentityConstraints();
        }

        // Cleared whether or not validation succeeded, so a second call skips fixup and component
        // validation, and later copies or merges carry no pending components.
        components = null;

        if (result) {
            config.addSchema(this);
        }

        return result;

    }

    /**
     * Static routine to ensure that a component reference is resolved, returning
     * the target of the reference. Report an error if the target is not known
     * @param ref a reference to the component named in a src-resolve operation
     * @return the object that matches the reference, if found, or null if not found
     * @throws net.sf.saxon.type.SchemaException if the compiler reports the error by throwing
     */

    public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler) throws SchemaException {
        // Attempts resolution, then returns the target. When unresolved, the message names the
        // symbol space and the referenced name; null is returned only if compiler.error returns
        // instead of throwing.
        ref.tryToResolve(compiler);
        if (ref.isResolved()) {
            return ref.getTarget();
        } else {
            int sym = ref.getSymbolSpace();
            String componentType = SymbolSpace.getSymbolSpaceName(sym);
            compiler.error(
                    "The " + componentType + ' ' + Err.wrap(compiler.getNamePool().getDisplayName(ref.getFingerprint())) +
                    " is referenced, but has not been declared", ref);
            return null;
        }
    }

    /**
     * Merge two PreparedSchemas, producing a third PreparedSchema containing
     * the union of their components. If an inconsistency is detected, the function throws a SchemaException.
     * The original PreparedSchemas are unchanged
     * @param ps1 the first PreparedSchema
     * @param ps2 the second PreparedSchema
     * @return the union of the two PreparedSchemas
     * @throws net.sf.saxon.type.SchemaException if a duplicate component is detected
     */

    public static PreparedSchema merge(PreparedSchema ps1, PreparedSchema ps2) throws SchemaException {
        // The configurations are compared by identity, not equality.
        if (ps1.config != ps2.config) {
            throw new SchemaException("The two schemas to be merged must use the same EnterpriseConfiguration");
        }
        NamePool pool = ps1.config.getNamePool();
        // Its freshly created maps are then replaced by the combined maps below. When one input's
        // map is null, combine() hands back the other input's map object itself rather than a
        // copy.
        PreparedSchema result = new PreparedSchema(ps1.config);
        result.attributes = combine(ps1.attributes, ps2.attributes, pool, "Attribute declaration");
        result.attributeGroups = combine(ps1.attributeGroups, ps2.attributeGroups, pool, "Attribute group");
        result.groups = combine(ps1.groups, ps2.groups, pool, "Model group");
        result.types = combine(ps1.types, ps2.types, pool, "Type");
        result.anonymousTypes = combine(ps1.anonymousTypes, ps2.anonymousTypes, pool, "Anonymous type");
        result.elements = combine(ps1.elements, ps2.elements, pool, "Element declaration");
        result.notations = combine(ps1.notations, ps2.notations, pool, "Notation");
        result.identityConstraints = combine(ps1.identityConstraints, ps2.identityConstraints, pool, "Identity constraint");
        // Pending lists are concatenated, ps1's first; an object pending in both appears twice.
        if (ps1.components != null || ps2.components != null) {
            result.components = new ArrayList<UserSchemaComponent>(
                    (ps1.components == null ? 0 : ps1.components.size()) +
                    (ps2.components == null ? 0 : ps2.components.size()));
            if (ps1.components != null) {
                result.components.addAll(ps1.components);
            }
            if (ps2.components != null) {
                result.components.addAll(ps2.components);
            }
        }
        // The extension registrations of the inputs are not carried into the result.
        result.targetNamespaces.addAll(ps1.targetNamespaces);
        result.targetNamespaces.addAll(ps2.targetNamespaces);
        return result;
    }

    private static IntHashMap combine(IntHashMap m1, IntHashMap m2, NamePool pool, String kind) throws SchemaException {
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        // The sum of the sizes is an upper bound on the entries, since shared keys count only
        // once.
        IntHashMap result = new IntHashMap(m1.size() + m2.size());
        IntIterator i1 = m1.keyIterator();
        while (i1.hasNext()) {
            int k1 = i1.next();
            Object v1 = m1.get(k1);
            Object v2 = m2.get(k1);
            if (v2 != null && v2 != v1) {
                String loc1 = v1.getClass().getName();
                if (v1 instanceof SchemaStructure) {
                    loc1 = "line " + ((SchemaStructure)v1).getLineNumber() +
                            " of " + ((SchemaStructure)v1).getSystemId();
                }
                String loc2 = v2.getClass().getName();
                if (v2 instanceof SchemaStructure) {
                    loc2 = "line " + ((SchemaStructure)v2).getLineNumber() +
                            " of " + ((SchemaStructure)v2).getSystemId();
                }
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(
                        kind + ' ' + pool.getDisplayName(k1) +
                        " is defined in more than one schema document (" + loc1 + ", " + loc2 + ")");
                }
            }
            // The value from m1 is stored first; the second loop overwrites it with m2's value for
            // every shared key.
            result.put(k1, v1);
        }
        IntIterator i2 = m2.keyIterator();
        while (i2.hasNext()) {
            int k2 = i2.next();
            result.put(k2, m2.get(k2));
        }
        return result;
    }

}
