package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined atomic type (which in practice is a restriction of an atomic type,
 * possible with facets such as enumerations.)
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    private Boolean namespaceSensitive;

    /**
     * Each set lists the facet classes allowed for one group of primitive types; validate checks a
     * facet by its exact runtime class, so a facet subclass would not match.
     */
    private static final Set<Class> STRING_FACETS = new HashSet<Class>(16);
    private static final Set<Class> BOOLEAN_FACETS = new HashSet<Class>(16);
    private static final Set<Class> ORDERED_FACETS = new HashSet<Class>(16);
    private static final Set<Class> CALENDAR_FACETS = new HashSet<Class>(16);
    private static final Set<Class> DECIMAL_FACETS = new HashSet<Class>(16);

    static {
        // String-like primitives get the length facets but no bounds or digit facets.
        STRING_FACETS.add(LengthFacet.class);
        STRING_FACETS.add(MinLengthFacet.class);
        STRING_FACETS.add(MaxLengthFacet.class);
        STRING_FACETS.add(PatternFacet.class);
        STRING_FACETS.add(EnumerationFacet.class);
        STRING_FACETS.add(EnumerationFacetSet.class);
        STRING_FACETS.add(WhitespaceFacet.class);
        STRING_FACETS.add(AssertionFacet.class);
        STRING_FACETS.add(PreprocessFacet.class);

        // Boolean types take no enumeration, length or bounds facets.
        BOOLEAN_FACETS.add(PatternFacet.class);
        BOOLEAN_FACETS.add(WhitespaceFacet.class);
        BOOLEAN_FACETS.add(AssertionFacet.class);
        BOOLEAN_FACETS.add(PreprocessFacet.class);

        ORDERED_FACETS.add(PatternFacet.class);
        ORDERED_FACETS.add(EnumerationFacet.class);
        ORDERED_FACETS.add(EnumerationFacetSet.class);
        ORDERED_FACETS.add(WhitespaceFacet.class);
        ORDERED_FACETS.add(MinInclusiveFacet.class);
        ORDERED_FACETS.add(MaxInclusiveFacet.class);
        ORDERED_FACETS.add(MinExclusiveFacet.class);
        ORDERED_FACETS.add(MaxExclusiveFacet.class);
        ORDERED_FACETS.add(AssertionFacet.class);
        ORDERED_FACETS.add(PreprocessFacet.class);

        CALENDAR_FACETS.add(PatternFacet.class);
        CALENDAR_FACETS.add(EnumerationFacet.class);
        CALENDAR_FACETS.add(EnumerationFacetSet.class);
        CALENDAR_FACETS.add(WhitespaceFacet.class);
        CALENDAR_FACETS.add(MinInclusiveFacet.class);
        CALENDAR_FACETS.add(MaxInclusiveFacet.class);
        CALENDAR_FACETS.add(MinExclusiveFacet.class);
        CALENDAR_FACETS.add(MaxExclusiveFacet.class);
        CALENDAR_FACETS.add(ExplicitTimezoneFacet.class);
        CALENDAR_FACETS.add(AssertionFacet.class);
        CALENDAR_FACETS.add(PreprocessFacet.class);

        // Only the decimal group allows totalDigits and fractionDigits.
        DECIMAL_FACETS.add(TotalDigitsFacet.class);
        DECIMAL_FACETS.add(FractionDigitsFacet.class);
        DECIMAL_FACETS.add(PatternFacet.class);
        DECIMAL_FACETS.add(EnumerationFacet.class);
        DECIMAL_FACETS.add(EnumerationFacetSet.class);
        DECIMAL_FACETS.add(WhitespaceFacet.class);
        DECIMAL_FACETS.add(MinInclusiveFacet.class);
        DECIMAL_FACETS.add(MaxInclusiveFacet.class);
        DECIMAL_FACETS.add(MinExclusiveFacet.class);
        DECIMAL_FACETS.add(MaxExclusiveFacet.class);
        DECIMAL_FACETS.add(AssertionFacet.class);
        DECIMAL_FACETS.add(PreprocessFacet.class);
    }



    public UserAtomicType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Test whether this type is an atomic type
     *
     * @return true
     */

    public boolean isAtomicType() {
        return true;
    }

    /**
     * Test whether this is the type xs:ID
     *
     * @return true if this is xs:ID
     */

    public boolean isIdType() {
        // ID and IDREF status is inherited from the base type, so a restriction of xs:ID is itself
        // an ID type.
        return getBaseType().isIdType();
    }

    /**
     * Test whether this type is xs:IDREF or xs:IDREFS or a subtype thereof
     *
     * @return true if this is xs:IDREF or xs:IDREFS
     */

    public boolean isIdRefType() {
        return getBaseType().isIdRefType();
    }

    /**
     * Test whether this is a built-in type
     *
     * @return false
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Get the name of the simple type
     *
     * @return null if the type is anonymous, otherwise the name of the type
     */

    public StructuredQName getTypeName() {
        if (isAnonymousType()) {
            return null;
        }
        return new StructuredQName(getNamePool(), getNameCode());
    }

    /**
     * Test whether this is a primitive type
     *
     * @return always false
     */

    public boolean isPrimitiveType() {
        return false;
    }

    /**
     * Get the corresponding atomic type. For an atomic type, this returns the type
     * itself (they are the same thing). For a list type, it returns the item type
     * of the list (which might also be a list type).
     */

    public AtomicType getCommonAtomicType() {
        return this;
    }

    /**
     * Is this type an ordered type? An atomic type is considered ordered if
     * the values in the type have a partial ordering. Note that some atomic types
     * (such as xs:boolean, xs:base64Binary, and xs:hexBinary, xs:anyURI) are not
     * considered ordered in XML Schema, though the spec acknowledges this is an
     * error. Derived types are considered ordered if their base type is ordered.
     */

    public boolean isOrdered() {
        // The cast assumes the primitive item type is atomic; getPrimitiveItemType can return this
        // type itself when the base is not atomic.
        return ((AtomicType)getPrimitiveItemType()).isOrdered();
    }


    /**
     * Determine whether the type is abstract, that is if it cannot have instances
     * that are not also instances of some concrete subtype
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Validate the structure of this simple type
     *
     *
     * @param compiler   the schema compiler
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Superclass checks run first; if they fail, facet checks are skipped.
        if (!super.validate(compiler)) {
            return false;
        }

        // Maybe the base type reference has not yet been resolved

        if (getBaseType() instanceof SimpleTypeDefinition) {
            SimpleType simpleType = ((SimpleTypeDefinition) getBaseType()).getSimpleType();
            getBaseTypeReference().setTarget(simpleType);
        }

        // If the primitive type matches no case, allowed stays null and any facet at all is
        // reported as not applicable.
        Set<Class> allowed = null;
        int prim = getPrimitiveType();
        // select the facets permitted for the primitive type
        switch (prim) {
        case 513:
        case 527:
        case 528:
        case 529:
        case 530:
        case 531:
            allowed = STRING_FACETS;
            break;
        case 514:
            allowed = BOOLEAN_FACETS;
            break;
        case 515:
        case 532:
	    allowed = DECIMAL_FACETS;
            break;
        case 516:
        case 517:
        case 518:
        case 633:
        case 634:
            allowed = ORDERED_FACETS;
            break;
        case 519:
        case 520:
        case 521:
        case 522:
        case 523:
        case 524:
        case 525:
        case 526:
            allowed = CALENDAR_FACETS;
            break;
        }

        // Stops at the first facet that is not allowed, so only one such error is reported per
        // type.
        Iterator fit = getFacets();
        while (fit.hasNext()) {
            Facet fac = (Facet)fit.next();
            if (allowed == null || !allowed.contains(fac.getClass())) {
                compiler.error("The " + fac.getName() + " facet is not applicable to types derived from " +
                        getNamePool().getDisplayName(prim), this);
                return false;
            }
        }

        return true;

    }

    /**
     * Determine whether a given item conforms to this type
     * @param item The item to check
     * @param allowURIPromotion Set to true if an xs:anyURI value is to be promoted to xs:string
     * @param config The Configuration (used to get a TypeHierarchy)
     * @return true if the item is a valid instance of this type; false otherwise
     */

    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
        // Non-atomic items such as nodes never match. A match is either the same fingerprint or a
        // subtype in the type hierarchy.
        if (item instanceof AtomicValue) {
            AtomicValue value = (AtomicValue)item;
            TypeHierarchy th = config.getTypeHierarchy();
            AtomicType type = (AtomicType)value.getItemType(th);
            return type.getFingerprint()==getFingerprint() ||
                    th.isSubType(type, this);
        }
        return false;
    }

    // Code to validate the content

    /**
     * Validate a value against this type
     *
     * @param value the value to be validated
     * @param nsResolver a NamespaceResolver used to resolve namespace prefixes if the type
     * is namespace sensitive.
     * @param checker NameChecker to be used to check the validity of names as required
     * for constructing a QName
     * @return null if validation succeeds, or an instance of ValidationFailure describing
     *         the validation failure if validation fails.
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        ValidationFailure result = null;
        // QName and NOTATION content needs a namespace context to resolve its prefix; other types
        // go through plain string conversion.
        if (this.isNamespaceSensitive()) {
            // we can only validate namespace-sensitive content if we have a namespace context
            if (nsResolver == null) {
                // A missing resolver throws instead of returning a ValidationFailure, so callers
                // must supply one for these types.
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }
            try {
                // Whitespace is trimmed before the QName syntax check, so a value such as " p:a "
                // is accepted.
                CharSequence lexicalValue = Whitespace.trimWhitespace(value);
                if (!checker.isQName(lexicalValue.toString())) {
                    return new ValidationFailure("Invalid lexical QName " + Err.wrap(value));
                }
                String[] parts = checker.getQNameParts(lexicalValue);
                // A null URI means the prefix is not declared in scope.
                String uri = nsResolver.getURIForPrefix(parts[0], true);
                if (uri==null) {
                    return new ValidationFailure("Namespace prefix " + Err.wrap(parts[0]) + " has not been declared");
                }
                QualifiedNameValue qname;
                // Anything namespace-sensitive that is not derived from xs:QName is built as a
                // NOTATION value.
                if (getPrimitiveItemType().equals(BuiltInAtomicType.QNAME)) {
                    qname = new QNameValue(parts[0], uri, parts[1], BuiltInAtomicType.QNAME, checker);
                } else {
                    qname = new NotationValue(parts[0], uri, parts[1], checker);
                }
                // The value is labelled with this user type before the facets are checked against
                // it.
                qname.setTypeLabel(this);
                return validate(qname, lexicalValue, checker);

            } catch (QNameException err) {
                result = new ValidationFailure("Invalid lexical QName " + Err.wrap(value));
            } catch (XPathException err) {
                result = new ValidationFailure(err.getMessage());
            }
        } else {
            ConversionResult v = StringValue.convertStringToAtomicType(value, this, checker);
            if (v instanceof ValidationFailure) {
                result = (ValidationFailure)v;
            }
        }
        // Null means the content is valid.
        return result;
    }

    /**
     * Get an iterator over the typed values of the content of a node that is of this type.
     * By default, the node must not have element children (in other words, it must be a simple content
     * node). However, subclasses can override this method to handle complex content.
     *
     * @param value the (unparsed) string value of the node
     * @param resolver the Namespace resolver used to resolve namespace prefixes in the content
     * (where required)
     * @param nameChecker NameChecker used to check validity of names if required
     * @return an iterator over the typed values. The objects returned by this iterator may be instances
     *         of {@link net.sf.saxon.value.AtomicValue}, or of any type implementing {@link net.sf.saxon.om.GroundedValue}
     * @throws net.sf.saxon.type.ValidationException if a namespace-sensitive value is malformed or
     *                               uses an undeclared prefix
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker) throws ValidationException {
        // Unlike validateContent, this takes the NameChecker from the configuration and ignores the
        // one passed in.
        if (this.isNamespaceSensitive()) {
            try {
                EnterpriseConfiguration config = getConfiguration();
                NameChecker checker = config.getNameChecker();
                CharSequence lexicalValue = Whitespace.trimWhitespace(value);
                String[] parts = checker.getQNameParts(lexicalValue);
                String uri = resolver.getURIForPrefix(parts[0], true);
                if (uri==null) {
                    throw new ValidationException("No namespace binding for prefix in QName value " + Err.wrap(value));
                }
                AtomicValue qname = QualifiedNameValue.makeQName(
                    parts[0], uri, parts[1], this, lexicalValue, config);
                return SingletonIterator.makeIterator(qname);
            } catch (QNameException err) {
                throw new ValidationException("Malformed QName in content: " + Err.wrap(value));
            } catch (XPathException err) {
                throw new ValidationException("Malformed QName in content: " + Err.wrap(value));
            }
        } else {
            // Passing a null checker skips name checks, and asAtomic assumes the conversion
            // succeeded; content is expected to be validated already.
            AtomicValue result = StringValue.convertStringToAtomicType(value, this, null).asAtomic();
            return SingletonIterator.makeIterator(result);
        }
    }

    public ItemType getSuperType(TypeHierarchy th) {
        try {
            SchemaType base = getBaseType();
            // A base type that is not an ItemType, such as a complex type, writes a diagnostic
            // line to stderr and rethrows the ClassCastException.
            return (ItemType)base;
        } catch (ClassCastException err) {
            System.err.println("Internal failure on type " + getDescription());
            throw err;
        }
    }

    /**
     * Get the primitive type corresponding to this simple type.
     * The primitive types are the 19 primitive types of XML Schema, plus xs:integer,
     * xs:dayTimeDuration, and xs:yearMonthDuration, and xs:untypedAtomic.
     *
     * @return the primitive type
     */
    public ItemType getPrimitiveItemType() {
        try {
            // A non-atomic base type makes this type its own primitive item type.
            ItemType s = (ItemType)getBaseType();
            if (s.isAtomicType()) {
                return s.getPrimitiveItemType();
            } else {
                return this; // base type is not atomic
            }
        } catch (ClassCastException err) {
            // The ClassCastException is tolerated only when this type's own fingerprint is a
            // primitive type.
            if (Type.isPrimitiveType(getFingerprint())) {
                return this;
            }
            System.err.println("Internal failure on type " + getDescription());
            throw err;
        }
    }

    /**
     * Get the fingerprint of the primitive item type. For primitive atomic types this is the same
     * as the fingerprint of the type itself. For all other atomic types it is the primitive base
     * type: for example, for xs:ENTITY it is xs:NCName.
     */

    public int getPrimitiveType() {
        // The primitive fingerprint comes from walking up the atomic base chain; a non-atomic base
        // falls back to this type's own fingerprint.
        SchemaType s = getBaseType();
        if (s.isAtomicType()) {
            return ((AtomicType)s).getPrimitiveType();
        } else {
            return getFingerprint();
        }
    }

    /**
     * Determine whether this type is namespace sensitive, that is, whether it is derived
     * from xs:QName or xs:NOTATION
     */

    public boolean isNamespaceSensitive() {
        // Computed once and cached in the Boolean, so the base chain must be fully resolved before
        // the first call.
        if (namespaceSensitive == null) {
            SimpleType base = this;
            int fp = base.getFingerprint();
            // Fingerprints above 1023 are user-defined. For a complex base, the walk continues
            // through its simple content type.
            while (fp > 1023) { // walk up while the type is user-defined
                SchemaType b = base.getBaseType();
                if (b instanceof ComplexType) {
                    base = ((ComplexType)b).getSimpleContentType();
                } else {
                    base = (SimpleType)b;
                }
                fp = base.getFingerprint();
            }
            // Only 530 and 531 count, as the trailing comment says.
            namespaceSensitive = (fp == 530 || fp == 531); // xs:QName or xs:NOTATION
        }
        return namespaceSensitive.booleanValue();
    }

    /*@NotNull*/
    public AtomicType getAtomizedItemType() {
        return this;
    }

    /**
     * Test whether values of this type can be atomized
     *
     * @return true
     */
    public boolean isAtomizable() {
        return true;
    }

    /**
     * Get a string value that matches this type exactly, if such a string exists
     *
     * @param value a value conforming to this type
     * @return a shared static string that has the same meaning as the supplied value, or null if no string
     * value exists that exactly matches this value
     */

    public String getSharedInstance(String value) {
        // The enumeration facet is fetched by the EnumerationFacet key but cast to
        // EnumerationFacetSet, so any stored enumeration facet must be the set form.
        EnumerationFacetSet facet = (EnumerationFacetSet)getFacet(EnumerationFacet.class);
        if (facet == null) {
            // With no enumeration facet, the value passed in is returned unchanged.
            return value;
        } else {
            return facet.getSharedInstance(value);
        }
    }

    /**
     * Get the display name of the type (for use in diagnostics)
     *
     * @return the name of the type (if the type is a top-level named type) or a string describing the
     *         type (for example, if it is an anonymous type)
     */

    public String toString() {
        return getNamePool().getDisplayName(getFingerprint());
    }

    /**
     * Get the display name of the type (for use in diagnostics)
     * @param pool The name pool used for resolving fingerprints
     * @return the name of the type (if the type is a top-level named type) or a string describing the
     *         type (for example, if it is an anonymous type)
     */

    public String toString(NamePool pool) {
        return toString();
    }

    /**
     * Hashcode supporting equals()
     */

    public int hashCode() {
        // Consistent with types that share a fingerprint; anonymous types with fingerprint -1 all
        // hash to -1.
        return getFingerprint();
    }

    /**
     * Check whether a given CharSequence (typically a String) is a valid member of this
     * SimpleType as defined by its facets. This method does not perform any
     * whitespace normalization.
     *
     * @param primValue      the value in its primitive value space
     * @param lexicalValue   the value as a (whitespace-trimmmed) string
     * @param checker a namechecker used to check xml names and nmtokens. May be null, in which
     *                       case the names will not be checked (the caller presumably checks them in this case)
     * @return null if validation against all facets succeeded, or an ValidationFailure describing
     *         the problem with the value if facet validation failed.
     */
    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, NameChecker checker) {
        // for an atomic type, first validate against the base type
        BuiltInAtomicType base = (BuiltInAtomicType)getBuiltInBaseType();
        if (!base.isPrimitiveType()) {
            ValidationFailure vf = base.validateContent(lexicalValue, null, checker);
            if (vf != null) {
                return vf;
            }
        }
        // then validate against this type's facets
        return checkAgainstFacets(primValue, lexicalValue, getFacets());
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "atomic");
        serializer.emitAttribute("primitiveType", "#" + ((AtomicType)getPrimitiveItemType()).getName());
    }

}
