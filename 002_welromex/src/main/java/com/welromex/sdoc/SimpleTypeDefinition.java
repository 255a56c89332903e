package com.welromex.sdoc;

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
import java.util.Stack;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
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
 * This class contains the compile-time representation of a &lt;simpleType> definition.
 * At the end of fix-up, it instantiates a run-time representation of the simple type.
 */

public class SimpleTypeDefinition extends UserSimpleType implements UserSchemaComponent {

    private boolean isSimpleContent = false;       // if true, this defines simple content
    private TypeReference itemTypeReference = null;  // for a list, the item type
    private List members = null;              // for a union type, the member types
    private UserSimpleType simpleType = null;          // the run-time simple type created at fix-up time

    /**
    * Constructor
    */

    public SimpleTypeDefinition(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
    * Set the reference to the item type (where this is a list type)
    */

    public void setItemTypeReference(TypeReference itemType) {
        itemTypeReference = itemType;
    }

    /**
    * Test whether this is a list type
    */

    public boolean isListType() {
        return itemTypeReference != null;
    }

    /**
    * Test whether this is a union type
    */

    public boolean isUnionType() {
        return members != null;
    }

    /**
    * Set whether this is a constructor for a complex type with simple content
    * @param b true if this relates to a complex type with simpleContent restricting or extending
    * a simple type
    */

    public void setIsSimpleContent(boolean b) {
        isSimpleContent = b;
    }

    /**
    * Add a member type (to the list maintained by a union type)
    */

    public void addMemberType(TypeReference memberType) {
        if (members == null) {
            members = new ArrayList(5);
        }
        members.add(memberType);
    }

    /**
    * Get the simple type created at fix-up time
    */

    public UserSimpleType getSimpleType() {
        return simpleType;
    }

    /**
    * Get the common atomic type. Not available for an uncompiled type.
    */

    public AtomicType getCommonAtomicType() {
        throw new UnsupportedOperationException("Type is not compiled");
    }

    /**
    * Fix up the references to the base type and the item type.
    * Fix-up status codes: 0 = not started, 2 = in progress, 3 = fixed, 4 = failed.
    * @param compiler the Schema Compiler
    */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A status other than 0 means fix-up is finished, failed or already in progress further up
        // the call chain; returning true here keeps a recursive reference from re-entering and
        // looping forever.
        if (getFixupStatus() != 0) {
            return true;
        }
        // Marking the type as in progress before touching any reference is what lets the early
        // return above stop recursion through base, item or member types.
        setFixupStatus(2);

        // resolve the base type reference (573 is the fingerprint of xs:anySimpleType)

        if (getBaseTypeReference() == null) {
            TypeReference ref = new TypeReference(
                                    573,
                                    null, this);
            ref.setTarget(AnySimpleType.getInstance());
            this.setBaseTypeReference(ref);
        }
        TypeReference baseRef = getBaseTypeReference();
        if (baseRef != null && !baseRef.isResolved()) {
            SchemaType typeDef = (SchemaType)PreparedSchema.validateReference(baseRef, compiler);
            if (typeDef == null) {
                setFixupStatus(4);
                return false;
            }
            if (typeDef instanceof UserSchemaComponent) {
                // The referenced definition is fixed up first, so its run-time simple type already
                // exists when its target is read just below.
                boolean ok = ((UserSchemaComponent)typeDef).fixup(compiler);
                if (!ok) {
                    setFixupStatus(4);
                    return false;
                }

                if (typeDef instanceof SimpleTypeDefinition) {
                    SchemaType target = ((SimpleTypeDefinition)typeDef).getSimpleType();
            	    // A null run-time type leaves the reference pointing at the compile-time
            	    // definition; this happens when that definition is still in progress higher up
            	    // the recursion.
            	    if (target != null) { baseRef.setTarget(target); }
                } else if (typeDef.isComplexType()){
                    if (!isSimpleContent) {
                        compiler.error("A simple type cannot have a complex type " +
                                Err.wrap(typeDef.getDescription())
                                + " as its base type", this);
                        setFixupStatus(4);
                        return false;
                    }
                    if (!((ComplexType)typeDef).isSimpleContent()) {
                        compiler.error("A complex type with simple content " +
                                Err.wrap(typeDef.getDescription()) +
                                " cannot have a type with complex content as its base type", this);
                        setFixupStatus(4);
                        return false;
                    }
                    // For simple content, the base becomes the simple content type of the complex
                    // type. A null reference replaces the base reference with null, and later
                    // steps then treat the base as absent.
                    if (typeDef instanceof UserComplexType) {
                        TypeReference ref =
                            ((UserComplexType)typeDef).getSimpleContentTypeReference();
                        if (ref != null) {
                            PreparedSchema.validateReference(ref, compiler);
                            if (!ref.isResolved()) {
                                setFixupStatus(4);
                                return false;
                            }
                        }
                        setBaseTypeReference(ref);
                    }
                } else {
                    // derivation method 1 is restriction
                    if (isSimpleContent && getDerivationMethod() == 1) {
                        compiler.error("A complex type with simple content " +
                                Err.wrap(typeDef.getDescription()) +
                                " cannot be derived by restriction from a simple type", this);
                        setFixupStatus(4);
                        return false;
                    }
                }
            }
        }

        // resolve the item type, if any

        if (itemTypeReference != null) {
            SchemaType type = (SchemaType)PreparedSchema.validateReference(itemTypeReference, compiler);
            if (type == null) {
                setFixupStatus(4);
                return false;
            }
            if (type instanceof UserSchemaComponent) {
                boolean ok = ((UserSchemaComponent)type).fixup(compiler);
                if (!ok) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof SimpleTypeDefinition) {
                    SchemaType target = ((SimpleTypeDefinition)type).getSimpleType();
            	    if (target != null) itemTypeReference.setTarget(target);
                } else if (type.isComplexType()){
                    compiler.error("A list type cannot have a complex type " +
                            Err.wrap(type.getDescription())
                            + " as its item type", this);
                    setFixupStatus(4);
                    return false;
                }
            }
        }

        // resolve the member types

        if (members!=null) {
            // Members are checked in order, and the first one that cannot be resolved, or that is
            // complex, fails the whole union.
            for (int i=0; i<members.size(); i++) {
                TypeReference memberRef = (TypeReference)members.get(i);
                SchemaType typeDef = (SchemaType)PreparedSchema.validateReference(memberRef, compiler);
                if (typeDef==null) {
                    setFixupStatus(4);
                    return false;
                }
                if (typeDef instanceof SimpleTypeDefinition) {
                    boolean ok = ((SimpleTypeDefinition)typeDef).fixup(compiler);
                    if (!ok) {
                        setFixupStatus(4);
                        return false;
                    }
                    SchemaType target = ((SimpleTypeDefinition)typeDef).getSimpleType();
                    if (target != null) memberRef.setTarget(target);
                } else {
                    if (typeDef.isComplexType()) {
                        compiler.error("A member of a union type cannot be a complex type " +
                                typeDef.getDescription(), this);
                        setFixupStatus(4);
                        return false;
                    }
                }
            }
        }

        // test that we haven't created a derivation cycle

        lookForCycles(new Stack(), compiler);

        // create the SimpleType object that implements the restrictions imposed by this definition

        boolean result = makeSimpleTypeObject(compiler);
        if (result) {
            setFixupStatus(3);
            return true;
        } else {
            setFixupStatus(4);
            // A failed build also sets the validation status to 4, so validateContent reports a
            // failure instead of throwing.
            setValidationStatus(4);
            return false;
        }
    }

    /**
    * At the end of fix-up, create a SimpleType object to represent this SimpleTypeDefinition.
    * (After fix-up, references to "SimpleType" should be interpreted as references to
    * this object, which acts as a surrogate for the SimpleTypeDefinition.)
    * @param compiler the Schema Compiler
    * @return true if the simple type object was created successfully
    * @throws net.sf.saxon.type.SchemaException if an error is reported
    */

    private boolean makeSimpleTypeObject(SchemaCompiler compiler) throws SchemaException {

        // create a SimpleType object that represents the restriction
        // (derivation methods: 1 = restriction, 4 = union, 8 = list)

        if (getDerivationMethod() == 8) {
            boolean ok = checkFacetsForListType(compiler);
            if (!ok) {
                setFixupStatus(4);
                return false;
            }

            // The item type target is cast to SimpleType; fix-up above has already rejected a
            // complex item type.
            SimpleType itemType = (SimpleType)itemTypeReference.getTarget();
            if (!itemType.allowsDerivation(8)) {
                compiler.error("The item type of the list type "
                        + getDescription()
                        + " disallows derivation by list", this);
                setFixupStatus(4);
                return false;
            }

            if (itemType instanceof ListType) {
                compiler.error("The item type of the list type " +
                        getDescription() +
                        " is itself a list type", this);
                setFixupStatus(4);
                return false;
            }

            UserListType list = new UserListType(getConfiguration());
            list.setBaseTypeReference(getBaseTypeReference());
            list.setItemTypeReference(itemTypeReference);
            list.setDerivationMethod(getDerivationMethod());
            list.setNameCode(getNameCode());
            list.setFacetList(getLocalFacetList());
            list.convertFacetValues();
            list.setFinalProhibitions(finalProhibitions);
            list.setSystemId(getSystemId());
            list.setLineNumber(getLineNumber());
            list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            list.setExtendedTypes(extendedTypes);
            list.setRedefinitionLevel(getRedefinitionLevel());

            this.simpleType = list;

        } else if (getDerivationMethod() == 4) {
            if (members==null || members.isEmpty()) {
                compiler.error("The union type " +
                        getDescription() + " has no members", this);
                setFixupStatus(4);
                return false;
            }

            // can't have a member type that disallows union

            for (int i=0; i<members.size(); i++) {
                SimpleType mem = (SimpleType)((TypeReference)members.get(i)).getTarget();
                // Unresolved member targets are skipped, so only members whose run-time type is
                // known are checked for a union prohibition.
                if (mem==null) {
                    continue;
                }
                if (!mem.allowsDerivation(4)) {
                    compiler.error("The member type " +
                            mem.getDescription() + " of the type " +
                            getDescription() +
                            " disallows derivation by union", this);
                    setFixupStatus(4);
                    return false;
                }
            }

            boolean ok = checkFacetsForUnionType(compiler);
            if (!ok) {
                // Unlike the other failure paths, this one leaves the fix-up status unchanged;
                // fixup sets it to 4 when it sees false.
                return false;
            }
            UserUnionType union = new UserUnionType(getConfiguration());
            union.setBaseTypeReference(getBaseTypeReference());
            union.setMemberTypeReferences(members);
            union.setDerivationMethod(getDerivationMethod());
            union.setNameCode(getNameCode());
            union.setFacetList(getLocalFacetList());
            union.convertFacetValues();
            union.setFinalProhibitions(finalProhibitions);
            union.setSystemId(getSystemId());
            union.setLineNumber(getLineNumber());
            union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            union.setExtendedTypes(extendedTypes);
            union.setRedefinitionLevel(getRedefinitionLevel());

            this.simpleType = union;

        } else { // it's a restricted type

            SchemaType base = getBaseType();

            if (base != null && !base.allowsDerivation(1)) {
                compiler.error("The base type of the type " +
                        getDescription() + " disallows derivation by restriction", this);
                setFixupStatus(4);
                return false;
            }

            // if the base type has already been compiled, use its run-time simple type

            if (base instanceof SimpleTypeDefinition) {
            	// The run-time type replaces the compile-time definition as the base, so the facet
            	// and variety checks below run against a compiled type.
            	SimpleType realBase = ((SimpleTypeDefinition)base).simpleType;
            	if (realBase != null) base = realBase;
            }

            // 573 is the fingerprint of xs:anySimpleType, 632 that of xs:anyAtomicType

            if ((base != null) && base.getFingerprint() == 573 &&
                    !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                compiler.error("A simple type cannot be derived by restricting xs:anySimpleType", this);
                setFixupStatus(4);
                return false;
            }

            if ((base != null) && base.getFingerprint() == 632 &&
                    !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                compiler.error("A simple type cannot be derived by restricting xs:anyAtomicType", this);
                setFixupStatus(4);
                return false;
            }

            if (base instanceof SimpleType) {
                try {
                    checkFacetsForRestrictedType((SimpleType)base);
                } catch (SchemaException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                } catch (ValidationException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                }

                // Restricting a list keeps list variety. The item type comes from the base, either
                // as its reference or as a new reference built from its item type fingerprint.
                if (base instanceof ListType || ((SimpleType)base).isListType()) {
                    boolean ok = checkFacetsForListType(compiler);
                    if (!ok) {
                        setFixupStatus(4);
                        return false;
                    }

                    UserListType list = new UserListType(getConfiguration());
                    list.setBaseTypeReference(getBaseTypeReference());
                    if (base instanceof UserListType) {
                        list.setItemTypeReference(((UserListType)base).getItemTypeReference());
                    } else {
                        list.setItemTypeReference(
                                new TypeReference(((ListType)base).getItemType().getFingerprint(),
                                compiler.getConfiguration(),
                                this));
                    }
                    list.setDerivationMethod(getDerivationMethod());
                    list.setNameCode(getNameCode());
                    list.setFacetList(getLocalFacetList());
                    list.convertFacetValues();
                    list.setFinalProhibitions(finalProhibitions);
                    list.setSystemId(getSystemId());
                    list.setLineNumber(getLineNumber());
                    list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    list.setExtendedTypes(extendedTypes);
                    list.setRedefinitionLevel(getRedefinitionLevel());

                    this.simpleType = list;

                } else if (base instanceof UserUnionType || ((SimpleType)base).isUnionType()) {
                    boolean ok = checkFacetsForUnionType(compiler);
                    if (!ok) {
                        setFixupStatus(4);
                        return false;
                    }

                    UserUnionType union = new UserUnionType(getConfiguration());
                    union.setBaseTypeReference(getBaseTypeReference());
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
                    union.setSystemId(getSystemId());
                    union.setLineNumber(getLineNumber());
                    union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    union.setExtendedTypes(extendedTypes);
                    union.setRedefinitionLevel(getRedefinitionLevel());

                    this.simpleType = union;
                }
            }

            // No list or union object has been built, so the type is atomic; this also covers a
            // base that is null or not simple.
            if (simpleType == null) {
                UserAtomicType atomic = new UserAtomicType(getConfiguration());
                atomic.setBaseTypeReference(getBaseTypeReference());
                atomic.setDerivationMethod(getDerivationMethod());
                atomic.setNameCode(getNameCode());
                atomic.setFacetList(getLocalFacetList());
                atomic.convertFacetValues();
                atomic.setFinalProhibitions(finalProhibitions);
                atomic.setSystemId(getSystemId());
                atomic.setLineNumber(getLineNumber());
                atomic.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                atomic.setExtendedTypes(extendedTypes);
                atomic.setRedefinitionLevel(getRedefinitionLevel());

                this.simpleType = atomic;
            }

        }

        // having created the SimpleType that represents the facets, merge in all the
        // Enumeration facets that apply

        simpleType.mergeEnumerationFacets(compiler);
        simpleType.getExtendedFacetList();

        // A validation status of 4 after merging counts as a failed fix-up even though the object
        // was created.
        if (simpleType.getValidationStatus() == 4) {
            setFixupStatus(4);
            return false;
        }

        // The status becomes 3 before the anonymous type is registered; fixup sets it to 3 again
        // when this method returns true.
        setFixupStatus(3);

        // anonymous types are registered with the super-schema

        if (getName() == null) {
            getConfiguration().getSuperSchema().addAnonymousType(simpleType);
        }

        return true;
    }

    /**
    * Check the list of applicable facets, to ensure that it includes only facets
    * applicable to a list type
    */

    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        List facets = getLocalFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            Class facetClass = f.getClass();
            // Matching is on exact class, so a subclass of one of these facets would pass this
            // check.
            if (facetClass.equals(MaxExclusiveFacet.class) ||
                    facetClass.equals(MaxInclusiveFacet.class) ||
                    facetClass.equals(MinExclusiveFacet.class) ||
                    facetClass.equals(MinInclusiveFacet.class) ||
                    facetClass.equals(TotalDigitsFacet.class) ||
                    facetClass.equals(FractionDigitsFacet.class)) {
                compiler.error("The " + facetClass +
                        " facet is not allowed on the list type " +
                        getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
    * Check the list of applicable facets, to ensure that it includes only facets
    * applicable to a union type
    */

    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        List facets = getLocalFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            Class facetClass = f.getClass();
            // Only pattern, enumeration and assertion facets are accepted on a union; any other
            // facet fails on its first occurrence.
            if (!((facetClass.equals(PatternFacet.class)) ||
                   (facetClass.equals(EnumerationFacet.class)) ||
                   (facetClass.equals(AssertionFacet.class)))) {
                compiler.error("The " + f.getName() +
                        " facet is not allowed on the union type " +
                        getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
    * Check the list of applicable facets, to ensure that it includes only facets that
    * are applicable to a type derived by restriction
    */

    private void checkFacetsForRestrictedType(SimpleType base)
        throws SchemaException, ValidationException {
        List facets = getLocalFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            // Each facet checks itself against the base and throws on conflict; the caller turns
            // the exception into a compiler error.
            f.checkFacetRestriction(this, base);
        }
    }

    /**
    * Validate that the restrictions imposed by this user-defined simple type are consistent with the
    * restrictions imposed by its base type
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Before fix-up has created a run-time type, validation returns false without reporting an
        // error.
        if (simpleType != null) {
            return simpleType.validate(compiler);
        } else {
            return false;
        }
    }

    /**
    * Check whether a given input string is valid according to the type,
    * and return a typed value.
    * Delegates to the SimpleType object that represents this type
    * @param value The input string to be checked
    * @param resolver A namespace resolver used to resolve any namespace prefixes appearing
    * in the content of the value, for example in the case of xs:QName and xs:NOTATION
    * @param checker Used to check the validity of names if the type is namespace-sensitive
    * @return an iterator over the typed value
    * @throws ValidationException if the value is invalid
    */

    public SequenceIterator getTypedValue(CharSequence value,
                                          NamespaceResolver resolver,
                                          NameChecker checker)
            throws ValidationException {
        if (simpleType != null) {
            return simpleType.getTypedValue(value, resolver, checker);
        }
        throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
    }

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Ask whether this type is namespace sensitive. Not available for an uncompiled type.
     */

    public boolean isNamespaceSensitive() {
        throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time (" +
                getDescription() + ")");
    }

    /**
    * Validate that a string is valid against this type, using the compiled simple type
    * @param value The input string to be checked
    * @param resolver A namespace resolver used to resolve any namespace prefixes appearing
    * in the content of the value, for example in the case of xs:QName and xs:NOTATION
    * @param checker Used to check the validity of names if the type is namespace-sensitive
    * @return null if validation is successful; otherwise a ValidationFailure containing details
    * of the validation failure.
    */
    public ValidationFailure validateContent(CharSequence value,
                                             NamespaceResolver resolver,
                                             NameChecker checker) {
        if (simpleType != null) {
            return simpleType.validateContent(value, resolver, checker);
        } else if (getValidationStatus() == 4) {
            return new ValidationFailure("Cannot validate value, because simple type definition is invalid");
        } else {
            throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
        }
    }

    /**
    * Serialize, that is, convert to an internal schema document ("SOM design")
    * @param serializer the serializer that produces the output
    * @throws UnsupportedOperationException: method should never be called
    */

    public void serialize(SchemaModelSerializer serializer) {
        throw new UnsupportedOperationException("SimpleTypeDefinition should have been resolved by now");
    }

    /**
    * Show details of the simpleType for diagnostics
    * @param serializer the serializer that produces the output
    * @throws UnsupportedOperationException: method should never be called
    */

    protected void serializeVariety(SchemaModelSerializer serializer)
            throws XPathException {
        throw new UnsupportedOperationException("SimpleTypeDefinition should have been resolved by now");
    }
}
