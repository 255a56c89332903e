/*
 * Represents a user-defined union simple type. It holds an ordered list of member type references
 * and answers type-property questions by asking each member. During schema compilation, validate
 * marks the type as in progress, replaces a null member list with the base union's list or an
 * empty one, and runs lookForCycles. lookForCycles resolves each reference and walks nested unions
 * and their union base chains on one shared stack. At instance time a string is tried against the
 * members in order, and when the base type is itself a union the base's typed value is then
 * checked against this type's facets.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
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
* A union type defined by the user
*/

public class UserUnionType extends UserSimpleType {

	/**
	 * Order is significant: validateContent and getTypedValue both stop at the first member that
	 * accepts a value, so earlier members take precedence.
	 */
	private List<TypeReference> memberTypeReferences = null;

	public UserUnionType(EnterpriseConfiguration config) {
		setConfiguration(config);
		memberTypeReferences = new ArrayList<TypeReference>(3);
	}

	/**
	 * Folds the common supertype across members, starting from the first one. An empty member list
	 * makes get(0) throw. For example, members xs:int then xs:short give xs:int; adding xs:string
	 * after them yields anyAtomicType and returns at once.
	 */
	public AtomicType getCommonAtomicType() {
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        SchemaComponent target = memberTypeReferences.get(0).getTarget();
        AtomicType common = ((SimpleType)target).getCommonAtomicType();
        for (int i=1; i<memberTypeReferences.size(); i++) {
            TypeReference typeReference = memberTypeReferences.get(i);
            AtomicType next = ((SimpleType)typeReference.getTarget()).getCommonAtomicType();
            ItemType superType = Type.getCommonSuperType(common, next, th);
            // Once the fold reaches anyAtomicType no later member can narrow it again, so the loop
            // exits early.
            if (superType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                return (AtomicType)superType;
            } else if (!superType.isAtomicType()) {
                return (AtomicType)BuiltInAtomicType.ANY_ATOMIC;
            } else {
                common = (AtomicType)superType;
            }
        }
        return common;
    }

	/**
	 * The supplied list is stored as the same object, so the caller and this type share it from
	 * here on.
	 */
	public void setMemberTypeReferences(List members) {
		memberTypeReferences = members;
	}

	public void addMemberTypeReference(TypeReference member) {
		if (memberTypeReferences==null) {
			memberTypeReferences = new ArrayList<TypeReference>(5);
		}
		memberTypeReferences.add(member);
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this type's members.
	 */
	public List getMemberTypeReferences() {
		return memberTypeReferences;
	}

    public Iterator<TypeReference> iterateMemberTypeReferences() {
    	return memberTypeReferences.iterator();
    }

    /**
	* Say whether this type is an atomic type
	*/

	public boolean isAtomicType() {
		return false;
	}

	/**
	* Ask whether this type is an ID type. This is defined to be any simple type
	* who typed value may include atomic values of type xs:ID: that is, it if it is derived
	* from xs:ID, or if it is derived by restriction from another ID type.
	*/

	@Override
    public boolean isIdType() {
		// True if any member is an ID type; each target is cast to SimpleType.
		for (int i=0; i<memberTypeReferences.size(); i++) {
			TypeReference ref = memberTypeReferences.get(i);
			SimpleType st = (SimpleType)ref.getTarget();
			if (st.isIdType()) return true;
		}
		return false;
	}

	/**
	* Ask whether this type is or is derived from xs:IDREF or xs:IDREFS
	*/

	@Override
    public boolean isIdRefType() {
		// True as soon as one member reports an IDREF type; otherwise false after all members are
		// checked.
		for (int i=0; i<memberTypeReferences.size(); i++) {
			TypeReference ref = memberTypeReferences.get(i);
			SimpleType st = (SimpleType)ref.getTarget();
			if (st.isIdRefType()) return true;
		}
		return false;
	}

    public boolean isBuiltInType() {
        return false;
    }

	@Override
    public boolean isListType() {
		return false;
	}

	@Override
    public boolean isUnionType() {
		return true;
	}

	/**
	* Ask whether this type is namespace-sensitive, that is, whether
	* it is derived from xs:QName or xs:NOTATION. For a union type, we
   * return true if any member of the union is namespace-sensitive.
	*/

   @Override
    public boolean isNamespaceSensitive() {
		// Follows the same any-member rule as isIdType.
		for (int i=0; i<memberTypeReferences.size(); i++) {
			TypeReference ref = memberTypeReferences.get(i);
			SimpleType st = (SimpleType)ref.getTarget();
			if (st.isNamespaceSensitive()) return true;
		}
		return false;
	}

	@Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
		boolean result = true;
      // Status 2 means validation of this type is already under way, so meeting it again here
      // means the definition reached itself; 3 and 4 mean the work is already done.
      switch (getValidationStatus()) {
        case 2:
              // already being validated: the definition refers to itself
          compiler.error("The definition of the union type " + getDescription() + " is circular", this);
          return false;
        case 3:
        case 4:
              // check if it has already been validated
          return true;
        default:
          break;
      }

      super.validate(compiler);
      // The type is marked in progress before member references are followed, so a self-reference
      // hits case 2 instead of recursing without end.
      setValidationStatus(2);   // used for cycle detection

      // A null list inherits the base union's list as the same object; any other base leaves the
      // type with no members.
      if (memberTypeReferences==null) {
            if (getBaseType() instanceof UserUnionType) {
            memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
        } else {
            memberTypeReferences = Collections.EMPTY_LIST;
        }
      }

      // A fresh stack is used so that the check starts with an empty path at this type.
      lookForCycles(new Stack(), compiler);
      setValidationStatus(3);
      return result;
	}

   /**
    * Elaborate each member type that is a user-defined simple type,
    * and then this type itself.
    */

   public void elaborate(SchemaCompiler compiler) throws SchemaException {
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
	 * Look for circular union declarations
	 */

	@Override
    public void lookForCycles(Stack references, SchemaCompiler compiler)
			throws SchemaException, UnresolvedReferenceException {
        // The stack holds the unions on the current path from the starting type. Finding this type
        // on it means a cycle, which is reported to the compiler and then thrown.
        for (int i=0; i<references.size(); i++) {
            if (((SchemaType)references.get(i)).isSameType(this)) {
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }
        // Pushing here and popping at the end keeps only the current path on the stack. Two
        // sibling members that refer to the same union are therefore not treated as a cycle.
        references.push(this);
        for (int i=0; i<memberTypeReferences.size(); i++) {
            TypeReference ref = memberTypeReferences.get(i);
            ref.tryToResolve(compiler);
            // References that still cannot be resolved are skipped here without an error.
            if (ref.isResolved()) {
                SchemaType st = (SchemaType)ref.getTarget();
                // A SimpleTypeDefinition is fixed up and replaced by its simple type, so the union
                // test below sees the real type.
                if (st instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)st).fixup(compiler);
                    st = ((SimpleTypeDefinition)st).getSimpleType();
                }
                if (st instanceof UserUnionType) {
                    ((UserUnionType)st).lookForCycles(references, compiler);
                    SchemaType stb;
                    // Climbs the base-type chain while each base is a union and checks every one,
                    // stopping at the first base that is not a union.
                    while (true) {
                        stb = st.getBaseType();
                        if (stb instanceof UserUnionType) {
                            ((UserUnionType)stb).lookForCycles(references, compiler);
                            st = stb;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    references.pop();
    }


	/**
	* Validate instance content
	* @param value The string being validated
	* @return a ValidationFailure if validation fails, null if validation succeeds
	*/

	@Override
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        // Stops at the first member that returns no failure; later members are never consulted.
        boolean matched = false;
        Iterator members = iterateMemberTypeReferences();
        while (members.hasNext()) {
            TypeReference ref = (TypeReference)members.next();
            SimpleType type = (SimpleType)ref.getTarget();
            ValidationFailure err = type.validateContent(value, nsResolver, checker);
            if (err==null) {
                matched = true;
                break;
            }
        }

        ValidationFailure result;
        if (matched) {
            SchemaType base = getBaseType();
            if (base instanceof UserUnionType) {
                try {
                    // With a union base, the value is typed by the base and this type's own facets
                    // are then tested against that typed value.
                    SequenceIterator iter = ((UserUnionType)base).getTypedValue(value, nsResolver, checker);
                    // The iterator is materialised into a Value because checkAgainstFacets takes a
                    // whole value.
                    Value typedValue = (Value)SequenceExtent.makeSequenceExtent(iter);
                    result = checkAgainstFacets(typedValue, value, getFacets());
                } catch (XPathException err) {
                    result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                                    " does not match base type of union type " + getDescription());
           }
         }  else {
             // Without a union base, matching any member is enough and no facets are checked here.
             result = null;
         }
        }  else {
            result = new ValidationFailure(("Value " + Err.wrap(value, Err.VALUE) +
                    " does not match any member of union type " + getDescription()));
        }
        return result;
   }

	/**
	* Get the typed value, using the first member type that the value is valid against.
	* @param value The string value
	* @return SequenceIterator An iterator over the typed value
	*/

	@Override
    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
                throws ValidationException {
        // A member either returning a failure or throwing ValidationException simply moves the
        // search on to the next member.
        Iterator members = iterateMemberTypeReferences();
        while (members.hasNext()) {
            TypeReference ref = (TypeReference)members.next();
            SimpleType type = (SimpleType)ref.getTarget();
            try {
                ValidationFailure err = type.validateContent(value, resolver, nameChecker);
                if (err==null) {
                    // Conversion uses the configuration's name checker rather than the nameChecker
                    // argument, which is only used for the validity test.
                    return type.getTypedValue(value, resolver, getConfiguration().getNameChecker());
                }
           }  catch (ValidationException err) {
           }
        }
        throw new ValidationException("Value " + Err.wrap(value, Err.VALUE) +
                " does not match any member of union type " + getName());
   }

  /**
   * Emits variety="union" and a memberTypes attribute listing each member's type link in member
   * order. A space goes before every link except the first, so two members give "A B".
   */
  public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
    serializer.emitAttribute("variety", "union");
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
