package com.welromex.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Base class for user-defined simple types. It holds the facets declared locally and builds the
 * effective facet list by merging them with those of a UserSimpleType base.
 */
public abstract class UserSimpleType extends UserDefinedType
                                     implements SimpleType, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Local facets only. mergeEnumerationFacets changes this list in place.
     */
    private List<Facet> facetList = new ArrayList<Facet>(10);
    /**
     * Built lazily by getExtendedFacetList. When the base is not a UserSimpleType, this is the
     * same list object as facetList.
     */
    private List<Facet> extendedFacetList;

    /**
     * Get the value of property isSimpleType
     * @return true (always)
     */

    public final boolean isSimpleType() {
        return true;
    }


    /**
     * Ask whether this Simpletype represents an an atomic type or a list
     * type.
     * @return true if this SimpleType is an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Test whether this SimpleType is an ID type
     */

    public boolean isIdType() {
        return false;
    }

    /**
     * Test whether this SimpleType is an IDREF or IDREFS type
     */
    public boolean isIdRefType() {
        return false;
    }

    /**
     * Get the value of property isListType
     * @return true if this SimpleType is a list type
     */

    public boolean isListType() {
        return false;
    }

    /**
     * Get the value of property isUnionType
     * @return true if this SimpleType is a union type
     */

    public boolean isUnionType() {
        return false;
    }

    /**
     * Get the list of facets applying to this type, including those inherited
     * from the base type. The list is computed on first use and then cached.
     * @return the list of derived facets
     */

    public List<Facet> getExtendedFacetList() {
        // The result is cached after the first call. Facets added later with addFacet reach the
        // cache only when the cache aliases facetList, that is, when the base is not a
        // UserSimpleType.
        if (extendedFacetList != null) {
            return extendedFacetList;
        }
        extendedFacetList = addInheritedFacets(facetList);
        return extendedFacetList;
    }

    /**
     * Add the facets inherited from the base type. A facet of the base type is
     * omitted if the derived type declares a facet of the same class, in which case
     * the local facet replaces it. Pattern facets and assertion facets are an
     * exception: these are always inherited, because they combine using logical AND.
     * @param localFacets the facets on the derived type
     * @return the merged list of facets
     */

    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        SchemaType baseType = getBaseType();
        if (baseType instanceof UserSimpleType) {
            List<Facet> extendedFacetList = new ArrayList<Facet>(10);

            // First, add the local facet list

            // We put facets in a list rather a set so that patterns can appear more than once.
            Set<Class<? extends Facet>> facetsFound = new HashSet<Class<? extends Facet>>();
            // Local facets go first. getFacet returns the first match, so a local facet wins over
            // an inherited facet of the same class.
            for (int i=0; i<localFacets.size(); i++) {
                Facet facet = localFacets.get(i);
                extendedFacetList.add(facet);
                facetsFound.add(facet.getClass());
            }

            // Now, add the facets from the base type

            List<Facet> baseFacetList = ((UserSimpleType)baseType).getExtendedFacetList();
            for (int i=0; i<baseFacetList.size(); i++) {
                Facet facet = baseFacetList.get(i);
                // Classes are compared exactly, so a local subclass of a facet class does not
                // replace an inherited facet of the parent class.
                if (facet instanceof PatternFacet || facet instanceof AssertionFacet  || !facetsFound.contains(facet.getClass())) {
                    extendedFacetList.add(baseFacetList.get(i));
                    // The class is recorded after adding, so only the first base facet of each
                    // class is taken. Patterns and assertions are the exception.
                    facetsFound.add(facet.getClass());
                }
            }
            return extendedFacetList;
        } else {
            return localFacets;
        }
    }

    /**
     * Add a facet to the list of facet declarations for this type
     * @param facet the facet
     */

    public void addFacet(Facet facet) {
        facetList.add(facet);
    }

    /**
     * Gather the local enumeration facets into a single object, and check that they
     * all match the base type. Also gather the pattern facets into a single PatternFacet object
     * @param compiler the compiler
     * @throws net.sf.saxon.type.SchemaException
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     */

    public void mergeEnumerationFacets(SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        boolean enumFound = false;
        EnumerationFacetSet efs = new EnumerationFacetSet();
        PatternFacet pf = null;
        // The loop walks backwards because entries are removed at index i, and this keeps the
        // indexes still to be visited valid. As a result, the last mergeable PatternFacet in the
        // list absorbs the earlier ones as branches, and enumeration values reach the set in
        // reverse declaration order.
        for (int i=facetList.size()-1; i >= 0; i--) {
            if (facetList.get(i) instanceof EnumerationFacet) {
                EnumerationFacet e = (EnumerationFacet)facetList.get(i);
                Value val;
                SchemaType base = getBaseType();
                if (base instanceof SimpleType) {
                    try {
                        // Each enumeration literal is typed against the base type, not against
                        // this type.
                        val = e.getTypedValue((SimpleType)base, getConfiguration());
                    } catch (SchemaException se) {
                        // The first failing literal ends the merge. Status 4 is recorded, and the
                        // method returns before the collected set is added or the base chain is
                        // processed.
                        compiler.error("Enumeration value does not match base type. " + se.getMessage(), this);
                        setValidationStatus(4);
                        return;
                    }
                } else {
                    // Without a simple base type, the literal is kept as a plain string.
                    val = new StringValue(e.getValue());
                }
                if (val instanceof AtomicValue) {
                    // The typed literal is checked against the other facets still in facetList. A
                    // failure only produces a warning, and the literal is still added.
                    for (int f=0; f<facetList.size(); f++) {
                        Facet facet = facetList.get(f);
                        if (facet instanceof EnumerationFacet || facet instanceof EnumerationFacetSet ||
                                facet instanceof WhitespaceFacet) {
                            continue;
                        }

                        if (!facet.testAtomicValue((AtomicValue)val)) {
                            String value = ((AtomicValue)val).getStringValue();
                            String message = "Enumeration value " +
                                Err.wrap(value, Err.VALUE) +
                                " is not a valid instance of the type: " +
                                "it contravenes the " + facet.getName() + " facet";
                            String userMessage = facet.getMessage();
                            if (userMessage != null) {
                                message += ". " + userMessage;
                            }
                            compiler.warning(message, this);
                        }
                    }
                }
                efs.addEnumerationValue(val, e.getValue());
                facetList.remove(i);
                enumFound = true;
            } else if (facetList.get(i) instanceof PatternFacet && !((PatternFacet)facetList.get(i)).isDoNotMerge()) {
                if (pf == null) {
                    pf = (PatternFacet)facetList.get(i);
                } else {
                    String pat = facetList.get(i).getValue();
                    pf.addBranch(pat);
                    facetList.remove(i);
                }
            }
        }

        // The merged set is appended only if at least one enumeration facet was found.
        if (enumFound) {
            facetList.add(efs);
        }
        SchemaType baseType = getBaseType();
        // The base chain is merged recursively, up to the first base that is not a UserSimpleType.
        if (baseType instanceof UserSimpleType) {
            ((UserSimpleType)baseType).mergeEnumerationFacets(compiler);
        }

    }


    /**
     * Search for a user-defined facet with a given name
     * @param name the given class of facet
     * @return the facet if found, otherwise null
     */

    public Facet getFacet(Class name) {
        // The match is on the exact runtime class, not subclasses. Local facets are searched
        // before inherited ones.
        for (Iterator facets = getFacets(); facets.hasNext();) {
            Facet facet = (Facet)facets.next();
            if (facet.getClass() == name) {
                return facet;
            }
        }
        return null;
    }

    /**
     * Replaces the local list but does not reset a previously cached extended list.
     */
    public void setFacetList(List facetList) {
        this.facetList = facetList;
    }

    /**
     * Convert the values of the value-range facets declared on this type to the target type
     * @throws net.sf.saxon.type.SchemaException for example if a facet value is invalid
     */

    public void convertFacetValues() throws SchemaException {
        Iterator iter = facetList.iterator();
        while (iter.hasNext()) {
            Facet facet = (Facet)iter.next();
            // Only value-range facets are converted. Other facet kinds are left as declared.
            if (facet instanceof ValueRangeFacet) {
                ((ValueRangeFacet)facet).convertToTargetType(this, getConfiguration());
            }
        }
    }


    /**
     * Get an iterator over all the applicable facets, including those fixed or
     * inherited from ancestor types
     * @return an iterator over the facets applying to this type
     */

    public Iterator<Facet> getFacets() {
        return getExtendedFacetList().iterator();
    }


    /**
     * Get the whitespace normalization applicable to this type
     * @return 0 (preserve), 1 (replace) or 2 (collapse)
     */

    public int getWhitespaceAction() {
        int action = -1; // unspecified

        Facet ws = getFacet(WhitespaceFacet.class);
        if (ws != null) {
            action = ws.getWhitespaceAction();
        }
        // With no whiteSpace facet, the default depends on the variety: string-derived atomic
        // types follow their built-in ancestor, unions preserve, and everything else collapses.
        if (action == -1) {
            if (this instanceof UserAtomicType && ((UserAtomicType)this).getPrimitiveType() == StandardNames.XS_STRING) {
                TypeHierarchy th = getConfiguration().getTypeHierarchy();
                // TOKEN is tested before NORMALIZED_STRING because token is itself derived from
                // normalizedString. Reversing the order would give REPLACE for token types.
                if (th.isSubType((UserAtomicType)this, BuiltInAtomicType.TOKEN)) {
                    return Whitespace.COLLAPSE;
                } else if (th.isSubType((UserAtomicType)this, BuiltInAtomicType.NORMALIZED_STRING)) {
                    return Whitespace.REPLACE;
                } else {
                    return Whitespace.PRESERVE;
                }
            } else if (isUnionType()) {
                return Whitespace.PRESERVE;
            } else {
                return Whitespace.COLLAPSE;
            }
        }
        return action;
    }

    /**
     * Uses the whitespace attribute to normalize a whitespace
     * @param value a string
     * @return the string after whitespace processing
     */

    public CharSequence applyWhitespaceNormalization(CharSequence value) {
        int action = getWhitespaceAction();
        return Whitespace.applyWhitespaceNormalization(action, value);
    }



    public CharSequence preprocess(CharSequence input) throws ValidationException {
        // Preprocess facets run in extended-list order, local before inherited. postprocess uses
        // the same order, not the reverse.
        Iterator<Facet> iter = getFacets();
        while (iter.hasNext()) {
            Facet facet = iter.next();
            if (facet instanceof PreprocessFacet) {
                input = ((PreprocessFacet)facet).preprocess(input);
            }
        }
        return input;
    }

    public CharSequence postprocess(CharSequence input) throws ValidationException {
        Iterator<Facet> iter = getFacets();
        while (iter.hasNext()) {
            Facet facet = iter.next();
            if (facet instanceof PreprocessFacet) {
                input = ((PreprocessFacet)facet).postprocess(input);
            }
        }
        return input;
    }

    /**
     * Get the ultimate base type in the type derivation hierarchy. If this is a built-in type,
     * return that built-in type; otherwise, return the last user-defined base type in the
     * hierarchy.
     * @return the built in base type
     */
    public SchemaType getBuiltInBaseType() {
        SchemaType base = this;
        // The loop climbs while the fingerprint is above 1023. It returns null if the chain runs
        // out first.
        while (base != null && base.getFingerprint() > 1023) {
            base = base.getBaseType();
        }
        return base;
    }

    /**
     * Given a derived type, check whether derivation is allowed. This check takes into account both the
     * derivation methods permitted by this type, and also the derivation methods disallowed by the
     * given derived type.
     * @param type the offered subtype
     * @param block the derivation methods blocked by the subtype declaration
     * @throws net.sf.saxon.type.SchemaException if derivation is not allowed
     */

    @Override
    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        String s = isTypeDerivationOK(this, type, block);
        if (s != null) {
            throw new SchemaException(s);
        }
    }


    /**
     * Validate the type definition. This method performs a check that must be performed
     * before a type can be linked up to a complex type, but which can be performed
     * independently of any subclass declarations of the same type.
     * @param compiler used to output messages
     * @return true if validation succeeded
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Status 2 means validation is in progress. Returning true for it stops a cycle in the
        // base-type chain from recursing endlessly. Statuses 3 and 4 mean validation has already
        // finished.
        switch (getValidationStatus()) {
            case 2:
                return true;
            case 3:
                return true;
            case 4:
                return false;
        }
        // The status is set before following the base type, so a re-entrant call reaches case 2.
        setValidationStatus(2);

        // Types with a fingerprint below 1023 skip all further checks.
        if (getFingerprint() < 1023) {
            setValidationStatus(3);
            return true;
        }

        // A missing base type defaults to xs:anySimpleType, through a reference already bound to
        // its instance.
        if (getBaseType() == null) {
            TypeReference ref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, getConfiguration(), this);
            ref.setTarget(AnySimpleType.getInstance());
            setBaseTypeReference(ref);
        } else if (getBaseType() instanceof UserSimpleType) {
            ((UserSimpleType)getBaseType()).validate(compiler);
        } else if (!(getBaseType().isSimpleType())) {
            compiler.error("The base type of the simple type " + getDescription() +
                    " is not a simple type", this);
            setValidationStatus(4);
            return false;
        }

        setValidationStatus(3);
        return true;
    }

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env)
    throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, env, kind);
    }

    public final SequenceIterator getTypedValue(NodeInfo node)
            throws XPathException {
        try {
            // A namespace resolver is built only for namespace-sensitive types. Otherwise null is
            // passed.
            return getTypedValue(node.getStringValueCS(),
                    (isNamespaceSensitive() ? new InscopeNamespaceResolver(node) : null),
                    getConfiguration().getConversionRules());
        } catch (ValidationException err){
            // The node already carries this type as its annotation, so a validation failure here
            // is reported as an internal XPathException.
            throw new XPathException("Internal error: value doesn't match its type annotation. " + err.getMessage());
        }
    }

    public Value atomize(NodeInfo node) throws XPathException {
        SequenceIterator iter = getTypedValue(node);
        // Materializes the whole typed value rather than returning the lazy iterator.
        return (Value)SequenceExtent.makeSequenceExtent(iter);
    }

    /**
     * Given a derived type, check whether derivation is allowed. This check takes into account both the
     * derivation methods permitted by this type, and also the derivation methods disallowed by the
     * given derived type.
     * @param d the derived simple type
     * @param b the base simple type. This may be expressed as a union type rather than a single type.
     * If so, derivation is allowed if it is allowed from any of the member types of that union type.
     * @param derivation the derivation methods blocked by the derived type
     * @return null if validation is successful (that is, if the proposed subtype is indeed a valid subtype);
     * otherwise, a message describing the error
     */

    public static String isTypeDerivationOK(SimpleType d, SchemaType b, int derivation) {

        // External types are rejected before the identity test, so even d == b fails.
        if (d.isExternalType()) {
            return "External types cannot be used in schema validation";
        }

        if (d == b) {
            return null;
        }

        if ((derivation & SchemaType.DERIVATION_RESTRICTION) != 0) {
            return "Simple type derivation is not OK: 'restriction' is in the set of disallowed derivations";
        }

        SchemaType actualBase = d.getBaseType();

        if (actualBase != null && !actualBase.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
            return "Simple type derivation is not OK: the base type of type " + d.getDescription() +
                    " does not allow derivation by restriction";
        }

        // fingerprints are compared as well, since the same type may be represented by different instances

        if (actualBase == b || actualBase.getFingerprint() == b.getFingerprint()) {
            return null;
        }

        String reason = null;
        // Derivation also holds if the actual base is itself validly derived from b. The walk up
        // the chain stops at xs:anyType.
        if (actualBase != AnyType.getInstance()) {
            if (actualBase instanceof SimpleType) {
                reason = isTypeDerivationOK((SimpleType)actualBase, b, derivation);
                if (reason == null) {
                    return null;
                }
            } else {
                // the actual base is a complex type
                try {
                    // A complex base is delegated to the complex-type check, and its failure
                    // message is kept as the reason.
                    UserComplexType.checkTypeDerivation((ComplexType)actualBase,
                        b, derivation);
                    return null;
                } catch (SchemaException err) {
                    reason = err.getMessage();
                }
            }
        }

        // Lists and unions are accepted against xs:anySimpleType even when the chain walk failed.
        if ((d.isListType() || d.isUnionType()) && b == AnySimpleType.getInstance()) {
            return null;
        }

        // if the base type is a union with no facets, check that the derived type is validly derived
        // from any of the member types

        if (b.isSimpleType() && ((SimpleType)b).isUnionType() && b != ErrorType.getInstance()
                    && !((UserUnionType)b).getFacets().hasNext()) {
            // Member types are tried in order, and the first that accepts d ends the search. If
            // all fail, reason holds the message from the last member.
            Iterator iter = ((UserUnionType)b).iterateMemberTypeReferences();
            while (iter.hasNext()) {
                TypeReference ref = (TypeReference)iter.next();
                SimpleType member = (SimpleType)ref.getTarget();
                reason = isTypeDerivationOK(d, member, derivation);
                if (reason == null) {
                    return null;
                }
            }
        }
        // The nested reason is appended only when it lacks the standard "not validly derived"
        // wording. This stops each level of recursion from repeating that text.
        return "Type " + d.getDescription() +
                       " is not validly derived from type " + b.getDescription() +
                       (reason == null || reason.indexOf(" is not validly derived from type ") >= 0 ? "" : ". " + reason);
    }


    /**
     * Get the list of facets specifically defined on this type.
     * This does not include inherited facets, if the type is created
     * by restriction of a base type.
     * @return the list of facets for this type. The objects in the
     * list are of type {@link Facet}.
     */

    public List getLocalFacetList() {
        return facetList;
    }

    /**
     * Check a value against the given facets
     * @param primitiveValue the typed value to be checked
     * @param lexicalValue the lexical value, or null if not available
     * @param iter an iterator over the facets to be applied
     * @return null if the value satisfies all the facets, otherwise a ValidationFailure
     */

    public ValidationFailure checkAgainstFacets(Value primitiveValue, CharSequence lexicalValue, Iterator iter) {
        // The normalized lexical form is computed once, on the first pattern facet, and shared by
        // all later pattern facets.
        StringValue normalizedValue = null;
        // Facets are applied in the iterator's order, and the first failure is returned.
        while (iter.hasNext()) {
            Facet f = (Facet)iter.next();
            if (f instanceof PatternFacet) {
                // patterns are tested against the whitespace-normalized lexical value
                if (normalizedValue == null) {
                    if (lexicalValue == null) {
                        // Without a lexical value, patterns see the typed value's string form
                        // without whitespace normalization. toString is the fallback if that
                        // fails.
                        try {
                            normalizedValue = StringValue.makeStringValue(primitiveValue.getStringValueCS());
                        } catch (XPathException err) {
                            normalizedValue = new StringValue(primitiveValue.toString());
                        }
                    } else {
                        // Patterns see the lexical value after this type's whitespace
                        // normalization. A StringValue primitive is overwritten in place with the
                        // normalized text, so the caller's value changes too.
                        normalizedValue = StringValue.makeStringValue(applyWhitespaceNormalization(lexicalValue));
                        if (primitiveValue instanceof StringValue) {
                            ((StringValue)primitiveValue).setStringValueCS(normalizedValue.getStringValueCS());
                        }
                    }
                }
                if (!f.testAtomicValue(normalizedValue)) {
                    String message = "Value " + Err.wrap(normalizedValue.getStringValue(), Err.VALUE) +
                            " contravenes the pattern facet " +
                            (f.getValue() == null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') +
                            "of the type " + getDescription();
                    if (f.getMessage() != null) {
                        message += ". " + f.getMessage();
                    }
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-pattern-valid", "1");
                    ve.setErrorCode("FORG0001");
                    return ve;
                }
            } else if (primitiveValue instanceof AtomicValue) {
                AtomicValue av = (AtomicValue)primitiveValue;
                if (!f.testAtomicValue(av)) {
                    String message = "Value " + Err.wrap(displayValue(av), Err.VALUE) +
                            " contravenes the " + f.getName() + " facet " +
                            (f.getValue() == null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') +
                            "of the type " + getDescription();
                    if (f.getMessage() != null) {
                        message += ". " + f.getMessage();
                    }
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-simple-type", "1");
                    ve.setErrorCode("FORG0001");
                    return ve;
                }
            } else if (!f.testListValue(primitiveValue)) {
                String message = "Value " + Err.wrap(displayValue(primitiveValue), Err.VALUE) +
                        " contravenes the " + f.getName() + " facet " +
                        (f.getValue() == null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') +
                        "of the type " + getDescription();
                if (f.getMessage() != null) {
                    message += ". " + f.getMessage();
                }
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-simple-type", "1");
                ve.setErrorCode("FORG0001");
                return ve;
            }
        }
        return null;
    }

    /**
     * Get a display form of a value for use in error messages, truncated to 30 characters
     * @param primitiveValue the value to be displayed
     * @return the display form
     */

    private static String displayValue(Value primitiveValue) {
        try {
            String v = primitiveValue.getStringValue();
            // For example, a 45-character value is shown as its first 30 characters plus "...", 33
            // characters in all.
            if (v.length() > 30) {
                v = v.substring(0, 30) + "...";
            }
            return v;
        } catch (XPathException e) {
            return primitiveValue.toString();
        }
    }

    /**
     * Perform elaboration of this object, if there is any to be done.
     * This includes checking constraints, as well as recursive processing
     * of subcomponents.
     * @param compiler used to report error messages
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // This runs only from status 0 and then sets 3, so each type is elaborated at most once.
        // The base type is elaborated first.
        if (getValidationStatus() == 0) {
            if (getBaseType() instanceof UserSchemaComponent) {
            ((UserSchemaComponent)getBaseType()).elaborate(compiler);
            }
            // Range facet values are converted before enumerations are merged, so enumeration
            // literals are tested against the converted values.
            convertFacetValues();
            mergeEnumerationFacets(compiler);
            setValidationStatus(3);
        }
    }

    /**
     * Serialize the variety-specific details of this simple type in the Schema Component Model
     * @param serializer used to build up the SCM document
     */

    protected abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;

    /**
     * Serialize the schema component as an element in the Schema Component Model
     * @param serializer used to build up the SCM document
     * @throws net.sf.saxon.trans.XPathException if a failure occurs
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {

        String id = serializer.getId(this, true);
        serializer.startElement("simpleType");
        serializer.emitAttribute("id", id);
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && getTargetNamespace().length() != 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));

        // 1 = restriction, 8 = list, 4 = union
        if (finalProhibitions != 0) {
            // For example, finalProhibitions 9 (1 + 8) gives "restriction list". Words are
            // space-separated in the order restriction, list, union.
            String ex = "";
            if ((finalProhibitions & 1) != 0) {
                ex = ex + (ex.length()==0 ? "" : " ") + "restriction";
            }
            if ((finalProhibitions & 8) != 0) {
                ex = ex + (ex.length()==0 ? "" : " ") + "list";
            }
            if ((finalProhibitions & 4) != 0) {
                ex = ex + (ex.length()==0 ? "" : " ") + "union";
            }
            serializer.emitAttribute("final", ex);
        }
        serializeVariety(serializer);

        // Only the first EnumerationFacetSet in the extended list is written. Local facets precede
        // inherited ones, so a local set hides the base type's set.
        boolean seenEnumeration = false;
        for (Iterator iter = getFacets(); iter.hasNext();) {
            Facet facet = (Facet)iter.next();
            if (facet instanceof EnumerationFacetSet) {
                if (seenEnumeration) {
                    continue;
                }
                seenEnumeration = true;
            }
            facet.serializeFacet(serializer);
        }

        serializer.endElement();
    }
}
