package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * This class represents a union type defined in the schema.

 */

public class UserUnionType extends UserSimpleType {

    /**
     * Starts as an empty list from the constructor. setMemberTypeReferences can replace it with
     * null, and validate() then fills it from the base union type or with an empty list.
     */
    private List<TypeReference> memberTypeReferences = null;

    /**
     * Create a new user-defined union type
     */


    public UserUnionType(EnterpriseConfiguration config) {
        // The configuration must be set here because getCommonAtomicType and other callers read
        // the type hierarchy from it.
        setConfiguration(config);
        memberTypeReferences = new ArrayList<TypeReference>(3);    
    }

    /**
     * Get the most specific atomic type that is a common supertype of the atomic types
     * of all the member types. Returns xs:anyAtomicType if there is no more specific
     * common atomic supertype.
     */

    public AtomicType getCommonAtomicType() {
        // Requires at least one member type reference, because element 0 seeds the fold. Each
        // further member widens the result; for example, members of xs:int and xs:short fold to
        // their common supertype.
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        SchemaComponent target = memberTypeReferences.get(0).getTarget();
        AtomicType common = ((SimpleType)target).getCommonAtomicType();

        for (int i=1; i<memberTypeReferences.size(); i++) {
            TypeReference typeReference = memberTypeReferences.get(i);
            AtomicType next = ((SimpleType)typeReference.getTarget()).getCommonAtomicType();
            ItemType superType = Type.getCommonSuperType(common, next, th);
            // Once the fold reaches xs:anyAtomicType it cannot narrow again, so the remaining
            // members are not examined.
            if (superType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                return (AtomicType)superType;
            } else if (superType.isAtomicType()) {
                common = (AtomicType)superType;
            } else {
                // A non-atomic common supertype also falls back to xs:anyAtomicType, so the result
                // is always atomic.
                return BuiltInAtomicType.ANY_ATOMIC;
            }
        }
        return common;
    }

    /**
     * Specify the member types of the union
     */

    public void setMemberTypeReferences(List members) {
        // The supplied list is stored as given, not copied, so later changes by the caller are
        // seen here. Passing null defers the choice of members to validate().
        memberTypeReferences = members;
    }

    /**
     * Add a member type to the union
     */

    public void addMemberTypeReference(TypeReference member) {
        // Lazily recreates the list in case setMemberTypeReferences left it null.
        if (memberTypeReferences==null) {
            memberTypeReferences = new ArrayList<TypeReference>(5);
        }
        memberTypeReferences.add(member);
    }

    /**
     * Get the references to the member types of the union
     *
     */

    public List<TypeReference> getMemberTypeReferences() {
        return memberTypeReferences;
    }

    /**
     * The iteration order is declaration order, which decides the winning member in
     * validateContent and getTypedValue.
     */
    public Iterator<TypeReference> iterateMemberTypeReferences() {
        return memberTypeReferences.iterator();
    }


    /**
     * Determine whether this is an atomic type
     *
     * @return true if this is an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Determine if any member type is an Id type
     *
     * @return true if this is an IdType
     */

    public boolean isIdType() {
        // Each member target is cast to SimpleType, so every reference must be resolved before
        // this is called.
        for (int i=0; i< memberTypeReferences.size(); i++) {
            TypeReference ref = memberTypeReferences.get(i);
            SimpleType st = (SimpleType)ref.getTarget();
            if (st.isIdType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether any member type is an IDREF type
     *
     * @return true if any member type is an IdRefType
     */

    public boolean isIdRefType() {
        for (int i=0; i< memberTypeReferences.size(); i++) {
            TypeReference ref = memberTypeReferences.get(i);
            SimpleType st = (SimpleType)ref.getTarget();
            if (st.isIdRefType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether this is a built-in type or a user-defined type
     *
     * @return true if the type is a built-in type
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Determine whether this is a list type
     *
     * @return true if this is a list type
     */

    public boolean isListType() {
        return false;
    }

    /**
     * Determine whether this is a union type
     *
     * @return true if this is a union type
     */

    public boolean isUnionType() {
        return true;
    }

    /**
     * Determine whether the content of values of this type are namespace-sensitive
     * (that is, whether any member type is namespace-sensitive)
     *
     * @return true if the content is namespace-sensitive
     */

    public boolean isNamespaceSensitive() {
        for (int i=0; i< memberTypeReferences.size(); i++) {
            TypeReference ref = memberTypeReferences.get(i);
            SimpleType st = (SimpleType)ref.getTarget();
            if (st.isNamespaceSensitive()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Validate this union type definition, checking in particular for circular definitions.
     *
     * @param compiler the SchemaCompiler for processing the type definition
     * @return true if the type is valid, false if a circularity was detected
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // Status 2 is set below while this definition is being checked, and 3 is set once it
        // completes. Seeing 2 on entry means this type was reached again through its own members.
        switch (getValidationStatus()) {
            case 2:
                // validation already in progress: the definition is circular
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                result = false;
                break;
            case 3:
            case 4:
                return true;
            default:
                super.validate(compiler);


                // The status must be marked before the cycle search so that a re-entrant call
                // reports circularity instead of recursing.
                setValidationStatus(2);
                // A restriction of a union that names no members shares the base union's member
                // list object rather than a copy.
                if (memberTypeReferences==null) {
                    if (getBaseType() instanceof UserUnionType) {
                        // inherit the member types of the base union type
                        memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
                    } else {
                        memberTypeReferences = Collections.emptyList();
                    }
                }
                // Unresolved member references are skipped by the cycle search, so reaching status
                // 3 does not mean every member resolved.
                lookForCycles(new Stack<SchemaType>(), compiler);
                setValidationStatus(3);
                break;
        }
        return result;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Members are elaborated before this type, so their own facets and settings are complete
        // when the superclass step runs.
        Iterator members = iterateMemberTypeReferences();
        while (members.hasNext()) {
            TypeReference ref = (TypeReference)members.next();
            SimpleType member = (SimpleType)ref.getTarget();
            if (member instanceof UserSimpleType) {
                ((UserSimpleType)member).elaborate(compiler);
            }
        }
        super.elaborate(compiler);
    }

    /**
     * Check for circularities in a union type definition
     *
     * @param references the stack of types already visited on the current path
     * @param compiler   the schema compiler, used for reporting errors
     * @throws net.sf.saxon.type.SchemaException
     *          if any cycles are found
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // look for cases where the same type is referenced twice
        for (int i=0; i<references.size(); i++) {
            // The references stack holds the types on the current path from the outermost union. A
            // match means this union contains itself.
            if (((SchemaType)references.get(i)).isSameType(this)) {
                // Cycle found: barf
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }
        // Pushed here and popped at the end, so the stack reflects only the current path. If an
        // exception is thrown, the pop does not run.
        references.push(this);
        // unresolved member references are skipped here
        l1:for (int i=0; i< memberTypeReferences.size(); i++) {
            TypeReference ref = memberTypeReferences.get(i);
            // Members may still be unresolved at this stage. Only resolved ones are followed.
            ref.tryToResolve(compiler);
            if (ref.isResolved()) {
                SchemaType st = (SchemaType)ref.getTarget();
                // A member still in its source-document form is fixed up so that its compiled
                // simple type can be inspected.
                if (st instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)st).fixup(compiler);
                    st = ((SimpleTypeDefinition)st).getSimpleType();
                }
                // Every union in the base-type chain of a union member is also searched, because a
                // restriction inherits its base's members.
                if (st instanceof UserUnionType) {
                    ((UserUnionType)st).lookForCycles(references, compiler);
                    // and look in the base types also
                    while(true) {
                        SchemaType stb = st.getBaseType();
                        if (stb instanceof UserUnionType) {
                            ((UserUnionType)stb).lookForCycles(references, compiler);
                            st = (SchemaType)stb;
                        } else {
                            // After a union member's chain has been walked, the list-type check
                            // below does not apply, so the loop moves to the next member.
                            continue l1;
                        }
                    }
                }

                // if the member is a list whose item type is a union, repeat the test for this union
                if (st instanceof UserListType) {
                    SimpleType it = ((UserListType)st).getItemType();
                    if (it instanceof SimpleTypeDefinition) {
                        ((SimpleTypeDefinition)it).fixup(compiler);
                        it = ((SimpleTypeDefinition)it).getSimpleType();
                    }
                    // This compares only against this union, not the whole stack, so a list whose
                    // item type is an outer union on the path is caught by the recursive call
                    // below.
                    if (it.isSameType(this)) {
                        // Cycle found via list type: barf
                        compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                        throw new SchemaException("Circular definition found");
                    }
                    if (it instanceof UserUnionType) {
                        ((UserUnionType)it).lookForCycles(references, compiler);
                        // and look in the base types also
                        while(true) {
                            SchemaType stb = it.getBaseType();
                            if (stb instanceof UserUnionType) {
                                ((UserUnionType)stb).lookForCycles(references, compiler);
                                it = (UserUnionType)stb;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        references.pop();
    }

    /**
     * Validate a value against this type
     *
     * @param value    The value to be validated (in the form of a CharSequence)
     * @param nsResolver used for resolving namespace prefixes if the type is namespace sensitive: supply null
     *                 if no namespace-sensitive content is expected
     * @param rules    the conversion rules for the configuration
     * @return null if the value is valid; otherwise, a ValidationFailure object indicating
     *         the nature of the error.
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // Members are tried in order, and the first one that accepts the lexical value is enough.
        Iterator members = iterateMemberTypeReferences();
        boolean matched = false;
        while (members.hasNext()) {
            TypeReference ref = (TypeReference)members.next();
            SimpleType type = (SimpleType)ref.getTarget();
            ValidationFailure err = type.validateContent(value, nsResolver, rules);
            if (err ==null) {
                matched = true;
                break;
            }
        }
        ValidationFailure result;
        if (matched) {
            // now apply the facets if there were any
            SchemaType base = getBaseType();
            // Facets are checked only when this union restricts another union. They are applied to
            // the typed value produced by the base union, not the raw string.
            if (base instanceof UserUnionType) {
                try {
                    SequenceIterator iter = ((UserUnionType) base).getTypedValue(value, nsResolver, rules);
                    Value typedValue = (Value)SequenceExtent.makeSequenceExtent(iter);
                    // The original lexical string is passed along with the typed value, because
                    // some facets test the lexical form.
                    result = checkAgainstFacets(typedValue, value, getFacets());
                } catch (XPathException e) {
                    // we've already done this, so it shouldn't fail
                    result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                                                                 " does not match base type of union type " + getDescription());
                }
            } else {
                // A union whose base is not a union is treated as carrying no facets to apply
                // here.
                result = null;
            }
        } else {
            result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                                                         " does not match any member of union type " + getDescription());
        }
        return result;
    }

    /**
     * Get the typed value of a string, using the first member type that accepts it
     *
     * @param value       The value to be converted
     * @param nsResolver  a namespace resolver, used if the type is namespace-sensitive
     * @param rules       ConversionRules from the Configuration
     * @return a SequenceIterator over the atomic values.
     * @throws ValidationException if the value supplied does not match any member type of the union.  
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) throws ValidationException {
        Iterator members = iterateMemberTypeReferences();
        while (members.hasNext()) {
            TypeReference ref = (TypeReference)members.next();
            SimpleType type = (SimpleType)ref.getTarget();
            try {
                ValidationFailure err = type.validateContent(value, nsResolver, rules);
                if (err == null) {
                    // The first member in declaration order that validates supplies the typed
                    // value. For example, with members xs:integer and xs:string, "12" becomes an
                    // integer, not a string.
                    return type.getTypedValue(value, nsResolver, rules);
                }           // get the typed value of the first successful one
            } catch (ValidationException err) {
                // no action: try again
            }
        }
        // A ValidationException from one member is swallowed so that later members still get a
        // chance. This exception is raised only when all members reject the value.
        throw new ValidationException("Value " + Err.wrap(value, Err.VALUE) +
                                        " does not match any member of union type " + getName());
    }

    /**
     * Output a description of the details of the simpleType. This emits additional information about the
     * variety (list, union, atomic) together with variety-specific additional attributes.
     *
     * @param serializer contains methods for emitting the component
     */

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        // Builds a space-separated list of type links, for example "a b c", with no leading or
        // trailing space.
        FastStringBuffer sb = new FastStringBuffer(64);
        Iterator members = iterateMemberTypeReferences();
        while (members.hasNext()) {
            TypeReference ref = (TypeReference)members.next();
            SimpleType type = (SimpleType)ref.getTarget();
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(serializer.getTypeLink(type));
        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }


}
