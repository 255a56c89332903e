package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaElementTest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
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
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Control block corresponding to an element declaration (xs:element), as defined in the XML Schema specification
 */

public class ElementDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration, Term {

    private int block = 0;
    private UserComplexType containingComplexType = null;
    private List<IdentityConstraintReference> constraintRefs = null;

    private String defaultValue = null;

    private int finalProhibitions = 0;
    private Value fixed = null;
    private String fixedLexicalRepresentation = null;
    private Comparable fixedValueComparable = null;
    private boolean global;
    private boolean isAbstract = false;
    private int nameCode = -1;
    private NamespaceResolver namespaceResolver;
    private boolean nillable = false;
    private List<SimpleComponentReference> substitutionGroupOwners = null;
    private Set<ElementDecl> substitutionGroupMembers = new HashSet<ElementDecl>(10);
    private String targetNamespace;
    private TypeReference typeReference = null;
    private HashSet<UserComplexType> complexTypesUsingThisElement = new HashSet(20);
    private List<TypeAlternative> typeAlternatives = null;

    /**
     * Construct an element declaration
     *
     * @param config  The Configuration
     * @param global  True if the declaration is global
     * @param locator Location pointer
     */

    public ElementDecl(EnterpriseConfiguration config, boolean global, SourceLocator locator) {
        setLocator(locator);
        this.global = global;
        setConfiguration(config);
        constraintRefs = new ArrayList<IdentityConstraintReference>(3);
    }

    /**
     * Set the namespace resolver
     *
     * @param resolver A NamespaceResolver which will be used to resolve QNames
     *                 occurring in the type definition. The resolver must remain valid while the type is compiled.
     */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Add a constraint to the element. This method is used while constructing the type; it is not
     * available to users of the API.
     *
     * @param constraint The constraint to be added to the element
     */

    public void addIdentityConstraint(IdentityConstraintReference constraint) {
        if (constraint == null) {
            return;
        }
        constraintRefs.add(constraint);
    }

    /**
     * Set the complex type containing this element declaration
     *
     * @param type The complex type containing this element. (Null if the element is global)
     */
    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Get the block flags
     *
     * @return the bitwise combination of block flags
     */

    public int getBlock() {
        return block;
    }

    /**
     * Get the default value of the element declaration
     *
     * @return the default value, or null if there is no default value
     */

    public String getDefaultValue() {
        return defaultValue;
    }


    /**
     * Get the exclude substitutions reasons (the <code>final</code> attribute in the schema source).
     *
     * @return the final prohibitions, as a bitwise union of derivation flags.
     */

    public int getSubstitutionGroupExclusions() {
        return finalProhibitions;
    }

    /**
     * Test whether this (global) element declaration allows use as the head of a substitution group by means of
     * a particular kind of derivation
     *
     * @param derivation the kind of derivation required, as a derivation flag
     * @return true if this element declaration allows the required kind of derivation
     */

    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Get the containing complex type
     *
     * @return the containing complex type, or null if the element has not been
     *         assigned as a child node of a complex type
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the fixed value of the element declaration
     *
     * @return the fixed value of the element, or null if there is no fixed value
     */

    public Value getFixedValue() {
        return fixed;
    }


    /**
     * Get the fixed value of attributes or elements
     *
     * @return the fixed value, or null if there is no fixed value
     */

    public String getFixedValueLexicalRepresentation() {
        return fixedLexicalRepresentation;
    }

    /**
     * Get the typed value of the fixed value
     *
     * @return the typed value
     */
    public Comparable getFixedValueComparable() {
        return fixedValueComparable;
    }

    /**
     * Get the identity constraints defined (or referenced) for this element
     *
     * @return An Iterator whose items are {@link IdentityConstraintReference} objects
     */

    public Iterator<IdentityConstraintReference> getIdentityConstraints() {
        return constraintRefs.iterator();
    }

    /**
     * Get the element name, in Clark notation ("{uri}local") if it is in a namespace
     *
     * @return the name of the element using the Clark notation
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getClarkName(nameCode);
    }

    /**
     * Get the element name. A convenience method, equivalent to
     * getConfiguration().getNamePool().getLocalName(getNameCode())
     *
     * @return the local name of the element
     */

    public String getName() {
        if (nameCode == -1) {
            return null; // anonymous element declarations
        }
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of the element.
     *
     * @return the target namespace of the element
     */
    public String getTargetNamespace() {
        return targetNamespace;
    }

    /**
     * Get the namespace URI
     *
     * @return the namespace URI of the element namespace
     */
    public String getNamespaceURI() {
        return targetNamespace;
    }


    /**
     * Get the element type annotation.
     *
     * @return the element type annotation
     */

    public int getTypeFingerprint() {
        if (typeReference != null) {
            return typeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the Simple/Complex type of the element. A convenience method, equivalent to
     * getConfiguration().getSchemaType(getTypeAnnotation())
     *
     * @return the type of the element (as a SimpleType or complexType object)
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *          if the reference has not yet been resolved
     */

    public SchemaType getType() throws UnresolvedReferenceException {
        if (typeReference == null) {
            return AnyType.getInstance();
        }
        // A reference that still points at a source-level simple type definition is replaced by
        // its compiled simple type, so later calls skip the conversion. No type reference means
        // xs:anyType.
        SchemaType schemaType = (SchemaType) typeReference.getTarget();
        if (schemaType instanceof SimpleTypeDefinition) {
            schemaType = ((SimpleTypeDefinition) schemaType).getSimpleType();
            typeReference.setTarget(schemaType);
        }
        return schemaType;
    }

    /**
     * Get the elements that this element is a member of the substitution group for
     *
     * @return the head elements of the substitution groups, or null if none
     */

    public Set<ElementDecl> getSubstitutionGroupOwners() throws UnresolvedReferenceException {
        if (substitutionGroupOwners != null) {
            Set<ElementDecl> heads = new HashSet<ElementDecl>(substitutionGroupOwners.size());
            for (SimpleComponentReference headRef : substitutionGroupOwners) {
                heads.add((ElementDecl) headRef.getTarget());
            }
            return heads;
        } else {
            return null;
        }
    }

    /**
     * Add this element, and transitively the heads of all substitution groups it belongs to,
     * to the supplied set
     *
     * @param headSet the set to which the elements are added
     */

    public void gatherSubstititionGroupOwnersTransitively(Set<ElementDecl> headSet) {
        // The set serves both as the result and as the visited marker, so shared or cyclic owner
        // graphs are each walked once.
        if (!headSet.contains(this)) {
            headSet.add(this);
            if (substitutionGroupOwners != null) {
                for (SimpleComponentReference headRef : substitutionGroupOwners) {
                    ((ElementDecl) headRef.getTarget()).gatherSubstititionGroupOwnersTransitively(headSet);
                }
            }
        }
    }

    /**
     * Get the set of members of the substitution group for which this element is the head
     *
     * @return the set of elements whose substitution group this element is the head of
     */

    public Set<ElementDecl> getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Add a member to the substitution group for which this element is the head
     *
     * @param member the declaration that is to be added to this substitution group
     * @param compiler the schema compiler
     * @throws SchemaException if an error occurs
     */

    public synchronized void addSubstitutionGroupMember(ElementDecl member, SchemaCompiler compiler)
            throws SchemaException {

        // The members set doubles as a "done" marker. Re-adding a member is a no-op, which also
        // stops lookForCycles from repeating work across paths.
        if (substitutionGroupMembers.contains(member)) {
            return; // already processed
        }

        EnterpriseConfiguration config = getConfiguration();


        // Fixup of the member must come before the substitutability test, because that test reads
        // the member's resolved type and owners.
        if (member != this) {
            member.fixup(compiler);
            String reason = member.isValidlySubstitutable(this);
            if (reason != null) {
                String memberName = compiler.getNamePool().getDisplayName(member.getNameCode());
                String msg = "Element "
                        + Err.wrap(memberName, Err.ELEMENT)
                        + " cannot participate in the substitution group of element "
                        + Err.wrap(getName(), Err.ELEMENT)
                        + ": " + reason;
                // The hint only looks one level up, to the direct heads of this element. A
                // reference that is still unresolved suppresses the hint but not the warning.
                try {
                    Set<ElementDecl> grandFathers = getSubstitutionGroupOwners();
                    if (grandFathers != null) {
                        for (ElementDecl grandFather : grandFathers) {
                            if (member.isValidlySubstitutable(grandFather) == null) {
                                msg += ". However, element "
                                        + Err.wrap(memberName, Err.ELEMENT)
                                        + " can substitute for element "
                                        + Err.wrap(compiler.getNamePool().getDisplayName(grandFather.getNameCode()), Err.ELEMENT);
                                break;
                            }
                        }
                    }
                } catch (UnresolvedReferenceException err) {
                    // no action
                }
                // An unsuitable member is reported as a warning only and is not added, so
                // compilation continues without it.
                compiler.warning(msg, member);
                return;
            }
        }


        // check that the target namespace of the element being added is open for
        // updates. Note we bypass this check when adding the implicit reflexive
        // substitutability.

        if (member != this &&
                config.isSealedNamespace(getTargetNamespace())) {
            String msg = "It is not possible to add to the substitution group of element "
                    + getName() +
                    " in namespace '" + getTargetNamespace() +
                    "', because the schema for that namespace has already been used for validating instance documents," +
                    " or for compiling queries or stylesheets";
            SchemaException err = new SchemaException(msg);
            err.setLocator(member);
            throw err;
        }

        substitutionGroupMembers.add(member);

        // Complex types whose content models mention this element are rebuilt, so the new member
        // becomes acceptable wherever the head is. Types register themselves through
        // registerComplexTypeUsingThisElement.
        if (member != this) {
            Iterator<UserComplexType> affected = complexTypesUsingThisElement.iterator();
            while (affected.hasNext()) {
                UserComplexType type = affected.next();
                type.recompile(compiler);
            }
        }

    }

    /**
     * Register a complex type that uses this element in its content model.
     * This is done so that when a new element is added to a substitution group,
     * the type can immediately be redefined if necessary.
     *
     * @param uTree the complex type from the schema tree.
     */
    public synchronized void registerComplexTypeUsingThisElement(UserComplexType uTree) {
        complexTypesUsingThisElement.add(uTree);
    }


    /**
     * Test whether this is an abstract element declaration
     *
     * @return true if the declaration is abstract, else false
     */

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Test whether the element is marked <code>nillable</code>
     *
     * @return true if the element can be marked nillable="true"
     */

    public boolean isNillable() {
        return nillable;
    }

    /**
     * Ask whether this is a global element declaration
     *
     * @return true if this is a global element declaration
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Set whether this element is abstract
     *
     * @param isAbstract true if the element is abstract
     */

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Set the block property
     *
     * @param block the value of the block property
     */

    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Set the default (schema-defined) value
     *
     * @param value the default value
     */

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Set the exclude substitution property
     *
     * @param finalValue the value of the exclude substitution property
     */

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }

    /**
     * This method is called internally, to register a fixed element value that
     * has been supplied.
     *
     * @param value the fixed value
     */

    public void setFixedValue(Value value) {
        fixed = value;
        if (value != null) {
            fixedLexicalRepresentation = value.getCanonicalLexicalRepresentation().toString();
            fixedValueComparable = value.getSchemaComparable();
        }
    }

    /**
     * Set the nillable property
     *
     * @param nillable the value of the nillable property
     */

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Set the element name
     *
     * @param nameCode the name code for the element name, identifying the local name and namespace URI
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
        targetNamespace = getConfiguration().getNamePool().getURI(nameCode);
        // Each named element is a member of its own substitution group, so
        // iterateSubstitutionGroup always includes the head itself.
        substitutionGroupMembers.add(this);     // implicit <element ref="#this">
    }


    /**
     * Get the fingerprint of the element name: the name code with the prefix
     * information removed.
     *
     * @return the fingerprint of the element name
     */


    public int getFingerprint() {
        // The low 20 bits of the name code form the fingerprint; the higher bits are stripped. A
        // nameCode of -1 gives 0xfffff.
        return nameCode & NamePool.FP_MASK;
    }


    /**
     * Get the name code that identifies the element name within a name pool. The
     * name code is the internal representation of the element name, containing both the local name
     * and the namespace URI.
     *
     * @return the name code identifying the element name
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Register the element as a member of a substitution group whose head is another
     * element
     *
     * @param nameCode The name code of the head element
     *                 owning the substitution group.
     */

    public void addSubstitutionGroupHead(int nameCode) {
        if (substitutionGroupOwners == null) {
            substitutionGroupOwners = new ArrayList<SimpleComponentReference>(2);
        }
        SimpleComponentReference headRef = new SimpleComponentReference(SymbolSpace.ELEMENT, nameCode, getConfiguration());
        headRef.setLocator(this);
        substitutionGroupOwners.add(headRef);
    }


    /**
     * Iterate through all elements in the substitution group for which this element
     * is the head. This includes the element itself.
     *
     * @return An iterator over the element declarations in the substitution group
     */

    public Iterator<ElementDecl> iterateSubstitutionGroup() {
        return substitutionGroupMembers.iterator();
    }

    /**
     * Set a reference to this elements's datatype.
     *
     * @param type the reference to the datatype
     */

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    /**
     * Add a type alternative to this element
     *
     * @param alternative a type alternative for the type of the element
     */

    public void addTypeAlternative(TypeAlternative alternative) {
        if (typeAlternatives == null) {
            typeAlternatives = new ArrayList<TypeAlternative>(5);
        }
        typeAlternatives.add(alternative);
    }

    /**
     * Ask whether this element has type alternatives
     *
     * @return true if the element has any alternative types defined
     */

    public boolean hasTypeAlternatives() {
        return typeAlternatives != null;
    }

    /**
     * Get an iterator over the type alternatives. Must only be called if
     * {@link #hasTypeAlternatives()} returns true.
     *
     * @return an iterator over the type alternatives
     */

    public Iterator<TypeAlternative> iterateTypeAlternatives() {
        return typeAlternatives.iterator();
    }

    /**
     * Search for a cycle in the substitution group graph, and if no cycle
     * is found, add this element to the substitution group of the head.
     * Called during schema fixup.
     *
     * @param references the stack of element references. On the initial
     *                   call of this method, this must be an empty stack. This method works by adding the top-level
     *                   element to the stack, and recursively working forwards.
     * @param compiler   The schema compiler
     */


    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Every element already on the stack lies below this one in the substitution chain. Each
        // of them is added as a member of this head, so membership becomes transitive. Meeting
        // this element on the stack means the chain loops back on itself.
        for (int i = 0; i < references.size(); i++) {
            ElementDecl member = (ElementDecl) references.get(i);
            if (member == this) {
                compiler
                        .error("Element declaration " + getDisplayName() + " participates in a substitution group whose definition is circular",
                                this);
                throw new SchemaException("Circular definition found");
            }
            addSubstitutionGroupMember(member, compiler);
        }
        if (substitutionGroupOwners != null) {
            // This element is pushed only while its heads are visited and popped afterwards, so
            // the stack always holds exactly the current path. Unresolved heads are skipped
            // silently here; fixupSubstitutionGroup reports them.
            references.push(this);
            for (SimpleComponentReference headRef : substitutionGroupOwners) {
                headRef.tryToResolve(compiler);
                if (headRef.isResolved()) {
                    ElementDecl head = (ElementDecl) headRef.getTarget();
                    head.lookForCycles(references, compiler);
                }
            }
            references.pop();
        }
    }

    /**
     * Fix up references to the substitution group heads, the type, the type alternatives
     * and the identity constraints of this element declaration.
     *
     * @param compiler the schema compiler
     * @return true if fixup succeeded
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // Status 2 is set first so that a recursive fixup reaching this element again (for example
        // through a type that refers back to it) skips the body instead of recursing without end.
        // Status 3 means success and 4 means failure.
        if (getFixupStatus() == 0) {
            // fixup not yet started
            setFixupStatus(2);
            if (substitutionGroupOwners != null) {
                for (SimpleComponentReference headRef : substitutionGroupOwners) {
                    ElementDecl decl = (ElementDecl) PreparedSchema.validateReference(headRef, compiler);
                    if (decl == null) {
                        setFixupStatus(4);
                        return false;
                    }
                    // Only the last head's fixup result is kept in result, and the &= below keeps
                    // it from there on.
                    result = decl.fixup(compiler);
                }
            }

            if (typeReference != null) {
                SchemaType type = (SchemaType) PreparedSchema.validateReference(typeReference, compiler);
                if (type == null) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    result &= ((UserSchemaComponent) type).fixup(compiler);
                }
            }

            if (hasTypeAlternatives()) {
                Iterator<TypeAlternative> alt = iterateTypeAlternatives();
                while (alt.hasNext()) {
                    TypeAlternative ta = alt.next();
                    result &= ta.fixup(compiler);
                }
            }


            // Identity-constraint references are resolved on a best-effort basis here; their
            // failures are reported later in validate.
            for (IdentityConstraintReference icr : constraintRefs) {
                icr.tryToResolve(compiler);
            }

            setFixupStatus(result ? 3 : 4);
        } else {
            // A re-entrant or repeated call keeps the status, and returns false only after a failure.
            result = getFixupStatus() != 4;
        }
        return result;
    }

    /**
     * Construct a SchemaNodeTest to match elements that are instances of this element declaration
     * @return a NodeTest that matches elements with this name and type
     */

    public NodeTest makeSchemaNodeTest() {
        return new SchemaElementTest(this);
    }

    /**
     * Validate this element declaration. This should only be called after all named components have
     * been fixed up.
     *
     * @param compiler containing schema structures
     * @return true if validation succeeded; false if the schema is invalid
     * @throws net.sf.saxon.type.SchemaException if the declaration is invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // Status 2 (in progress) returns true to break recursion through types that contain this
        // element. Status 4 returns true so that errors already reported are not reported again.
        switch (getValidationStatus()) {

            case 2:
                // validation in progress
                return true;

            case 3:
                // validation succeeded
                return true;

            case 4:
                return true; // don't report errors twice

            default:

                setValidationStatus(2);
                boolean result = true;

                boolean checkFirstSubstitutionGroup = true;

                if (typeReference != null) {
                    typeReference.tryToResolve(compiler);
                } else if (substitutionGroupOwners != null) {
                    ElementDecl head =
                            (ElementDecl) PreparedSchema.validateReference(substitutionGroupOwners.get(0), compiler);

                    SchemaType headType = head.getType();
                    typeReference = new TypeReference(headType.getFingerprint(), getConfiguration(), this);
                    typeReference.setTarget(headType);

                    checkFirstSubstitutionGroup = false;
                }
                if (typeReference != null) {
                    PreparedSchema.validateReference(typeReference, compiler);
                    if (!typeReference.isResolved()) {
                        setValidationStatus(4);
                        return false;
                    }
                }


                SchemaType type = getType();
                if (type != null) {

                    if (type.isComplexType()) {
                        if (type instanceof UserComplexType) {
                            result = ((UserComplexType) type).validate(compiler);
                        }
                    } else if (type.isSimpleType()) {
                        SimpleType simpleType = (SimpleType) type;
                        if (simpleType instanceof UserSimpleType) {
                            result = ((UserSimpleType) simpleType).validate(compiler);
                        }

                        // The xs:ID rule applies only under XML Schema 1.0. xs:ID is compared with
                        // the built-in base type of the simple type.
                        if (result && compiler.getLanguageVersion() == Configuration.XSD10) {
                            // rule Elt has fixed or default value and its datatype is xs:ID or is derived from xs:ID
                            if ((getFixedValue() != null || getDefaultValue() != null) &&
                                    simpleType.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                                compiler.error("An element of type xs:ID must have no fixed or default value", this);
                                result = false;
                            }
                        }
                    }

                    if (getFixedValue() != null) {
                        try {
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

                    boolean first = true;
                    // compare the declared type with the head's type

                    if (substitutionGroupOwners != null) {
                        for (SimpleComponentReference headRef : substitutionGroupOwners) {
                            if (checkFirstSubstitutionGroup || !first) {
                                ElementDecl head =
                                        (ElementDecl) PreparedSchema.validateReference(headRef, compiler);
                                SchemaType headType = head.getType();
                                try {
                                    compiler.getConfiguration().checkTypeDerivationIsOK(type, headType, head.finalProhibitions);
                                } catch (SchemaException err) {
                                    compiler.error("Element " + getDisplayName() + " cannot be in the substitution group of "
                                            + head.getDisplayName() + ". " + err.getMessage(), this);
                                    result = false;
                                }
                            }
                            // Under 1.0, a second head is an error. It is reported, but result is
                            // not set to false.
                            if (compiler.getLanguageVersion() == Configuration.XSD10 && !first) {
                                compiler.error("In XML Schema 1.0, an element can participate in one substitution group only", this);
                            }
                            first = false;
                        }
                    }

                    // Type checks for identity constraints are deferred to the compiler, which
                    // runs them once all declarations are known.
                    for (int i = 0; i < constraintRefs.size(); i++) {
                        compiler.addPendingTypeCheck(constraintRefs.get(i), type);
                    }

                }

                if (hasTypeAlternatives()) {
                    Iterator<TypeAlternative> alt = iterateTypeAlternatives();
                    while (alt.hasNext()) {
                        TypeAlternative ta = alt.next();
                        SchemaType altType = ta.getSchemaType();
                        if (altType instanceof UserDefinedType) {
                            result &= ((UserSchemaComponent) altType).validate(compiler);
                        }
                        // Each alternative type must derive validly from the declared type,
                        // subject to this element's final flags. The error type is exempt.
                        if (altType != ErrorType.getInstance()) {
                            try {
                                compiler.getConfiguration().checkTypeDerivationIsOK(altType, type, finalProhibitions);
                            } catch (SchemaException err) {
                                compiler.error("Invalid alternative type. " + err.getMessage(), ta);
                                result = false;
                            }
                        }
                    }
                }


                for (IdentityConstraintReference icr : constraintRefs) {
                    icr.tryToResolve(compiler);
                    if (!icr.isResolved()) {
                        compiler.error("Cannot resolve integrity constraint reference " +
                                compiler.getNamePool().getDisplayName(icr.getFingerprint()), this);
                        // An unresolved identity constraint returns at once and leaves the
                        // validation status at 2 (in progress).
                        return false;
                    }
                    IdentityConstraint ic = (IdentityConstraint) icr.getTarget();
                    switch (icr.getExpectedKindOfConstraint()) {
                        // The expected kind codes are labelled by the comments inside each case.
                        // An unknown kind is not checked.
                        case StandardNames.XS_KEY:
                            // xs:key
                            if (!(ic instanceof Key)) {
                                compiler.error("Target of xs:key reference must be an xs:key element", icr);
                                result = false;
                            }
                            break;
                        case StandardNames.XS_KEYREF:
                            // xs:keyref
                            if (!(ic instanceof KeyRef)) {
                                compiler.error("Target of xs:keyref reference must be an xs:keyref element", icr);
                                result = false;
                            }
                            break;
                        case StandardNames.XS_UNIQUE:
                            // xs:unique
                            if (!(ic instanceof Unique)) {
                                compiler.error("Target of xs:unique reference must be an xs:unique element", icr);
                                result = false;
                            }
                            break;
                    }

                }

                setValidationStatus(result ? 3 : 4);
                return result;
        }


    }

    /**
     * Test whether this element can be replaced in a content model by another element, through the
     * element substitution mechanism. This does not consider whether the replacement is actually
     * allowed by the content model, it simply considers whether the two element declarations are
     * "valid substitutes" as defined in the schema specification.
     *
     * @param other the supposed head of the substitution group
     * @return null if the member is valid;
     *         otherwise a reason for the failure in English.
     */

    private String isValidlySubstitutable(ElementDecl other) {

        // source: schema part 1, section 3.3.6, plus errata.

        int block = other.getBlock();

        // Every element is trivially substitutable for itself; this also covers the reflexive
        // member added by setNameCode, even when the element blocks substitution.
        if (this == other) {
            return null;
        }

        // Bit 0x10 of the head's block flags is the "substitution" value, as the serializer below
        // also writes it. If it is set, no other element may substitute for the head, whatever the
        // types.
        if ((block & 0x10) != 0) {
            // substitution is blocked
            return "substitution has been blocked";
        }

        // Breadth-style search up the owner graph, starting from this element. The membership test
        // happens before removal, so the head is found even when it is reached only through
        // intermediate heads. A cyclic owner graph can make this loop forever; cycles are rejected
        // earlier by lookForCycles.
        boolean found = false;
        Set<ElementDecl> unsearched = new HashSet<ElementDecl>(4);
        unsearched.add(this);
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

        // Check that the type of this element can be derived from the type of the other
        // element without any prohibited derivations.
        
        int actualDerivations = 0;
        // Prohibited derivations start from the head's block flags and gain each base type's block
        // flags on the way up. Any derivation method actually used that is also prohibited makes
        // substitution invalid. For example, if the head blocks extension (2) and one step is an
        // extension, 2 & 2 != 0 and substitution is blocked.
        int prohibitedDerivations = block;
        SchemaType t = getType();
        // The walk stops at the head's type, at anyType, or at null. If the head's type is never
        // reached, the accumulated methods of the whole chain up to anyType are still checked.
        while (t != null && t != AnyType.getInstance() && !t.isSameType(other.getType())) {
            actualDerivations |= t.getDerivationMethod();
            t = t.getBaseType();     // we've already eliminated the possibility that t might be anyType
            prohibitedDerivations |= t.getBlock();
        }
        if ((actualDerivations & prohibitedDerivations) != 0) {
            return "required type derivation method (extension or restriction) has been blocked";
        }

        return null;

    }


    /**
     * Validate a supplied fixed or default value
     *
     * @param type      the type annotation of the element
     * @param property  "fixed" or "default"
     * @param compiler  the schema compiler
     * @return true if the value is valid
     * @throws ValidationException to indicate a schema-processing error
     */

    private boolean validateSimpleValue(SchemaType type, String property,
                                        SchemaCompiler compiler)
            throws SchemaException, ValidationException {

        // check 1 (clause 2.1) of  Schema Component Constraint "Element Default Valid (Immediate)"

        SimpleType simpleType;

        // Which simple type a fixed or default value is checked against: the type itself, the
        // content type when the content is simple, or xs:string when the content is mixed but
        // emptiable. Element-only and empty content reject any such value.
        if (type.isSimpleType()) {
            simpleType = (SimpleType) type;
        } else if (((ComplexType) type).isSimpleContent()) {
            simpleType = ((ComplexType) type).getSimpleContentType();
        } else if (((ComplexType) type).isMixedContent()) {
            if (!((ComplexType) type).isEmptiable()) {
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
                val = getFixedValue().getStringValue();
            } catch (XPathException e) {
                // can't happen
                throw new IllegalStateException();
            }
        } else {
            val = getDefaultValue();
        }

        try {
            if (simpleType instanceof SimpleTypeDefinition) {
                boolean result = ((SimpleTypeDefinition) simpleType).validate(compiler);
                if (!result) {
                    return false;
                }
                simpleType = ((SimpleTypeDefinition) simpleType).getSimpleType();
            }

            if (property.equals("fixed")) {
                // if it's a fixed value, then set the value as a typed value, provided it is valid.
                return makeFixedValueTyped(val, simpleType, compiler);
            } else {
                // The value is validated in its original form, but the whitespace-normalised form
                // is what gets stored as the default.
                String nval = Whitespace.applyWhitespaceNormalization(simpleType.getWhitespaceAction(), val).toString();
                ValidationFailure err = simpleType.validateContent(val, namespaceResolver, compiler.getConfiguration().getConversionRules());
                if (err == null) {
                    setDefaultValue(nval);
                    return true;
                } else {
                    compiler.error(
                            "The " + Err.wrap(property, Err.ATTRIBUTE) + " value " + Err.wrap(val, Err.VALUE) +
                                    " does not not conform to the element's content type: " + err.getMessage(), this);
                    return false;
                }
            }
        } catch (ValidationException err) {
            // reported below
        }

        // Reached only when a ValidationException escapes the type check or the typed-value step.
        // It gives the same message without a detail.
        compiler.error(
                "The " + Err.wrap(property, Err.ATTRIBUTE) + " value " + Err.wrap(val, Err.VALUE) +
                        " does not not conform to the element's content type", this);
        return false;

    }

    /**
     * Make the fixed value typed
     *
     * @param val        the lexical version of the fixed value
     * @param simpleType the simple type of the element
     * @param compiler   the schema compiler
     * @return true if the fixed value is valid
     * @throws SchemaException    if the schema is invalid
     * @throws ValidationException if the value is invalid
     */

    private boolean makeFixedValueTyped(String val, SimpleType simpleType, SchemaCompiler compiler) throws SchemaException, ValidationException {
        ConversionRules rules = getConfiguration().getConversionRules();
        String nval = Whitespace.applyWhitespaceNormalization(simpleType.getWhitespaceAction(), val).toString();
        // The typed value is built from the normalised string, after validating the original. An
        // atomic type stores a single item; list and union types store the whole sequence.
        // setFixedValue then derives the canonical lexical form and the comparable from it.
        ValidationFailure err = simpleType.validateContent(val, namespaceResolver, rules);
        if (err == null) {
            SequenceIterator iter = simpleType.getTypedValue(nval, namespaceResolver, rules);
            try {
                if (simpleType.isAtomicType()) {
                    setFixedValue((AtomicValue) iter.next());
                } else {
                    setFixedValue((Value) SequenceExtent.makeSequenceExtent(iter));
                }
                return true;
            } catch (XPathException e) {
                throw new IllegalStateException("Internal error while evaluating fixed value");
            }
        } else {
            compiler.error("The fixed value " + Err.wrap(val, Err.VALUE) +
                    " does not not conform to the element's content type: " + err.getMessage(), this);
            return false;
        }
    }

    /**
     * Check that the heads of the substitution groups of this element are declared,
     * and then look for cycles in the substitution group graph.
     *
     * @param compiler contains schema structures
     * @throws net.sf.saxon.type.SchemaException if a head is not declared in the schema
     */

    protected void fixupSubstitutionGroup(SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // Every head must be declared before the cycle search, so that the search meets only
        // resolved or resolvable references. An undeclared head throws at once.
        if (substitutionGroupOwners != null) {
            for (SimpleComponentReference headRef : substitutionGroupOwners) {
                ElementDecl head =
                        (ElementDecl) PreparedSchema.validateReference(headRef, compiler);
                if (head == null) {
                    String err =
                            "Element " + Err.wrap(compiler.getNamePool().getDisplayName(headRef.getFingerprint()), Err.ELEMENT) +
                                    " is referenced as head of a substitution group for " + Err.wrap(getDisplayName()) +
                                    ", but is not declared in the schema";
                    throw new SchemaException(err);
                }
            }
            lookForCycles(new Stack(), compiler);
        }

    }

    /**
     * Test whether this element declaration is the same as another element declaration,
     * in the sense that it is derived independently from the same source
     *
     * @param other the other element declaration
     * @return true if the two declarations are derived from the same source
     */

    public boolean isSameDeclaration(ElementDecl other) {
        // The && chain binds outside the parentheses, so when this == other is false, line, column
        // and system id are compared in addition to fingerprint, scope and containing type. A null
        // system id on this declaration throws rather than returning false.
        return this == other ||
                (getFingerprint() == other.getFingerprint() &&
                        isGlobal() == other.isGlobal() &&
                        getContainingComplexType() == other.getContainingComplexType()) &&
                        getLineNumber() == other.getLineNumber() &&
                        getColumnNumber() == other.getColumnNumber() &&
                        getSystemId().equals(other.getSystemId());
    }

    /**
     * Two declarations share a type table when they are the same declaration, or when both have no
     * alternatives, or when their declared types match and every alternative matches pairwise in
     * order on condition, default element namespace, base URI, type and in-scope namespace
     * bindings.
     */
    public boolean hasSameTypeTable(ElementDecl other) {
        if (isSameDeclaration(other)) {
            return true;
        }
        if (typeAlternatives == null && other.typeAlternatives == null) {
            return true;
        } else if (typeAlternatives == null || other.typeAlternatives == null) {
            return false;
        } else if (typeAlternatives.size() != other.typeAlternatives.size()) {
            return false;
        } else if (!getType().isSameType(other.getType())) {
            return false;
        }

        for (int i=0; i<typeAlternatives.size(); i++) {
            TypeAlternative a0 = typeAlternatives.get(i);
            TypeAlternative a1 = other.typeAlternatives.get(i);
            if (!a0.getCondition().getInternalExpression().equals(a1.getCondition().getInternalExpression())) {
                return false;
            }
            if (!a0.getDefaultElementNamespace().equals(a1.getDefaultElementNamespace())) {
                return false;
            }
            if (!a0.getBaseURI().equals(a1.getBaseURI())) {
                return false;
            }
            if (!a0.getSchemaType().isSameType(a1.getSchemaType())) {
                return false;
            }
            // Prefix sets must be equal. Every prefix of a1 must occur in a0, and each prefix of
            // a0 must map to the same URI in a1; a prefix missing from a1 makes that lookup fail
            // rather than return false.
            Set<String> prefixes0 = new HashSet<String>();
            Iterator<String> it = a0.getNamespaceContext().iteratePrefixes();
            while (it.hasNext()) {
                prefixes0.add(it.next());
            }
            Iterator<String> it1 = a1.getNamespaceContext().iteratePrefixes();
            while (it1.hasNext()) {
                String prefix = it1.next();
                if (!prefixes0.contains(prefix)) {
                    return false;
                }
            }
            for (String p : prefixes0) {
                if (!a0.getNamespaceContext().getURIForPrefix(p, false).equals(a1.getNamespaceContext().getURIForPrefix(p, false))) {
                    return false;
                }
            }
        }
        return true;

    }

    @Override
    public String toString() {
        return "ElementDeclaration " + getName();
    }

    /**
     * Serialize the schema component in XML form.
     *
     * @param serializer the SchemaModelSerializer to be used to do the serialization
     * @throws XPathException if serialization fails
     *
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("element");
        serializer.emitAttribute("id", id);

        if (getName() != null) {
            // not present for anonymous element declarations
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }

        // getType may throw UnresolvedReferenceException, so serialization assumes all references
        // have been resolved.
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("global", isGlobal()?"true":"false");

        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }

        if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }

        serializer.emitAttribute("nillable", isNillable()?"true":"false");

        // Bits 2 and 1 stand for extension and restriction, and are written in that order
        // separated by a space, for example "extension restriction".
        if (finalProhibitions != 0) {
            // a list-valued property is presented as a space-separated string of values
            String ex ="";
            if ((finalProhibitions & 2) != 0) ex = "extension";
            if ((finalProhibitions & 1) != 0)
                 ex += (ex.length()==0 ? "" : " ") + "restriction";
            serializer.emitAttribute("final", ex);
        }

        if (block != 0) {
            String dis = "";
            if ((block & 2) != 0) dis = "extension";
            if ((block & 1) != 0) dis += (dis.length()==0 ? "" : " ") + "restriction";
            if ((block & 0x10) != 0) dis += (dis.length()==0 ? "" : " ") + "substitution";
            serializer.emitAttribute("block", dis);
        }

        serializer.emitAttribute("abstract", isAbstract ? "true" : "false");

        if (substitutionGroupOwners != null) {
            for (SimpleComponentReference headRef : substitutionGroupOwners) {
                serializer.startElement("substitutionGroupAffiliation");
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

        Iterator<IdentityConstraintReference> idConstraints = getIdentityConstraints();
        while (idConstraints.hasNext()) {
            IdentityConstraintReference icr = idConstraints.next();
            serializer.startElement("identityConstraint");
            serializer.emitAttribute("ref", serializer.getId(icr.getTarget(), false));
            serializer.endElement();
        }

        if (getFixedValue() != null) {
            serializer.startElement("fixed");
            serializer.emitTypedValue(getFixedValue());
            serializer.endElement();
        }

        serializer.endElement();
    }
}
