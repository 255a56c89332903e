package com.welromex.validate;

import com.welromex.schema.TypeReference;
import com.welromex.schema.UserUnionType;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.sort.IntHashMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
* EntityValidator is used to check the contents of attributes/elements of type
* xs:ENTITY and xs:ENTITIES.
*/

public class EntityValidator extends ProxyReceiver {

    /**
     * Filled by setUnparsedEntity and never cleared, so an entity must be declared before any
     * value that refers to it is checked.
     */
    private Set<String> declaredEntities = new HashSet<String>(10);
    /**
     * Null when the current element is not of an entity type, so its text is not buffered.
     */
    private EntityChecker currentElementChecker = null;
    private FastStringBuffer buffer = new FastStringBuffer(64);
    private long textLocationId = 0L;
    /**
     * Checkers are cached by the full typeCode, but they are allocated using only its low 20 bits
     * (typeCode & 0xfffff).
     */
    private IntHashMap<EntityChecker> checkerMap = new IntHashMap<EntityChecker>(10);

    /**
     * Set an unparsed entity URI associated with a public or system identifier. This method
     * should be called by the parser before the startElement method is
     * called for the element using this unparsed entity.
     *
     * @param name     the name of the unparsed entity
     * @param systemId the system identifier of the unparsed entity
     * @param publicId the public identifier of the unparsed entity
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */
    public void setUnparsedEntity(String name, String systemId, String publicId) throws XPathException {
        declaredEntities.add(name);
        nextReceiver.setUnparsedEntity(name, systemId, publicId);
    }


    /**
    * Notify the start of an element. (MUST be called for every element).
    * Caveat: this method does not receive a nodeKind parameter, so it does not
    * know whether it's an element or document node.
     * @param nameCode the name of the element being notified
     * @param typeCode the type annotation of the element
     * @param locationId the location of the element in the principal source document
     * @param properties properties of the element node
    */

    public void startElement(int nameCode,
                             int typeCode,
                             int locationId,
                             int properties)
            throws XPathException {
        currentElementChecker = checkerMap.get(typeCode);
        if (currentElementChecker == null) {
            // The mask keeps the low 20 bits as the type fingerprint passed to allocateChecker.
            currentElementChecker = allocateChecker(typeCode & NamePool.FP_MASK);
            checkerMap.put(typeCode, currentElementChecker);
        }
        // The non-entity singleton is cached like any other checker, but is turned into null here
        // so characters and endElement can test for null.
        if (currentElementChecker == SINGLETON_NON_ENTITY_CHECKER) {
            currentElementChecker = null;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }


    /**
    * Character data
     * @param chars characters
     * @param locationId the location of the text
     * @param properties properties of the text node
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (currentElementChecker != null) {
            // Text from nested descendants is added to this one buffer too.
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        // Only the location of the last text event is kept; endElement reports any entity error
        // there.
        textLocationId = locationId;
    }

    /**
    * End of element
    */

    public void endElement() throws XPathException {
        if (currentElementChecker != null) {
            currentElementChecker.checkValue(buffer, textLocationId);
        }
        // The buffer and checker are reset at every end tag, including nested ones, so text after
        // a child's end tag starts a new buffer.
        buffer.setLength(0);
        currentElementChecker = null;
        nextReceiver.endElement();
    }

    /**
    * Notify an attribute. Attributes are notified after the startElement event, and before any
    * children. Namespaces and attributes may be intermingled.
     * @param nameCode The name of the attribute.
     * @param typeCode the type annotation of the attribute
     * @param value The value of the attribute.
     * @param locationId the location of the attribute
     * @param properties properties of the attribute
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
        EntityChecker checker = checkerMap.get(typeCode);
        if (checker == null) {
            checker = allocateChecker(typeCode & NamePool.FP_MASK);
            checkerMap.put(typeCode, checker);
        }
        // Every attribute is checked; the non-entity checker does nothing with the value.
        checker.checkValue(value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
    * Ask if type annotations are used.
    */

    public boolean usesTypeAnnotations() {
        return true;
    }

    /**
    * Interface EntityChecker - checks entity values for an attribute or element content.
    */

    private static interface EntityChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException;
    }

    /**
    * EntityChecker for xs:ENTITIES
    */

    private class EntityListChecker implements EntityChecker {

        /**
        * Check each whitespace-separated token of the value as an entity name
         * @param value the list of entity names
         * @param locationId the location of the value
        */

        public void checkValue(CharSequence value, long locationId) throws XPathException {
            String ids = value.toString();
            // Tokens are split on space, tab, newline and carriage return, so a value made only of
            // whitespace checks no names.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                processEntityRef(id, locationId);
            }
        }
    }

    /**
    * UnionEntityChecker does the job when a union includes xs:ENTITY and/or xs:ENTITIES as
    * one or more of its member types
    */

    private class UnionChecker implements EntityChecker {

        private SimpleType type;

        public UnionChecker(SimpleType type) {
            this.type = type;
        }

        /**
        * Verify that the simple values contained within the typed value are valid entities
         * @param value the value to check
         * @param locationId location of the value
        */

        public void checkValue(CharSequence value, long locationId) throws XPathException {
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            // No namespace bindings are given, because entity names cannot depend on namespace
            // prefixes.
            SequenceIterator iter = type.getTypedValue(value, DummyNamespaceResolver.getInstance(), config.getConversionRules());

            while (true) {
                AtomicValue val = (AtomicValue)iter.next();
                if (val == null) break;

                AtomicType itemType = val.getTypeLabel();

                // Checks the label of the member type each atom actually got, so atoms of
                // non-entity members are skipped.
                if (isEntityType(itemType, th)) {
                    // now check that the name is in the list of entities
                    String name = val.getStringValue();
                    processEntityRef(name, locationId);
                }
            }
        }
    }

    /**
    * This class is used to check values that are not of any type derived from xs:entity.
    * It is a singleton class so instances can be tested using ==.
    */

    private static class NonIdChecker implements EntityChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {}
    }

    /**
     * One shared instance, so the checker can be recognised by reference comparison.
     */
    private static NonIdChecker SINGLETON_NON_ENTITY_CHECKER = new NonIdChecker();

    /**
    * Allocate an EntityChecker to check the contents of elements or attributes with a given
    * simple type.
     * @param tfp Fingerprint of a simple type
     * @return the allocated EntityChecker
    */

    private EntityChecker allocateChecker(int tfp) {

        switch (tfp) {
            case StandardNames.XS_ENTITY:
                return new SimpleEntityChecker();
            case StandardNames.XS_ENTITIES:
                return new EntityListChecker();
        }

        // Fingerprints below 1023, other than xs:ENTITY and xs:ENTITIES which are matched above,
        // always get the non-entity checker.
        if (tfp < 1023) {
            // fingerprints below 1023 are treated as types not derived from xs:ENTITY
            return SINGLETON_NON_ENTITY_CHECKER;
        } else {
            // is the type derived from xs:entity?
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            SchemaType stype = config.getSchemaType(tfp);
            // Element type annotations can be complex types; those are never checked here.
            if (stype.isComplexType()) {
                return SINGLETON_NON_ENTITY_CHECKER;
            }

            // For user-defined types, additional checking is needed to allocate the right checker or ignore it
            SimpleType type = (SimpleType)stype;

            if (type.isAtomicType()) {
                if (th.isSubType((AtomicType)type, BuiltInAtomicType.ENTITY)) {
                    return new SimpleEntityChecker();
                } else {
                    return SINGLETON_NON_ENTITY_CHECKER;
                }
            } else if (type.isListType()) {
                // A list is an entity type when its item type is derived from xs:ENTITY.
                if (isEntityType(type, th)) {
                    return new EntityListChecker();
                } else {
                    return SINGLETON_NON_ENTITY_CHECKER;
                }
            } else {
                // must be a union type
                if (isEntityType(type, th)) {
                    return new UnionChecker(type);
                } else {
                    return SINGLETON_NON_ENTITY_CHECKER;
                }
            }
        }
    }

    /**
    * Say whether this type is derived from xs:entity or xs:entities, or
    * is a union type with at least one member that is an entity type
    */

    private static boolean isEntityType(SimpleType type, TypeHierarchy th) {
        if (type.isAtomicType()) {
            return th.isSubType((AtomicType)type, BuiltInAtomicType.ENTITY);
        } else if (type.isListType()) {
            return isEntityType(((ListType)type).getItemType(), th);
        } else if (type.isUnionType()) {
            UserUnionType union = (UserUnionType)type;

            // Any single entity member is enough; each member is checked in turn, recursing into
            // nested lists and unions.
            for (TypeReference ref : union.getMemberTypeReferences()) {
                SimpleType mem = (SimpleType)ref.getTarget();
                if (isEntityType(mem, th)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
    * EntityChecker for xs:entity
    */

    private class SimpleEntityChecker implements EntityChecker {

        /**
        * verify that a validated string is an entity name that is specifically defined in the DTD
         * @param value the entity name
         * @param locationId the location of the value
        */

        public void checkValue(CharSequence value, long locationId) throws XPathException {
            // Surrounding whitespace is trimmed before the lookup, so " pic " is looked up as
            // "pic".
            String id = Whitespace.trimWhitespace(value).toString();
            processEntityRef(id, locationId);
        }

    }

    private void processEntityRef(String eref, long locationId) throws XPathException {
        if (!declaredEntities.contains(eref)) {
            ValidationException ve = new ValidationException(
                    "Value '" + eref + "' is not declared in the DTD as an unparsed entity name");
            ve.setConstraintReference(1, "cvc-simple-type", "3");
            reportValidationError(ve, locationId);
            // Thrown after being reported, so the first undeclared entity stops the rest of the
            // pipeline.
            throw ve;
        }
    }

    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator = ValidatingFilter.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        try {
            // Every error goes to fatalError; if the listener accepts it without throwing,
            // processEntityRef still throws afterwards.
            listener.fatalError(err);
            err.setHasBeenReported(true);
        } catch (TransformerException e) {
            err.setHasBeenReported(true);
            // A ValidationException thrown or wrapped by the listener is passed on as it is; any
            // other exception is wrapped.
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
    }
}
