package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SubstitutionGroupTest;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Object corresponding to an xs:element element in the schema
 */
public class ElementDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent, 
        SchemaDeclaration, Term  {

    private int block = 0;
    private UserComplexType containingComplexType = null;
    private List<IdentityConstraint> constraints = null;
    private String defaultValue = null;
    private int finalProhibitions = 0;
    private Value fixed = null;
    private String fixedLexicalRepresentation = null;
    private Comparable fixedValueComparable = null;
    private boolean global;
    private boolean isAbstract = false;
    private int nameCode = -1;
    private NamespaceResolver namespaceResolver; // A context that will resolve any
                                                 // special prefixes used in the
                                                 // lexical representation of fixed values
    private boolean nillable = false;
    private List<SimpleComponentReference> substitutionGroupOwners = null;
    private Set<ElementDecl> substitutionGroupMembers = new HashSet<ElementDecl>(10);
    private String targetNamespace;
    private TypeReference typeReference = null;
    private HashSet<UserComplexType> complexTypesUsingThisElement = new HashSet<UserComplexType>(20);
    private List<TypeAlternative> typeAlternatives = null;

    public ElementDecl(EnterpriseConfiguration config, boolean global, SourceLocator locator) {
        setLocator(locator);
        this.global = global;
        setConfiguration(config);
        // Identity constraints always get a list up front, so getIdentityConstraints never sees
        // null.
        constraints = new ArrayList<IdentityConstraint>(3);
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Add a new identity constraint, if it is non-null
     * 
     * @param constraint
     */
    public void addIdentityConstraint(IdentityConstraint constraint) {
        // Null constraints are silently dropped, so callers may pass the result of an optional
        // parse straight in.
        if (constraint == null) {
            return;
        }
        constraints.add(constraint);
    }

    /**
     * Set the containing complex type. Only set if the element is locally declared.
     * 
     * @param type
     */
    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Get the block property.
     * 
     * @return: the blocked derivations, or'ed together. @
     */
    public int getBlock() {
        return block;
    }

    /**
     * Get the default value.
     * 
     * @return: the default value, or null for undefined. @
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get any substitution group exclusions.
     * 
     * @return: the excluded derivations, or'ed together; 0 if none. @
     */
    public int getSubstitutionGroupExclusions() {
        return finalProhibitions;
    }

    /**
     * Determine if the element definition allows a particular derivation (in final, block, etc)
     * 
     * @param derivation RESTRICTION or EXTENSION
     * @return true if this element defintion allows the requested derivation
     */

    public boolean allowsDerivation(int derivation) {
        // Only the final flags are checked here. Block flags are checked in
        // isValidlySubstitutable.
        return (finalProhibitions & derivation) == 0;

    }

    /**
     * Get the ComplexType containing this element, if the element is not global. If the element is global, this returns null.
     * 
     * @return: the containingComplexType, or null if undefined. @
     */
    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the fixed value, if defined.
     * 
     * @return: the fixed value, or null if undefined. @
     */
    public Value getFixedValue() {
        return fixed;
    }

    /**
     * Get the fixed value, as a lexical representation, if defined.
     * 
     * @return: the fixed value, or null if undefined. @
     */
    public String getFixedValueLexicalRepresentation() {
        return fixedLexicalRepresentation;
    }

    /**
     * Get the fixed value, using value based comparison, if defined.
     * 
     * @return: the fixed value, or null if undefined. @
     */
    public Comparable getFixedValueComparable() {
        return fixedValueComparable;
    }

    /**
     * Get an iterator over the identity constraints of this element declaration.
     * 
     * @return: an iterator over the identity constraints. @
     */
    public Iterator<IdentityConstraint> getIdentityConstraints() {
        return constraints.iterator();
    }

    /**
     * Get the name of this object, if any, as a QName in the original prefix:local form.
     * 
     * @return: the name, null if not defined. Returns the display name. @
     */
    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Get the local name of this component.
     * 
     * @return: the name, null if not defined. Returns the local name. @
     */
    public String getName() {
        if (nameCode == -1) {
            return null;
        } else {
            return getConfiguration().getNamePool().getLocalName(nameCode);
        }
    }

    /**
     * Get the target namespace of this component.
     * 
     * @return: the target namespace, or null if not defined explicitly @
     */
    public String getTargetNamespace() {
        return targetNamespace;
    }

    /**
     * Get the target namespace of this component.
     * 
     * @return: the target namespace, or null if not defined explicitly @
     */
    public String getNamespaceURI() {
        return targetNamespace;
    }

    /**
     * Get the fingerprint of the element's type name.
     * 
     * @return: the type fingerprint, -1 if not defined. @
     */
    public int getTypeFingerprint() {
        if (typeReference != null) {
            return typeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the type of the element, as a SchemaType
     * 
     * @return: the SchemaType
     */
    public SchemaType getType() throws UnresolvedReferenceException {
        // A declaration with no type reference reports xs:anyType. validate() may later replace
        // this by inheriting the first substitution group head's type.
        if (typeReference == null) {
            return AnyType.getInstance();   // No type known: treat as xs:anyType
        }
        SchemaType schemaType = (SchemaType)typeReference.getTarget();
        if (schemaType instanceof SimpleTypeDefinition) {
            // The stored reference is to the SimpleTypeDefinition; we actually want the underlying SimpleType
            schemaType = ((SimpleTypeDefinition)schemaType).getSimpleType();
            // The reference is overwritten so that the unwrapping happens only once. Later calls
            // return the SimpleType directly.
            typeReference.setTarget(schemaType);
        }
        return schemaType;
    }

    /**
     * Get the heads of the substitution groups to which this element declaration belongs.
     * 
     * @return: the set of substitution group heads, or null if there are none. @
     */
    public Set<ElementDecl> getSubstitutionGroupOwners() throws UnresolvedReferenceException {
        if (substitutionGroupOwners != null) {
            Set<ElementDecl> heads = new HashSet<ElementDecl>(substitutionGroupOwners.size());
            for (SimpleComponentReference headRef : substitutionGroupOwners) {
                heads.add((ElementDecl)headRef.getTarget());
            }
            return heads;
        } else {
            return null;
        }
    }

    /**
     * Gather this element declaration and the heads of its substitution groups, transitively. Recursive.
     */
    public void gatherSubstititionGroupOwnersTransitively(Set<ElementDecl> headSet) {
        // The visited check comes before the recursion, so a cyclic group ends rather than
        // overflowing the stack. This element is always included in the result.
        if (!headSet.contains(this)) {
            headSet.add(this);
            if (substitutionGroupOwners != null) {
                for (SimpleComponentReference headRef : substitutionGroupOwners) {
                    ((ElementDecl)headRef.getTarget()).gatherSubstititionGroupOwnersTransitively(headSet);
                }
            }
        }
    }

    /**
     * Get the elements that are in the substitution group for this element. The head of the substitution
     * group is considered to be a member of the group.
     * @return: the set of elements in the substitution group. @
     */
    public Set<ElementDecl> getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Add an element to the substitution group. If the element cannot validly substitute for this one,
     * a warning is issued and the element is not added.
     * 
     * @throws SchemaException if the substitution group can no longer be extended
     */
    public synchronized void addSubstitutionGroupMember(ElementDecl member, SchemaCompiler compiler) throws SchemaException {
        // Duplicate additions are ignored. This also stops lookForCycles from adding, or
        // recompiling for, the same member more than once.
        if (!substitutionGroupMembers.contains(member)) {
            EnterpriseConfiguration config = getConfiguration();
            if (member != this) {
                // check the member is validly substitutable for the head
                String reason = member.isValidlySubstitutable(this);
                if (reason != null) {
                    String memberName = compiler.getNamePool().getDisplayName(member.getNameCode());
                    String msg =
                        "Element " + Err.wrap(memberName, Err.ELEMENT) + " cannot participate in the substitution group of element " +
                                Err.wrap(getName(), Err.ELEMENT) + ": " + reason;
                    // if it can substitute for the head's head, that's enough
                    try {
                        // A failure to resolve the grandparent heads only drops the extra hint
                        // from the warning. The member is still rejected with a warning, not an
                        // error.
                        Set<ElementDecl> grandFathers = getSubstitutionGroupOwners();
                        if (grandFathers != null) {
                            for (ElementDecl grandFather : grandFathers) {
                                if (member.isValidlySubstitutable(grandFather) == null) {
                                    msg +=
                                        ". However, element " +
                                                Err.wrap(memberName, Err.ELEMENT) +
                                                " can substitute for element " +
                                                Err
                                                        .wrap(compiler.getNamePool().getDisplayName(grandFather.getNameCode()),
                                                                Err.ELEMENT);
                                    break;
                                }
                            }
                        }
                    } catch (UnresolvedReferenceException err) {
                    }
                    compiler.warning(msg, member);
                    return;
                }
            }
            // Adding the head itself is allowed even for a sealed namespace, because setNameCode
            // already added it and the contains() test above filters it out. Only genuinely new
            // members are rejected once the namespace has been used.
            if (member != this && config.isSealedNamespace(getTargetNamespace())) {
            	String msg = "It is not possible to add to the substitution group of element " + getName()
            		     + " in namespace '" + getTargetNamespace()
                     + "', because the schema for that namespace has already been used for validating instance documents,"
                     + " or for compiling queries or stylesheets";
                SchemaException err = new SchemaException(msg);
                err.setLocator(member);
                throw err;
            } else {
                substitutionGroupMembers.add(member);
                // Members are only ever added here, never removed, so each recompile sees a
                // content model that has the same members or more.
                if (member != this) {
                    // Any elements that are in the substitution group of this one can be referenced in the content models
                    // of any complex types that use this one. We may already have compiled those complex types, not knowing
                    // that these elements existed, so recompile the affected types.
                    Iterator<UserComplexType> affected = complexTypesUsingThisElement.iterator();
                    while (affected.hasNext()) {
                        UserComplexType type = affected.next();
                        type.recompile(compiler);
                    }
                }
            }
        }

    }

    /**
     * Register a complex type that uses this element in its content model. When a new element declaration is added to the substitution
     * group for this element, the registered complex types are recompiled.
     * 
     * @param type
     */
    public synchronized void registerComplexTypeUsingThisElement(UserComplexType type) {
        complexTypesUsingThisElement.add(type);
    }

    /**
     * Determine whether the element is abstract.
     * 
     * @return: true if and only if: { 'abstract', true } is in the property set for this schema object. @
     */
    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Determine whether the element is nillable.
     * 
     * @return: true if and only if: { 'nillable', true } is in the property set for this schema object. @
     */
    public boolean isNillable() {
        return nillable;
    }

    /**
     * Determine if the element declaration is global, that is, is a child of xs:schema.
     * 
     * @return true if this element declaration is global, false it is locally declared
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the abstract property.
     * 
     * @param isAbstract
     */
    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Set the block property.
     * 
     * @param block
     */
    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Set the default value.
     * 
     * @param value
     */
    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Set the substitution group exclusions.
     * 
     * @param finalValue
     */
    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }

    /**
     * Set the fixed value.
     * 
     * @param value - the fixed value as a Value object, otherwise null.
     */
    public void setFixedValue(Value value) {
        // The derived lexical and comparable forms are only refreshed for a non-null value.
        // Setting null leaves the older derived forms in place.
        fixed = value;
        if (value != null) {
            // Allow a fixed value to be internally accessible as either a lexical representation,
            // or the corresponding comparable object. 
            fixedLexicalRepresentation = value.getCanonicalLexicalRepresentation().toString();
            fixedValueComparable = value.getSchemaComparable();
        }
    }

    /**
     * Set the nillable value.
     * 
     * @param nillable
     */
    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Set the name code
     * 
     * @param nameCode
     */
    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
        // The target namespace always comes from the name code, so it must be set from the name
        // code and never on its own.
        targetNamespace = getConfiguration().getNamePool().getURI(nameCode);
        // Every declaration counts as a member of its own substitution group. makeSchemaNodeTest
        // relies on a size of 1 meaning no other members.
        substitutionGroupMembers.add(this);
    }
    
    
    /**
     * Get the fingerprint of the element's name.
     * 
     * @return: the name fingerprint
     */
    public int getFingerprint() {
        // Only the fingerprint part of the name code is kept, so declarations whose names differ
        // only in prefix get the same fingerprint.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Get the namecode of the element's name.
     * 
     * @return: the name namecode
     */
    public int getNameCode() {
        return nameCode;
    }

    /**
     * Add the head of a substitution group to which this element belongs. Namecodes are passed, rather than ElementDecls, because the
     * element declaration might not yet be available.
     * 
     * @param nameCode the name of the element that this element declaration nominates as head of its substitution group
     */
    public void addSubstitutionGroupHead(int nameCode) {
        if (substitutionGroupOwners == null) {
            substitutionGroupOwners = new ArrayList<SimpleComponentReference>(2);
        }
        // The reference holds only a name code and is resolved later. A head may be declared after
        // the element that nominates it.
        SimpleComponentReference headRef = new SimpleComponentReference(801, nameCode, getConfiguration());
        headRef.setLocator(this);
        substitutionGroupOwners.add(headRef);
    }

    /**
     * Get an iterator over the elements in the substitution group headed by this element (that is, those elements that nominate this one
     * in their 'substitutionGroup' attribute).
     */
    public Iterator<ElementDecl> iterateSubstitutionGroup() {
        return substitutionGroupMembers.iterator();
    }

    /**
     * Set the element's type.
     * 
     * @param type: the reference to the element's type
     */
    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    /**
     * Add a type alternative.
     * 
     * @param alternative
     */
    public void addTypeAlternative(TypeAlternative alternative) {
        if (typeAlternatives == null) {
            typeAlternatives = new ArrayList<TypeAlternative>(5);
        }
        typeAlternatives.add(alternative);
    }

    /**
     * Determine if this schema object has type alternatives.
     * 
     * @return: true if there are type alternatives, otherwise false. @
     */
    public boolean hasTypeAlternatives() {
        return typeAlternatives != null;
    }

    /**
     * Get an iterator over the TypeAlternatives.
     * 
     * @return: an iterator over the TypeAlternatives. @
     */
    public Iterator<TypeAlternative> iterateTypeAlternatives() {
        // Only call this after hasTypeAlternatives() returns true, because the list stays null
        // until an alternative is added.
        return typeAlternatives.iterator();
    }

    /**
     * Look for circularities in the list of substitution groups
     */
    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Every declaration already on the stack names this one, directly or transitively, as a
        // substitution group head. Each one is therefore added as a member. Finding this
        // declaration on the stack means the chain loops back on itself.
        for (int i = 0; i < references.size(); i++) {
            ElementDecl member = ((ElementDecl)references.get(i));
            if (member == this) {
                compiler.error("Element declaration " + getDisplayName() + " participates in a substitution group" +
                        " whose definition is circular", this);
                throw new SchemaException("Circular definition found");
            }
            addSubstitutionGroupMember(member, compiler);
        }
        if (substitutionGroupOwners != null) {
            // This declaration is pushed while its heads are visited and popped afterwards, so the
            // stack always holds exactly the current chain of nominating elements. Heads that
            // cannot be resolved are skipped here; fixupSubstitutionGroup reports them.
            references.push(this);
            for (SimpleComponentReference headRef : substitutionGroupOwners) {
                headRef.tryToResolve(compiler);
                if(headRef.isResolved()) {
                    ElementDecl head = (ElementDecl)headRef.getTarget();
                    head.lookForCycles(references, compiler);
                }
            }
            references.pop();
        }
    }

    /**
     * Resolve the references to substitution group heads, the type, and any type alternatives.
     * Fixup status codes: 0 = not started, 2 = in progress, 3 = ok, 4 = error.
     */
    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
    	boolean result = true;
    	// A status of 2 (in progress) or any later status skips the work. This stops infinite
    	// recursion through circular references. The existing status is then kept, and false is
    	// returned only if it is 4.
    	if (getFixupStatus() == 0) {
    	    setFixupStatus(2);
            if (substitutionGroupOwners != null) {
                for (SimpleComponentReference headRef : substitutionGroupOwners) {
                    ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(headRef, compiler);
                    if(decl==null) {
                    	setFixupStatus(4);
                    	return false;
                    }
                    // This is assignment, not &=, so the result depends only on the last head's
                    // fixup. Failures from earlier heads are not kept.
                    result = decl.fixup(compiler);
                }
            }
            if( typeReference != null ) {
            	SchemaType type = (SchemaType)PreparedSchema.validateReference(typeReference, compiler);
                if(type==null) {
                	setFixupStatus(4);
                	return false;
                	}
                if (type instanceof UserSchemaComponent) {
                    result &= ((UserSchemaComponent)type).fixup(compiler);
                }
            }
            if(hasTypeAlternatives()) {
            	Iterator<TypeAlternative> alt = iterateTypeAlternatives();
            	while (alt.hasNext()) {
            		TypeAlternative ta = alt.next();
            		result &= ta.fixup(compiler);
            	}
            }
            setFixupStatus( result ? 3 : 4);
    	} else {
    	    result = getFixupStatus() != 4;
    	}
        return result;
    }

    /**
     * Create the NodeTest object for elements of this type. This is a name test if the substitution group contains no other members,
     * meaning this element cannot be substituted; otherwise it is a substitution group test.
     */

    public NodeTest makeSchemaNodeTest() {
        Set<ElementDecl> subsGroup = getSubstitutionGroupMembers();
        int fingerprint = getFingerprint();
        NodeTest nameTest;
        // A size of 1 assumes setNameCode has already added this declaration to its own group. If
        // the name code were never set, an empty group would fall through to a substitution group
        // test.
        if (subsGroup.size() == 1) {
            nameTest = new NameTest(Type.ELEMENT, fingerprint, getConfiguration().getNamePool());
        } else {
            // The set includes this element's own fingerprint, so the test matches both the head
            // and every substitute.
            IntHashSet subsCodes = new IntHashSet(10);
            Iterator<ElementDecl> iter = subsGroup.iterator();
            while (iter.hasNext()) {
                ElementDecl decl = iter.next();
                subsCodes.add(decl.getFingerprint());
            }
            nameTest = new SubstitutionGroupTest(fingerprint, subsCodes);
        }
        return nameTest;
    }

    /**
     * Validate the component.
     * Validation status codes: 2 = in progress, 3 = ok, 4 = error.
     * 
     * @param compiler - the SchemaCompiler
     * @return false if validation fails, true if successful.
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A status of 2 returns true, which breaks recursion through cyclic type references.
        // Components that have already finished (3 or 4) also return true, so a repeated call does
        // not report an earlier failure.
        switch(getValidationStatus()){
        case 2:
    		return true;
    	case 3:
    	case 4:
    		return true;
        default:
        	setValidationStatus(2);
            boolean result = true;
            // Set to false when the type is inherited from the first head. That head's derivation
            // check is then skipped below, because the type comes straight from it.
            boolean checkFirstSubstitutionGroup = true;
            if (typeReference != null) {
                typeReference.tryToResolve(compiler);
            } else if (substitutionGroupOwners != null) {
                // No explicit type reference, so inherit the type reference from the first head of the substitution group
                ElementDecl head = (ElementDecl)(PreparedSchema.validateReference(substitutionGroupOwners.get(0), compiler));
                SchemaType headType = head.getType();

                // The new reference is pre-targeted with the head's already resolved type.
                // Resolving it again below therefore cannot fail for this inherited case.
                typeReference = new TypeReference(headType.getFingerprint(), getConfiguration(), this);
                typeReference.setTarget(headType);
                checkFirstSubstitutionGroup = false;
            }
            if (typeReference != null) {
                PreparedSchema.validateReference(typeReference, compiler);
                if(!typeReference.isResolved()) {
                	setValidationStatus(4);
                	return false;
                }
            }
            SchemaType type = getType();
            if (type != null) {
            	if( type.isComplexType()) {
            		if( type instanceof UserComplexType) {
                        result = ((UserComplexType)type).validate(compiler);
            		}
            	} else if( type.isSimpleType()) {
                    SimpleType simpleType = (SimpleType)type;
                    if( simpleType instanceof UserSimpleType) {
                        result = ((UserSimpleType)simpleType).validate(compiler);
                    }
                    // 560 is the fingerprint of xs:ID
                    if (result && (getFixedValue() != null || getDefaultValue() != null) &&
                            simpleType.getBuiltInBaseType().getFingerprint() == 560) {
                        compiler.error("An element of type xs:ID must have no fixed or default value", this);
                        result = false;
                    }
            	}

                if (getFixedValue() != null) {
                    try {
                        // Any ValidationException is rethrown as a SchemaException. Ordinary
                        // mismatches are instead logged and reported as false.
                        result &= validateSimpleValue(type, "fixed", compiler);
                    } catch (ValidationException err) {
                        throw new SchemaException(err);
                    }
                }                    
                if (getDefaultValue() != null) {
                    try {
                        result &= validateSimpleValue(type, "default", compiler);
                    } catch (ValidationException err) {
                        throw new SchemaException(err);
                    }
                }
                
                // For any elements in the substitution group, the type of the element must be validly derived from the
                // type of the head of the substitution group. Report an error if this is not so. But make an exception
                // in the case of the first element in the substitution group; we don't have to check this, because it
                // was the source of information for this rule by making its type available as our element's type.
                boolean first = true;
                if (substitutionGroupOwners != null) {
                    for (SimpleComponentReference headRef : substitutionGroupOwners) {
                    	if(checkFirstSubstitutionGroup || !first) {
                            ElementDecl head = (ElementDecl)PreparedSchema.validateReference(headRef, compiler);
                            SchemaType headType = head.getType();
                            try {
                                compiler.getConfiguration().checkTypeDerivationIsOK(type, headType, head.finalProhibitions);
                            } catch (SchemaException err) {
                                compiler.error("Element " + this.getDisplayName() + " cannot be in the substitution group of " +
                                        head.getDisplayName() + ". " + err.getMessage(), this);
                                result = false;
                            }
                        }    
                        // The derivation check above has already run for this head, so under XSD
                        // 1.0 an error is logged for each head after the first. Note that result
                        // is not set to false here.
                        if(compiler.getLanguageVersion() == Configuration.XSD10 && !first) {
                            // In XSD 1.1 it is legal to have multiple memberships of substitution groups.
                            compiler.error("In XML Schema 1.0, an element can participate in one substitution group only", this);
                        }
                        first = false;
                    }
                }
                for (int i = 0; i < constraints.size(); i++) {
                    // Identity constraint checks against the type are queued instead of being run
                    // now. Presumably the referenced types may not all be validated yet.
                    compiler.addPendingTypeCheck(constraints.get(i), type);
                }
            }
            // Validate the typeAlternatives, if any
	        if (hasTypeAlternatives()) {
	            Iterator<TypeAlternative> alt = iterateTypeAlternatives();
	            while (alt.hasNext()) {
	                TypeAlternative ta = alt.next();
	                SchemaType altType = ta.getSchemaType();
	                if (altType instanceof UserDefinedType) {
	                    result &= ((UserSchemaComponent)altType).validate(compiler);
	                } 
	                // Alternatives whose type is xs:error are exempt from the derivation check
	                // against the declared type.
	                if (altType != ErrorType.getInstance()) {
		                try {
		                   // Each alternative type must be derivable from the element's declared
		                   // type, subject to this element's final flags.
		                   compiler.getConfiguration().checkTypeDerivationIsOK(altType, type, finalProhibitions);
		                } catch (SchemaException err) {
		                    compiler.error("Invalid alternative type. " + err.getMessage(), this);
		                    result = false;
		                }
	                }
	            }
	        }
            setValidationStatus(result ? 3 : 4);
            return result;
        }
    }

    /**
     * check that one element declaration can be substituted for another
     * 
     * @param other
     * @return null if can be substituted, otherwise a String giving the reason why it can't
     */
    private String isValidlySubstitutable(ElementDecl other) {
        int block = other.getBlock();
        // An element can always substitute for itself. This check runs before the block test, so a
        // head whose block includes substitution can still accept itself as a member.
        if (this == other) {
            return null;
        }
        // 0x10: substitution blocked
        if ((block & 0x10) != 0) {
            return "substitution has been blocked";
        }
        boolean found = false;
        Set<ElementDecl> unsearched = new HashSet<ElementDecl>(4);
        unsearched.add(this);
        // Breadth-first search over the transitive substitution group heads of this element,
        // looking for the head it claims to substitute for. Each declaration is removed from the
        // set before its owners are added, so the set empties once there are no further heads.
        while (!unsearched.isEmpty()) {
            if (unsearched.contains(other)) {
                found = true;
                break;
            }
            ElementDecl first = unsearched.iterator().next();
            unsearched.remove(first);
            Set<ElementDecl> owners = first.getSubstitutionGroupOwners();
            if (owners != null) {
                unsearched.addAll(owners);
            }
        }
        if (!found) {
            return "element declaration is not a member of the substitution group";
        }
        int actualDerivations = 0;
        int prohibitedDerivations = block;
        SchemaType t = this.getType();
        // Walks this element's type up its base types until it reaches the head's type, OR-ing
        // together each derivation step's method and each base type's block flags. The loop stops
        // at xs:anyType or when getBaseType() returns null.
        while (t != null && t != AnyType.getInstance() && !t.isSameType(other.getType())) {
            actualDerivations |= t.getDerivationMethod();
            t = t.getBaseType();
            prohibitedDerivations |= t.getBlock();
        }
        // Substitution is refused when any derivation method actually used was blocked, either by
        // the head's block property or by a base type along the chain. For example, one extension
        // step (2) checked against a head block value of 2 gives a non-zero result.
        if ((actualDerivations & prohibitedDerivations) != 0) {
            return "required type derivation method (extension or restriction) has been blocked";
        }
        return null;
    }

    /**
     * Validate a fixed or default value for the element, checking that it matches the element type. In addition, if the value is a QName,
     * we need to check that any prefix has been allocated correctly.
     * 
     * @param type
     * @param property
     * @param compiler - the schema compiler
     * @return true if valid; false if invalid. Errors are also logged.
     */
    private boolean validateSimpleValue(SchemaType type, String property, SchemaCompiler compiler) throws SchemaException,
            ValidationException {

        SimpleType simpleType;
        if (type.isSimpleType()) {
            simpleType = (SimpleType)type;
        } else if (((ComplexType)type).isSimpleContent()) {
            simpleType = ((ComplexType)type).getSimpleContentType();
        } else if (((ComplexType)type).isMixedContent()) {
            if (!((ComplexType)type).isEmptiable()) {
                compiler.error("An element with mixed content may have a " + property + " value only if its type is emptiable", this);
                return false;
            }
            simpleType = BuiltInAtomicType.STRING;
        } else {
            compiler.error("An element with a " + property + " value must have simple or mixed content", this);
            return false;
        }
        String val;
        if (property.equals("fixed")) {
            try {
                // A fixed value is only stored through setFixedValue, and getStringValue is not
                // expected to fail on such a value.
                val = getFixedValue().getStringValue();
            } catch (XPathException e) {
                throw new IllegalStateException();
            }
        } else {
            val = getDefaultValue();
        }

        try {
            if( simpleType instanceof SimpleTypeDefinition ) {
                boolean result = ((SimpleTypeDefinition)simpleType).validate(compiler);
                if(!result) {
                    return false;
                }
                simpleType = ((SimpleTypeDefinition)simpleType).getSimpleType();
            }
            if (property.equals("fixed")) {
                // For a fixed value, the stored Value is replaced by its typed form, so later
                // comparisons use the schema type and not the raw string.
                if (!makeFixedValueTyped(val, simpleType, compiler)) {
                    return false;
                }
            } else {
                TypeHierarchy th = getConfiguration().getTypeHierarchy();
                // The whitespace-normalized form is what gets stored, but validation below checks
                // the raw lexical value.
                String nval = Whitespace.applyWhitespaceNormalization(simpleType.getWhitespaceAction(th), val).toString();
                // The namespace resolver lets QName-valued defaults resolve their prefixes against
                // the declaration's context. Without one, prefixed values cannot be checked.
                ValidationFailure err = simpleType.validateContent(val, namespaceResolver, compiler.getConfiguration().getNameChecker());
                if (err == null) {
                    setDefaultValue(nval);
                } else {
                    compiler.error("The " + Err.wrap(property, Err.ATTRIBUTE) + " value " + 
                            Err.wrap(val, Err.VALUE) +
                    		" does not not conform to the element's content type: " +
                    		err.getMessage(), this);
                    return false;
                }
            }
            

        } catch (ValidationException err) {
            compiler.error("The " + Err.wrap(property, Err.ATTRIBUTE) + " value " + Err.wrap(val, Err.VALUE) + 
            		" does not not conform to the element's content type", this);
            return false;
        }
        return true;
    }

    /**
     * Convert the fixed value to a typed value of the given simple type. Helper method
     * to support validation.
     * 
     * @param val The lexical representation of the value
     * @param simpleType The simple type (normally of the base type of the type to which the element belongs)
     * @param compiler The schema compiler
     * @return true if the value is valid; false if not. Errors are also logged.
     * @throws SchemaException If the call fails
     */
    private boolean makeFixedValueTyped(String val, SimpleType simpleType, SchemaCompiler compiler) throws SchemaException,
            ValidationException {
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        String nval = Whitespace.applyWhitespaceNormalization(simpleType.getWhitespaceAction(th), val).toString();
        ValidationFailure err = simpleType.validateContent(val, namespaceResolver, compiler.getConfiguration().getNameChecker());
        if (err != null) {
            compiler.error("The fixed value " + Err.wrap(val, Err.VALUE) + " does not not conform to the element's content type: " +
            		     err.getMessage(), this);
            return false;
        }
        // Converts the normalized string. An atomic type gives exactly one item; list and union
        // types give a sequence, so they are collected into a SequenceExtent.
        SequenceIterator iter = simpleType.getTypedValue(nval, namespaceResolver, compiler.getConfiguration().getNameChecker());
        try {
            if (simpleType.isAtomicType()) {
                // This overwrites the string-typed fixed value, which also refreshes the lexical
                // and comparable forms.
                this.setFixedValue((AtomicValue)iter.next());
            } else {
                this.setFixedValue((Value)SequenceExtent.makeSequenceExtent(iter));
            }
            return true;
        } catch (XPathException e) {
            throw new IllegalStateException("Internal error while evaluating fixed value");
        }
    }

    /**
     * Check that the heads of the substitution groups of the current element are declared, and look for
     * circularities in the substitution groups.
     * 
     * @param compiler
     * @throws SchemaException if a head of a substitution group is not declared
     */
    protected void fixupSubstitutionGroup(SchemaCompiler compiler) throws SchemaException, ValidationException {
        if (substitutionGroupOwners != null) {
            for (SimpleComponentReference headRef : substitutionGroupOwners) {
                ElementDecl head = (ElementDecl)PreparedSchema.validateReference(headRef, compiler);
                if(head == null){
                	String err = "Element " + Err.wrap(
                			compiler.getNamePool().getDisplayName(headRef.getFingerprint()), Err.ELEMENT) +
                			" is referenced as head of a substitution group for " + Err.wrap(getDisplayName()) +
                			", but is not declared in the schema";
                	throw new SchemaException(err);
                }
            }
            // Only reached once every direct head has resolved; an undeclared head has already
            // thrown above.
            lookForCycles(new Stack<Object>(), compiler);
        }
    }

    /**
     * Determine if this ElementDecl is the same declaration as another.
     * 
     * @return: true if it is the same object, or has the same name and the same source location. @
     */
    public boolean isSameDeclaration(ElementDecl other) {
        // Two distinct objects count as the same declaration when both the name fingerprint and
        // the source position match. A null system ID on this declaration would throw.
        return this == other ||
                getFingerprint() == other.getFingerprint() && getLineNumber() == other.getLineNumber() &&
                        getColumnNumber() == other.getColumnNumber() && getSystemId().equals(other.getSystemId());

    }

    /**
     * Return a description of the element, for diagnostics
     */
    @Override
    public String toString() {
        return "ElementDeclaration " + getName();
    }

    /**
     * Serialize the element declaration
     * @param serializer  the object responsible for serialization
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("element");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            // An empty target namespace is treated as no namespace and is not written.
            if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }
        if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }
        serializer.emitAttribute("nillable", isNillable() ? "true" : "false");
        // derivation bits: 1 = restriction, 2 = extension, 0x10 = substitution
        if (finalProhibitions != 0) {
            String ex = "";
            // Extension is always written before restriction, whatever order the bits were set in.
            // For example, a value of 3 gives "extension restriction".
            if ((finalProhibitions & 2) != 0) {
                ex = "extension";
            }
            if ((finalProhibitions & 1) != 0) {
                ex += (ex.length() == 0 ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("final", ex);
        }
        if (block != 0) {
            String dis = "";
            if ((block & 2) != 0) {
                dis = "extension";
            }
            if ((block & 1) != 0) {
                dis += (dis.length() == 0 ? "" : " ") + "restriction";
            }
            // Substitution (0x10) only appears in block. For final, only the extension and
            // restriction bits are written.
            if ((block & 0x10) != 0) {
                dis += (dis.length() == 0 ? "" : " ") + "substitution";
            }
            serializer.emitAttribute("block", dis);
        }

        serializer.emitAttribute("abstract", isAbstract ? "true" : "false");

        if (substitutionGroupOwners != null) {
            for (SimpleComponentReference headRef : substitutionGroupOwners) {
                serializer.startElement("substitutionGroupAffiliation");
                // Head references are written by ID and must already be resolved when serializing.
                serializer.emitAttribute("ref", serializer.getId(headRef.getTarget(), false));
                serializer.endElement();
            }
        }

        if (hasTypeAlternatives()) {            
            Iterator<TypeAlternative> iter = iterateTypeAlternatives();
            while (iter.hasNext()) {
            	TypeAlternative alt = iter.next();
                alt.serialize(serializer);
            }
        }

        Iterator<IdentityConstraint> idConstraints = getIdentityConstraints();
        while (idConstraints.hasNext()) {
            IdentityConstraint c = idConstraints.next();
            c.serialize(serializer);
        }

        if (getFixedValue() != null) {
            serializer.startElement("fixed");
            // The fixed value is written as a typed value, not as a lexical attribute, so its type
            // is kept.
            serializer.emitTypedValue(getFixedValue());
            serializer.endElement();
        }
        serializer.endElement();
    }

}
