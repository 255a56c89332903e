package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.Value;

/**
 * This class implements the mechanism to serialize a tree representing the schema component model
 * to an instance of the W3C data model.
 * <p/>
 * Convention: a method whose name is startElement() or emitXXX() is called at the point where the XML element or attribute
 * is to be generated in the output.
 */

public class SchemaModelSerializer {

    /**
     * Writes the configuration's super-schema as XML in the schema component model namespace,
     * following references to components not yet written.
     */
    private EnterpriseConfiguration config;
    private Receiver receiver;
    /**
     * Components referenced by ID before being written; serialize() drains this set so every IDREF
     * has a target.
     */
    private Set pendingComponents = new HashSet(50); // contains SerializableSchemaComponent values
    private Map<SchemaComponent, String> componentToIdMap = new HashMap<SchemaComponent, String>(200);// SchemaComponent => ID
    /**
     * Guards against writing a component twice, whether reached from the top-level loops or as a
     * pending reference.
     */
    private Set serializedComponents = new HashSet(200);
    private int nextComponent = 0;
    private HashMap<String, Integer> elementNameCodes = new HashMap<String, Integer>();
    private HashMap<String, Integer> attributeNameCodes = new HashMap<String, Integer>();

    private boolean inStartTag = false;

    /**
     * Create a SchemaModelSerializer for a given configuration
     * @param config the configuration
     * @param out the Receiver to which the XML representation will be written
     */
    public SchemaModelSerializer(Configuration config, Receiver out) {
        // Feature 1 is required here; other configurations are rejected before the cast below.
        if (!config.isLicensedFeature(1)) {
            throw new IllegalArgumentException("Configuration must be schema-aware");
        }
        this.config = (EnterpriseConfiguration)config;
        // Output goes through a NamespaceReducer so repeated namespace declarations on nested
        // elements are removed.
        NamespaceReducer reducer = new NamespaceReducer();
        reducer.setUnderlyingReceiver(out);
        reducer.setPipelineConfiguration(out.getPipelineConfiguration());
        this.receiver = reducer;
    }

    /**
     * Serialize a schema
     * @throws XPathException if serialization fails
     */

    public void serialize() throws XPathException {

        receiver.open();
        receiver.startDocument(0);
        startElement("schema");
        emitAttribute("generatedAt", DateTimeValue.getCurrentDateTime(null).getStringValue());
        emitAttribute("xsdVersion", (String)config.getConfigurationProperty("http://saxon.sf.net/feature/xsd-version"));

        PreparedSchema schema = config.getSuperSchema();

        Iterator iter = schema.iterateTypes();
        while (iter.hasNext()) {
            SchemaType type = (SchemaType)iter.next();
            if (type instanceof SerializableSchemaComponent) {
                serializeComponent((SerializableSchemaComponent)type);
            }
        }

        iter = schema.iterateElementDeclarations();
        while (iter.hasNext()) {
            ElementDecl decl = (ElementDecl)iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateAttributeDeclarations();
        while (iter.hasNext()) {
            AttributeDecl decl = (AttributeDecl)iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateModelGroups();
        while (iter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition)iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateAttributeGroups();
        while (iter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl)iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateNotations();
        while (iter.hasNext()) {
            Notation decl = (Notation)iter.next();
            serializeComponent(decl);
        }

        // Writing a component can add further pending components, so the loop runs until the set
        // is empty instead of iterating once.
        while (!pendingComponents.isEmpty()) {
            SerializableSchemaComponent component = (SerializableSchemaComponent)pendingComponents.iterator().next();
            serializeComponent(component);
            // Removed after serializing, since serializeComponent may itself add to the set.
            pendingComponents.remove(component);
        }

        receiver.endElement();
        receiver.endDocument();
        receiver.close();
    }

    /**
     * Start an element in the schema component model namespace
     * @param elementName the local name of the element
     * @throws XPathException if something goes wrong
     */

    public void startElement(String elementName) throws XPathException {
        // Opening a child closes the parent's start tag first; inStartTag tracks whether
        // startContent is still owed.
        if (inStartTag) {
            receiver.startContent();
        }
        inStartTag = true;

        // Name codes are cached per local name so the name pool is asked only once per element
        // name.
        Integer nc = elementNameCodes.get(elementName);
        if (nc == null) {
            nc = new Integer(
                    config.getNamePool().allocate("scm", "http://ns.welromex.com/schema-component-model", elementName)
            );
            elementNameCodes.put(elementName, nc);
        }

        receiver.startElement(nc, 630, 0, 0);
    }

    /**
     * End an element
     * @throws XPathException if something goes wrong
     */

    public void endElement() throws XPathException {
        // An element with no children still needs startContent before endElement.
        if (inStartTag) {
            receiver.startContent();
            inStartTag = false;
        }
        receiver.endElement();
    }

    /**
     * Emit the namespace declarations corresponding to a namespace binding
     * @param resolver the namespace binding
     * @throws XPathException
     */

    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        Iterator iter = resolver.iteratePrefixes();
        while (iter.hasNext()) {
            String prefix = (String)iter.next();
            String uri = resolver.getURIForPrefix(prefix, false);
            declareNamespace(prefix, uri);
        }
    }

    /**
     * Make a namespace declaration
     * @param prefix the namespace prefix to be declared
     * @param uri the namespace URI to bind to this prefix
     * @throws XPathException if something goes wrong
     */

    public void declareNamespace(String prefix, String uri) throws XPathException {
         receiver.namespace(config.getNamePool().allocateNamespaceCode(prefix, uri), 0);
    }

    public void emitAttribute(String attributeName, String value) throws XPathException {
        // Attributes are legal only between startElement and the first child or end; afterwards
        // this throws.
        if (!inStartTag) {
            throw new IllegalStateException("Attribute emitted when not in start tag");
        }
        Integer nc = attributeNameCodes.get(attributeName);
        if (nc == null) {
            if (attributeName.equals("xml:base")) {
                // standard name code for xml:base
                nc = new Integer(385);
            } else {
                nc = new Integer(
                    config.getNamePool().allocate("", "", attributeName));
            }
            attributeNameCodes.put(attributeName, nc);
        }

        receiver.attribute(nc, 631, value, 0, 0);
    }

    public void setIsSerialized(SchemaComponent component) {
        serializedComponents.add(component);
    }

    /**
     * Allocate a unique identifier to this component, for use in an XML ID-IDREF relationship.
     * This is needed when the same component is referenced more than once from within the same
     * document (for example, TypeReferences that refer to the same type). The identifier only
     * needs to be unique within the current document.
     * @param component the component for which an ID is required
     * @param forSelf true if the ID is required for a component that is generating the XML that
     * represents that component, false if the ID is required for a component that is generating XML that
     * references the referenced component
     * @return a locally unique identifier for the component, to be used as the value of an xml:id attribute,
     * or in some contexts as a value of an IDREF or IDREFS attribute
     */

    public String getId(SchemaComponent component, boolean forSelf) {
        // Simple type definitions must be resolved before serialization.
        if (component instanceof SimpleTypeDefinition) {
            throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
        }
        if (component instanceof AttributeUse) {
            throw new IllegalStateException("AttributeUse has no ID");
        }
        if (component instanceof SerializableSchemaComponent) {
            String existing = componentToIdMap.get(component);
            if (existing != null) {
                return existing;
            } else {
                // IDs are "C0", "C1", ... in allocation order and only unique within this
                // serializer.
                String id = "C" + (nextComponent++);
                componentToIdMap.put(component, id);
                // When a component asks for its own ID it is being written now; any other request
                // records it so it is written later.
                if (!forSelf) {
                    pendingComponents.add(component);
                }
                return id;
            }
        } else {
            throw new UnsupportedOperationException(component.getClass().getName());
        }
    }

    private void serializeComponent(SerializableSchemaComponent component) throws XPathException {
        if (!serializedComponents.contains(component)) {
            component.serialize(this);
            serializedComponents.add(component);
        }
    }

    /**
     * Emit a typed value in the form of a sequence of statically-checkable XPath constructors. Used to generate
     * default/fixed values for elements and attributes.
     */

    public void emitTypedValue(Value value) throws XPathException {
        SequenceIterator iter = value.iterate();
        while (true) {
            // Every item of the value must be atomic or the cast fails.
            AtomicValue atom = (AtomicValue)iter.next();
            if (atom == null) {
                break;
            }
            // <item type = "xs:string" value="string"/>
            startElement("item");
            AtomicType type = atom.getPrimitiveType();
            emitAttribute("type", "#" + type.getName());
            emitAttribute("value", atom.getStringValue());
            if (atom instanceof QualifiedNameValue) {
                emitAttribute("namespace", ((QualifiedNameValue)atom).getNamespaceURI());
            }
            endElement();
        }
    }

    /**
     * Get the link to a given type in the model
     * @param type the referenced type
     * @return the link: either an ID (NCName) or a QName
     */

    public String getTypeLink(SchemaType type) {
        // User-defined types are linked by ID and get queued for output; built-in types are
        // written as "#" plus their name.
        if (type instanceof UserSimpleType || type instanceof UserComplexType) {
            return getId(type, false);
        } else {
            return "#" + type.getName();
        }
    }
}
