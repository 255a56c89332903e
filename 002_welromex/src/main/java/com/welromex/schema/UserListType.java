package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
* This class implements the behaviour of a user-defined list simple type
*/


public class UserListType extends UserSimpleType implements ListType
{

    private TypeReference itemType = null;
        // A reference to the SimpleType for the components in the list.

    public UserListType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
    * Determine whether this is an atomic type. Always false for list types.
    */

    @Override
    public boolean isAtomicType() {
        return false;
    }

    /**
    * Ask whether this type is an ID type according to the rules for
    * DTD validation (where attributes are validated against their declared
    * type even if they are not actually marked as being of type ID).
    * The answer is taken from the item type of the list.
    */

    @Override
    public boolean isIdType() {
        // A list counts as an ID type exactly when its item type does.
        return getItemType().isIdType();
    }

    @Override
    public boolean isIdRefType() {
        return getItemType().isIdRefType();
    }

    /**
    * Determine whether this is a built-in type or not
    */

    public boolean isBuiltInType() {
        return false;
    }

    @Override
    public boolean isListType() {
        return true;
    }


    /**
    * Gather the facets that are implied by the definition of this type.
    */

    @Override
    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        localFacets = super.addInheritedFacets(localFacets);
        boolean lengthExists = false;
        for (int i = 0; i < localFacets.size(); i++) {
            Facet f = localFacets.get(i);
            if (f instanceof LengthFacet || f instanceof MinLengthFacet) {
                lengthExists = true;
            }
        }
        // Without an explicit length facet, a type derived from a built-in list type gets minLength=1
        SchemaType base = this;
        boolean isListType = false;
        // The loop is skipped when a length or minLength facet is already present, so isListType
        // stays false and no minLength is added. It walks the whole base chain, so derivation from
        // a built-in list type at any depth counts.
        while (base != null && !lengthExists) {
            base = base.getBaseType();
            if (base instanceof BuiltInListType) {
                isListType = true;
                break;
            }
        }
        if (isListType) {
            // A new list is built instead of appending to localFacets, so the list returned by the
            // superclass is left unchanged.
            List<Facet> extendedFacets = new ArrayList<Facet>(localFacets);
            MinLengthFacet minLength = new MinLengthFacet();
            // A value of 1 means an empty or all-whitespace string is rejected as a list of length
            // zero.
            minLength.setNumericValue(1);
            extendedFacets.add(minLength);
            return extendedFacets;

        } else {
            return localFacets;
        }
    }

    /**
    * Validate that the type is fully constructed, and resolve references to other types
    */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // The item type is elaborated before this type, so its facets and references are resolved
        // before super.elaborate runs. This assumes setItemTypeReference has been called;
        // otherwise itemType is null.
        SimpleType st = (SimpleType)itemType.getTarget();
        if (st instanceof UserSimpleType) {
            ((UserSimpleType)st).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    /**
    * Get the reference to the item type of the list
    */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    /**
    * Get the item type of the list
    */

    public SimpleType getItemType() throws UnresolvedReferenceException {
        // The reference is resolved on each call and the target is cast to SimpleType; an
        // unresolved reference is reported through UnresolvedReferenceException.
        return (SimpleType)itemType.getTarget();
    }

    public AtomicType getCommonAtomicType() {
        return getItemType().getCommonAtomicType();
    }

    /**
    * Set the reference to the item type. This is a reference object pointing to a SimpleType
    * @param type the item type
    */

    public void setItemTypeReference(TypeReference type)   {
        itemType = type;
    }

    /**
    * Check whether a given input string is valid according to this SimpleType
     * @param value the input string to be checked
    * @param nsResolver the namespace resolver used for namespace-sensitive content
    * @param nameChecker the checker used for names in the content
    */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker) {

        ValidationFailure result = null;
        SimpleType itemType = getItemType();
        StringTokenIterator iter = new StringTokenIterator(value.toString());
        int count = 0;
        // Each whitespace-separated token is validated against the item type, and the first
        // failing token's error is returned before any facet is checked. For the input " a  b c "
        // three tokens are read and count ends at 3.
        while(true) {
            StringValue val = (StringValue)iter.next();
            if (val==null) {
                break;
            }
            ValidationFailure err = itemType.validateContent(val.getStringValueCS(), nsResolver, nameChecker);
            if (err != null) {
                return err;
            }
            count++;
        }

        // Every facet is tested in turn and the first failure is returned; the order of getFacets
        // therefore decides which message is reported when several facets fail.
        Iterator fi = getFacets();
        while(fi.hasNext()) {
            Facet f = (Facet)fi.next();
            if (f instanceof PatternFacet) {
                // The pattern is matched against the whole collapsed list string, not against each
                // item, so "a   b" is tested as "a b".
                boolean match = f.testAtomicValue(StringValue.makeStringValue(Whitespace.collapseWhitespace(value)));
                if (!match) {
                    result = new ValidationFailure(
                            "List " + Err.wrap(value) + " contravenes the pattern facet " +
                                    Err.wrap(f.getValue()));
                    return result;
                }
            } else if (f instanceof EnumerationFacetSet) {
                try {
                    // The typed value is taken from the base type rather than from this type, so
                    // this type's own facets are not applied again while building the value to
                    // compare.
                    SequenceIterator tvi =
                       ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, nameChecker);
                    Value typedValue = (Value)SequenceExtent.makeSequenceExtent(tvi);
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        String message = "List " + Err.wrap(value) +
                                " does not match any of the values in the enumeration facet " +
                                Err.wrap(f.getValue());
                        if (f.getMessage() != null) {
                            message += ". " + f.getMessage();
                        }
                        result = new ValidationFailure(message);
                        return result;
                    }
                }
                catch (XPathException e) {
                    result = new ValidationFailure(
                            "List " + Err.wrap(value) + " cannot be compared against the enumeration facet " +
                                    Err.wrap(f.getValue()) + ": " + e.getMessage());
                    return result;
                }
            } else if (f instanceof AssertionFacet) {
                try {
                    SequenceIterator tvi =
                         ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, nameChecker);
                    Value typedValue = (Value)SequenceExtent.makeSequenceExtent(tvi);
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        String message = f.getMessage();
                        if (message == null) {
                            message = "List " + Err.wrap(value) +
                                    " does not satisfy the assertion " +
                                    Err.wrap(f.getValue());
                        }
                        result = new ValidationFailure(message);
                        return result;
                    }
                }
                catch (XPathException e) {
                    result = new ValidationFailure(
                            "List " + Err.wrap(value) + " cannot be compared against the assertion facet " +
                                    Err.wrap(f.getValue()) + ": " + e.getMessage());
                    return result;
                }
            }
            // This runs for every facet, including pattern, enumeration and assertion facets,
            // after their own test has passed; it checks the token count, not the string length.
            boolean ok = f.testLength(count);
            if (!ok) {
                result = new ValidationFailure(
                        "Length of list " + Err.wrap(count + "") +
                                " contravenes " + f.getName() + " facet " +
                                Err.wrap(f.getValue()));
                return result;
            }
        }
        // Null here means every item and every facet was accepted.
        return result;
    }

    /**
    * Get the typed value of a list value, as a sequence of the typed values of its items
     * @param value the input string to be converted
    * @param resolver the namespace resolver used for namespace-sensitive content
    * @param nameChecker the checker used for names in the content
    */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
    throws ValidationException {
        // Tokenizing is lazy: each token is converted by the item type only when the returned
        // iterator is advanced, so a bad token is reported during iteration rather than by this
        // call.
        UnfailingIterator iter = new StringTokenIterator(value.toString());
        UserListMappingFunction map = new UserListMappingFunction();
        map.resolver = resolver;
        map.itemType = getItemType();
        map.nameChecker = nameChecker;
        return new MappingIterator( iter, map );
    }


    /**
    * Determine whether the type is namespace-sensitive, that is, if its value
    * space includes namespace-sensitive types such as xs:QName or xs:NOTATION
    */

    public boolean isNamespaceSensitive() {
        return getItemType().isNamespaceSensitive();
    }

    /**
     * Maps one list token to the typed value of that token under the item type. Each token can
     * yield a sequence, and MappingIterator concatenates these sequences in token order.
     */
    private static class UserListMappingFunction implements MappingFunction {
        public NamespaceResolver resolver;
        public SimpleType itemType;
        public NameChecker nameChecker;

        public net.sf.saxon.om.SequenceIterator map(net.sf.saxon.om.Item item)
                    throws net.sf.saxon.trans.XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, nameChecker);
            } catch (ValidationException err) {
                // MappingFunction.map may only throw XPathException, so the validation error is
                // wrapped.
                throw new XPathException(err);
            }
        }
    }

    /**
    * Generate the variety-specific attributes for serialization of the schema model
    */

    @Override
    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }

}
