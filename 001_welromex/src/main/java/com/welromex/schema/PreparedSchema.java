package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NotationSet;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
  * A PreparedSchema holds the components of a schema (types, element and attribute declarations,
  * groups, notations, identity constraints and global parameters), each kind in a table indexed
  * by fingerprint. Components that still need post-processing are kept in a separate list until
  * the schema is validated.
  */

public class PreparedSchema extends SchemaStructure implements NotationSet {

    public static final int NAMESPACE_UNKNOWN = 1;
    public static final int NAMESPACE_UNDER_CONSTRUCTION = 2;
    public static final int NAMESPACE_KNOWN = 3;
    public static final int NAMESPACE_SEALED = 4;

    private EnterpriseConfiguration config;
    private Set<String> targetNamespaces = new HashSet<String>();
    private IntHashMap<AttributeDecl> attributes = null;
    private IntHashMap<AttributeGroupDecl> attributeGroups = null;
    private IntHashMap<ModelGroupDefinition> groups = null;
    private IntHashMap<SchemaType> types = null;
    private IntHashMap<SchemaType> anonymousTypes = null;
    private IntHashMap<ElementDecl> elements = null;
    private IntHashMap<IdentityConstraint> identityConstraints;
    private IntHashMap<Notation> notations;
    private NamePool namePool;
    private transient List components;
    private IntHashMap<Set<UserComplexType>> extensionsOfBuiltInTypes;
    private HashMap<StructuredQName, GlobalParam> params;

    /**
     * Default constructor.
     */

    protected PreparedSchema() {
    }

    /**
     * Create an empty PreparedSchema
     * @param config the configuration
     */

    public PreparedSchema(EnterpriseConfiguration config) {
        namePool = config.getNamePool();
        this.config = config;
    	attributes = new IntHashMap<AttributeDecl>(10);
        attributeGroups = new IntHashMap<AttributeGroupDecl>(20);
    	groups = new IntHashMap<ModelGroupDefinition>(20);
    	types = new IntHashMap<SchemaType>(100);
        elements = new IntHashMap<ElementDecl>(100);
        anonymousTypes = new IntHashMap<SchemaType>(100);
        params = new HashMap<StructuredQName, GlobalParam>(20);
    }

    /**
     * Set the EnterpriseConfiguration that these components will eventually be part of
     * @param config the configuration
     */

    @Override
    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

     /**
     * Get the configuration for these schema components
     * @return the config
     */
    @Override
    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Add a component to the list that needs some post-processing
     * @param obj the component to be added
     */

    public void addComponent(UserSchemaComponent obj) {
        if (components == null) {
            components = new ArrayList(20);
        }
        components.add(obj);
    }

    /**
     * Fixes up every pending component before giving up, so that all errors are reported in one
     * pass. A component fails if fixup returns false or throws. Each thrown error goes to the
     * error listener, and a single summary exception is thrown at the end. An empty or null list
     * succeeds.
     */
    private void fixupComponentReferences(SchemaCompiler compiler)
            throws SchemaException {
        int errors = 0;
        if (components != null) {
            for (int i=0; i<components.size(); i++) {
                UserSchemaComponent fixable = (UserSchemaComponent)components.get(i);
                try {
                    boolean b = fixable.fixup(compiler);
                    if (!b) {
                        errors++;
                    }
                } catch (SchemaException err) {
                    errors++;
                    try {
                        // If the listener itself rejects the error, the original SchemaException
                        // is rethrown at once, and the remaining components are not fixed up.
                        compiler.getErrorListener().fatalError(err);
                    } catch (TransformerException e) {
                        throw err;
                    }
                }
            }
            if (errors > 0) {
                throw new SchemaException("Errors were found in the schema");
            }
        }
    }


     /**
     * Return the attribute declaration of a given name
     * @param fingerprint The fingerprint of the name in the name pool
     */

    public AttributeDecl getAttributeDecl(int fingerprint) {
        return attributes.get(fingerprint);
    }

    /**
     * Get an iterator over all the attribute declarations in this PreparedSchema
     * @return an iterator
     */

    public Iterator iterateAttributeDeclarations() {
        return attributes.valueIterator();
    }

    /**
     * Add an attribute declaration to this PreparedSchema
     * @param attribute the attribute declaration
     */

    public void addAttributeDecl(AttributeDecl attribute) {
        // put returns the previous value. Registration happens only when this exact object was not
        // already stored, so re-adding the same declaration does not queue it twice. A different
        // object with the same name replaces the old one without any check.
        if (attributes.put(attribute.getFingerprint(), attribute) != attribute) {
            // someone else might already have registered it
            addComponent(attribute);
            targetNamespaces.add(attribute.getTargetNamespace());
        }
    }

    /**
     * Return the attribute group of a given name
     * @param fingerprint The fingerprint of the name in the name pool
     */

    public AttributeGroupDecl getAttributeGroup(int fingerprint) {
        return attributeGroups.get(fingerprint);
    }

    /**
     * Get an iterator over all the AttributeGroupDecls in this PreparedSchema
     * @return an iterator over all the AttributeGroupDecls in this PreparedSchema
     */

    public Iterator iterateAttributeGroups() {
        return attributeGroups.valueIterator();
    }

    /**
     * Add an attribute group to the schema
     * @param attributeGroup the attribute group declaration
     */

    public void addAttributeGroup(AttributeGroupDecl attributeGroup) {
        AttributeGroupDecl existing = attributeGroups.get(attributeGroup.getFingerprint());
        // Redefinition rule: an entry replaces an existing one only if its redefinition level is
        // equal or higher. With existing level 1, a new entry at level 0 is ignored, and one at
        // level 1 or 2 replaces it. The redefining version of a component therefore wins no matter
        // what order components are added in.
        if (existing==null || existing.getRedefinitionLevel() <=attributeGroup.getRedefinitionLevel()) {
            attributeGroups.put(attributeGroup.getFingerprint(), attributeGroup);
            // Re-adding the same object at the same level rewrites the map entry, but does not
            // queue the object for post-processing a second time.
            if (existing != attributeGroup) {
                addComponent(attributeGroup);
                targetNamespaces.add(attributeGroup.getTargetNamespace());
            }
        }
    }

    /**
     * Return the group of a given name
     * @param fingerprint The fingerprint of the name in the name pool
     */

    public ModelGroupDefinition getGroup(int fingerprint) {
        return groups.get(fingerprint);
    }

    /**
     * Get an iterator over all the model groups in this PreparedSchema
     * @return an iterator over the model groups
     */

    public Iterator iterateModelGroups() {
        return groups.valueIterator();
    }

    /**
     * Add a model group declaration to this PreparedSchema
     * @param group The ModelGroupDefinition
     */

    public void addGroup(ModelGroupDefinition group) {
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
     * Find a named schema type in this PreparedSchema
     * @param fingerprint The fingerprint of the name in the name pool
     * @return The SchemaType, or null if not found
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Fingerprints below 1024 are looked up among the built-in types before the user type
        // table.
        if (fingerprint < 1024) {
            // must be a built-in type
            // xs:precisionDecimal is not recognised when the XSD version is 1.0
            if(fingerprint==StandardNames.XS_PRECISION_DECIMAL && config.getXsdVersion() == Configuration.XSD10){
                return null;
            }
            SchemaType type = (SchemaType)BuiltInType.getSchemaType(fingerprint);
            if (type != null) {
                return type;
            }
        }
        // This is reached for user types, and for low fingerprints that have no built-in type.
        return types.get(fingerprint);
    }

    public SimpleType getSimpleType(int fingerprint) {
        SchemaType t = getSchemaType(fingerprint);
        if (t instanceof SimpleType) {
            return (SimpleType)t;
        }
        return null;
    }

    /**
     * Get an iterator over all the types defined in this PreparedSchema object
     * @return an iterator over all the types
     */

    public Iterator iterateTypes() {
        return types.valueIterator();
    }

    /**
     * Add a type to the schema
     * @param type the type being added (will be a user-defined type)
     */

    public void addType(SchemaType type) {
        int fp = type.getFingerprint();
        SchemaType existing = types.get(fp);
        if (existing==null || existing.getRedefinitionLevel() <= type.getRedefinitionLevel()) {
            types.put(fp, type);
            if (existing != type) {
                // Only user components need post-processing. A type that is not a
                // UserSchemaComponent is stored, but it is never queued, and its namespace is not
                // recorded.
                if (type instanceof UserSchemaComponent) {
                    addComponent((UserSchemaComponent)type);
                    targetNamespaces.add(type.getTargetNamespace());
                }
            }
        }
    }

    /**
     * Add an anonymous type
     * @param type the anonymous type to be added
     */

    public void addAnonymousType(SchemaType type) {
        // Anonymous types do no redefinition check and are not queued here. The last type added
        // with a given fingerprint wins.
        anonymousTypes.put(type.getFingerprint(), type);
    }

    /**
     * Find a schema type in this PreparedSchema, looking first at named types and then at anonymous types
     * @param fingerprint The fingerprint of the name in the name pool
     * @return The SchemaType, or null if not found
     */

    public SchemaType getType(int fingerprint) {
        // Named and built-in types take precedence over anonymous types that have the same
        // fingerprint.
        SchemaType type = getSchemaType(fingerprint);
        if (type == null) {
            type = anonymousTypes.get(fingerprint);
        }
        return type;
    }

    /**
     * Register the fact that a particular built-in type is extended by the given user-implemented type extension
     * @param fp the type being extended
     * @param extension the extension type.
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
     * Never returns null. When nothing is registered, it returns the shared immutable empty set.
     * Callers must not modify the returned set, because it may be that shared set or the live
     * internal set.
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

    /**
     * Add an element Declaration to the PreparedSchema
     * @param elementDecl The ElementDeclaration
     */

    public void addElementDecl(ElementDecl elementDecl) {
        ElementDecl existing = elements.get(elementDecl.getFingerprint());
        if (existing == null || existing.getRedefinitionLevel()<=elementDecl.getRedefinitionLevel()) {
            elements.put(elementDecl.getFingerprint(), elementDecl);
            if (existing != elementDecl) {
                addComponent(elementDecl);
                targetNamespaces.add(elementDecl.getTargetNamespace());
            }
        }
    }

    /**
     * Find a named element declaration in this PreparedSchema
     * @param fingerprint The fingerprint of the name in the name pool
     * @return The ElementDecl, or null if not found
     */

    public ElementDecl getElementDecl(int fingerprint) {
        ElementDecl elementDecl = elements.get(fingerprint);
        return elementDecl;
    }

    /**
     * Get an iterator over all the element declarations (indexed by fingerprint)
     * @return an iterator over all the ElementDecls in this PreparedSchema
     */

    public Iterator iterateElementDeclarations() {
        return elements.valueIterator();
    }

    /**
     * Register a notation with the schema
     * @param notation the Notation to be registered
     */

    public void addNotation(Notation notation) {
        // Notations are allocated lazily, so every reader must handle a null table.
        if (notations == null) {                    // lazy allocation
            notations = new IntHashMap<Notation>(20);
        }
        if (notations.put(notation.getFingerprint(), notation) != notation) {
            addComponent(notation);
            targetNamespaces.add(notation.getTargetNamespace());
        }
    }

    /**
     * Get a Notation by name (if a notation with this name is defined
     * in this schema)
     * @param fingerprint the fingerprint of the name of the notation
     * @return the Notation object if found. null if not found.
     */

    public Notation getNotation(int fingerprint) {
        if (notations == null) {
            return null;
        }
        return (Notation)notations.get(fingerprint);
    }

    /**
     * Get an iterator over all the notations in the schema
     * @return an iterator. If there are no notations, an empty iterator is returned.
     */

    public Iterator iterateNotations() {
        if (notations == null) {
            return Collections.EMPTY_LIST.iterator();
        } else {
            return notations.valueIterator();
        }
    }

    /**
     * Register an identity constraint (key, keyref, or unique) with the PreparedSchema
     * @param constraint The identity constraint to be registered
     */

    public void addIdentityConstraint(IdentityConstraint constraint) {
        if (identityConstraints == null) {                    // lazy allocation
            identityConstraints = new IntHashMap<IdentityConstraint>(20);
        }
        if (identityConstraints.put(constraint.getFingerprint(), constraint) != constraint) {
            addComponent(constraint);
            targetNamespaces.add(constraint.getTargetNamespace());
        }
    }

    /**
     * Return the named identity constraint
     * @param fingerprint the fingerprint of the name of the identity constraint
     * @return the IdentityConstraint definition if found, or null if not
     */

    public IdentityConstraint getIdentityConstraint(int fingerprint) {
        if (identityConstraints == null) {
            return null;
        }
        return identityConstraints.get(fingerprint);
    }

    /**
     * Get an iterator over all the identity constraints in the PreparedSchema
     * @return an iterator over the identity constraints
     */

    public Iterator iterateIdentityConstraints() {
        if (identityConstraints == null) {
            return Collections.EMPTY_LIST.iterator();
        } else {
            return identityConstraints.valueIterator();
        }
    }

    /**
     * Get the set of target namespaces in the schema
     * @return a set of strings representing namespace URIs
     */

    public Set getTargetNamespaces() {
        return targetNamespaces;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    /**
     * Add a global parameter
     * @param param the global parameter
     * @throws SchemaException if a parameter with this name already exists
     */

    public void addGlobalParam(GlobalParam param) throws SchemaException {
        // put replaces the table entry before the duplicate is detected. After the exception, the
        // new parameter is the one stored.
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null) {
            throw new SchemaException("Duplicate declaration of parameter " + param.getVariableQName().getClarkName());
        }
    }

    /**
     * Get a global parameter given its expanded QName
     * @param name the name of the parameter
     * @return the parameter if found, else null
     */

    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    /**
     * Copy the attributes, types, elements, etc from this schema to another schema. The copy is
     * only done if they are compatible. The method fails if there are any conflicting declarations.
     * @param destination the destination schema
     * @param compiler the schema compiler used to report errors
     * @throws SchemaException If overlapping or incompatible declarations are encountered
     */

    public void copyTo(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {
        // All conflicts are checked before anything is copied. A failed check leaves the
        // destination unchanged.
        checkConsistency(destination, compiler);
        copyWithoutChecking(destination);
    }

    /**
     * Copies through the destination's add methods, so the redefinition-level rules and queuing
     * for post-processing apply there too. Components are shared with the destination, not cloned.
     */
    private void copyWithoutChecking(PreparedSchema destination) {
        IntIterator iter = this.types.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            SchemaType type = this.types.get(fp);
            destination.addType(type);
        }
        Iterator viter;

        viter = anonymousTypes.valueIterator();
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

        // copy the unprocessed list of components, if any, but check for duplicates.

        HashSet destinationComponents = new HashSet();
        if (destination.components != null) {
            Iterator it = destination.components.iterator();
            while (it.hasNext()) {
                destinationComponents.add(it.next());
            }
        }

        if (components != null) {
            viter = components.iterator();
            while (viter.hasNext()) {
                UserSchemaComponent comp = (UserSchemaComponent)viter.next();
                if (!destinationComponents.contains(comp)) {
                    destination.addComponent(comp);
                }
            }
        }

        // Copy the registered extensions of built-in types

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

        for (GlobalParam param : params.values()) {
            try {
                destination.addGlobalParam(param);
            } catch (SchemaException err) {
                // checkConsistency has already rejected duplicate parameter names, so a clash here
                // would break that precondition. It is raised as an unchecked exception.
                throw new IllegalStateException(err);
            }
        }
    }

    private void checkConsistency(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {
        boolean conflicts = false;
        IntIterator iter = this.types.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            SchemaType type = this.types.get(fp);
            // A clash is reported only when the redefinition levels are equal. A clash across
            // different levels is a legitimate redefinition, and addType resolves it.
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            if (existing != null &&
                    type.getRedefinitionLevel() == existing.getRedefinitionLevel() &&
                    !type.isSameType(existing)) {
                String loc = "";
                if (existing instanceof SourceLocator) {
                    loc = existingLocation((SourceLocator)existing);
                }
                compiler.error("Duplicate type " + Err.wrap(type.getDisplayName()) + loc,
                            type instanceof SourceLocator ? (SourceLocator)type : null);
                conflicts = true;
            }
        }

        Iterator viter;
        viter = anonymousTypes.valueIterator();
        while (viter.hasNext()) {
            UserDefinedType type = (UserDefinedType)viter.next();
            // Anonymous types are checked against the destination's named types and built-in
            // types, through getSchemaType, not against its anonymous types.
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            if (existing != null &&
                    !type.isSameType(existing)) {
                String loc = "";
                if (existing instanceof SourceLocator) {
                    loc = existingLocation((SourceLocator)existing);
                }
                compiler.error("Duplicate type " +
                                Err.wrap(type.getName()) + loc,
                        (UserDefinedType)type);
                conflicts = true;
            }
        }

        viter = elements.valueIterator();
        while (viter.hasNext()) {
            ElementDecl decl = (ElementDecl)viter.next();
            ElementDecl existing = destination.getElementDecl(decl.getFingerprint());
            // Element and attribute declarations are compared with no regard to redefinition
            // level.
            if (existing != null &&
                    !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate element declaration " + Err.wrap(decl.getDisplayName(), 1) + loc, (ElementDecl)decl);
                conflicts = true;
            }
        }

        viter = attributes.valueIterator();
        while (viter.hasNext()) {
            AttributeDecl decl = (AttributeDecl)viter.next();
            AttributeDecl existing = destination.getAttributeDecl(decl.getFingerprint());
            if (existing != null &&
                    !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate attribute declaration " + Err.wrap(decl.getDisplayName()) + loc, (AttributeDecl)decl);
                conflicts = true;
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
                compiler.error("Duplicate group declaration " + Err.wrap(decl.getName()) + loc, (ModelGroupDefinition)decl);
                conflicts = true;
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
                compiler.error("Duplicate attribute group declaration " + Err.wrap(decl.getDisplayName()) + loc, (AttributeGroupDecl)decl);
                conflicts = true;
            }
        }

        if (notations != null) {
            viter = notations.valueIterator();
            while (viter.hasNext()) {
                Notation decl = (Notation)viter.next();
                Notation existing = destination.getNotation(decl.getFingerprint());
                // Notations and identity constraints conflict whenever the objects differ, even if
                // their content is equal.
                if (existing != null &&
                        existing != decl) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate notation declaration " + Err.wrap(decl.getName()) + loc, (Notation)decl);
                    conflicts = true;
                }
            }
        }

        if (identityConstraints != null) {
            viter = identityConstraints.valueIterator();
            while (viter.hasNext()) {
                IdentityConstraint decl = (IdentityConstraint)viter.next();
                IdentityConstraint existing = destination.getIdentityConstraint(decl.getFingerprint());
                if (existing != null &&
                        existing != decl) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate identity constraint name " + Err.wrap(decl.getName()) + loc, (IdentityConstraint)decl);
                    conflicts = true;
                }
            }
        }

        for (GlobalParam param : params.values()) {
            if (destination.getGlobalParam(param.getVariableQName()) != null) {
                compiler.error("Duplicate saxon:param declaration " + param.getVariableQName().getClarkName(), param);
                conflicts = true;
            }
        }
        // All conflicts are reported through the compiler before the single exception is thrown.
        if (conflicts) {
            throw new SchemaException("Duplicated components found in schema");
        }

    }

    private String existingLocation(SourceLocator existing) {
        // A line number below 1 means there is no usable source position.
        if (existing.getLineNumber() < 1) {
            return " - previously defined in directly imported component";
        }
        return " - previously defined on line " + existing.getLineNumber() + " of " + existing.getSystemId();
    }


    /**
     * Perform the validation of types. This can be done only after all
     * the stuff found in the xsd files has been transferred into this
     * schema.
     * @return true if everything went well (no errors)
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // The steps must run in this order. References are fixed up first, then substitution
        // groups are resolved, then each component is validated, then identity constraints are
        // type-checked. Only after all of that is the schema registered with the configuration. If
        // fixup fails, it throws, and none of the later steps run.
        boolean result = true;

        // Resolve references

        fixupComponentReferences(compiler);

        // do further checks on element substitution groups
        Iterator iter = elements.valueIterator();
        while (iter.hasNext()) {
            ElementDecl elementDecl = (ElementDecl)iter.next();
            elementDecl.fixupSubstitutionGroup(compiler);
        }

        // Validate the components
        if (components != null) {
            iter = components.iterator();
            while (iter.hasNext()) {
                UserSchemaComponent s = (UserSchemaComponent)iter.next();
                // The &= keeps validating later components after a failure, so that every error
                // gets reported. Once result is false it stays false.
                result &= s.validate(compiler);

                // Because result is cumulative, a simple type that comes after any failed
                // component is not re-registered, even if that type is itself valid.
                if (result && s instanceof SimpleTypeDefinition) {
                    // register the simple type under its fingerprint, replacing any earlier entry
                    UserSimpleType st = ((SimpleTypeDefinition)s).getSimpleType();
                    int fp = st.getFingerprint();
                    types.put(fp, st);
                }

            }

        }

        // Now type-check the identity constraints
        if (result) {
            compiler.typeCheckIdentityConstraints();
        }

        // The pending list is discarded even when validation failed. A second call to validate
        // would then find nothing to fix up or validate.
        components = null;

        // Only a schema with no errors is added to the configuration.
        if (result) {
            config.addSchema(this);
        }
        return result;
    }

    /**
     * Returns the resolved target. If the reference cannot be resolved, the error is reported
     * through the compiler and null is returned, so callers must check for null.
     */
    public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler)
            throws SchemaException {
        ref.tryToResolve(compiler);
        if (ref.isResolved()) {
            return ref.getTarget();
        }

        String componentType = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());

        NamePool pool = compiler.getNamePool();
        String reason = "has not been declared";
        // A name in the XML Schema namespace that is not resolved means the built-in component
        // does not exist. It is not simply an undeclared user component, so a different reason is
        // given.
        if ("http://www.w3.org/2001/XMLSchema".equals(pool.getURI(ref.getFingerprint()))) {
            reason = "is not defined in the XML Schema namespace";
        }

        compiler.error("The " + componentType + ' ' +
                Err.wrap(pool.getDisplayName(ref.getFingerprint())) +
                " is referenced, but " + reason,  ref);
        return null;
    }

    /**
     * Merge two schemas together to create a third. The two schemas to be merged must use the same configuration
     * @param ps1 the first schema
     * @param ps2 the second schema
     * @return the result of merging the two schemas
     * @throws SchemaException if the merge does not succeed
     */

    public static PreparedSchema merge(PreparedSchema ps1, PreparedSchema ps2) throws SchemaException {
        // The tables are keyed by name-pool fingerprints. Fingerprints from different
        // configurations would name different things, so schemas from different configurations
        // cannot be merged.
        if (ps1.config != ps2.config) {
           throw new SchemaException("The two schemas to be merged must use the same EnterpriseConfiguration");
        }
        NamePool pool = ps1.config.getNamePool();

        // The constructor allocates empty tables. The combine calls below replace them, and may
        // install a table that is still owned by ps1 or ps2. Global parameters and extensions of
        // built-in types are not carried into the result.
        PreparedSchema result = new PreparedSchema(ps1.config);
        result.attributes = combine(ps1.attributes, ps2.attributes, pool, "Attribute declaration");
        result.attributeGroups = combine(ps1.attributeGroups, ps2.attributeGroups, pool, "Attribute group");
        result.groups = combine(ps1.groups, ps2.groups, pool, "Model group");
        result.types = combine(ps1.types, ps2.types, pool, "Type");
        result.anonymousTypes = combine(ps1.anonymousTypes, ps2.anonymousTypes, pool, "Anonymous type");
        result.elements = combine(ps1.elements, ps2.elements, pool, "Element declaration");
        result.notations = combine(ps1.notations, ps2.notations, pool, "Notation");
        result.identityConstraints = combine(ps1.identityConstraints, ps2.identityConstraints, pool, "Identity constraint");
        // Components still waiting for post-processing are concatenated without removing
        // duplicates, first ps1's, then ps2's.
        if (ps1.components != null || ps2.components != null) {
            result.components = new ArrayList((ps1.components==null ? 0 : ps1.components.size()) +
                    (ps2.components==null ? 0 : ps2.components.size()));
            if (ps1.components != null) {
                result.components.addAll(ps1.components);
            }
            if (ps2.components != null) {
                result.components.addAll(ps2.components);
            }
        }
        result.targetNamespaces.addAll(ps1.targetNamespaces);
        result.targetNamespaces.addAll(ps2.targetNamespaces);
        return result;
    }

    /**
     * Combines two fingerprint-keyed tables into a new one. A null table means the other table is
     * returned as it is, not copied, so both schemas then share that table. The same key bound to
     * different objects is an error, unless the two objects report the same location string. When
     * keys overlap, the entry from m2 wins, because its loop runs second.
     */
    private static IntHashMap combine(IntHashMap m1, IntHashMap m2, NamePool pool, String kind) throws SchemaException {
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        IntHashMap result = new IntHashMap(m1.size() + m2.size());
        IntIterator i1 = m1.keyIterator();
        while (i1.hasNext()) {
            int k1 = i1.next();
            Object v1 = m1.get(k1);
            Object v2 = m2.get(k1);
            if (v2 != null && v2 != v1) {
                String loc1 = v1.getClass().getName();
                if (v1 instanceof SchemaStructure) {
                    loc1 = "line " + ((SchemaStructure)v1).getLineNumber() + " of " + ((SchemaStructure)v1).getSystemId();
                }
                String loc2 = v2.getClass().getName();
                if (v2 instanceof SchemaStructure) {
                    loc2 = "line " + ((SchemaStructure)v2).getLineNumber() + " of " + ((SchemaStructure)v2).getSystemId();
                }
                // Two distinct objects with the same location string count as one declaration
                // loaded twice, so there is no error. Objects that are not SchemaStructure compare
                // by class name alone. Two different objects of the same class therefore pass this
                // test silently.
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(kind + " " + pool.getDisplayName(k1) + " is defined in more than one schema document" +
                            " (" + loc1 + ", " + loc2 + ")");

                }
            }
            // v1 is stored even when v2 differs but has the same location. The second loop then
            // overwrites it with v2.
            result.put(k1, (Object)v1);
        }
        IntIterator i2 = m2.keyIterator();
        while (i2.hasNext()) {
            int k2 = i2.next();
            result.put(k2, (Object)m2.get(k2));
        }
        return result;
    }

    /**
    * Test whether a notation with a given name has been declared
    *
    * @param uri   The namespace URI of the notation name
    * @param local The local part of the notation name
    * @return true if a notation of this name has been declared
    */

    public boolean isDeclaredNotation(String uri, String local) {
        // allocate adds the name to the name pool if it is not already there, so a lookup can grow
        // the pool. The fingerprint it returns must match the keys that addNotation used.
        int namecode = config.getNamePool().allocate("", uri, local);
        return notations != null && notations.get(namecode) != null;
    }

}
