/*
 * Builds a compiled schema by reading a serialized schema component model document as a stream of
 * parse events, never as a tree. A stack of per-element handlers turns each element into a schema
 * component as its start tag is read. Each handler records the component under its id attribute
 * and queues a Fixup for any cross-reference. Content-model state machines are built the same way,
 * with their edges queued as PendingEdge records. Only after the whole document has been parsed
 * does load() resolve the fixups, then add the edges, then fix up substitution groups, and last
 * elaborate every component against a schema compiler.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.fsa.DeterminizedState;
import com.welromex.schema.fsa.Edge;
import com.welromex.schema.fsa.FiniteStateMachine;
import com.welromex.schema.sdoc.SelectionParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.instruct.SavedNamespaceContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Acts as the final receiver of parse events, so it holds the state shared by the handlers, fed
 * first through a NamespaceReducer. The receiver calls are startElement, attribute, startContent,
 * then children, then endElement. A handler's processElementStart therefore runs only after all of
 * its attributes are collected. It also runs before any child element starts, so a parent's
 * component already exists when handleChildElement creates the child's handler.
 */
public class SchemaModelLoader extends Sink {

    /**
     * This class constructs an XML Schema object from a serialized Schema Component Model.
     */

    EnterpriseConfiguration config;
    /**
     * The schema being filled in. Global declarations, named and anonymous types, groups,
     * attribute groups and notations are added to it while parsing, and load() returns it.
     */
    PreparedSchema schema;
    /**
     * Maps the id attribute of each component element to the object built for it. Fixups and
     * pending edges look targets up here after parsing, so a reference may name a component whose
     * element comes later in the document.
     */
    HashMap components = new HashMap(100);
    /**
     * Holds inline model groups, which have no id and so are absent from components. load() walks
     * this set so that they are elaborated too; ModelGroupHandler is the only code that adds to
     * it.
     */
    HashSet anonComponents = new HashSet(100);
    /**
     * Deferred cross-references in the order they were found while parsing. load() applies each
     * one only after the whole document has been read.
     */
    List fixups = new ArrayList();
    /**
     * One handler per currently open element, with the innermost on top. startElement pushes a
     * handler and endElement pops it, so the depth always equals the current element depth.
     */
    Stack<SCMNodeHandler> handlerStack = new Stack<SCMNodeHandler>();
    /**
     * Set to the NamespaceReducer in load() and read by handlers that compile XPath or capture
     * namespace context. It reflects the bindings in scope at the element being processed.
     */
    NamespaceResolver namespaceResolver;
    /**
     * Name code of the element most recently started. startContent needs it to pass the local name
     * to the handler, because the name is not repeated in that call.
     */
    int elementNameCode;
    /**
     * Reused for every element: it is cleared in startElement, filled by attribute() and read in
     * startContent. Handlers must take what they need during processElementStart, because the next
     * element overwrites the contents.
     */
    AttributeCollectionImpl attributes;
    /**
     * Transitions of every state machine in the document. They are kept by state number and term
     * id because the target state or the term component may not exist yet when the edge element is
     * read.
     */
    List<PendingEdge> pendingEdges = new ArrayList<PendingEdge>();
    
    /**
     * Selects which property Fixup.apply sets on its source object. Each constant here has a
     * matching case in that switch.
     */
    private static final int FIXUP_ELEMENT_TYPE = 1;
    private static final int FIXUP_ELEMENT_SUBSTITUTION_GROUP = 2;
    private static final int FIXUP_ATTRIBUTE_TYPE = 11;
    private static final int FIXUP_ALTERNATIVE_TYPE = 12;
    private static final int FIXUP_COMPLEX_TYPE_BASE_TYPE = 21; // from complexType to parent type
    private static final int FIXUP_COMPLEX_TYPE_SIMPLE_TYPE = 22;
    private static final int FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX = 23;
    private static final int FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE = 24;
    private static final int FIXUP_SIMPLE_TYPE_ITEM_TYPE = 31;   // from simple type to item type
    private static final int FIXUP_SIMPLE_TYPE_MEMBER_TYPE = 32;
    private static final int FIXUP_SIMPLE_TYPE_BASE_TYPE = 33;
    private static final int FIXUP_ATTRIBUTE_USE_DECLARATION = 41;
    private static final int FIXUP_ATTRIBUTE_WILDCARD_REF = 42;
    private static final int FIXUP_ELEMENT_PARTICLE_REF = 51;
    private static final int FIXUP_ELEMENT_WILDCARD_REF = 52;
    private static final int FIXUP_MODEL_GROUP_PARTICLE_REF = 61;
    private static final int FIXUP_KEYREF_KEY = 62;
    private static final int FIXUP_IDENTITY_CONSTRAINT_REF = 63;


    /**
     * Rejects a configuration for which isLicensedFeature(1) is false. It then casts the
     * configuration to EnterpriseConfiguration, so any other subclass fails with
     * ClassCastException before any state is built.
     */
    public SchemaModelLoader(Configuration config) {
        if (!config.isLicensedFeature(1)) {
            throw new IllegalArgumentException("Configuration is not schema-aware");
        }
        this.config = (EnterpriseConfiguration)config;
        schema = new PreparedSchema((EnterpriseConfiguration)config);
        attributes = new AttributeCollectionImpl(config);  // Allocate a single attribute container to be reused
    }

    /**
     * Runs in two phases. Parsing builds components and queues references. The steps after parsing
     * then link and compile them, in an order where each step depends on the one before it. A
     * SchemaException from any later step is rethrown as XPathException.
     */
    public PreparedSchema load(Source source) throws XPathException {

        // Parse the document, feeding its events to this receiver
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // STRIP asks the parser to drop type annotations. The model document itself is read
        // without schema validation, and the handlers look only at local names and string
        // attribute values.
        pipe.getParseOptions().setSchemaValidationMode(Validation.STRIP);
        NamespaceReducer reducer = new NamespaceReducer();
        reducer.setPipelineConfiguration(pipe);
        reducer.setUnderlyingReceiver(this);
        namespaceResolver = reducer;  // assumed that NamespaceReducer will answer resolver queries from its own memory
        // Drives the whole parse synchronously. When this returns, every handler has run, and
        // components, fixups and pendingEdges are complete.
        Sender.send(source, reducer, null);

        // Do various fixups
        SchemaCompiler compiler = config.newSchemaCompiler();
        try {

            // Fixups run first and in document order. They set type references, name codes and
            // wildcard links that the edge, substitution-group and elaboration steps below read.
            Iterator iter = fixups.iterator();
            while (iter.hasNext()) {
                Fixup fixup = (Fixup)iter.next();
                fixup.apply();
            }

            // Edges are added after fixups. By then every state of each machine has been created,
            // so getState can find both ends by number. Every term id is also in components by
            // then.
            iter = pendingEdges.iterator();
            while (iter.hasNext()) {
                PendingEdge pe = (PendingEdge)iter.next();
                DeterminizedState start = (DeterminizedState)pe.machine.getState(pe.fromState);
                DeterminizedState end = (DeterminizedState)pe.machine.getState(pe.toState);
                // A "##afterMax" edge carries no schema term. It becomes the special max-occurs
                // transition of the source state, which is taken once that state's maxOccurs count
                // has been used up.
                if (pe.termId.equals("##afterMax")) {
                    Term term = Edge.MaxOccursTerm.getInstance();
                    Edge edge = new Edge();
                    edge.setTerm(term);
                    edge.setTargetState(end);
                    start.setMaxTransition(edge);

                } else {
                    // Any other term id must name a component loaded from the document. An id with
                    // no entry stops the load with an error that names the id.
                    Term term = (Term)components.get(pe.termId);
                    if (term == null) {
                        throw new SchemaException("Unresolved reference to term " + pe.termId);
                    }
                    Edge edge = new Edge();
                    edge.setTargetState(end);
                    edge.setTerm(term);
                    // Element declarations become specific transitions, keyed by element name.
                    // Every other term, such as a wildcard, goes through addWildcardTransition.
                    // Both calls receive the compiler.
                    if (term instanceof ElementDecl) {
                        start.addSpecificTransition(edge, compiler);
                    } else {
                        start.addWildcardTransition(compiler, edge);
                    }
                }
            }
            // The compiler is bound to the schema only after the edges are in place. It must be
            // bound before the substitution-group and elaboration passes, which use it.
            compiler.setPreparedSchema(schema);

            // Substitution groups are fixed up only after every FIXUP_ELEMENT_SUBSTITUTION_GROUP
            // fixup has recorded its head fingerprint. This pass must also finish before
            // elaboration.
            iter = components.values().iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof ElementDecl) {
                    ((ElementDecl)o).fixupSubstitutionGroup(compiler);
                }
            }

            // Elaborates every component that has an id. Because a HashMap is used, the order
            // among them is not defined.
            iter = components.values().iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof UserSchemaComponent) {
                    ((UserSchemaComponent)o).elaborate(compiler);
                }
            }

            // Inline model groups are elaborated after the components that have ids.
            iter = anonComponents.iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof UserSchemaComponent) {
                    ((UserSchemaComponent)o).elaborate(compiler);
                }
            }
        } catch (SchemaException err) {
            // Keeps the signature of load() to XPathException, with the schema error kept as its
            // cause.
            throw new XPathException(err);
        }

        return schema;
    }

    /**
     * Chooses a handler for each new element. The document element always gets SchemaHandler,
     * whatever its name. Any deeper element gets a handler from its parent handler, chosen by
     * local name alone, so namespaces are ignored.
     */
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        elementNameCode = nameCode;
        attributes.clear();
        // An empty stack means this is the document element. The stack empties again only when
        // that element ends.
        if (handlerStack.isEmpty()) {
            handlerStack.push(new SchemaHandler());
        } else {
            SCMNodeHandler next;
            try {
                // A SchemaException is wrapped so that the parse event stream sees an
                // XPathException. It carries the handler's message.
                next = handlerStack.peek().handleChildElement(config.getNamePool().getLocalName(elementNameCode));
            } catch (SchemaException e) {
                throw new XPathException(e);
            }
            // A null handler means the element is not allowed under its parent. The load stops
            // with an error that names the element and the parent handler's class.
            if (next == null) {
                throw new XPathException("No handler defined for element " + config.getNamePool().getLocalName(elementNameCode) +
                        " in " + handlerStack.peek().getClass().getName());
            }
            handlerStack.push(next);
        }
    }

    /**
     * By this point every attribute of the current element has been delivered. This is therefore
     * the first point where the handler on top of the stack can build its component.
     */
    public void startContent() throws XPathException {
        try {
            handlerStack.peek().processElementStart(config.getNamePool().getLocalName(elementNameCode), attributes);
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * The value is converted to a String because the shared collection stores strings, and the
     * incoming CharSequence is not kept.
     */
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        attributes.addAttribute(nameCode, typeCode, value.toString(), locationId, properties);
    }

    /**
     * Text made only of whitespace, such as indentation, is allowed. Any other text anywhere in
     * the document fails the load.
     */
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (!Whitespace.isWhite(chars)) {
            throw new XPathException("Character content not allowed in SCM document");
        }
    }

    /**
     * The handler is popped before processElementEnd is called. FixedValueHandler depends on this
     * call, because by then all of its item children have been seen.
     */
    public void endElement() throws XPathException {
        SCMNodeHandler handler = handlerStack.pop();
        try {
            handler.processElementEnd();
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Handles the document element. It checks the required XSD version, then hands out a handler
     * for each kind of top-level component.
     */
    private class SchemaHandler implements SCMNodeHandler {

        /**
         * An absent xsdVersion attribute skips the check entirely.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String xsdVersion = attributes.getValue("", "xsdVersion");
            if (xsdVersion != null) {
                // The versions are compared as strings. For example, a document value of "1.1"
                // against a configured "1.0" gives a positive compareTo, so the load fails, while
                // "1.0" against "1.1" is accepted.
                if (xsdVersion.compareTo((String)config.getConfigurationProperty("http://saxon.sf.net/feature/xsd-version"))>0) {
                    throw new SchemaException("Imported schema component model requires XSD version " + xsdVersion);
                }
            }
        }

        /**
         * unique, key and keyref share one handler, which tells them apart by local name in its
         * processElementStart. Any name not listed returns null, and startElement turns that into
         * an error.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("element")) {
                return new ElementHandler();
            } else if (localName.equals("attribute")) {
                return new AttributeHandler();
            } else if (localName.equals("complexType")) {
                return new ComplexTypeHandler();
            } else if (localName.equals("simpleType")) {
                return new SimpleTypeHandler();
            } else if (localName.equals("attributeGroup")) {
                return new AttributeGroupHandler();
            } else if (localName.equals("modelGroupDefinition")) {
                return new ModelGroupDefinitionHandler();
            } else if (localName.equals("notation")) {
                return new NotationHandler();
            } else if (localName.equals("wildcard")) {
                return new WildcardHandler();
            } else if (localName.equals("unique")) {
                return new IdentityConstraintHandler();
            } else if (localName.equals("key")) {
                return new IdentityConstraintHandler();
            } else if (localName.equals("keyref")) {
                return new IdentityConstraintHandler();
            } else {
                return null;
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds an element declaration. The declaration is held in a field, so the
     * identity-constraint, substitution-group, alternative-type and fixed-value children can
     * attach to it.
     */
    private class ElementHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("identityConstraint")) {
                return new IdentityConstraintReferenceHandler(elementDecl);
            } else if (localName.equals("substitutionGroupAffiliation")) {
                return new SubstitutionGroupAffiliationHandler(elementDecl);
            } else if (localName.equals("alternativeType")) {
                return new AlternativeTypeHandler(elementDecl);
            } else if (localName.equals("fixed")) {
                return new FixedValueHandler(elementDecl);
            } else {
                return null;
            }
        }

        /**
         * The name is optional. Without it, nameCode stays -1. The boolean attributes go through
         * toBoolean, so an absent attribute means false.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int nameCode = -1;
            // A name code is allocated only when a name exists. The namespace comes from
            // targetNamespace and may be null, and no prefix is used.
            if (name != null) {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            boolean isGlobal = toBoolean(attributes.getValue("", "global"));
            boolean isNillable = toBoolean(attributes.getValue("", "nillable"));
            boolean isAbstract = toBoolean(attributes.getValue("", "abstract"));
            String type = attributes.getValue("", "type");
            String finalAtt = attributes.getValue("", "final");
            String defaultValue = attributes.getValue("", "default");
            // allowed: extension | restriction | substitution
            int finalSet = parseFinalOrBlock("final", finalAtt, 19);

            String blockAtt = attributes.getValue("", "block");
            // The final and block values are each checked against the same allowed set, so a token
            // outside that set makes parseFinalOrBlock throw.
            int blockSet = parseFinalOrBlock("block", blockAtt, 19);
            // The declaration is registered under its id before any of its children are read, so
            // children and later fixups can find it.
            elementDecl = new ElementDecl(config, isGlobal, null);
            components.put(id, elementDecl);

            elementDecl.setNameCode(nameCode);
            elementDecl.setAbstract(isAbstract);
            elementDecl.setNillable(isNillable);
            elementDecl.setBlock(blockSet);
            elementDecl.setFinalProhibitions(finalSet);
            elementDecl.setDefaultValue(defaultValue);
            if (type != null) {
                // A leading "#" names a built-in type in the XML Schema namespace, so "#string"
                // looks up the fingerprint of string. Such a reference is set at once without a
                // resolved target. Any other value is a component id and is resolved by a fixup.
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
                    elementDecl.setTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(elementDecl, type, FIXUP_ELEMENT_TYPE));
                }
            }
            // Only global declarations are added to the schema directly. Local ones are reached
            // only through the particles whose fixups point at them.
            if (isGlobal) {
                schema.addElementDecl(elementDecl);
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Records that the enclosing element declaration belongs to the substitution group of another
     * declaration. The other declaration is given by id.
     */
    public class SubstitutionGroupAffiliationHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;

        public SubstitutionGroupAffiliationHandler(ElementDecl decl) {
            this.elementDecl = decl;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * Without a ref attribute this element has no effect. With one, the fixup later adds the
         * head's fingerprint to the declaration.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String head = attributes.getValue("", "ref");
            if (head != null) {
                fixups.add(new Fixup(elementDecl, head, FIXUP_ELEMENT_SUBSTITUTION_GROUP));
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Compiles an XPath test for a conditional type alternative and adds it to the enclosing
     * element declaration.
     */
    public class AlternativeTypeHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;

        public AlternativeTypeHandler(ElementDecl decl) {
            this.elementDecl = decl;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The type attribute is required here, because startsWith is called on it without a null
         * check.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String xpathText = attributes.getValue("", "test");
            String xmlBase = attributes.getValue("http://www.w3.org/XML/1998/namespace", "base");
            String defaultNamespace = attributes.getValue("", "defaultNamespace");

            String type = attributes.getValue("", "type");

            // The static context uses the namespace bindings in scope at this element, plus the
            // defaultNamespace attribute and the xml:base attribute. Its variable list is left
            // empty, unlike the one for assertions.
            XPathEvaluator evaluator = new XPathEvaluator(config);
            IndependentContext env = new IndependentContext(config);
            evaluator.setStaticContext(env);
            env.setNamespaceResolver(namespaceResolver);
            env.setDefaultElementNamespace(defaultNamespace);
            env.setBaseURI(xmlBase);
            XPathExpression condition;
            try {
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }

            TypeAlternative alt = new TypeAlternative(config, condition, xpathText);
            alt.setBaseURI(xmlBase);
            alt.setDefaultElementNamespace(defaultNamespace);
            alt.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
            // The same "#" rule as for element types applies. A built-in type is bound at once,
            // and a user type waits for a FIXUP_ALTERNATIVE_TYPE fixup.
            if (type.startsWith("#")) {
                int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
                alt.setTypeReference(new TypeReference(fp, config, null));
            } else {
                fixups.add(new Fixup(alt, type, FIXUP_ALTERNATIVE_TYPE));
            }
            elementDecl.addTypeAlternative(alt);
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Adds a placeholder reference to the enclosing element declaration for an identity constraint
     * defined elsewhere in the document.
     */
    private class IdentityConstraintReferenceHandler implements SCMNodeHandler {

        private ElementDecl container;
        private IdentityConstraintReference constraintRef;

        public IdentityConstraintReferenceHandler(ElementDecl container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The reference is added to the element before its target is known. The fixup later sets
         * the target from the id given in ref.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String ref = attributes.getValue("", "ref");
            constraintRef = new IdentityConstraintReference();
            container.addIdentityConstraint(constraintRef);
            fixups.add(new Fixup(constraintRef, ref, FIXUP_IDENTITY_CONSTRAINT_REF));
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds a unique, key or keyref constraint and registers it by id. Its selector and field
     * children then attach to it.
     */
    public class IdentityConstraintHandler implements SCMNodeHandler {

        private IdentityConstraint identityConstraint;

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("selector")) {
                return new SelectorHandler(identityConstraint);
            } else if (localName.equals("field")) {
                return new SelectorHandler(identityConstraint);
            } else {
                return null;
            }
        }

        /**
         * The name attribute is used for the constraint's name code in every case. Unlike on
         * elements and attributes, it is not treated as optional here.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            String key = attributes.getValue("", "key");

            int nameCode = config.getNamePool().allocate("", namespace, name);
            IdentityConstraint ic;
            // The element's local name picks the constraint class. An unknown name cannot reach
            // this point, because SchemaHandler only hands this handler to unique, key and keyref
            // elements.
            if (localName.equals("unique")) {
                ic = new Unique();
                components.put(id, ic);
            } else if (localName.equals("key")) {
                ic = new Key();
                components.put(id, ic);
            } else if (localName.equals("keyref")) {
                ic = new KeyRef();
                components.put(id, ic);
                // Only a keyref queues a fixup. The fixup resolves its key attribute to the
                // referenced constraint and copies that constraint's fingerprint.
                fixups.add(new Fixup(ic, key, FIXUP_KEYREF_KEY));
            } else {
                throw new AssertionError("unknown IdentityConstraint " + localName);
            }
            ic.setConfiguration(config);
            ic.setNameCode(nameCode);
            identityConstraint = ic;
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Handles both selector and field children of an identity constraint, deciding which one by
     * the element's local name.
     */
    public class SelectorHandler implements SCMNodeHandler {

        private IdentityConstraint identityConstraint;

        public SelectorHandler(IdentityConstraint identityConstraint) {
            this.identityConstraint = identityConstraint;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The path is compiled as a restricted selection pattern, not as a full XPath expression.
         * The isField flag selects the grammar for a field or for a selector.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String xpath = attributes.getValue("", "xpath");
            boolean isField = localName.equals("field");
            String defaultNamespace = attributes.getValue("", "defaultNamespace");
            IndependentContext env = new IndependentContext(config);
            env.setNamespaceResolver(namespaceResolver);
            env.setDefaultElementNamespace(defaultNamespace);
            Pattern selector;
            try {
                // The parser gets the bindings in scope here and the default namespace. A syntax
                // error fails the load as a SchemaException.
                selector = new SelectionParser().parseSelector(xpath, env, isField);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            // Fields are added, so several field elements build up in document order. The selector
            // is set, so a second selector element replaces the first.
            if (isField) {
                IdentityField idf = new IdentityField(xpath);
                idf.setSelection(selector);
                idf.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
                idf.setXPathDefaultNamespace(defaultNamespace);
                identityConstraint.addField(idf);
            } else {
                IdentitySelector ids = new IdentitySelector(xpath);
                ids.setSelection(selector);
                ids.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
                ids.setXPathDefaultNamespace(defaultNamespace);
                identityConstraint.setSelector(ids);
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds an attribute declaration. A fixed child sets the declaration's fixed value once all
     * of its items are read.
     */
    private class AttributeHandler implements SCMNodeHandler {

        private AttributeDecl attributeDecl;

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("fixed")) {
                return new FixedValueHandler(attributeDecl);
            } else {
                return null;
            }
        }

        /**
         * Without a name the name code is -1. The global and inheritable attributes default to
         * false when absent.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int nameCode = -1;
            if (name != null) {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            boolean isGlobal = toBoolean(attributes.getValue("", "global"));
            boolean isInheritable = toBoolean(attributes.getValue("", "inheritable"));
            String type = attributes.getValue("", "type");
            String defaultValue = attributes.getValue("", "default");
            // A default value is set only when one is present. The declaration is registered under
            // its id, and attribute uses reach it through that id.
            attributeDecl = new AttributeDecl(config, isGlobal);
            components.put(id, attributeDecl);
            attributeDecl.setNameCode(nameCode);
            attributeDecl.setInheritable(isInheritable);
            if (defaultValue != null) {
                attributeDecl.setDefaultValue(defaultValue);
            }
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
                    attributeDecl.setTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(attributeDecl, type, FIXUP_ATTRIBUTE_TYPE));
                }
            }
            if (isGlobal) {
                schema.addAttributeDecl(attributeDecl);
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds a complex type. Its children supply open content, attribute uses, an attribute
     * wildcard, the content particle, the state machine and assertions.
     */
    private class ComplexTypeHandler implements SCMNodeHandler {

        UserComplexType complexType;

        /**
         * modelGroup, elementParticle, elementWildcard and modelGroupParticle all use
         * ParticleHandler, which tells them apart by local name. With the complex type as
         * container, the particle becomes the type's content particle.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("openContent")) {
                return new OpenContentHandler(complexType);
            } else if (localName.equals("attributeUse")) {
                return new AttributeUseHandler(complexType);
            } else if (localName.equals("attributeWildcard")) {
                return new AttributeWildcardHandler(complexType);
            } else if (localName.equals("modelGroup")) {
                return new ParticleHandler(complexType);
            } else if (localName.equals("elementParticle")) {
                return new ParticleHandler(complexType);
            } else if (localName.equals("elementWildcard")) {
                return new ParticleHandler(complexType);
            } else if (localName.equals("modelGroupParticle")) {
                return new ParticleHandler(complexType);
            } else if (localName.equals("finiteStateMachine")) {
                return new FiniteStateMachineHandler(complexType);
            } else if (localName.equals("assertion")) {
                return new AssertionHandler(complexType);
            } else {
                return null;
            }
        }

        /**
         * Fields are read in a set order because later children depend on them. The variety is set
         * here, for example, so that AssertionHandler can ask isSimpleContent.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int nameCode;
            // An anonymous type is given a name in a fixed anonymous-type namespace, with the
            // prefix "anon" and its id as the local name. A component with no name therefore still
            // has a distinct name code for each id.
            if (name == null) {
                nameCode = config.getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            String base = attributes.getValue("", "base");
            String variety = attributes.getValue("", "variety");
            boolean isAbstract = toBoolean(attributes.getValue("", "abstract"));
            String derivation = attributes.getValue("", "derivationMethod");
            String simpleType = attributes.getValue("", "simpleType");
            complexType = new UserComplexType(config, null);
            complexType.setEmptyCombinedAttributeGroup();
            components.put(id, complexType);
            complexType.setNameCode(nameCode);
            // The base type follows the "#" rule. Built-ins are referenced at once, and user types
            // are resolved by a FIXUP_COMPLEX_TYPE_BASE_TYPE fixup.
            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", base.substring(1));
                    complexType.setBaseTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(complexType, base, FIXUP_COMPLEX_TYPE_BASE_TYPE));
                }
            }
            // variety codes: 0 = empty, 1 = simple, 2 = element-only, 3 = mixed
            int varietyCode = 2;
            // An absent or unrecognised variety keeps the default of 2. For example,
            // variety="simple" gives 1, and no variety attribute gives 2.
            if ("mixed".equals(variety)) {
                varietyCode = 3;
            } else if ("empty".equals(variety)) {
                varietyCode = 0;
            } else if ("element-only".equals(variety)) {
                varietyCode = 2;
            } else if ("simple".equals(variety)) {
                varietyCode = 1;
            }
            complexType.setVariety(varietyCode);
            complexType.setAbstract(isAbstract);
            complexType.setDerivationMethodName(derivation);
            if (simpleType != null) {
                if (simpleType.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", simpleType.substring(1));
                    complexType.setSimpleContentTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(complexType, simpleType, FIXUP_COMPLEX_TYPE_SIMPLE_TYPE));
                }
            }
            // Named types go into the schema's type table, and anonymous ones into its anonymous
            // list.
            if (name == null) {
                schema.addAnonymousType(complexType);
            } else {
                schema.addType(complexType);
            }

            // allowed: extension | restriction
            String blockAtt = attributes.getValue("", "block");
            // Block and final are parsed against the allowed set given by the comment above. A
            // token outside that set fails the load.
            int blockSet = parseFinalOrBlock("block", blockAtt, 3);
            complexType.setBlock(blockSet);

            String finalAtt = attributes.getValue("", "final");
            int finalSet = parseFinalOrBlock("final", finalAtt, 3);
            complexType.setFinalProhibitions(finalSet);
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds an atomic, list or union simple type from the variety attribute. Its facet, assert
     * and preprocess children then attach to it.
     */
    private class SimpleTypeHandler implements SCMNodeHandler {

        private UserSimpleType simpleType;

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            // Facet names are checked against the configuration's XSD version, so a facet name
            // that version does not know finds no handler. An assert child also goes to
            // FacetHandler, which skips the facet step for it and only takes its assertion child.
            if (Facet.isFacetName(localName, getConfiguration().getXsdVersion())) {
                return new FacetHandler(simpleType);
            } else if (localName.equals("assert")) {
                return new FacetHandler(simpleType);
            } else if (localName.equals("preprocess")) {
                return new PreprocessHandler(simpleType);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int nameCode;
            if (name == null) {
                nameCode = config.getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            String base = attributes.getValue("", "base");
            String variety = attributes.getValue("", "variety");
            String itemType = attributes.getValue("", "itemType");
            String memberTypes = attributes.getValue("", "memberTypes");
            // The variety attribute is required. If it is missing, the message reads "Unknown
            // simple type variety: null".
            if ("atomic".equals(variety)) {
                simpleType = new UserAtomicType(config);
            } else if ("list".equals(variety)) {
                simpleType = new UserListType(config);
            } else if ("union".equals(variety)) {
                simpleType = new UserUnionType(config);
            } else {
                throw new SchemaException("Unknown simple type variety: " + variety);
            }
            components.put(id, simpleType);
            simpleType.setNameCode(nameCode);
            // The base type follows the "#" rule. A built-in base is referenced at once, and a
            // user base waits for a FIXUP_SIMPLE_TYPE_BASE_TYPE fixup.
            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", base.substring(1));
                    simpleType.setBaseTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(simpleType, base, FIXUP_SIMPLE_TYPE_BASE_TYPE));
                }
            }
            // The built-in branch casts to UserListType. An itemType attribute therefore requires
            // variety="list", and on any other variety it throws ClassCastException.
            if (itemType != null) {
                if (itemType.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", itemType.substring(1));
                    ((UserListType)simpleType).setItemTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(simpleType, itemType, FIXUP_SIMPLE_TYPE_ITEM_TYPE));
                }
            }
            // The member list is split on whitespace. Each "#" token is attached to the union at
            // once. Every other token gets its own FIXUP_SIMPLE_TYPE_MEMBER_TYPE fixup, which adds
            // it when the fixups run. As with itemType, a built-in member requires
            // variety="union".
            if (memberTypes != null) {
                StringTokenizer st = new StringTokenizer(memberTypes);
                while (st.hasMoreTokens()) {
                    String memberType = st.nextToken();
                    if (memberType.startsWith("#")) {
                        int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", memberType.substring(1));
                        ((UserUnionType)simpleType).addMemberTypeReference(new TypeReference(fp, config, null));
                    } else {
                        fixups.add(new Fixup(simpleType, memberType, FIXUP_SIMPLE_TYPE_MEMBER_TYPE));
                    }
                }
            }
            // This follows the same named and anonymous split as for complex types.
            if (name == null) {
                schema.addAnonymousType(simpleType);
            } else {
                schema.addType(simpleType);
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds an attribute group declaration, which collects attribute uses and at most one
     * attribute wildcard.
     */
    private class AttributeGroupHandler implements SCMNodeHandler {

        AttributeGroupDecl group;

        /**
         * The group is created in the constructor, before processElementStart has read any
         * attributes. The object exists as soon as the handler does.
         */
        public AttributeGroupHandler() {
            group = new AttributeGroupDecl(config);
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("attributeUse")) {
                return new AttributeUseHandler(group);
            } else if (localName.equals("attributeWildcard")) {
                return new AttributeWildcardHandler(group);
            } else {
                return null;
            }
        }

        /**
         * Without a name, the name code is -1. The group is still added to the schema.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int nameCode = -1;
            if (name != null) {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            components.put(id, group);
            group.setNameCode(nameCode);
            schema.addAttributeGroup(group);
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds a notation declaration from its name and its system and public identifiers. Either
     * identifier may be null.
     */
    private class NotationHandler implements SCMNodeHandler {

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * A notation without a name gets an anonymous name in the same way as anonymous types,
         * using its id as the local name.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            Notation notation = new Notation(config, null);
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int nameCode;
            if (name == null) {
                nameCode = config.getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            notation.setNameCode(nameCode);
            String systemId = attributes.getValue("", "systemId");
            notation.setNotationSystemId(systemId);
            String publicId = attributes.getValue("", "publicId");
            notation.setNotationPublicId(publicId);
            components.put(id, notation);
            schema.addNotation(notation);
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Reuses ModelGroupHandler's child handling. Its particles are therefore added to the
     * ModelGroupDefinition it creates here.
     */
    private class ModelGroupDefinitionHandler extends ModelGroupHandler {

        // Creates a named model group definition rather than an anonymous model group

        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = attributes.getValue("", "targetNamespace");
            int nameCode = config.getNamePool().allocate("", namespace, name);
            ModelGroupDefinition mgd = new ModelGroupDefinition(config, null);
            mgd.setNameCode(nameCode);
            components.put(id, mgd);
            schema.addGroup(mgd);
            group = mgd;
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds an attribute use inside a complex type or an attribute group. A fixup later links the
     * use to the attribute declaration it refers to.
     */
    private class AttributeUseHandler implements SCMNodeHandler {

        private SchemaComponent container;
        private AttributeUse attributeUse;

        public AttributeUseHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("fixed")) {
                return new FixedValueHandler(attributeUse);
            } else {
                return null;
            }
        }

        /**
         * Reads required, inheritable, ref and default. An absent boolean attribute counts as
         * false.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            boolean required = toBoolean(attributes.getValue("", "required"));
            boolean isInheritable = toBoolean(attributes.getValue("", "inheritable"));
            String ref = attributes.getValue("", "ref");
            String defaultValue = attributes.getValue("", "default");
            attributeUse = new AttributeUse(config);
            attributeUse.setInheritable(isInheritable ? 1 : 0);
            // Any container that is not a UserComplexType is cast to AttributeGroupDecl. Only
            // those two container kinds are allowed.
            if (container instanceof UserComplexType) {
                ((UserComplexType)container).addNonInheritedAttributeUse(attributeUse);
            } else {
                ((AttributeGroupDecl)container).addAttributeUse(attributeUse);
            }
            // The required flag chooses between the two use codes.
            attributeUse.setUse(required ? (short)5 : (short)3);
            if (defaultValue!=null) {
                attributeUse.setDefaultValue(defaultValue);
            }        
            // The fixup is queued whether or not ref is present. When applied, it sets both the
            // target declaration and the use's name code, which is copied from that AttributeDecl.
            fixups.add(new Fixup(attributeUse, ref, FIXUP_ATTRIBUTE_USE_DECLARATION));
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds a constraining facet for the enclosing simple type. For an assert element it only
     * hands out a handler for its assertion child.
     */
    private class FacetHandler implements SCMNodeHandler {

        private UserSimpleType simpleType;

        public FacetHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("assertion")) {
                return new AssertionHandler(simpleType);
            } else {
                return null;
            }
        }

        /**
         * For an assert element this method does nothing. The AssertionHandler made for its
         * assertion child adds the facet instead.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            if (!localName.equals("assert")) {
                // assert isn't really a facet, and isn't an XSD Facet
                String value = attributes.getValue("", "value");
                boolean namespaceSensitive = toBoolean(attributes.getValue("", "namespaceSensitive"));
                NamespaceResolver resolver = null;
                // A resolver is passed only to namespace-sensitive facets. Other facets receive
                // null.
                if (namespaceSensitive) {
                    resolver = new SavedNamespaceContext(namespaceResolver, config.getNamePool());
                }
                Facet facet = Facet.makeFacet(localName, value, config, resolver);
                String fixed = attributes.getValue("", "fixed");
                if (fixed != null) {
                    facet.setFixed(toBoolean(fixed));
                }
                facet.setMessage(attributes.getValue("", "message"));
                // Pattern facets are marked so that they are not merged.
                if (facet instanceof PatternFacet) {
                    ((PatternFacet)facet).setDoNotMerge(true);
                }
                simpleType.addFacet(facet);
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Creates one preprocess facet on the simple type. Its assertion children then supply the
     * facet's forward and reverse actions.
     */
    private class PreprocessHandler implements SCMNodeHandler {

        private UserSimpleType simpleType;
        private PreprocessFacet facet;

        /**
         * The facet is added to the type here in the constructor, so it exists before any
         * assertion child is read.
         */
        public PreprocessHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
            facet = new PreprocessFacet();
            simpleType.addFacet(facet);
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("assertion")) {
                return new AssertionHandler(facet);
            } else {
                return null;
            }
        }

        /**
         * The only attribute read here is fixed. Absent fixed leaves the facet's default
         * unchanged.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String fixed = attributes.getValue("", "fixed");
            if (fixed != null) {
                facet.setFixed(toBoolean(fixed));
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds an element particle, an element wildcard particle or a model group particle. It adds
     * the particle to a model group, or sets it as a complex type's content.
     */
    private class ParticleHandler implements SCMNodeHandler {

        private SchemaComponent container;
        private Particle particle;

        public ParticleHandler(SchemaComponent container) {
            this.container = container;
        }

        /**
         * The cast assumes this particle is a ModelGroupParticle. For an element particle or an
         * element wildcard, a sequence, choice or all child throws ClassCastException.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("sequence")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);
            } else if (localName.equals("choice")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);
            } else if (localName.equals("all")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);
            } else {
                return null;
            }
        }

        /**
         * The particle kind follows the element's local name. Any other name fails the load.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            if (localName.equals("elementParticle")) {
                particle = new ElementParticle(config, null);
            } else if (localName.equals("elementWildcard")) {
                particle = new ElementWildcard(config);
            } else if (localName.equals("modelGroupParticle")) {
                particle = new ModelGroupParticle(config, null);
            } else {
                throw new SchemaException("Unknown kind of particle " + localName);
            }
            // minOccurs defaults to 1 and is parsed as a trimmed decimal int. A value that is not
            // a number throws NumberFormatException from parseInt.
            String minOccursAtt = attributes.getValue("", "minOccurs");
            int minOccurs = 1;
            if (minOccursAtt != null) {
                minOccurs = Integer.parseInt(minOccursAtt.trim());
            }
            particle.setMinOccurs(minOccurs);
            // Both an absent maxOccurs and "unbounded" give -1. For example, maxOccurs="3" gives
            // 3, and no attribute gives -1.
            String maxOccursAtt = attributes.getValue("", "maxOccurs");
            int maxOccurs = -1;
            if (maxOccursAtt != null) {
                maxOccursAtt = maxOccursAtt.trim();
                if (maxOccursAtt.equals("unbounded")) {
                    maxOccurs = -1;
                } else {
                    maxOccurs = Integer.parseInt(maxOccursAtt);
                }
            }
            particle.setMaxOccurs(maxOccurs);
            // Element and wildcard particles always queue a fixup for their ref. A model group
            // particle queues one only when ref is present, because otherwise its inline group
            // child sets its target directly.
            if (particle instanceof ElementParticle) {
                String ref = attributes.getValue("", "ref");
                fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_PARTICLE_REF));
            } else if (particle instanceof ModelGroupParticle) {
                String ref = attributes.getValue("", "ref");
                if (ref != null) {
                    fixups.add(new Fixup(particle, ref, FIXUP_MODEL_GROUP_PARTICLE_REF));
                }
            } else if (particle instanceof ElementWildcard) {
                String ref = attributes.getValue("", "ref");
                fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_WILDCARD_REF));
            } else {
                throw new IllegalStateException("Unknown particle " + particle.getClass().getName());
            }
            // The container must be a ModelGroup, which gets the particle added, or a
            // UserComplexType, which gets it as its single particle. Anything else fails with the
            // container's class name.
            if (container instanceof ModelGroup) {
                ((ModelGroup)container).addParticle(particle);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType)container).setParticle(particle);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds an inline sequence, choice or all group. It adds the group's particles through
     * ParticleHandler.
     */
    private class ModelGroupHandler implements SCMNodeHandler {

        private ModelGroupParticle referrer;
        protected ModelGroup group;

        public ModelGroupHandler() {
            this.referrer = null;
        }

        public ModelGroupHandler(ModelGroupParticle referrer) {
            this.referrer = referrer;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("elementParticle")) {
                return new ParticleHandler(group);
            } else if (localName.equals("elementWildcard")) {
                return new ParticleHandler(group);
            } else if (localName.equals("modelGroupParticle")) {
                return new ParticleHandler(group);
            } else {
                return null;
            }
        }

        /**
         * The model group kind follows the element's local name. Any other name fails the load.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            if (localName.equals("sequence")) {
                group = new SequenceModelGroup();
            } else if (localName.equals("choice")) {
                group = new ChoiceModelGroup();
            } else if (localName.equals("all")) {
                group = new AllModelGroup();
            } else {
                throw new SchemaException("Unknown kind of model group " + localName);
            }
            // A referrer exists when the group is nested inside a modelGroupParticle. That
            // particle then points at this group directly, with no fixup.
            if (referrer != null) {
                referrer.setTarget(group);
            }
            // Inline groups have no id, so they are kept in this set, and load() can still
            // elaborate them.
            anonComponents.add(group);
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Compiles an assertion's XPath test and attaches it to a complex type, a simple type or a
     * preprocess facet.
     */
    private class AssertionHandler implements SCMNodeHandler {

        private Object container; // UserComplexType, UserSimpleType, or PreprocessFacet

        public AssertionHandler(Object container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String xpathText = attributes.getValue("", "test");
            String xmlBase = attributes.getValue("http://www.w3.org/XML/1998/namespace", "base");
            String defaultNamespace = attributes.getValue("", "defaultNamespace");

            XPathEvaluator evaluator = new XPathEvaluator(config);
            IndependentContext env = new IndependentContext(config);
            evaluator.setStaticContext(env);
            env.setNamespaceResolver(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
            env.setBaseURI(xmlBase);
            env.setDefaultElementNamespace(defaultNamespace);

            // A simple type, or a complex type with simple content, is checked against a typed
            // value. These, and preprocess facets, get the $value variable.
            boolean isSimple = (container instanceof UserSimpleType) ||
                    (container instanceof UserComplexType && ((UserComplexType)container).isSimpleContent());

            // The variable must be declared in the static context before createExpression, so that
            // a test referring to $value compiles. Complex types with complex content get no such
            // variable.
            XPathVariable valueVariable = null;
            if (isSimple || container instanceof PreprocessFacet) {
                valueVariable = env.declareVariable("", "value");
            }

            XPathExpression condition;
            try {
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }

            Assertion assertion = new Assertion(config, condition, valueVariable, xpathText);
            assertion.setStaticContext(env);
            assertion.setMessage(attributes.getValue("", "message"));

            // On a simple type the assertion is wrapped in an AssertionFacet, which copies the
            // message. On a complex type it is added as is. Any other container is ignored.
            if (container instanceof UserComplexType) {
                ((UserComplexType)container).addAssertion(assertion);
            } else if (container instanceof UserSimpleType) {
                UserSimpleType ust = (UserSimpleType) container;
                AssertionFacet facet = new AssertionFacet(assertion);
                facet.setMessage(assertion.getMessage());
                ust.addFacet(facet);
            } else if (container instanceof PreprocessFacet) {
                PreprocessFacet ppf = (PreprocessFacet)container;
                // The first assertion of a preprocess facet becomes its action. Each later
                // assertion sets the reverse action, so a third one replaces the second.
                if (ppf.getAction() == null) {
                    ppf.setAction(assertion);
                } else {
                    ppf.setReverseAction(assertion);
                }
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Records the open-content wildcard of a complex type, to be attached when the fixups run.
     */
    private class OpenContentHandler implements SCMNodeHandler {

        private UserComplexType container;

        public OpenContentHandler(UserComplexType container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * Only "suffix" selects suffix mode. Any other mode value selects interleave. The mode
         * attribute is required, because equals is called on it.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String mode = attributes.getValue("", "mode");
            String wildcardRef = attributes.getValue("", "wildcard");
            if (mode.equals("suffix")) {
                fixups.add(new Fixup(container, wildcardRef, FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX));
            } else {
                fixups.add(new Fixup(container, wildcardRef, FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE));
            }
        }

        public void processElementEnd() {
             // no action
        }
    }

    /**
     * Creates an attribute wildcard on an attribute group or a complex type. The wildcard's
     * constraint is linked later from the component given in ref.
     */
    private class AttributeWildcardHandler implements SCMNodeHandler {

        private SchemaComponent container;

        public AttributeWildcardHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The AttributeWildcard is attached to its container at once. Its Wildcard constraint is
         * filled in only when the FIXUP_ATTRIBUTE_WILDCARD_REF fixup runs.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            AttributeWildcard awc = new AttributeWildcard((EnterpriseConfiguration)getConfiguration());
            if (container instanceof AttributeGroupDecl) {
                ((AttributeGroupDecl)container).setAnyAttribute(awc);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType)container).setNonInheritedAnyAttribute(awc);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
            String ref = attributes.getValue("", "ref");
            fixups.add(new Fixup(awc, ref, FIXUP_ATTRIBUTE_WILDCARD_REF));

        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Collects typed item children and, at the end tag, sets them as the fixed value of the
     * enclosing element declaration, attribute declaration or attribute use.
     */
    private class FixedValueHandler implements SCMNodeHandler {

        private SchemaComponent container;
        private List<AtomicValue> atomicValues = new ArrayList<AtomicValue>(4);

        public FixedValueHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("item")) {
                return new ItemHandler(this);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
        }

        /**
         * The fixed value is set only here, after every item child has been read. For example, two
         * items give a two-item sequence, while a single item is reduced to a simpler value. A
         * container of any other kind is left unchanged.
         */
        public void processElementEnd() {
            Value v = new SequenceExtent(atomicValues).reduce();
            if (container instanceof ElementDecl) {
                ((ElementDecl)container).setFixedValue(v);
            } else if (container instanceof AttributeDecl) {
                ((AttributeDecl)container).setFixedValue(v);
            } else if (container instanceof AttributeUse) {
                ((AttributeUse)container).setFixedValue(v);
            }
        }

        /**
         * Called by each ItemHandler child, which appends in document order.
         */
        public void appendAtomicValue(AtomicValue item) {
           atomicValues.add(item);
        }
    }

    /**
     * Converts one typed item element into an atomic value and passes it to the enclosing
     * FixedValueHandler.
     */
    private class ItemHandler implements SCMNodeHandler {

        private FixedValueHandler container;

        public ItemHandler(FixedValueHandler container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The type attribute must be a "#"-prefixed built-in atomic type name, since its first
         * character is dropped and the looked-up type is cast to BuiltInAtomicType.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String type = attributes.getValue("", "type");
            int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
            BuiltInAtomicType t = (BuiltInAtomicType)config.getSchemaType(fp);
            String value = attributes.getValue("", "value");
            String namespace = attributes.getValue("", "namespace");
            NameChecker nameChecker = config.getNameChecker();
            AtomicValue typedValue;
            try {
                // Without a namespace attribute, the lexical value is converted by the type's own
                // rules, and only the first resulting item is kept.
                if (namespace == null) {
                    SequenceIterator iter = t.getTypedValue(value, null, config.getConversionRules());
                    typedValue = (AtomicValue)iter.next();
                } else {
                    // With a namespace attribute, the value is split into prefix and local parts.
                    // Those, with the given namespace, build a QName or NOTATION value. For
                    // example, "p:code" gives prefix "p" and local name "code".
                    String[] parts = nameChecker.getQNameParts(value);
                    if (fp == StandardNames.XS_QNAME) {
                        typedValue = new QNameValue(parts[0], namespace, parts[1]);
                    } else if (fp == StandardNames.XS_NOTATION) {
                        typedValue = new NotationValue(parts[0], namespace, parts[1]);
                    } else {
                        throw new AssertionError("Unknown namespace-sensitive type " + type);
                    }
                }
            } catch (ValidationException e) {
                throw new SchemaException(e);
            } catch (QNameException e) {
                throw new SchemaException(e);
            } catch (XPathException e) {
                throw new SchemaException(e);
            }
            container.appendAtomicValue(typedValue);
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Builds a top-level wildcard and, when it has an id, registers it. Element wildcards,
     * attribute wildcards and open content all point to it by that id.
     */
    private class WildcardHandler implements SCMNodeHandler {

        public WildcardHandler() {
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * processContents is passed through unchanged.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            Wildcard wildcard = new Wildcard();
            wildcard.setConfiguration((EnterpriseConfiguration)getConfiguration());
            String id = attributes.getValue("", "id");
            // A wildcard without an id is built but not registered, so no fixup or edge can find
            // it.
            if (id != null) {
                components.put(id, wildcard);
            }
            String processContents = attributes.getValue("", "processContents");
            wildcard.setProcessContents(processContents);
            String constraint = attributes.getValue("", "constraint");
            // constraint is required, and "any" adds no namespace restriction. An unknown value
            // fails the load.
            if (constraint.equals("any")) {
                // do nothing
            } else if (constraint.equals("not")) {
                String namespaces = attributes.getValue("", "namespaces");
                StringTokenizer st = new StringTokenizer(namespaces);
                while (st.hasMoreTokens()) {
                    String ns = st.nextToken();
                    // The token "##local" stands for no namespace, so it is stored as the empty
                    // string.
                    wildcard.addDisallowedNamespace(ns.equals("##local") ? "" : ns);
                }
            } else if (constraint.equals("enumeration")) {
                wildcard.setNoNamespacesAllowed();
                String namespaces = attributes.getValue("", "namespaces");
                StringTokenizer st = new StringTokenizer(namespaces);
                while (st.hasMoreTokens()) {
                    String ns = st.nextToken();
                    wildcard.addAllowedNamespace(ns.equals("##local") ? "" : ns);
                }
            } else {
                throw new SchemaException("Unknown wildcard constraint " + constraint);
            }
            // notQName tokens are split on whitespace. The two "##" keywords set flags, and every
            // other token is read as a name in Clark notation.
            String disallowedQNames = attributes.getValue("", "notQName");
            if (disallowedQNames != null) {
                NamePool pool = getNamePool();
                StringTokenizer st = new StringTokenizer(disallowedQNames, " \r\t\n");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if ("##defined".equals(token)) {
                        wildcard.setDisallowDefinedNames(true);
                    } else if ("##definedSibling".equals(token)) {
                        wildcard.setDisallowDefinedSiblings(true);
                    } else {
                        // The mask keeps only the fingerprint part of the allocated name code, so
                        // names that differ only in prefix compare equal.
                        int nc = pool.allocateClarkName(token);
                        wildcard.addDisallowedQName(nc & NamePool.FP_MASK);
                    }
                }
            }
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * Creates the content-model state machine of a complex type and attaches it at once. Its state
     * children then fill in the states.
     */
    private class FiniteStateMachineHandler implements SCMNodeHandler {

        private FiniteStateMachine fsm;

        /**
         * Attaching the machine here means an open-content fixup finds it when the fixups run,
         * whichever of the two sibling elements comes first.
         */
        public FiniteStateMachineHandler(UserComplexType complexType) {
            fsm = new FiniteStateMachine(complexType, true);
            complexType.setFiniteStateMachine(fsm);
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("state")) {
                return new FiniteStateMachineStateHandler(this);
            } else {
                return null;
            }
        }

        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {

        }

        public FiniteStateMachine getFiniteStateMachine() {
            return fsm;
        }

        public void processElementEnd() {
            // no action

        }
    }

    /**
     * Creates or reuses one machine state and records its limits. It also queues its max-occurs
     * exit, and passes the state to its edge children.
     */
    private class FiniteStateMachineStateHandler implements SCMNodeHandler {

        private FiniteStateMachineHandler fsmHandler;
        private DeterminizedState state;

        public FiniteStateMachineStateHandler(FiniteStateMachineHandler fsmHandler) {
            this.fsmHandler = fsmHandler;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("edge")) {
                return new FiniteStateMachineEdgeHandler(fsmHandler, state);
            } else {
                return null;
            }
        }

        /**
         * The nr attribute is required. State "0" is the machine's existing initial state, and
         * every other number creates a new DeterminizedState.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String stateNumber = attributes.getValue("", "nr");
            FiniteStateMachine fsm = fsmHandler.getFiniteStateMachine();
            // The number is compared as a string, so "00" is not treated as the initial state.
            if (stateNumber.equals("0")) {
                state = (DeterminizedState)fsm.getInitialState();
            } else {
                state = new DeterminizedState(fsm);
            }
            String isFinal = attributes.getValue("", "final");
            state.setFinalState(isFinal != null && toBoolean(isFinal));

            String min = attributes.getValue("", "minOccurs");
            String max = attributes.getValue("", "maxOccurs");
            // Limits are set only when both bounds are present. For example, minOccurs="2"
            // maxOccurs="unbounded" gives setLimits(2, -1).
            if (min != null && max != null) {
                state.setLimits(Integer.parseInt(min), max.equals("unbounded") ? -1 : Integer.parseInt(max));
            }

            // The afterMax exit is queued by the state's nr attribute, not resolved now, because
            // the target state may be declared later in the document.
            String afterMax = attributes.getValue("", "afterMax");
            if (afterMax != null) {
                PendingEdge leavingEdge = new PendingEdge();
                leavingEdge.machine = fsm;
                leavingEdge.termId = "##afterMax";
                leavingEdge.fromState = Integer.parseInt(stateNumber);
                leavingEdge.toState = Integer.parseInt(afterMax);
                pendingEdges.add(leavingEdge);
            }

        }

        public void processElementEnd() {
            // no action

        }
    }

    /**
     * Records one outgoing transition of a state as a pending edge. The term and target are
     * resolved in load() once the whole document has been parsed.
     */
    private class FiniteStateMachineEdgeHandler implements SCMNodeHandler {

        private FiniteStateMachineHandler fsm;
        private DeterminizedState state;

        public FiniteStateMachineEdgeHandler(FiniteStateMachineHandler fsm, DeterminizedState state) {
            this.fsm = fsm;
            this.state = state;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The to attribute is required and parsed as an int. The source state number is taken from
         * the DeterminizedState object itself, not from its nr attribute.
         */
        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException {
            String term = attributes.getValue("", "term");
            int targetState = Integer.parseInt(attributes.getValue("", "to"));
            PendingEdge pe = new PendingEdge();
            pe.machine = fsm.getFiniteStateMachine();
            pe.fromState = state.getStateNumber();
            pe.toState = targetState;
            pe.termId = term;
            pendingEdges.add(pe);
        }

        public void processElementEnd() {
            // no action
        }
    }

    /**
     * A transition saved during parsing. load() turns it into an Edge once the states are numbered
     * and the term component can be found by id.
     */
    private static class PendingEdge {
        public FiniteStateMachine machine;
        public int fromState;
        public int toState;
        public String termId;
    }

    /**
     * Null and every value other than "1" or "true" give false, after trimming. For example, "
     * true " gives true, while "TRUE" and "yes" give false.
     */
    private static boolean toBoolean(String s) {
        if (s==null) {
            return false;
        }
        s = s.trim();
        return (s.equals("1") || s.equals("true"));
    }

    /**
     * Parse the value of a "final" or "block" attribute.
     * @param attrName the name of the attribute, used in error messages
     * @param finalValue the value of the attribute. Null means no value was
     * specified. If "#all" is specified, the allowed set is returned
     * @param allowed is the set of values that are considered valid for this particular
     * attribute
     * @return the set of flags indicating the values that were found
     */

    public int parseFinalOrBlock(String attrName, String finalValue, int allowed)
                throws SchemaException {

        // An absent attribute means no flags. An empty or whitespace-only value also gives 0,
        // because the tokenizer returns no tokens.
        if (finalValue == null) {
            return 0;
        }

        // "#all" must stand alone, apart from surrounding whitespace. It returns exactly the
        // allowed set, not every known flag.
        if (Whitespace.trim(finalValue).equals("#all")) {
            return allowed;
        }

        // Each token maps to one derivation flag, and the flags are ORed together, so repeating a
        // token changes nothing. For example, "extension restriction" gives the
        // DERIVATION_EXTENSION flag ORed with the DERIVATION_RESTRICTION flag, provided both are
        // in the allowed set.
        int result = 0;
        StringTokenizer tokenizer = new StringTokenizer(finalValue, " \t\n\r", false);

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int v;
            if (token.equals("union"))
                v = SchemaType.DERIVATION_UNION;
            else if (token.equals("list"))
                v = SchemaType.DERIVATION_LIST;
            else if (token.equals("restriction"))
                v = SchemaType.DERIVATION_RESTRICTION;
            else if (token.equals("extension"))
                v = SchemaType.DERIVATION_EXTENSION;
            else if (token.equals("substitution"))
                v = SchemaType.DERIVE_BY_SUBSTITUTION;
            else {
                String err = "Invalid " + Err.wrap(attrName, Err.ATTRIBUTE) +
                        " value " + Err.wrap(token, Err.VALUE);
                throw new SchemaException(err);
            }
            // A known token whose flag is outside the allowed set is an error here. This differs
            // from an unknown token, which fails earlier with a different message.
            if ((v & allowed)!=0) {
                result |= v;
            } else {
                String err = "The " + Err.wrap(attrName, Err.ATTRIBUTE) +
                        " value " + Err.wrap(token, Err.VALUE) +
                        " is not allowed here";
                throw new SchemaException(err);
            }
        }
        return result;
    }

    /**
     * A reference from a component built during parsing to another component known only by id. The
     * property code selects which setter apply() calls.
     */
    private class Fixup {
        private Object source;
        private String targetId;
        private int property;

        public Fixup(Object source, String targetId, int property) {
            this.source = source;
            this.targetId = targetId;
            this.property = property;
        }

        /**
         * The target id must name a component of the kind the case expects. A missing id or a
         * component of the wrong kind surfaces as an exception from the cast or the lookup. Type
         * references go through makeTypeReference, so they may also name "#" built-ins.
         */
        public void apply() throws SchemaException {
            int fp;
            SchemaComponent target;
            IdentityConstraint target2;
            switch(property) {

                case FIXUP_ALTERNATIVE_TYPE:
                    ((TypeAlternative)source).setTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_COMPLEX_TYPE_BASE_TYPE:
                    ((UserComplexType)source).setBaseTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_COMPLEX_TYPE_SIMPLE_TYPE:
                    ((UserComplexType)source).setSimpleContentTypeReference(makeTypeReference(targetId));
                    break;
                // The wildcard is set on the complex type and, when one is attached, on its state
                // machine. The flag passed to the machine is false for suffix and true for
                // interleave.
                case FIXUP_COMPLEX_TYPE_OPEN_CONTENT_SUFFIX:
                    Wildcard wildcard = (Wildcard)components.get(targetId);
                    ((UserComplexType)source).setOpenContentWildcard(wildcard, "suffix", true);
                    FiniteStateMachine fsm = ((UserComplexType)source).getFiniteStateMachine();
                    if (fsm != null) {
                        fsm.setOpenContentWildcard(wildcard, false);
                    }
                    break;
                case FIXUP_COMPLEX_TYPE_OPEN_CONTENT_INTERLEAVE:
                    wildcard = (Wildcard)components.get(targetId);
                    ((UserComplexType)source).setOpenContentWildcard(wildcard, "interleave", true);
                    fsm = ((UserComplexType)source).getFiniteStateMachine();
                    if (fsm != null) {
                        fsm.setOpenContentWildcard(wildcard, true);
                    }
                    break;
                case FIXUP_ATTRIBUTE_TYPE:
                    ((AttributeDecl)source).setTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_ELEMENT_TYPE:
                    ((ElementDecl)source).setTypeReference(makeTypeReference(targetId));
                    break;
                // Only the head declaration's fingerprint is stored. That is why load() runs a
                // separate substitution-group pass after all the fixups.
                case FIXUP_ELEMENT_SUBSTITUTION_GROUP:
                    fp = ((ElementDecl)components.get(targetId)).getFingerprint();
                    ((ElementDecl)source).addSubstitutionGroupHead(fp);
                    break;
                case FIXUP_ELEMENT_WILDCARD_REF:
                    target = (SchemaComponent)components.get(targetId);
                    ((ElementWildcard)source).setWildcard((Wildcard)target);
                    break;
                case FIXUP_SIMPLE_TYPE_MEMBER_TYPE:
                    ((UserUnionType)source).addMemberTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_SIMPLE_TYPE_ITEM_TYPE:
                    ((UserListType)source).setItemTypeReference(makeTypeReference(targetId));
                    break;
                case FIXUP_SIMPLE_TYPE_BASE_TYPE:
                    ((UserSimpleType) source).setBaseTypeReference(makeTypeReference(targetId));
                    break;
                // Besides linking the declaration, the use copies its name code from it. The
                // target must therefore be an AttributeDecl.
                case FIXUP_ATTRIBUTE_USE_DECLARATION:
                    target = (SchemaComponent)components.get(targetId);
                    ((AttributeUse)source).setTarget(target);
                    ((AttributeUse)source).setNameCode(((AttributeDecl)target).getNameCode());
                    break;
                case FIXUP_ATTRIBUTE_WILDCARD_REF:
                    target = (SchemaComponent)components.get(targetId);
                    ((AttributeWildcard)source).setWildcard((Wildcard)target);
                    break;
                case FIXUP_ELEMENT_PARTICLE_REF:
                    target = (SchemaComponent)components.get(targetId);
                    ((ElementParticle)source).setTarget(target);
                    ((ElementParticle)source).setNameCode(((ElementDecl)target).getNameCode());
                    break;
                case FIXUP_MODEL_GROUP_PARTICLE_REF:
                    target = (SchemaComponent)components.get(targetId);
                    ((ModelGroupParticle)source).setTarget(target);
                    ((ModelGroupParticle)source).setNameCode(((ModelGroupDefinition)target).getNameCode());
                    break;
                // A keyref stores both the referenced key or unique constraint and that
                // constraint's fingerprint.
                case FIXUP_KEYREF_KEY:
                    target2 = (IdentityConstraint)components.get(targetId);
                    ((KeyRef)source).setTargetKey(target2);
                    ((KeyRef)source).setReferFingerprint(target2.getFingerprint());
                    break;
                case FIXUP_IDENTITY_CONSTRAINT_REF:
                    target2 = (IdentityConstraint)components.get(targetId);
                    ((IdentityConstraintReference)source).setTarget(target2);
                    break;
            }

        }
    }

    /**
     * Unlike the "#" handling during parsing, both branches here set the reference's target
     * straight away. For example, "#decimal" resolves to the built-in type through the
     * configuration, and a plain id resolves to the component registered under it.
     */
    private TypeReference makeTypeReference(String targetId) {
        if (targetId.startsWith("#")) {
            int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", targetId.substring(1));
            SchemaType builtInType = config.getSchemaType(fp);
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(builtInType);
            return ref;
        } else {
            // The id must map to a SchemaType in components. Its fingerprint is already set,
            // because name codes are assigned when components are built, before any fixup runs.
            SchemaType userType = (SchemaType)components.get(targetId);
            int fp = userType.getFingerprint();
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(userType);
            return ref;
        }
    }

    /**
     * Command-line entry point. args[0] is the component model file, loaded and added to a new
     * configuration. args[1] is an instance document, which is then parsed with strict validation
     * against that schema.
     */
    public static void main(String[] args) throws Exception {
        StreamSource ss = new StreamSource(new File(args[0]));
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        SchemaModelLoader loader = new SchemaModelLoader(config);
        PreparedSchema ps = loader.load(ss);
        config.addSchema(ps);
        config.setSchemaValidationMode(Validation.STRICT);
        config.buildDocument(new StreamSource(args[1]));
    }

    /**
     * The callback contract for every handler. processElementStart runs once per element, with its
     * attributes. handleChildElement runs once per child, before that child's start and after the
     * parent's. processElementEnd runs after all children.
     */
    private static interface SCMNodeHandler {

        public void processElementStart(String localName, AttributeCollection attributes) throws SchemaException;

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException;

        public void processElementEnd() throws SchemaException;
    }
}
