package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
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

public class UserListType extends UserSimpleType implements ListType {

    /**
     * The item type stays null until setItemTypeReference is called. Every method that reads the
     * item type assumes it has been set.
     */
    private TypeReference itemType = null;

    public UserListType(EnterpriseConfiguration config){
        setConfiguration(config);
    }

    @Override
    public boolean isAtomicType() {
        return false;
    }

    @Override
    public boolean isIdType() {
        // A list counts as an ID or IDREF type exactly when its item type does, for example IDREFS
        // built over IDREF.
        return getItemType().isIdType();
    }

    @Override
    public boolean isIdRefType() {
        return getItemType().isIdRefType();
    }

    public boolean isBuiltInType() {
        return false;
    }

    @Override
    public boolean isListType() {
        return true;
    }

    @Override
    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        // If this is a list type that does not have its own minLength or length facet, and it is derived
        // from a built-in list type, it inherits a minLength facet of 1, that is, the list must have
        // at least one item

        localFacets = super.addInheritedFacets(localFacets);
        // An explicit length or minLength, local or inherited, takes precedence over the implied
        // minLength of 1.
        for (int i=0; i<localFacets.size(); i++) {
            Facet f = (Facet)localFacets.get(i);
            if (f instanceof LengthFacet || f instanceof MinLengthFacet) {
                return localFacets;
            }
        }
        // look for a built-in list type as an ancestor
        SchemaType base = this;
        // The loop walks base types until it reaches a built-in list type or runs out at null. A
        // minLength of 1 is only added when a built-in list type is an ancestor.
        while (true) {
            base = base.getBaseType();
            if (base instanceof BuiltInListType) {
                // A new list is built rather than adding to localFacets, so the list returned by
                // the superclass is never changed.
                List<Facet> extendedFacets = new ArrayList<Facet>(localFacets);
                MinLengthFacet minLength = new MinLengthFacet();
                minLength.setNumericValue(1);
                extendedFacets.add(minLength);
                return extendedFacets;
            } else if (base == null) {
                return localFacets;
            }
        }
    }

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // The item type is elaborated first, so its facets and base are ready before this list
        // type's own elaboration depends on them.
        SimpleType st = (SimpleType)itemType.getTarget();
        if (st instanceof UserSimpleType) {
            ((UserSimpleType)st).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    public SimpleType getItemType() throws UnresolvedReferenceException {
        return (SimpleType)itemType.getTarget();
    }

    /**
    * Determine the common atomic type: that is, if the list contains values of a single atomic type (perhaps after resolving
    * union types), return that atomic type; otherwise return null.
    * @return the atomic type
    */

    public AtomicType getCommonAtomicType() {
        return getItemType().getCommonAtomicType();
    }

    public void setItemTypeReference(TypeReference type) {
        itemType = type;
    }

    /**
     * Validate if a possibly checked simple value conforms to the basic type definition
     * @param value The value to be validated, in whitespace normalized form
     * @param nsResolver must be supplied if the value is namespace-sensitive (e.g. QNames)
     * @param rules the conversion rules to be used
     * @return reason for failure, or null if the value is valid
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        ValidationFailure result = null;
        SimpleType itemType = getItemType();
        // The list is split on whitespace, and each token is validated against the item type. The
        // first token that fails ends validation with that token's failure, before any list facet
        // is tried.
        StringTokenIterator iter = new StringTokenIterator(value.toString());
        // The count holds the number of whitespace-separated tokens, and it is used for the length
        // checks below.
        int count = 0;
        while(true) {
            StringValue val = (StringValue)iter.next();
            if (val == null) {
                break;
            }
            ValidationFailure err =
                itemType.validateContent(val.getStringValueCS(), nsResolver, rules);
            if (err != null) {
                return err;
            } else {
                count++;
            }
        }
        Iterator fi = getFacets();
        while (fi.hasNext()) {
            Facet f = (Facet)fi.next();
            if (f instanceof PatternFacet) {
                // Pattern facets on a list apply to the whole collapsed string, not to individual
                // items. For example, "a  b" is tested as "a b".
                boolean match = f.testAtomicValue(
                        StringValue.makeStringValue(Whitespace.collapseWhitespace(value)));
                if (!match) {
                    result = new ValidationFailure("List " + Err.wrap(value) +
                                          " contravenes the pattern facet " + Err.wrap(f.getValue()));
                    break;
                }
            } else if (f instanceof EnumerationFacetSet) {
                try {
                    // The typed value is built through the base type, not this type, so this
                    // type's facets are not applied again while the enumeration is being checked.
                    SequenceIterator tvi = ((SimpleType) getBaseType()).getTypedValue(value, nsResolver, rules);
                    Value typedValue = (Value) SequenceExtent.makeSequenceExtent(tvi);
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        String message = "List " + Err.wrap(value) +
                                " does not match any of the values in the enumeration facet " +
                                Err.wrap(f.getValue());
                        // A facet's own message is appended after the generated text. For
                        // assertions, the message replaces the generated text instead.
                        if (f.getMessage() != null) {
                            message = message + ". " + f.getMessage();
                        }
                        result = new ValidationFailure(message);
                        break;
                    }
                } catch (XPathException e) {
                    result = new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the enumeration facet " + Err.wrap(f.getValue()) +
                            ": " + e.getMessage());
                    break;
                }
            } else if (f instanceof AssertionFacet) {
                try {
                    // This uses the base type for the same reason as the enumeration branch. An
                    // assertion sees the typed list of the base type.
                    SequenceIterator tvi = ((SimpleType) getBaseType()).getTypedValue(value, nsResolver, rules);
                    Value typedValue = (Value) SequenceExtent.makeSequenceExtent(tvi);
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        String message = f.getMessage();
                        if (message == null) {
                            message = "List " + Err.wrap(value) +
                                " does not satisfy the assertion " + Err.wrap(f.getValue());
                        }
                        result = new ValidationFailure(message);
                        break;
                    }
                } catch (XPathException e) {
                    result = new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the assertion facet " + Err.wrap(f.getValue()) +
                            ": " + e.getMessage());
                    break;
                }
            }
            // Every facet reaching this point has its length rule checked against the token count,
            // not just length facets. Pattern, enumeration and assertion facets are assumed to
            // accept any count.
            if (!f.testLength(count)) {
                result = new ValidationFailure("Length of list " + Err.wrap(count+"") +
                        " contravenes " + f.getName() + " facet " + Err.wrap(f.getValue()));
                break;
            }
        }
        // The result is null when every item and every facet passes.
        return result;
    }

    /**
    * Get the typed value of a node that is annotated with this schema type.
    * @throws ValidationException if the supplied value is not in the lexical space of the
    * supplied simple type.
    */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
    throws ValidationException {
        // Tokens are converted lazily. An invalid token only raises an error when the iterator
        // reaches it, and it surfaces as an XPathException wrapping the ValidationException.
        UnfailingIterator iter = new StringTokenIterator(value.toString());
        UserListMappingFunction map = new UserListMappingFunction();
        map.resolver = resolver;
        map.itemType = getItemType();
        map.rules = rules;
        return new MappingIterator(iter, map);
    }

    public boolean isNamespaceSensitive() {
        return getItemType().isNamespaceSensitive();
    }

    /**
     * MappingFunction used to implement the getTypedValue() method
     */

    private static class UserListMappingFunction implements MappingFunction {

        public NamespaceResolver resolver;
        public SimpleType itemType;
        public ConversionRules rules;
        
        /**
         * Each token can map to several items, because the item type may itself yield a sequence,
         * for example a union.
         */
        public SequenceIterator map(Item item) throws XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, rules);
            } catch (ValidationException err) {
                // MappingFunction can only throw XPathException, so the validation error is
                // wrapped to get through it.
                throw new XPathException(err);
            }
        }
    }

    @Override
    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }

}
