/*
 * Holds a simpleType definition as read from a schema document and, during fixup, turns it into a
 * compiled list, union or atomic type. The setters record the raw parts: a base reference, an item
 * type reference for a list, member references for a union, and whether this stands for simple
 * content. fixup resolves each reference, fixing up referenced user components first and checking
 * derivation rules, then makeSimpleTypeObject builds a UserListType, UserUnionType or
 * UserAtomicType and stores it in simpleType. Afterwards validation and typed-value calls delegate
 * to that object; before it exists they throw or return false. The fixup status guards against
 * re-entry, so reference cycles end instead of recursing.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AssertionFacet;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.FractionDigitsFacet;
import com.welromex.schema.MaxExclusiveFacet;
import com.welromex.schema.MaxInclusiveFacet;
import com.welromex.schema.MinExclusiveFacet;
import com.welromex.schema.MinInclusiveFacet;
import com.welromex.schema.PatternFacet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.TotalDigitsFacet;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserListType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
* Represents a simpleType element in the schema document.
*/

public class SimpleTypeDefinition extends UserSimpleType implements UserSchemaComponent {
    
    /**
     * When true, this definition stands for the simple content of a complex type, which changes
     * which base types fixup accepts and rejects.
     */
    private boolean isSimpleContent = false;
    /**
     * Non-null only when an item type was set; its presence alone makes isListType return true,
     * whatever the derivation method.
     */
    private TypeReference itemTypeReference = null;
    /**
     * Raw list of TypeReference objects, created on the first addMemberType call; null means no
     * member was ever added, which isUnionType reads as not a union.
     */
    private List members = null;
    /**
     * Compiled form built by makeSimpleTypeObject; stays null until that succeeds, and the runtime
     * methods below delegate to it.
     */
    private UserSimpleType simpleType = null;
    
    public SimpleTypeDefinition(EnterpriseConfiguration config) {
        setConfiguration(config);
    }


    public void setItemTypeReference(TypeReference itemType) {
        this.itemTypeReference = itemType;   
    }

    @Override
    public boolean isListType() {
        return itemTypeReference!=null;
    }


    /**
     * Test whether this is a union type
     * @return true if it is a union type (that is, if it was defined using a member type)
     */

    @Override
    public boolean isUnionType() {
        return members != null;
    }


    public void setIsSimpleContent(boolean b) {
        this.isSimpleContent = b;
    }

    /**
     * Starts with room for five members and grows as needed; duplicates are kept in order of
     * addition.
     */
    public void addMemberType(TypeReference memberType) {
        if (members == null) {
            members = new ArrayList(5);
        }
        members.add(memberType);
    }

    /**
     * Returns null until makeSimpleTypeObject has succeeded; fixup uses that null to leave a
     * reference pointing at the definition itself.
     */
    public UserSimpleType getSimpleType() {
        return simpleType;
    }

    /**
     * Always throws, whatever the fixup state.
     */
    public AtomicType getCommonAtomicType() {
        throw new UnsupportedOperationException("Type is not compiled");
    }


    /**
    * Do a fixup operation on this type, to resolve references to other schema components. Return false
    * if any references could not be resolved
    * @param compiler The schema compiler
    */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
 
        // fixup status: 0 = not started, 2 = in progress, 3 = complete, 4 = invalid
        if (getFixupStatus()==0) {
            // Marking the type as in progress before resolving anything means a reference cycle
            // that leads back here returns true at once instead of recursing forever.
            setFixupStatus(2);
        } else {    // fixup already complete, or in progress
            // Any status other than 0 returns true, including 4 from an earlier failed attempt;
            // that failure stays recorded in the status.
            return true;
        }

        // With no base reference given, the base becomes xs:anySimpleType, already pointed at the
        // built-in instance so it counts as resolved below.
        if (getBaseTypeReference() == null) {
            TypeReference ref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, null, this);
            ref.setTarget(AnySimpleType.getInstance());
            setBaseTypeReference(ref);
        }

        TypeReference baseRef = getBaseTypeReference();
        if (baseRef != null && !baseRef.isResolved()) {
            // A null result means the reference could not be resolved; the type is marked invalid
            // and fixup stops.
            SchemaType typeDef = (SchemaType)PreparedSchema.validateReference(baseRef, compiler);
            if (typeDef == null) {
                setFixupStatus(4);
                return false;
            }
            // Only user-defined components need their own fixup here; other resolved types are
            // used as they are.
            if ((typeDef instanceof UserSchemaComponent)) {
                boolean b = ((UserSchemaComponent)typeDef).fixup(compiler);
                if (!b) {
                    setFixupStatus(4);
                    return false;
                }
                if (typeDef instanceof SimpleTypeDefinition) {
                    // When the base definition has been compiled, the reference is pointed at the
                    // compiled type; if it is still null, for example because the base is in
                    // progress in a cycle, the reference keeps the definition.
                    SchemaType s = ((SimpleTypeDefinition)typeDef).getSimpleType();
                    if (s != null) {
                        baseRef.setTarget(s);
                    }
                } else if (typeDef.isComplexType()) {
                    // A complex base is acceptable only for simple content, and then only when the
                    // base complex type itself has simple content.
                    if (isSimpleContent) {
                        if (((ComplexType)typeDef).isSimpleContent()) {
                            // handle the case where we have a complexType with simpleContent
                            // which is derived from another complex type with simpleContent:
                            // use the simple content type of the base type as the base type.
                            if (typeDef instanceof UserComplexType) {
                                TypeReference ref = ((UserComplexType)typeDef).getSimpleContentTypeReference();
                                if (ref != null) {
                                    // The return value is not used; isResolved on the reference
                                    // decides whether resolution worked.
                                    PreparedSchema.validateReference(ref, compiler);
                                    if (!ref.isResolved()) {
                                        setFixupStatus(4);
                                        return false;
                                    }
                                }
                                // The base reference now names the base complex type's simple
                                // content type, so later getBaseType calls see that simple type
                                // rather than the complex type.
                                setBaseTypeReference(ref);
                            }
                        } else {
                            compiler.error("A complex type with simple content " + Err.wrap(typeDef.getDescription()) +
                                       " cannot have a type with complex content as its base type", this);
                            setFixupStatus(4);
                            return false;
                        }
                    } else {
                        compiler.error("A simple type cannot have a complex type " + Err.wrap(typeDef.getDescription()) +
                                       " as its base type", this);
                        setFixupStatus(4);
                        return false;
                    }
                } else if (isSimpleContent && getDerivationMethod() == DERIVATION_RESTRICTION) {
                    compiler.error("A complex type with simple content " + Err.wrap(typeDef.getDescription()) +
                                " cannot be derived by restriction from a simple type", this);
                    setFixupStatus(4);
                    return false;
                }
            }
        }

        if (itemTypeReference != null) {
            // The item type is resolved like the base: user components are fixed up first, a
            // compiled definition replaces the target, and a complex item type is an error.
            SchemaType type = (SchemaType)PreparedSchema.validateReference(itemTypeReference, compiler);
            if (type == null) {
                setFixupStatus(4);
                return false;
            }
            if (type instanceof UserSchemaComponent) {
                boolean r = ((UserSchemaComponent)type).fixup(compiler);
                if (!r) {
                        setFixupStatus(4);
                        return false;
                    }
                if (type instanceof SimpleTypeDefinition) {
                    SchemaType s = ((SimpleTypeDefinition)type).getSimpleType();
                    if (s != null) {
                        itemTypeReference.setTarget(s);
                    }
                } else if (type.isComplexType()) {
                    compiler.error("A list type cannot have a complex type " + Err.wrap(type.getDescription()) +
                               " as its item type", this);
                    setFixupStatus(4);
                    return false;
                }
            }
        }

        // Members are checked in order and the first failure stops the loop; only
        // SimpleTypeDefinition members get a fixup of their own here.
        if (members != null) {
            for (int i=0; i<members.size(); i++) {
                TypeReference o = (TypeReference)members.get(i);
                SchemaType typeDef = (SchemaType)PreparedSchema.validateReference(o, compiler);
                if (typeDef == null) {
                    setFixupStatus(4);
                    return false;
                }
                if (typeDef instanceof SimpleTypeDefinition) {
                    boolean b = ((SimpleTypeDefinition)typeDef).fixup(compiler);
                    if (!b) {
                        setFixupStatus(4);
                        return false;
                    }
                    SchemaType s = ((SimpleTypeDefinition)typeDef).getSimpleType();
                    if (s != null) {
                        o.setTarget(s);
                    }
                } else if (typeDef.isComplexType()) {
                    compiler.error("A member of a union type cannot be a complex type " + typeDef.getDescription(), this);
                    setFixupStatus(4);
                    return false;
                }
            }
        }


        // Compilation failure also sets validation status 4, which lets validateContent return a
        // failure instead of throwing.
        boolean result = makeSimpleTypeObject(compiler);
        if (result) {
            setFixupStatus(3);
            return true;
        } else {
            setFixupStatus(4);
            setValidationStatus(4);
            return false;
        }

     }

    /**
     * Validate the components of this type definition, and if they are valid, create
     * an internal SimpleType that summarises the information present in this class
     */
    private boolean makeSimpleTypeObject(SchemaCompiler compiler) throws SchemaException {
        // Three shapes are handled: an explicit list, an explicit union, and otherwise a
        // restriction, which still yields a list or union when its base is one.
        if (getDerivationMethod() == DERIVATION_LIST) {

            boolean b = checkFacetsForListType(compiler);
            if (!b) {
                setFixupStatus(4);
                return false;
            }

            // Reached only from fixup, which has already resolved itemTypeReference and swapped in
            // a compiled target where one exists.
            SimpleType itemType = (SimpleType)itemTypeReference.getTarget();
            if (!itemType.allowsDerivation(DERIVATION_LIST)) {
                compiler.error("The item type of the list type " + getDescription() +
                    " disallows derivation by list", this);
                setFixupStatus(4);
                return false;
            }
            // A list of lists is refused, even when the item type allows derivation by list.
            if (itemType instanceof ListType) {
                compiler.error("The item type of the list type " + getDescription() + " is itself a list type", this);
                setFixupStatus(4);
                return false;
            }

            // The compiled list takes this definition's references, name, local facets and
            // location data; convertFacetValues runs after the facets and references have been set
            // on it.
            UserListType list = new UserListType(getConfiguration());
            list.setBaseTypeReference(getBaseTypeReference());
            list.setItemTypeReference(itemTypeReference);
            list.setDerivationMethod(getDerivationMethod());
            list.setNameCode(getNameCode());
            list.setFacetList(getLocalFacetList());
            list.convertFacetValues();
            list.setFinalProhibitions(finalProhibitions);

            // Components copied from the base class

            list.setSystemId(getSystemId());
            list.setLineNumber(getLineNumber());
            list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            list.setExtendedTypes(extendedTypes);
            list.setRedefinitionLevel(getRedefinitionLevel());
            list.setSchemaDocumentURI(getSchemaDocumentURI());

            simpleType = list;

        } else if (getDerivationMethod() == DERIVATION_UNION) {

            // An empty union is reported here, since fixup simply skips a null members list.
            if (members == null || members.isEmpty()) {
                compiler.error("The union type " + getDescription() + " has no members", this);
                setFixupStatus(4);
                return false;
            }
            for (int i=0; i<members.size(); i++) {
                SimpleType mem = (SimpleType)((TypeReference)members.get(i)).getTarget();
                // A member whose target is still null is skipped by this check rather than
                // rejected.
                if (mem!= null && !mem.allowsDerivation(DERIVATION_UNION)) {
                    compiler.error("The member type " + mem.getDescription() + " of the type " + getDescription() +
                        " disallows derivation by union", this);
                    setFixupStatus(4);
                    return false;
                }
            }

            // Unlike the other failure paths, no status is set here; fixup sets status 4 when this
            // method returns false.
            boolean b = checkFacetsForUnionType(compiler);
            if (!b) {
                // errors already reported
                return false;
            }

            // Built the same way as the list above, with the member references in place of an item
            // type.
            UserUnionType union = new UserUnionType(getConfiguration());
            union.setBaseTypeReference(getBaseTypeReference());
            union.setMemberTypeReferences(members);
            union.setDerivationMethod(getDerivationMethod());
            union.setNameCode(getNameCode());
            union.setFacetList(getLocalFacetList());
            union.convertFacetValues();
            union.setFinalProhibitions(finalProhibitions);

            // Components copied from the base class

            union.setSystemId(getSystemId());
            union.setLineNumber(getLineNumber());
            union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            union.setExtendedTypes(extendedTypes);
            union.setRedefinitionLevel(getRedefinitionLevel());
            union.setSchemaDocumentURI(getSchemaDocumentURI());
    
            simpleType = union;

        } else {

            // Restriction branch: the base must allow restriction before anything else is checked.
            SchemaType base = getBaseType();
            if (base != null && !base.allowsDerivation(DERIVATION_RESTRICTION)) {
                compiler.error("The base type of the type " + getDescription() +
                    " disallows derivation by restriction", this);
                setFixupStatus(4);
                return false;
            }

            // A base that is still a definition is replaced by its compiled type when there is
            // one, so the instanceof tests below see the real list or union type.
            if (base instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)base).simpleType != null) {
                base = ((SimpleTypeDefinition)base).simpleType;
            }

            // Restricting xs:anySimpleType or xs:anyAtomicType directly is refused unless this
            // type's own name lies in the XML Schema namespace.
            if (base != null && base.getFingerprint() == StandardNames.XS_ANY_SIMPLE_TYPE &&
                    !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                compiler.error("A simple type cannot be derived by restricting xs:anySimpleType", this);
                setFixupStatus(4);
                return false;
            }
            if (base != null && base.getFingerprint() == StandardNames.XS_ANY_ATOMIC_TYPE &&
                    !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                compiler.error("A simple type cannot be derived by restricting xs:anyAtomicType", this);
                setFixupStatus(4);
                return false;
            }

            // When the base is null or not a SimpleType, the facet checks are skipped and an
            // atomic type is built below.
            if (base instanceof SimpleType) {
                try {
                    // Each local facet checks itself against the base; both kinds of exception are
                    // turned into a compiler error and an invalid status.
                    checkFacetsForRestrictedType((SimpleType)base, compiler);
                } catch (SchemaException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                } catch (ValidationException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                }
                // A restriction of a list type is itself a list, so the list facet rules apply and
                // the result is a UserListType.
                if (base instanceof ListType || ((SimpleType)base).isListType()) {
                    boolean b = checkFacetsForListType(compiler);
                    if (!b) {
                        setFixupStatus(4);
                        return false;
                    }
                    UserListType list = new UserListType(getConfiguration());

                    list.setBaseTypeReference(getBaseTypeReference());
                    // The item type is taken from a user list base directly; any other list base
                    // provides it through its item type's fingerprint.
                    if (base instanceof UserListType) {
                        list.setItemTypeReference(((UserListType)base).getItemTypeReference());
                    } else {
                        // derived from a built-in list type, that is, one of the types NMTOKENS, IDREFS, ENTITIES.
                        list.setItemTypeReference(new TypeReference(((ListType)base).getItemType().getFingerprint(), compiler.getConfiguration(), this));
                    }
                    list.setDerivationMethod(getDerivationMethod());
                    list.setNameCode(getNameCode());
                    list.setFacetList(getLocalFacetList());
                    list.convertFacetValues();
                    list.setFinalProhibitions(finalProhibitions);

                    // Components copied from the base class

                    list.setSystemId(getSystemId());
                    list.setLineNumber(getLineNumber());
                    list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    list.setExtendedTypes(extendedTypes);
                    list.setRedefinitionLevel(getRedefinitionLevel());
                    list.setSchemaDocumentURI(getSchemaDocumentURI());

                    simpleType = list;

                } else if (base instanceof UserUnionType || ((SimpleType)base).isUnionType()) {
                    boolean b = checkFacetsForUnionType(compiler);
                    if (!b) {
                        setFixupStatus(4);
                        return false;
                    }
                    UserUnionType union = new UserUnionType(getConfiguration());

                    union.setBaseTypeReference(getBaseTypeReference());
                    // Members come from a compiled user union, or from an uncompiled definition's
                    // raw list; for any other union base no member references are set.
                    if (base instanceof UserUnionType) {
                        union.setMemberTypeReferences(((UserUnionType)base).getMemberTypeReferences());
                    } else if (base instanceof SimpleTypeDefinition) {
                        union.setMemberTypeReferences(((SimpleTypeDefinition)base).members);
                    }
                    union.setDerivationMethod(getDerivationMethod());
                    union.setNameCode(getNameCode());
                    union.setFacetList(getLocalFacetList());
                    union.convertFacetValues();
                    union.setFinalProhibitions(finalProhibitions);

                    // Components copied from the base class

                    union.setSystemId(getSystemId());
                    union.setLineNumber(getLineNumber());
                    union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    union.setExtendedTypes(extendedTypes);
                    union.setRedefinitionLevel(getRedefinitionLevel());
                    union.setSchemaDocumentURI(getSchemaDocumentURI());

                    simpleType = union;
                }
            }
            // Everything not already built as a list or union, such as the restriction of an
            // atomic base, becomes a UserAtomicType here.
            if (simpleType == null) {
                UserAtomicType atomic = new UserAtomicType(getConfiguration());
                atomic.setBaseTypeReference(getBaseTypeReference());
                atomic.setDerivationMethod(getDerivationMethod());
                atomic.setNameCode(getNameCode());
                atomic.setFacetList(getLocalFacetList());
                atomic.convertFacetValues();
                atomic.setFinalProhibitions(finalProhibitions);

                // Components copied from the base class

                atomic.setSystemId(getSystemId());
                atomic.setLineNumber(getLineNumber());
                atomic.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                atomic.setExtendedTypes(extendedTypes);
                atomic.setRedefinitionLevel(getRedefinitionLevel());
                atomic.setSchemaDocumentURI(getSchemaDocumentURI());

                simpleType = atomic;
            }

        }

        // Enumeration facets are merged and the extended facet list is computed on the compiled
        // type; if that marks it invalid (status 4), this definition fails too.
        simpleType.mergeEnumerationFacets(compiler);
        simpleType.getExtendedFacetList();

        if (simpleType.getValidationStatus() == 4) {
            setFixupStatus(4);
            return false;
        }

        setFixupStatus(3);

        // Registration happens only after successful compilation, so a failed anonymous type is
        // never added.
        if (getName() == null) {
            // if this is an anonymous type, it must be kept for use at run-time
            getConfiguration().getSuperSchema().addAnonymousType(simpleType);
        }
        return true;
    }


    /**
     * Reports and rejects the first value-range or digit-count facet found on a list; any other
     * facet class passes. Classes are compared exactly, so a subclass of one of these facets is
     * not matched.
     */
    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        List facets = getLocalFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            Class name = f.getClass();
            // check for facet validity.
            if (name.equals(MaxExclusiveFacet.class) ||
                    name.equals(MaxInclusiveFacet.class) ||
                    name.equals(MinExclusiveFacet.class) ||
                    name.equals(MinInclusiveFacet.class) ||
                    name.equals(TotalDigitsFacet.class) ||
                    name.equals(FractionDigitsFacet.class)) {
                compiler.error("The " + f.getName() + " facet is not allowed on the list type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only pattern, enumeration and assertion facets, compared by exact class; for example
     * a length facet on a union is reported and the check returns false.
     */
    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        List facets = getLocalFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            Class facetClass = f.getClass();
            // check for facet validity.
            if (!(facetClass.equals(PatternFacet.class) ||
                    facetClass.equals(EnumerationFacet.class) ||
                    facetClass.equals(AssertionFacet.class))) {
                compiler.error("The " + f.getName() + " facet is not allowed on the union type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
    * Check the facets for simple type restrictions and/or extensions
    */

    private void checkFacetsForRestrictedType(SimpleType base, SchemaCompiler compiler)
    throws SchemaException, ValidationException {
        // Stops at the first facet whose check throws; the caller turns that exception into a
        // compiler error.
        List facets = getLocalFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            f.checkFacetRestriction(this, base, compiler);
        }
    }

     /**
    * Validate this type
    */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Before compilation this returns false rather than throwing.
        if (simpleType != null) {
            return simpleType.validate(compiler);
        }
        return false;
    }

    /**
     * Delegates to the compiled type; before fixup has built one, it throws.
     */
    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
    throws ValidationException {
        if (simpleType != null) {
            return simpleType.getTypedValue(value, resolver, rules);
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Always throws, whether or not fixup has run.
     */
    public boolean isNamespaceSensitive() {
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * Three outcomes: delegate once compiled, return a failure when compilation already failed
     * (validation status 4), or throw while fixup has not yet finished.
     */
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        if (simpleType != null) {
            return simpleType.validateContent(value, nsResolver, rules);
        } else if (getValidationStatus() == 4) {
            return new ValidationFailure("Cannot validate value, because simple type definition is invalid");
        } else {
            // Can't validate now, we have to wait until fixup is complete
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    /**
     * Serializes the schema model to an XML stream
     * @param serializer the output stream on which the XML should be written
     */

    @Override
    public void serialize(SchemaModelSerializer serializer) {
        // Always throws, whether or not fixup has run.
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }



    /**
     * Serializes the schema model of a simple type definition to an XML stream
     * @param serializer the output stream on which the XML should be written
     */

    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        // Always throws, like serialize.
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * Get a message explaining that a SimpleTypeDefinition has not been resolved
     * @return a message explaining why this is an error
     */

    private String getUnresolvedMessage() {
        // The message combines toString, the description, the fingerprint number and its Clark
        // name from the name pool.
        return "SimpleTypeDefinition " + this + " should have been resolved by now (" + getDescription() +
                ") #" + getFingerprint() + ": " + getNamePool().getClarkName(getFingerprint());
    }

}
