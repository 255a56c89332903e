package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaComponentVisitor;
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
 * An atomic type defined in a user schema. The facets it may carry depend on the primitive type it
 * is ultimately derived from, and its values are built through the conversion rules supplied by
 * the caller.
 */
public class UserAtomicType extends UserSimpleType implements AtomicType {

    /**
     * Computed once by isNamespaceSensitive() and cached here; null means it has not been computed
     * yet.
     */
    private Boolean namespaceSensitive;

    // the set of facets allowed on a string type
    private final static Set<Class> STRING_FACETS = new HashSet<Class>(16);

    // the set of facets allowed on a boolean type
    private final static Set<Class> BOOLEAN_FACETS = new HashSet<Class>(16);

    // the set of facets allowed on other ordered types (float, double, durations)
    private final static Set<Class> ORDERED_FACETS = new HashSet<Class>(16);

    // the set of facets allowed on a date/time type
    private final static Set<Class> CALENDAR_FACETS = new HashSet<Class>(16);

    // the set of facets allowed on a decimal type
    private final static Set<Class> DECIMAL_FACETS = new HashSet<Class>(16);

    // the set of facets allowed on a precisionDecimal type
    private final static Set<Class> PRECISION_DECIMAL_FACETS = new HashSet<Class>(16);

    static {
        // These sets are checked against the exact runtime class of each facet, so a facet
        // subclass is accepted only if its own class is listed.
        STRING_FACETS.add(LengthFacet.class);
        STRING_FACETS.add(MinLengthFacet.class);
        STRING_FACETS.add(MaxLengthFacet.class);
        STRING_FACETS.add(PatternFacet.class);
        STRING_FACETS.add(EnumerationFacet.class);
        STRING_FACETS.add(EnumerationFacetSet.class);
        STRING_FACETS.add(WhitespaceFacet.class);
        STRING_FACETS.add(AssertionFacet.class);
        STRING_FACETS.add(PreprocessFacet.class);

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

        PRECISION_DECIMAL_FACETS.add(TotalDigitsFacet.class);
        PRECISION_DECIMAL_FACETS.add(PatternFacet.class);
        PRECISION_DECIMAL_FACETS.add(EnumerationFacet.class);
        PRECISION_DECIMAL_FACETS.add(EnumerationFacetSet.class);
        PRECISION_DECIMAL_FACETS.add(WhitespaceFacet.class);
        PRECISION_DECIMAL_FACETS.add(MinInclusiveFacet.class);
        PRECISION_DECIMAL_FACETS.add(MaxInclusiveFacet.class);
        PRECISION_DECIMAL_FACETS.add(MinExclusiveFacet.class);
        PRECISION_DECIMAL_FACETS.add(MaxExclusiveFacet.class);
        PRECISION_DECIMAL_FACETS.add(MinScaleFacet.class);
        PRECISION_DECIMAL_FACETS.add(MaxScaleFacet.class);
        PRECISION_DECIMAL_FACETS.add(AssertionFacet.class);
        PRECISION_DECIMAL_FACETS.add(PreprocessFacet.class);
    }

    /**
     * The configuration supplies the name pool and the error output used by the methods below.
     */
    public UserAtomicType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    public boolean isAtomicType() {
        return true;
    }

    public boolean isIdType() {
        // ID and IDREF status is inherited unchanged from the base type.
        return getBaseType().isIdType();
    }

    public boolean isIdRefType() {
        return getBaseType().isIdRefType();
    }

    public boolean isBuiltInType() {
        return false;
    }

    public StructuredQName getTypeName() {
        // Anonymous types have no name, so callers must expect null here.
        if (isAnonymousType()) {
            return null;
        }
        return new StructuredQName(getNamePool(), getNameCode());
    }

    public boolean isPrimitiveType() {
        return false;
    }

    public AtomicType getCommonAtomicType() {
        return this;
    }

    public boolean isOrdered() {
        // Ordering is decided by the primitive type, and this assumes getPrimitiveItemType()
        // returns an AtomicType.
        return ((AtomicType)getPrimitiveItemType()).isOrdered();
    }

    public boolean isAbstract() {
        return false;
    }


    /**
     * Check the validity of this type, in particular that each of its facets is applicable
     * to the primitive type from which it is derived.
     *
     * @param compiler the schema compiler, used for reporting errors
     * @return true if the type is valid
     * @throws net.sf.saxon.type.SchemaException
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Checks common to all simple types run first, and this check is skipped if any of them
        // fail.
        if (!super.validate(compiler)) {
            return false;
        }

        // The base reference is redirected to the simple type held by the schema-document
        // definition, so later calls to getBaseType() see the resolved type rather than the
        // definition.
        if (getBaseType() instanceof SimpleTypeDefinition) {
            SimpleType simpleType = ((SimpleTypeDefinition)getBaseType()).getSimpleType();
            getBaseTypeReference().setTarget(simpleType);
        }

        // This must come after the base reference is retargeted, because getPrimitiveType() walks
        // the base type.
        int prim = getPrimitiveType();
        // Stays null for any primitive fingerprint not listed in the switch. In that case the type
        // is accepted only if it has no facets at all.
        Set<Class> allowed = null;

        // verify the legality of each facet in terms of the fingerprint of the primitive type

        switch (prim) {
            case StandardNames.XS_STRING:
            case StandardNames.XS_HEX_BINARY:
            case StandardNames.XS_BASE64_BINARY:
            case StandardNames.XS_ANY_URI:
            case StandardNames.XS_QNAME:
            case StandardNames.XS_NOTATION:
                allowed = STRING_FACETS;
                break;
            case StandardNames.XS_BOOLEAN:
                allowed = BOOLEAN_FACETS;
                break;
            case StandardNames.XS_DECIMAL:
            case StandardNames.XS_INTEGER:
                allowed = DECIMAL_FACETS;
                break;
            case StandardNames.XS_FLOAT:
            case StandardNames.XS_DOUBLE:
            case StandardNames.XS_DURATION:
            case StandardNames.XS_YEAR_MONTH_DURATION:
            case StandardNames.XS_DAY_TIME_DURATION:
                allowed = ORDERED_FACETS;
                break;
            case StandardNames.XS_DATE_TIME:
            case StandardNames.XS_TIME:
            case StandardNames.XS_DATE:
            case StandardNames.XS_G_YEAR_MONTH:
            case StandardNames.XS_G_YEAR:
            case StandardNames.XS_G_MONTH_DAY:
            case StandardNames.XS_G_DAY:
            case StandardNames.XS_G_MONTH:
                allowed = CALENDAR_FACETS;
                break;
            // This is the last case, so it needs no break.
            case StandardNames.XS_PRECISION_DECIMAL:
                allowed = PRECISION_DECIMAL_FACETS;
        }

        Iterator fit = getFacets();
        while (fit.hasNext()) {
            Facet fac = (Facet)fit.next();
            // Stops at the first facet that is not allowed, so at most one error is reported per
            // type.
            if (allowed == null || !allowed.contains(fac.getClass())) {
                compiler.error("The " + fac.getName() + " facet is not applicable to types derived from " +
                    getNamePool().getDisplayName(prim),
                        this);
                return false;
            }
        }
        return true;
    }

    /**
     * Only atomic values can match. The type matches if the value has the same fingerprint or is a
     * subtype; the URI promotion flag is not used.
     */
    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
        if (item instanceof AtomicValue) {
            AtomicValue value = (AtomicValue)item;
            TypeHierarchy th = config.getTypeHierarchy();
            AtomicType type = (AtomicType)value.getItemType(th);
            return type.getFingerprint() == getFingerprint() || th.isSubType(type, this);
        } else {
            return false;
        }
    }

    /**
     * Test whether a given string is valid against this Schema type.
     *
     * @return null if the value is valid, or a ValidationFailure describing why it is not
     * @throws UnsupportedOperationException if the type is namespace-sensitive and no namespace
     *         resolver is supplied
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        ValidationFailure result = null;
        // A QName or NOTATION value needs a namespace binding before it can be validated. Every
        // other type goes straight through the string-to-atomic conversion.
        if (isNamespaceSensitive()) {
            if (nsResolver == null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }
            NameChecker checker = rules.getNameChecker();
            QualifiedNameValue qname;
            try {
                // Leading and trailing whitespace is trimmed before the lexical check. The
                // original untrimmed text is still the one shown in error messages.
                CharSequence lexicalValue = Whitespace.trimWhitespace(value);
                if (!checker.isQName(lexicalValue.toString())) {
                    return new ValidationFailure("Invalid lexical QName " +
                            Err.wrap(value));
                }
                String[] parts = checker.getQNameParts(lexicalValue);
                // The second argument asks for the default namespace to be used when the prefix is
                // empty. A null result means the prefix is not declared.
                String uri = nsResolver.getURIForPrefix(parts[0], true);
                if (uri == null) {
                    return new ValidationFailure("Namespace prefix " +
                            Err.wrap(parts[0]) + " has not been declared");
                }
                // Any namespace-sensitive type whose primitive is not QName is treated as
                // NOTATION.
                if (getPrimitiveItemType().equals(BuiltInAtomicType.QNAME)) {
                    qname = new QNameValue(parts[0], uri, parts[1], BuiltInAtomicType.QNAME, checker);
                } else {
                    qname = new NotationValue(parts[0], uri, parts[1], checker);
                }
                // The value is labelled with this type before the facets are checked, so facets
                // see a value of the user type.
                qname.setTypeLabel(this);
                // Calls the facet-checking overload of validate(), not the schema-compiler
                // validate() above.
                return validate(qname, lexicalValue, rules);
            } catch (QNameException err) {
                result = new ValidationFailure("Invalid lexical QName " +
                        Err.wrap(value));
                return result;
            } catch (XPathException err) {
                result = new ValidationFailure(err.getMessage());
                return result;
            }
        } else {

            // The conversion returns either a value or a ValidationFailure. Only the failure is
            // kept, so null means the string is valid.
            ConversionResult v = StringValue.convertStringToAtomicType(value, this, rules);
            if (v instanceof ValidationFailure) {
                result = (ValidationFailure)v;
            }
            return result;
        }
    }

    /**
     * Determine the typed value of a node that is annotated with this type.
     *
     * @param value          the lexical value of the node
     * @param resolver a namespace resolver used to resolve any namespace prefixes appearing
     *                       in a QName
     * @param rules the conversion rules to apply
     * @return an iterator over the single atomic value
     * @throws ValidationException if the value is not valid against this type
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        NameChecker checker = rules.getNameChecker();
        if (isNamespaceSensitive()) {
            try {
                // Unlike validateContent, the resolver is used without a null check.
                CharSequence lexicalValue = Whitespace.trimWhitespace(value);
                String[] parts = checker.getQNameParts(lexicalValue);
                String uri = resolver.getURIForPrefix(parts[0], true);
                if (uri == null) {
                    throw new ValidationException("No namespace binding for prefix in QName value " +
                            Err.wrap(value));
                }
                AtomicValue qname = QualifiedNameValue.makeQName(parts[0], uri, parts[1], this, lexicalValue, rules);
                return SingletonIterator.makeIterator(qname);
            } catch (QNameException err) {
                throw new ValidationException(
                        "Malformed QName in content: " +
                                Err.wrap(value));
            } catch (XPathException err) {
                // Conversion errors are reported with the same message as a malformed lexical
                // form, so the underlying cause is not passed on.
                throw new ValidationException(
                        "Malformed QName in content: " +
                                                           Err.wrap(value));
            }
        } else {
            AtomicValue result =
                    StringValue.convertStringToAtomicType(value, this, rules).asAtomic();
            return SingletonIterator.makeIterator(result);
        }
    }

    public ItemType getSuperType(TypeHierarchy th) {
        try {
            SchemaType base = getBaseType();
            // A base type that is not an ItemType, such as a complex type, causes a
            // ClassCastException. It is logged with this type's description and then rethrown.
            return (ItemType)base;
        } catch (ClassCastException err) {
            getConfiguration().getStandardErrorOutput().println("Internal failure on type " + getDescription());
            throw err;
        }
    }
    public ItemType getPrimitiveItemType() {
        try {
            ItemType s = (ItemType)getBaseType();
            // The primitive type is found by recursing through atomic bases. A non-atomic base
            // makes this type act as its own primitive.
            if (s.isAtomicType()) {
                return s.getPrimitiveItemType();
            } else {
                return this;
            }
        } catch (ClassCastException err) {
            // A base that cannot be cast is tolerated only when this type's own fingerprint is a
            // primitive one.
            if (Type.isPrimitiveType(getFingerprint())) {
                return this;
            } else {
                getConfiguration().getStandardErrorOutput().println("Internal failure on type " + getDescription());
                throw err;
            }
        }
    }

    /**
     * Determine the primitive type from which this type is derived, as a fingerprint.
     * If the base type is not atomic, the fingerprint of this type is returned.
     */

    public int getPrimitiveType() {
        SchemaType s = getBaseType();
        // Unlike getPrimitiveItemType, there is no cast guard here; the base only needs to be a
        // SchemaType.
        if (s.isAtomicType()) {
            return ((AtomicType)s).getPrimitiveType();
        } else {
            return getFingerprint();
        }
    }

    /**
     * Test whether this is a namespace-sensitive types, that is, a type whose values cannot be created
     * without the use of a NamespaceResolver
     * @return true if the type is namespace-sensitive
     */

    public boolean isNamespaceSensitive() {
        if (namespaceSensitive == null) {
            // find out if the type is derived from QName or NOTATION
            SimpleType base = this;
            int fp = base.getFingerprint();
            // Fingerprints above 1023 are walked up through their base types until one at or below
            // that bound is reached. A complex base contributes its simple content type.
            while (fp > 1023) {
                SchemaType b = base.getBaseType();
                if (b instanceof ComplexType) {
                    base = ((ComplexType)b).getSimpleContentType();
                } else {
                    base = (SimpleType)b;
                }
                fp = base.getFingerprint();
            }
            // The result is cached, so a later change to the base type does not change the answer.
            namespaceSensitive =
                    fp == StandardNames.XS_QNAME || fp == StandardNames.XS_NOTATION;
        }
        return namespaceSensitive;
    }

    public AtomicType getAtomizedItemType() {
        return this;
    }

    public boolean isAtomizable() {
        return true;
    }

    public String getSharedInstance(String value) {
        // With no enumeration facet, the string is returned as given, without sharing.
        EnumerationFacetSet facet = (EnumerationFacetSet)getFacet(EnumerationFacet.class);
        if (facet == null) {
            return value;
        } else {
            return facet.getSharedInstance(value);
        }
    }

    /**
     * Get a string representation of the type
     */

    public String toString() {
        return getNamePool().getDisplayName(getFingerprint());
    }

    /**
     * Get a string representation of the type; the supplied name pool is not used
     */


    public String toString(NamePool pool) {
        // The pool argument is ignored; the configuration's own name pool is used instead.
        return toString();
    }

    public int hashCode() {
        // Types with the same fingerprint get equal hash codes. For anonymous types the
        // fingerprint is -1, so they all share one hash code.
        return getFingerprint();
    }

    /**
     * Validate a value against this simple type
     * @param primValue the value as an instance of the primitive type
     * @param lexicalValue the lexical form of the value
     * @param rules the conversion rules to apply
     * @return null if validation is successful, or a ValidationFailure describing the validation failure if unsuccessful
     */

    public ValidationFailure validate(
            AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules) {

        // First validate for the built-in base type

        BuiltInAtomicType base = (BuiltInAtomicType)getBuiltInBaseType();
        // Non-primitive built-in bases have lexical rules of their own that the value must pass
        // before the user facets are applied. No namespace resolver is passed for that check.
        if (!base.isPrimitiveType()) {
            ValidationFailure vf = base.validateContent(lexicalValue, null, rules);
            if (vf != null) {
                return vf;
            }
        }

        // All facets of this type are checked against both the typed value and its lexical form.
        return checkAgainstFacets(primValue, lexicalValue, getFacets());
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "atomic");
        // The primitive type is written as "#" followed by its local name.
        serializer.emitAttribute("primitiveType",
                "#" + ( (AtomicType)getPrimitiveItemType()).getName());
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        // Only this component is visited; nothing is walked beneath it.
        visitor.visitSchemaComponent(this);
    }

}
