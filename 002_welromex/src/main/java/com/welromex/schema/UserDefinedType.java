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
 * Abstract class representing either a user-defined simple type or a user-defined
 * complex type. This may or may not correspond to a named type: it may for example be
 * an anonymous type attached to an element as a local declaration
 */


public abstract class UserDefinedType extends SchemaStructure implements  Serializable, UserSchemaComponent, SchemaType {

    /**
     * Combined with a requested derivation kind by bitwise AND in allowsDerivation, so 3 blocks
     * both restriction and extension.
     */
    protected int finalProhibitions = 0;   // bit significant 1 derivation by restriction is disallowed
                                           //                2 derivation by extension is disallowed 
    private TypeReference baseTypeReference;
    private int containingDeclarationName = -1;
    private boolean containingDeclarationIsElement = true;
    /**
     * Only one method is set at a time; restriction is the default.
     */
    private int derivation = 1; // bit significant 1 restriction 2 extension 4 union 8 list
    private int nameCode = -1;
    /**
     * Stays null until the first registration; iterateExtensionTypes and
     * hasRegisteredExtension both handle null.
     */
    protected Set extendedTypes; // the set of types that extend this type. Lazily created.

    /**
     * Get the local name of this type
     *
     * @return the local name
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(getNameCode());
    }

    /**
     * Get the target namespace of this type
     *
     * @return the target namespace of this type
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(getNameCode());
    }

    /**
     * Test whether this is an external type, that is, one supplied by a type annotation returned
     * by the getAnnotation() method.
     *
     * @return true if this is an external type
     */

    public boolean isExternalType() {
        return false;
    }

    /**
     * Get the fingerprint of the name of this type
     *
     * @return the fingerprint, or -1 if there is no name code
     */

    public int getFingerprint() {
        if (nameCode == -1) {
            return -1;
        } else {
            // The low 20 bits of the name code give the fingerprint. The masked bits are dropped,
            // so name codes that differ only there share a fingerprint.
            return nameCode & 0xfffff;
        }
    }

    /**
     * Get the name code of the  object within the Name pool. This should only
     * be called on a global object.
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Determine whether this is an anonymous type
     */

    public boolean isAnonymousType() {
        // A name in the anonymous-type namespace also counts as anonymous, so generated names
        // never appear as real type names.
        return nameCode == -1 || getNamePool().getURI(getFingerprint()).equals("http://ns.welromex.com/anonymous-type");
    }

    /**
     * Assign the name code
     *
     * @param nameCode the name code of the type's name
     */
    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the base type, or -1 if there is no base type reference
     */

    public int getBaseTypeFingerprint() {
        if (baseTypeReference!=null) {
            return baseTypeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the local part of the name of this schema component for display in user messages
     * @return the local part of the name of the component
     */

    public String getLocalName() {
        return getName();
    }

    /**
     * Get the display name of the type (for use in diagnostics)
     *
     * @return the name of the type (if the type is a top-level named type) or a string describing the
     *         type (for example, if it is an anonymous type)
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public int getBlock() {
        return 0;
    }

    public final boolean isComplexType() {
        return !isSimpleType();
    }

    /**
     * Get the name pool in use
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the base type
     */

    /*@NotNull*/
    public SchemaType getBaseType() throws UnresolvedReferenceException {
        // With no base reference, a simple type defaults to xs:anySimpleType and a complex type to
        // xs:anyType.
        if (baseTypeReference==null) {
            if (isSimpleType()) {
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        }
        // Throws UnresolvedReferenceException if the reference has not been resolved yet.
        return (SchemaType)baseTypeReference.getTarget();
    }

    /**
     * Set the reference to the base type, which will be resolved by the
     * ultimate reference resolver.
     *
     * @param base the type that this one is derived from
     */

    public void setBaseTypeReference(/*@NotNull*/ TypeReference base) {
        baseTypeReference = base;
    }

    /**
     * Get the derivation method. The result will have one of the bits DERIVATION_RESTRICTION, DERIVATION_LIST,
     * or DERIVATION_UNION set.
     *
     * @return the derivation method
     */

    public int getDerivationMethod() {
        return derivation;
    }

    /**
     * Test whether this type allows derivation of a given kind
     *
     * @param derivation DERIVATION_RESTRICTION, DERIVATION_EXTENSION, DERIVATION_LIST, or DERIVATION_UNION
     * @return true if derivation in that direction is allowed
     */

    public boolean allowsDerivation(int derivation) {
        // Zero finalProhibitions allows every kind. For example, prohibitions 1 with a restriction
        // request of 1 gives false.
        return (finalProhibitions & derivation)==0;
    }

    /**
     * Set the derivation method
     */

    public void setDerivationMethodName(String method) throws SchemaException {
        if (method.equals("restriction")) {
            derivation = 1;
        } else if (method.equals("union")) {
            derivation = 4;
        } else if (method.equals("list")) {
            derivation = 8;
        } else if (method.equals("extension")) {
            derivation = 2;
        } else {
            // Any name other than the four listed derivation methods is rejected.
            throw new SchemaException("Unknown derivation method: " + method);
        }
    }

    /**
     * Set the derivation method
     */

    public void setDerivationMethod(int method) {
        derivation = method;
    }

    /**
     * Set the "final" property.
     */

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }


     /**
     * Check that derivation from this type is allowed.
     * @param type  The subtype
     * @param block The prohibition set
     * @throws net.sf.saxon.type.SchemaException if not OK.
     */

    public void checkTypeDerivationIsOK(SchemaType type, int block)
    throws SchemaException {
        // The cast fails with a ClassCastException if this is a simple type.
        UserComplexType.checkTypeDerivation((ComplexType)this, type, block);
    }

    // used for naming anonymous types
    public void setContainingDeclaration(int fingerprint, boolean isElement) {
        this.containingDeclarationName = fingerprint;
        this.containingDeclarationIsElement = isElement;
    }

    /**
     * Get a description of this type for use in error messages: the type's name, or
     * for an anonymous type a description of its containing declaration or location.
     */

    public String getDescription() {
        int fp = getFingerprint();
        NamePool pool = getNamePool();
        // Compares with == rather than equals, unlike isAnonymousType.
        if (fp == -1 || pool.getURI(fp)=="http://ns.welromex.com/anonymous-type") {
            // anonymous type
            if (containingDeclarationName != -1) {
                return "of " +
                        (containingDeclarationIsElement ? "element " : "attribute ") +
                        pool.getDisplayName(containingDeclarationName);
            } else {
                // An anonymous type with no recorded container is described by its source location
                // instead.
                return "defined at line " + getLineNumber() + " of " + getSystemId();
            }
        } else {
            return pool.getDisplayName(fp);
        }
    }

    /**
     * Get the containing declaration name. Used for anonymous types only.
     * @return the fingerprint of the name of the element or attribute in
     * which this anonymous type is contained; -1 if this is not available information.
     */

    public int getContainingDeclarationName() {
        return containingDeclarationName;
    }


    /**
     * Return true if the containing declaration is an element, as opposed to an attribute,
     * used for anonymous types only. The result is undefined if the type is not anonymous or
     * if the containing declaration is not known.
     *
     * @return true if the containing declaration of this anonymous type is an element
     */

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    /**
     * Method used to determine whether two schema types are the same type. If two objects
     * represent the same type component, the method returns true; otherwise it returns false.
     * <p>
     * Two user-defined types are the same if they have the same name and were defined at the
     * same location; other types are compared by name.
     */

    public boolean isSameType(/*@NotNull*/SchemaType other) {

        // shortcut when we're comparing a type with itself
        if (this == other) {
            return true;
        }

        if (other instanceof UserDefinedType) {
            UserDefinedType so = (UserDefinedType)other;
            // A fingerprint match alone is not enough for user types; same-named types from
            // different locations, such as anonymous types, are distinct.
            return getFingerprint() == so.getFingerprint()
                    && getLineNumber() == so.getLineNumber()
                    && getColumnNumber() == so.getColumnNumber()
                    && isSameURI(getSystemId(), so.getSystemId());
        } else {
            return getFingerprint() == other.getFingerprint();
        }
    }

    private static boolean isSameURI(String s1, String s2) {
        // A null system ID never matches, so types without a location are never equal except by
        // identity.
        if (s1 == null || s2 == null) {
            return false;
        } else if (s1.equals(s2)) {
            return true;
        } else {
            // treat the 'file:///' and 'file:/' forms of the same path as equal
            if (s1.startsWith("file:///")) {
                s1 = "file:/" + s1.substring(8);
            }
            if (s2.startsWith("file:///")) {
                s2 = "file:/" + s2.substring(8);
            }
            return s1.equals(s2);
        }
    }

    protected void registerExtensionType(UserComplexType derived) {
        if (extendedTypes == null) {
            extendedTypes = new HashSet<UserComplexType>(5);
        }
        extendedTypes.add(derived);
    }

    public Iterator iterateExtensionTypes() {
        if (extendedTypes == null) {
            return Collections.EMPTY_LIST.iterator();
        } else {
            return extendedTypes.iterator();
        }
    }

    public boolean hasRegisteredExtension(UserComplexType extension) {
        // Returns false if no extension has been registered yet.
        return extendedTypes != null && extendedTypes.contains(extension);
    }

    public void setExtendedTypes(Set types) {
        extendedTypes = types;
    }
}
