package com.welromex.schema;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This class is a superclass for UserComplexType and UserSimpleType. It holds the information common to all user-defined
 * types.
 */

public abstract class UserDefinedType extends SchemaStructure
        implements Serializable, UserSchemaComponent, SchemaType {

    /**
     * A bit mask of the same derivation values used for the derivation method, so 1 blocks
     * restriction, 2 blocks extension, 4 blocks union and 8 blocks list.
     */
    protected int finalProhibitions = 0;   // prohibited kinds of derivation, bit-significant
    private TypeReference baseTypeReference;   // the base type, for a derived type
    /**
     * -1 means the type is not local to any declaration.
     */
    private int containingDeclarationName = -1; // the fingerprint of the element or attribute declaration within which a local type is defined
    private boolean containingDeclarationIsElement = true;
    private int derivation = 1; // method of derivation (applies to base type); 1 = restriction
    /**
     * -1 marks a type that has no name at all.
     */
    private int nameCode = -1;
    /**
     * Created only when the first extension is registered, so it is null until then.
     */
    protected Set extendedTypes; // set of complex types that derive (by extension) from this type

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(getNameCode());
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(getNameCode());
    }

    public boolean isExternalType() {
        return false;
    }

    public int getFingerprint() {
        // -1 is passed through unchanged, because masking it would give a valid-looking
        // fingerprint.
        if (nameCode == -1) {
            return -1;
        }
        // The fingerprint is the low 20 bits of the name code. For example, 0x300123 gives
        // 0x00123.
        return nameCode & NamePool.FP_MASK;
    }

    public int getNameCode() {
        return nameCode;
    }

    public boolean isAnonymousType() {
        // A type counts as anonymous if it has no name, or if its name sits in the reserved
        // anonymous-type namespace.
        return nameCode == -1 ||
                getNamePool().getURI(getFingerprint()).equals("http://ns.welromex.com/anonymous-type");
    }

    /**
     * Set the name code identifying the type.
     */
    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the type explicitly named as the base type in the definition of this type.
     * @return the type explicitly named as the base type, it it exists, or null otherwise.
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the name of the base type explicitly named in the definition of this type.
     * @return the fingerprint of the name of the base type explicitly named in the definition of this type.
     * Return -1 if no type is explicitly named as the base type.
     */
    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getFingerprint();
        }
        return -1;
    }


    /**
     * Get the name of the type
     *
     * @return the local part of the name
     */
    public String getLocalName() {
        return getName();
    }

    /**
     * Get the display name of the type
     *
     * @return the lexical QName
     */
    public String getDisplayName() {
        // Uses the full name code, which includes the prefix, not just the fingerprint.
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Ask if the type is complex (as distinct from simple)
     *
     * @return true if it is a complex type
     */

    public final boolean isComplexType() {
        return !isSimpleType();
    }

    /**
     * Returns the value of the 'block' attribute for this type, as a bit-significant
     * integer. This implementation always returns zero.
     *
     * @return the value of the 'block' attribute for this type
     */

    public int getBlock() {
        return 0;
    }

    /**
     * Gets the name pool used to manage name codes and name fingerprints for this type
     *
     * @return the associated name pool
     */
    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

     /**
     * Get the base type, that is, the type from which this type is derived
     *
     * @return the base type; if none is named, xs:anySimpleType for a simple type or xs:anyType for a complex type
     */

    public SchemaType getBaseType() throws UnresolvedReferenceException {
        // With no explicit base, the type falls back to the root type of its kind.
        if (baseTypeReference == null) {
            if (isSimpleType()) {
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        }
        // The reference may be resolved lazily, which is why this method declares
        // UnresolvedReferenceException.
        return (SchemaType)baseTypeReference.getTarget();
    }

    /**
     * Set the base type, for the case where a user-defined user type is derived by restriction
     * from another such
     * @param baseType the base type
     */

    public void setBaseTypeReference(TypeReference baseType) {
        this.baseTypeReference = baseType;
    }

    /**
     * Get the derivation method (restriction, extension, union, list). This
     * applies only to the relationship between the type and its immediate base type
     *
     * @return 1 for restriction, 2 for extension, 4 for union, 8 for list
     */

    public int getDerivationMethod() {
        return derivation;
    }

    public boolean allowsDerivation(int derivation) {
        // Allowed only if none of the bits in the argument are prohibited. For example, with
        // prohibitions of 3, derivation 2 is refused and derivation 4 is allowed.
        return (finalProhibitions & derivation) == 0;
    }


    /**
     * Set the derivation method. Value is 1 (restriction), 2 (extension),
     * 4 (union) or 8 (list)
     * @param method the method of derivation
     */

    public void setDerivationMethod(int method) {
        derivation = method;
    }

    /**
     * Set the derivation method by name: "restriction", "extension", "union" or "list".
     * @param derivation the name of the derivation method
     * @throws SchemaException if the name is not recognized
     */

    public void setDerivationMethodName(String derivation) throws SchemaException {
        // The names map to the same codes as setDerivationMethod. Matching is case-sensitive.
        if (derivation.equals("restriction")) {
            this.derivation = 1;
        } else if (derivation.equals("union")){
            this.derivation = 4;
        } else if (derivation.equals("list")){
            this.derivation = 8;
        } else if (derivation.equals("extension")){
            this.derivation = 2;
        } else {
            throw new SchemaException("Unknown derivation method: " + derivation);
        }
    }

    /**
     * Set or clear prohibitions against particular kinds of derivation. The value is a
     * bit-significant integer with one bit for each kind of derivation.
     */

    public void setFinalProhibitions(int derivation) {
        // Replaces the whole mask; it does not add to the existing bits.
        finalProhibitions = derivation;
    }

    /**
     * Checks that this type is validly derived from the given type.
     *
     * @param parentType the type from which this type should be derived
     * @param derivation the kinds of derivation that are blocked
     * @throws SchemaException if the derivation is not valid
     */

    public void checkTypeDerivationIsOK(SchemaType parentType, int derivation) throws SchemaException {
        // The cast fails if this method is called on a type that is not complex.
        UserComplexType.checkTypeDerivation((ComplexType)this, parentType, derivation);
    }


    /**
     * Mark the type as being local to a particular named element or attribute declaration
     * @param elem fingerprint of the element or attribute declaration within which this type is declared
     * @param isElement true if declared within an element declaration, false if declared within an attribute declaration
     */

    public void setContainingDeclaration(int elem, boolean isElement) {
        containingDeclarationName = elem;
        containingDeclarationIsElement = isElement;
    }

    /**
     * Get a string describing the type. For a named type, this is the lexical QName.
     * For an anonymous type, it's the context in which the type is declared.
     * @return the description
     */

    public String getDescription() {
        int fp = getFingerprint();
        NamePool pool = getNamePool();
        // Covers both unnamed types and names in the anonymous-type namespace, matching
        // isAnonymousType().
        if (fp == -1 || "http://ns.welromex.com/anonymous-type".equals(pool.getURI(fp))) {
            if (containingDeclarationName != -1) {
                return "of " +
                        (containingDeclarationIsElement ? "element " : "attribute ") +
                        pool.getDisplayName(containingDeclarationName);
            } else {
                // With no containing declaration, the source location is the only way to identify
                // the type.
                return "defined at line " + getLineNumber() + " of " + getSystemId();
            }
        } else {
            return pool.getDisplayName(fp);
        }
    }

    /**
     * Return -1 unless this is a locally-declared type.
     * @return For a locally-declared type, the name of the element or attribute in which it is declared.
     */

    public int getContainingDeclarationName() {
        return containingDeclarationName;
    }

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    /**
     * Test whether two types are the same type
     */

    public boolean isSameType(SchemaType other) {
        // Two distinct user-defined types count as the same only if they share a name and come
        // from the same source location. This lets separately loaded copies of one definition
        // compare as equal.
        if (this == other) {
            return true;
        }
        if (other instanceof UserDefinedType) {
            UserDefinedType so = (UserDefinedType)other;
            return getFingerprint() == so.getFingerprint() &&
                    getLineNumber() == so.getLineNumber() &&
                    getColumnNumber() == so.getColumnNumber() &&
                    isSameURI(getSystemId(), so.getSystemId());
        } else {
            // For other kinds of type, only the fingerprint is compared.
            return getFingerprint() == other.getFingerprint();
        }
        
    }

    private static boolean isSameURI(String s1, String s2) {
        // A missing system id never matches, not even another missing one.
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s1.equals(s2)) {
            return true;
        }
        if (s1.startsWith("file:///")) {
            s1 = "file:/" + s1.substring(8);
        }
        if (s2.startsWith("file:///")) {
            s2 = "file:/" + s2.substring(8);
        }
        return s1.equals(s2);
    }

    /**
     * Note a complex type that extends this type directly, for cross-reference purposes
     * @param derived the derived type (complexType)
     */

    protected void registerExtensionType(UserComplexType derived) {
        if (extendedTypes == null) {
            // Being a set, this ignores duplicate registrations of the same derived type.
            extendedTypes = new HashSet<Object>(5);
        }
        extendedTypes.add(derived);
    }

    /**
     * Iterate over the complex types that extend this type directly. This does not search
     * for other types that extend those.
     */

    public Iterator iterateExtensionTypes() {
        if (extendedTypes == null) {
            // Returns an empty iterator rather than null when nothing has been registered.
            return Collections.EMPTY_LIST.iterator();
        } else {
            return extendedTypes.iterator();
        }
    }

    public boolean hasRegisteredExtension(UserComplexType c) {
        return extendedTypes != null && extendedTypes.contains(c);
    }

    public void setExtendedTypes(Set extendedTypes) {
        // Replaces the set outright, so registrations made before this call are dropped.
        this.extendedTypes = extendedTypes;
    }
}
